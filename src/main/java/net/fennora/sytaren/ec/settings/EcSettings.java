/*
 * Answers the host app's permission questions through SettingsCompat with the application context.
 * It also relays the car's network link state to one host callback, kept volatile so a callback
 * set on one thread is seen by the thread that reports the state.
 */
package net.fennora.sytaren.ec.settings;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SettingsCompat;

/**
 * The link's settings for the host app.
 */
public class EcSettings implements IEcSettings {
    private volatile NetLinkInfoCallback mNetLinkInfoCallback;

    @Override
    public boolean hasAlertWindowPermission() {
        return SettingsCompat.hasSystemAlertWindowPermission(MainApplication.getInstance());
    }

    @Override
    public boolean hasIgnoreBatteryOptimization() {
        return SettingsCompat.hasIgnoreBatteryOptimization(MainApplication.getInstance());
    }

    @Override
    public void setNetLinkInfoCallback(NetLinkInfoCallback callback) {
        mNetLinkInfoCallback = callback;
    }

    public void callbackNetLinkInfoStatus(boolean linked, int localServerPort) {
        // The field is copied to a local once so the null check and the call use the same
        // callback.
        NetLinkInfoCallback callback = mNetLinkInfoCallback;
        L.d("EcSettings", "callbackNetLinkInfoStatus linked:" + linked + ", port:" + localServerPort + ", callback:" + callback);
        if (callback != null) {
            callback.onNetLinkInfoStatus(linked, localServerPort);
        }
    }
}
