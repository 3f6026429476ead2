/*
 * Checks BleConnectHelper's connect attempt with Bluetooth, location and the scan permissions set
 * up by readyForBleScan. No scan result is ever delivered, so moving the main looper clock 21 s
 * lets the 20 s limit run out. Each test records onFail codes in order: one
 * CONNECT_ERROR_NOT_SCAN_BLUETOOTH_DEVICE after the timeout, and one CONNECT_TOO_FAST for each
 * call made while an accepted attempt is still running.
 */
package net.fennora.sytaren.utils;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import net.fennora.sytaren.common.base.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BLE connection: a scanned BLE-net QR code starts the BLE scan for the car; when no car
 * answers within 20 s the attempt ends with one "no Bluetooth device found" failure.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectWatchdogTest {

    @Test
    public void noCarInRangeEndsWithOneFailure() {
        readyForBleScan();
        List<Integer> failures = new ArrayList<>();
        // connectDevice returns true when it accepts the attempt; the QR text names the car's
        // address in its bm parameter.
        assertTrue(BleConnectHelper.get().connectDevice("https://link.example/c?action=128&bm=00:11:22:33:44:88",
                new BleConnectHelper.BleAutoConnectStateListener() {
                    @Override
                    public void onFail(int errorCode, String message) {
                        failures.add(errorCode);
                    }
                }));
        // 21 s is past the 20 s limit; only the looper clock moves, no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Exactly one failure: the timeout must fire once and not repeat.
        assertEquals(Collections.singletonList(BleConnectHelper.CONNECT_ERROR_NOT_SCAN_BLUETOOTH_DEVICE), failures);
    }

    /** Taps within 10 s of an accepted connect are refused, the third as the second. */
    @Test
    public void thirdTapWithinTenSecondsIsRefused() {
        readyForBleScan();
        List<Integer> failures = new ArrayList<>();
        BleConnectHelper.BleAutoConnectStateListener listener = new BleConnectHelper.BleAutoConnectStateListener() {
            @Override
            public void onFail(int errorCode, String message) {
                failures.add(errorCode);
            }
        };
        String qr = "https://link.example/c?action=128&bm=00:11:22:33:44:88";
        // Traced: the first call is accepted, the second and third are refused at once with
        // CONNECT_TOO_FAST each, and the first attempt's timeout adds the scan failure last.
        assertTrue(BleConnectHelper.get().connectDevice(qr, listener));
        assertFalse(BleConnectHelper.get().connectDevice(qr, listener));
        assertFalse(BleConnectHelper.get().connectDevice(qr, listener));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(Arrays.asList(BleConnectHelper.CONNECT_TOO_FAST, BleConnectHelper.CONNECT_TOO_FAST,
                BleConnectHelper.CONNECT_ERROR_NOT_SCAN_BLUETOOTH_DEVICE), failures);
    }

    /** Bluetooth and location on, with the scan permissions granted. */
    private static void readyForBleScan() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        // Grants the Bluetooth, nearby Wi-Fi and fine location permissions before any connect
        // call.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter enabled and location on, the attempt gets past setup, so the timeout
        // alone decides the failure.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }
}
