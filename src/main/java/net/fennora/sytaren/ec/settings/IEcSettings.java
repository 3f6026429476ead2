package net.fennora.sytaren.ec.settings;

/**
 * Settings of the link that the host app reads: the permissions it needs and the car's network
 * link state.
 */
public interface IEcSettings {
    boolean hasAlertWindowPermission();

    boolean hasIgnoreBatteryOptimization();

    /**
     * Pass null to stop the reports; only the callback set last receives them.
     */
    void setNetLinkInfoCallback(NetLinkInfoCallback callback);

    /**
     * Whether the car uses the phone's internet (linked) and the phone's local proxy port.
     */
    interface NetLinkInfoCallback {
        void onNetLinkInfoStatus(boolean linked, int localServerPort);
    }
}
