package net.fennora.sytaren.music.view;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;

/**
 * A QQ Music song list (a folder) as QQMusicListModel sees it.
 */
public interface IQQMusicListView extends IPlayAllListener {
    void onGetItems(List<Data.Song> list);

    void onGetError(int code);

    /**
     * A callback of its own, apart from onGetError, for a list that needs a QQ Music login.
     */
    void onNotLogin();

    void onClickItem(int position);

    void onAudioPlay(int position);

    void onPlayError();

    void onSongChanged();
}
