package net.fennora.sytaren.music.view;

import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * A track row of a list was tapped.
 */
public interface AudioInfoListener extends IPlayAllListener {
    /**
     * Also gets the play-all and more-setting calls of the list header.
     */
    void itemSelect(int position, AudioInfo audioInfo);
}
