package net.fennora.sytaren.ble.listener;

/**
 * Starts and stops pushing navigation data to the HUD.
 */
public interface HudInfoCallback {
    void startSendHudInfo();

    /**
     * Ends the pushing that startSendHudInfo began.
     */
    void stopSendHudInfo();
}
