package net.fennora.sytaren.navi.presenter.inter.callback;

import net.fennora.sytaren.navi.utils.NaviRingPlayUtil;

/**
 * Speaks for the navigation: the app's own voice plays the engine's prompts and rings.
 */
public interface NavigationTtsCallback {

    /**
     * type: 1 normal prompt, 2 reminder, 3 interrupting prompt.
     */
    void onPlayTts(int type, String text);

    /**
     * A ring from the engine, played by the app's own player like the spoken prompts.
     */
    void onPlayRing(NaviRingPlayUtil.RingData ringData);

    /**
     * The broadcast was switched to silent; what is being spoken stops.
     */
    void onBroadcastMute();

    void onNavigationStop();
}
