package net.fennora.sytaren.ble.listener;

/**
 * Lets a page take over what happens when the Bluetooth service binds and when it would start a
 * background scan.
 */
public interface InterceptBluetoothStateListener {
    void onBindService(boolean isIntercept);

    void onStartBgScan();

    /**
     * isOpen is true when Bluetooth turned on, false when it turned off.
     */
    void onBluetoothStateChanged(boolean isOpen);
}
