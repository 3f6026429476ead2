package net.fennora.sytaren.music.view;

import android.view.View;

/**
 * The "play all" header of a list and its more-settings button.
 */
public interface IPlayAllListener {
    void playAll();

    /**
     * Extended by list listeners, so each list header gets both actions.
     */
    void moreSetting(View view);
}
