/*
 * Base for the ways of scanning for BLE accessories; subclasses start and stop scans and pass each
 * advertisement to onScanDevice. That method forwards the raw record, then an IDevice whose name
 * comes from the advertisement's name field, falling back to the device's own name, and whose kind
 * and manufacturer data are parsed from the same record.
 */
package net.fennora.sytaren.bluetooth.ble.scan;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.callback.IScanCallback;

/**
 * One way of scanning for Bluetooth low-energy accessories. Each advertisement found is handed on
 * raw and as an IDevice whose kind follows from the advertised name (TPMS..., HUD..., WRC...).
 */
abstract class ScanPresenter {
    /**
     * The subclass's simple name, so log lines name the concrete scanner.
     */
    protected final String TAG = getClass().getSimpleName();
    protected final IScanCallback mCallback;
    protected final AtomicBoolean isScanning = new AtomicBoolean(false);

    ScanPresenter(IScanCallback callback) {
        this.mCallback = callback;
    }

    protected abstract void start(int scanMode);

    protected abstract void startUi();

    protected abstract void startBackground();

    protected abstract void stop();

    boolean isScanning() {
        return isScanning.get();
    }

    void destroy() {
        if (isScanning.get()) {
            stop();
        }
    }

    protected void onScanDevice(BluetoothDevice device, byte[] scanRecord) {
        mCallback.onScanDevice(device, scanRecord);
        String name = parseName(scanRecord);
        if (name == null) {
            // Reading the device name can throw SecurityException without the Bluetooth
            // permission; the name then stays null and the type becomes NONE.
            try {
                name = device.getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        mCallback.onScanDevice(new IDevice(typeOf(name), device, name, device.getAddress(), null, manufacturerData(scanRecord)));
    }

    static IDevice.Type typeOf(String name) {
        if (name == null) return IDevice.Type.NONE;
        // Prefixes are matched case-insensitively, so "hud-01" is a HUD; none of the prefixes
        // overlap, so the order of the checks does not change the result.
        String upper = name.toUpperCase(Locale.ROOT);
        if (upper.startsWith("TPMS")) return IDevice.Type.TPMS;
        if (upper.startsWith("HUD")) return IDevice.Type.HUD;
        if (upper.startsWith("WRC")) return IDevice.Type.WRC1S;
        if (upper.startsWith("MINI")) return IDevice.Type.MINI;
        if (upper.startsWith("DMA")) return IDevice.Type.DMA;
        return IDevice.Type.NONE;
    }

    /**
     * The complete or shortened local name (AD types 0x09, 0x08) of an advertisement.
     */
    static String parseName(byte[] record) {
        byte[] data = field(record, 0x09);
        if (data == null) data = field(record, 0x08);
        return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The manufacturer data (AD type 0xFF) without its 2-byte company id.
     */
    static byte[] manufacturerData(byte[] record) {
        byte[] data = field(record, 0xFF);
        // Null, and data of two bytes or fewer, are returned unchanged.
        if (data == null || data.length <= 2) return data;
        return Arrays.copyOfRange(data, 2, data.length);
    }

    private static byte[] field(byte[] record, int adType) {
        if (record == null) return null;
        int i = 0;
        while (i < record.length) {
            int len = record[i] & 0xff;
            // Each structure is a length byte, a type byte and length-1 data bytes; scanning stops
            // at a zero length or at a structure that would run past the record. E.g. {0x04, 0x09,
            // 'H', 'U', 'D'} yields "HUD" for type 0x09.
            if (len == 0 || i + len >= record.length) break;
            int type = record[i + 1] & 0xff;
            if (type == adType) {
                return Arrays.copyOfRange(record, i + 2, i + 1 + len);
            }
            i += len + 1;
        }
        return null;
    }
}
