/*
 * Callbacks for the head-up display's lifecycle: scan start, each found device with an eof flag,
 * scan stop or error, then connect, device-info read, disconnect with a code, and errors.
 */
package net.fennora.sytaren.ble.listener;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;

/**
 * Scan and link events of the head-up display.
 */
public interface OnHudConnectListener {
    void onStartScan();

    void onScanDevice(IDevice device, boolean eof);

    void onStopScan();

    void onScanError(String error);

    void onDeviceConnected(IDevice device);

    void onDeviceDisconnected(IDevice device, int code);

    void onReadDeviceInfo(IDevice device);

    void onError(IErrorEvent event);
}
