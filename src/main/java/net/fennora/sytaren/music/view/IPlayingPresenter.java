/*
 * Contract of the now-playing presenter. It works on the playing list: start, skip, pause, seek,
 * play mode, removal, sorting and collection. init takes the view and a start position, and
 * destroy ends its use.
 */
package net.fennora.sytaren.music.view;

import android.content.Context;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;

/**
 * The now-playing screen's presenter.
 */
public interface IPlayingPresenter {
    void init(Context context, IPlaying iPlaying, int position);

    /**
     * Plays by URL, while the overload below plays an index of the playing list.
     */
    void play(String url);

    void play(int position, String from);

    void next(String from);

    void prevous(String from);

    /**
     * Takes a count as well as the source tag, unlike next and previous.
     */
    void pauseOrResume(String from, int count);

    /**
     * Takes an int progress, while seekTo takes a long.
     */
    void seek(int progress);

    void seekTo(long changeProgress);

    void switchModel(MusicPlaying.MusicPlayModel model);

    int getPlayingPosition();

    List<AudioInfo> getPlayingList();

    void setClickStatusListener(ClickPlayStatusListener listener);

    /**
     * Receives both the item and its position in the list.
     */
    void removePlayingList(AudioInfo audioInfo, int position);

    void refreshData(AudioAlbum playingAudioAlbum);

    void refreshDownloadList();

    void sort(List<AudioInfo> audioInfoList, boolean asc);

    void addOrCancelCollection();

    void destroy();
}
