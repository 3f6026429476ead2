/*
 * Callbacks that keep a music card's display in step with playback: progress, track and cover,
 * play or pause state, connection state of the external player, and switching to another page.
 */
package net.fennora.sytaren.music.view;

import android.graphics.Bitmap;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * A music card (phone or car home) driven by MusicHomePresenter.
 */
public interface IMusicHome {
    void initSuccess();

    /**
     * Resets the card's playback display.
     */
    void clearAllStatus();

    void playingProgress(int progress);

    void playingInfo(AudioAlbum album, AudioInfo info);

    void playingAlbumBmp(Bitmap bitmap);

    void playingQQConncected();

    void playingQQDiscovered();

    void playingQQDisconnected();

    void onlyRefreshList(List<AudioInfo> list);

    /**
     * isForceStop tells a forced stop apart from an ordinary pause.
     */
    void playingPause(boolean isForceStop);

    void playingPlay();

    void skipFragment(int type);

    void onHlsException();
}
