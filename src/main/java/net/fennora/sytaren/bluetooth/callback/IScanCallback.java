/*
 * Plain listener for a low-energy scan. A found device arrives either as an app bean or as a
 * platform device with its raw scan record.
 */
package net.fennora.sytaren.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import net.fennora.sytaren.bluetooth.bean.IDevice;

/**
 * Events of a Bluetooth low-energy scan.
 */
public interface IScanCallback {
    void onStartScan(int scanMode);

    void onScanDevice(IDevice device);

    void onScanDevice(BluetoothDevice device, byte[] scanRecord);

    void onStopScan();

    void onScanError(String msg);
}
