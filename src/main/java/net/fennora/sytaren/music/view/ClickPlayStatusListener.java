package net.fennora.sytaren.music.view;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * Told whether a play/prev/next click started playback.
 */
public interface ClickPlayStatusListener {
    void clickPlaySuccess(AudioAlbum audioAlbum, AudioInfo audioInfo);

    /**
     * Failure carries no reason; success gives the album and track started.
     */
    void clickPlayFail();
}
