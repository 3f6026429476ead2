package net.fennora.sytaren.common.base;

/**
 * UI side of a Wi-Fi Direct connection (BaseActivity): dialogs and results.
 */
public interface WifiDirectCallBack {
    void connectFailed(String cause);

    /**
     * enable carries the new on or off state of Wi-Fi Direct.
     */
    void onWifiDirectChange(boolean enable);

    void stopWifiDirectExecutor();

    void postEventBusDeviceChange();

    /**
     * showConnectingDialog and dismissConnectDialog are meant to be called as a pair around one
     * connection attempt.
     */
    void showConnectingDialog();

    void dismissConnectDialog();

    void showMirrorLoadingDialog(String text);

    void dismissMirrorLoadingDialog();

    void dismissSytarenDialog();

    void reconnectTimeoutRunnableRun(int type);

    void mMirrorTimeoutRunnableRun();
}
