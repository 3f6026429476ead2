package net.fennora.sytaren.ble_net;

/**
 * The Wi-Fi on/off receiver of the BLE network, the same as
 * net.fennora.sytaren.ble.receiver.WifiStatusChangeReceiver.
 */
public class WifiStatusChangeReceiver extends net.fennora.sytaren.ble.receiver.WifiStatusChangeReceiver {

    /**
     * Adds nothing of its own; the listener is handed straight to the parent receiver.
     */
    public WifiStatusChangeReceiver(WlanStateListener listener) {
        super(listener);
    }
}
