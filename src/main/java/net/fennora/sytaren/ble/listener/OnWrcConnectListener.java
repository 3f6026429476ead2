/*
 * Callbacks for the steering-wheel remote's lifecycle: scan start, each found device flagged as
 * registered or not, scan stop or error, connect, key registration, device-info read, disconnect
 * with a code, and errors.
 */
package net.fennora.sytaren.ble.listener;

import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.bluetooth.bean.IWrcDevice;

/**
 * Scan and link events of the steering-wheel remote key.
 */
public interface OnWrcConnectListener {
    void onStartScan();

    void onScanDevice(IWrcDevice device, boolean registered);

    void onStopScan();

    void onScanError(String msg);

    void onDeviceConnected(IWrcDevice device);

    void onDeviceDisconnected(IWrcDevice device, int code);

    void onRegisterKeyAction(IWrcDevice device);

    void onReadDeviceInfo(IWrcDevice device);

    void onError(IErrorEvent event);
}
