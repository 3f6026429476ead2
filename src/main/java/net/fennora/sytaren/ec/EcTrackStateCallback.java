package net.fennora.sytaren.ec;

/**
 * Milestones of a connection attempt, for the host app's tracking.
 */
public interface EcTrackStateCallback {
    /**
     * Called when a car is found during a connection attempt.
     */
    void onDeviceFound();

    /**
     * The USB attempt failed.
     */
    void onUsbConnectFail();
}
