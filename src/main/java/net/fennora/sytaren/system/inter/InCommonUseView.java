package net.fennora.sytaren.system.inter;

import net.fennora.sytaren.theme.Theme;

/**
 * The "common information" block of the settings: home and company addresses and the two VIP
 * contacts (index 0 and 1); an empty title means the slot is not set.
 */
public interface InCommonUseView {
    void onDestinationChanged(int type, String title);

    /**
     * The index is the VIP slot, and an empty title clears that slot on the view.
     */
    void onVipChanged(int index, String title);

    void onCreate();

    void onDestroy();

    void onRepeatedly(boolean canBeRepeatedly);

    void onThemeChanged(Theme theme);

    void onEasyConnected(boolean isEasyConnected);

    void onPXCConnectStateChange();

    void onWifiDirectChange(boolean online);
}
