package net.fennora.sytaren.ec.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Connecting to the car over Bluetooth (SDP), and the Bluetooth events for the host app.
 */
public interface IBluetoothConnectManager {
    int checkConnect2EcWithBluetooth();

    /**
     * device should be the car's Bluetooth device; the connection runs over SDP.
     */
    int connect2EcWithBluetooth(BluetoothDevice device);

    void setBluetoothConnectStatusCallback(BluetoothConnectStatusCallback callback);

    void setBluetoothEventCallback(BluetoothEventCallback callback);
}
