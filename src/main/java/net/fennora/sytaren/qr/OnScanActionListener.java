package net.fennora.sytaren.qr;

import net.fennora.sytaren.bluetooth.bean.IDevice;

/**
 * What a scan page of the connect screen reports: a car linked through its HUD, or that the page
 * is done.
 */
public interface OnScanActionListener {
    /**
     * Does nothing by default, so pages without a HUD link need only implement onFinish.
     */
    default void onBleConnected(IDevice device) {
    }

    void onFinish();
}
