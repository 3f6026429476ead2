package net.fennora.sytaren.ec.bluetooth;

/**
 * Bluetooth requests of the car that need the host app: turn Bluetooth on, grant the Bluetooth
 * permission, and whether the car's Bluetooth is connected.
 */
public interface BluetoothEventCallback {
    /**
     * carBtName names the car's Bluetooth device, for the host app's prompt.
     */
    void onReceiveRequestBluetoothEnable(String carBtName);

    void onReceiveRequestBluetoothPermission(String carBtName);

    void onReceiveBluetoothIsConnected(boolean isConnected);
}
