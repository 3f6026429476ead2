package net.fennora.sytaren.view.home2;

import net.fennora.sytaren.common.home.IHomeType;

/**
 * A card of the phone list home: its type and height, its refresh and lifecycle, and the clicks on
 * its top area and its two bottom buttons (so voice and car commands can press them).
 */
public interface IHomeCard {
    IHomeType getIHomeType();

    /**
     * Float, like the heights of ITitle and ITopBackground.
     */
    float getViewHeight();

    void onRefresh();

    void onResume();

    void onDestroy();

    /**
     * Top area, bottom left and bottom right each have their own entry.
     */
    void topClick();

    void bottomLeftClick();

    void bottomRightClick();
}
