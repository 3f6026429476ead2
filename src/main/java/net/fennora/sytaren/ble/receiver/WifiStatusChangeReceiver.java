/*
 * Turns the system Wi-Fi state broadcast into a true (on) or false (off) call on the listener
 * given at construction.
 */
package net.fennora.sytaren.ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Tells its listener when Wi-Fi is switched on or off.
 */
public class WifiStatusChangeReceiver extends BroadcastReceiver {

    public interface WlanStateListener {
        void onStatusChange(boolean isOpen);
    }

    private final WlanStateListener listener;

    public WifiStatusChangeReceiver(WlanStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions, and a null listener, end here without any call.
        if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) || listener == null) {
            return;
        }
        // A missing extra reads as unknown; only the settled enabled and disabled states are
        // passed on, so enabling, disabling and unknown cause no call.
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            listener.onStatusChange(true);
        } else if (state == WifiManager.WIFI_STATE_DISABLED) {
            listener.onStatusChange(false);
        }
    }
}
