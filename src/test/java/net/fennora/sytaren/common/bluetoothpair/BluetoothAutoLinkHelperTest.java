/*
 * Checks, under Robolectric, that a standalone-configured app with Bluetooth enabled and the A2DP
 * profile connected does not get a "closed" report from the auto-link helper.
 */
package net.fennora.sytaren.common.bluetoothpair;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the helper reports of the phone's Bluetooth link to the car.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAutoLinkHelperTest {

    @Test
    public void standaloneBuildWithThePhoneOnTheCarBluetoothIsNotClosed() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        // Config is pre-initialised with this build setting before the singleton helper is first
        // reached.
        Config.preInit(app, "_stand", "");
        // Granting BLUETOOTH_CONNECT lets the adapter's connection state be read on platform
        // levels that make it a runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Only A2DP is marked connected, which is the car-audio case the assertion covers.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);

        assertFalse(BluetoothAutoLinkHelper.getInstance().isBluetoothClosed());
    }
}
