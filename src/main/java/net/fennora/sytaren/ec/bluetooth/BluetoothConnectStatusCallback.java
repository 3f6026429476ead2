package net.fennora.sytaren.ec.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The phone's Bluetooth state and its connections to devices.
 */
public interface BluetoothConnectStatusCallback {
    /**
     * enabled is the phone's Bluetooth state after the change.
     */
    void onBluetoothStatusChanged(boolean enabled);

    void onBluetoothDeviceConnected(BluetoothDevice device);

    void onBluetoothDeviceDisconnect(BluetoothDevice device);
}
