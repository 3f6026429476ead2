/*
 * Playback events pushed to every registered screen: pause and resume, a new track, progress,
 * length and buffering, list and mode changes, and the last position. Two members go the other
 * way, asking the screen for an album or a play URL.
 */
package net.fennora.sytaren.music.view;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.Callback;
import net.fennora.sytaren.music.manager.MusicPlaying;

/**
 * What MusicPlaying tells the screens registered with registerPlayingCallBack about playback.
 */
public interface PlayingCallBack {
    void playingPause(boolean isPause);

    void playingResume();

    void playingBegin(AudioAlbum info, AudioInfo audioInfo);

    void onHlsException();

    void clearAllPlayingStatus();

    void playingProgress(long progress, int max);

    void onlyRefreshList(List<AudioInfo> audioInfoList);

    void playingModel(MusicPlaying.MusicPlayModel model, String cycleModel);

    void playingPosition(int position);

    void playingLength(long length);

    void playingLastLength(long length);

    void playingLastProgress(long length, int progress);

    void playingBufferProgress(int bufferProgress);

    /**
     * Reports only an album id.
     */
    void requestAlbum(String albumId);

    /**
     * The URL comes back through urlCallback instead of a return value.
     */
    void requestPlayUrl(String audioId, Callback<String> urlCallback);

    /**
     * The playing song's details changed (e.g. its cover was loaded).
     */
    default void playingInfo() {
    }
}
