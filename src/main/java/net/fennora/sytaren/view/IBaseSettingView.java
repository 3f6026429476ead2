package net.fennora.sytaren.view;

/**
 * A settings page view driven by its fragment: created and destroyed with it and told of the
 * connection state changes.
 */
public interface IBaseSettingView {
    void onCreate();

    /**
     * Pairs with onCreate and is called when the owning fragment is destroyed.
     */
    void onDestroy();

    void onRepeatedly(boolean isRepeat);

    void onEasyConnected(boolean isSuccess);

    void onPXCConnectStateChange();

    void onWifiDirectChange(boolean isConnect);
}
