package net.fennora.sytaren.bluetooth.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.bluetooth.utils.Util;

/**
 * Bluetooth auto-launch (set on BluetoothAutoLaunchFragment): when the phone's Bluetooth links the
 * chosen car device and the app is not running, the app is started. Declared in the manifest for
 * BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.
 */
public class BluetoothAutoLaunchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions and a switched-off auto-launch toggle end here.
        if (!BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()) || !Util.getToggle(context)) {
            return;
        }
        // The last argument tells whether one of the app's activities is on top, that is, whether
        // the app is already running.
        Util.checkLaunchHomeActivity(context, intent, ActivityStackManager.getInstance().getTopActivity() != null);
    }
}
