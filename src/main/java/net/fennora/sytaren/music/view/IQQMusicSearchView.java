package net.fennora.sytaren.music.view;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;

/**
 * QQ Music search (history and results) as QQMusicSearchModel sees it.
 */
public interface IQQMusicSearchView {
    void onGetItems(List<Data.Song> songs);

    void onClickItem(int position);

    void onClickHistoryItem(int position);

    void onClearHistory();

    void onAudioPlay(int position);

    void onPlayError();

    /**
     * Network failures come here, not through onPlayError.
     */
    void onNetworkError();

    void onSongChanged();
}
