package net.fennora.sytaren.home;

import net.fennora.sytaren.ble.listener.OnWrcKeyListener;

/**
 * Holds the screen that takes the steering-wheel remote keys on the phone home (the home activity
 * while it lives).
 */
public final class HomeWrcManager {

    private static OnWrcKeyListener wrcKeyListener;

    private HomeWrcManager() {
    }

    /**
     * One listener at a time: a new one replaces the old, and null clears it.
     */
    public static void setWrcKeyListener(OnWrcKeyListener listener) {
        wrcKeyListener = listener;
    }

    public static OnWrcKeyListener getWrcKeyListener() {
        return wrcKeyListener;
    }
}
