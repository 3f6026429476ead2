/*
 * Declares the mirror-app operations that OpenMirrorAppBridge forwards, plus a callback interface
 * for mirror and twin-space app launches.
 */
package net.fennora.sytaren.bridge;

import android.app.Activity;
import android.content.Context;

public interface OpenMirrorAppBridgeInterface {
    void checkShowMirrorControlToast();
    void setShowMirrorControlToast(boolean hide);
    void status(String pkg);
    void openMirror(Context context);
    void openMirrorApp(Context context, String pkg);
    void toPhoneLauncher();
    void moveAppToBack(String pkg, Activity activity);

    void setAppStatusCallback(OnAppStatusCallback statusCallback);

    void callbackMirrorAppLaunch(String url);

    void callbackTwinSpaceAppLaunch(String url);

    /**
     * Set through setAppStatusCallback; it has one method per launch kind, each given a URL
     * string.
     */
    interface OnAppStatusCallback{
        void onMirrorAppLaunch(String url);
        void onTwinSpaceAppLaunch(String url);
    }
}
