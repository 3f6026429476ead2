package net.fennora.sytaren.ec;

import android.app.Activity;

/**
 * Requests of the link that need the host app's UI (permission screens, switching to a page).
 */
public interface EcActionCallback {
    void onHandleMediaProjectionPermission(boolean granted);

    /**
     * Each SwitchForeground call asks the host app to bring that page forward from the given
     * activity.
     */
    void onReceiveOpenNaviSwitchForeground(Activity activity);

    void onReceiveOpenLocalMusicSwitchForeground(Activity activity);

    void onReceiveTrueMirrorSwitchForeground(Activity activity);

    /**
     * Each onReceiveRequest call asks the host app to start that request from the given activity.
     */
    void onReceiveRequestAlertPermission(Activity activity);

    void onReceiveRequestBackgroundLocation(Activity activity);

    void onReceiveRequestIgnoreBatteryOptimization(Activity activity);

    void onReceiveRequestMediaProjection(Activity activity);

    void onReceiveRequestReadExternalStoragePermission(Activity activity);
}
