/*
 * Static checks of the phone's Bluetooth, each reading the default adapter afresh at call time.
 */
package net.fennora.sytaren.bluetooth.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

public class BleUtil {

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A phone without Bluetooth has no default adapter, so null yields false rather than
        // throwing.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Whether the phone has Bluetooth low energy.
     */
    public static boolean supportBle(Activity activity) {
        return activity != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BluetoothAdapter.getDefaultAdapter() != null;
    }
}
