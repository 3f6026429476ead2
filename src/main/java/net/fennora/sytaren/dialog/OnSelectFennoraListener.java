/*
 * Receives the user's choice of connection method, with one callback for each method.
 */
package net.fennora.sytaren.dialog;

/**
 * 选择连接方式：USB、Wi-Fi、Wi-Fi 直连、扫码、蓝牙
 */
public interface OnSelectFennoraListener {
    void onUsbClick();

    void onWifiClick();

    void onWifiDirectClick();

    void onScanClick();

    void onBleClick();
}
