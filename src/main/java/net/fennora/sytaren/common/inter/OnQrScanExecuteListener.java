package net.fennora.sytaren.common.inter;

import java.util.Map;

/**
 * Result of a QR scan: the raw text, or its query parameters when it is a link.
 */
public interface OnQrScanExecuteListener {
    void onScanCallBack(String result);

    /**
     * Does nothing by default, so implementers that want the query parameters must override it.
     */
    default void onScanCallBack(Map<String, String> params) {
    }

    /**
     * The car was connected over BLE instead of a scanned code.
     */
    default void onBleConnectedCallback(String name, String address) {
    }
}
