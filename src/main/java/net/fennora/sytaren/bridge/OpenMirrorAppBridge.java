/*
 * Provides a lazily created singleton that forwards every mirror-app call to an implementation
 * class found by name at runtime. The constructor loads the class whose name is this class's name
 * plus "Impl"; if it cannot be loaded, created or cast, the failure is logged and each forwarding
 * method does nothing, so callers need no null checks.
 */
package net.fennora.sytaren.bridge;

import android.app.Activity;
import android.content.Context;

import net.fennora.sytaren.utils.L;

public class OpenMirrorAppBridge implements OpenMirrorAppBridgeInterface {
    private static final String TAG = "OpenMirrorAppBridge";
    /**
     * Null when the Impl class was not found or failed to instantiate; every method below checks
     * it first.
     */
    private OpenMirrorAppBridgeInterface mImpl;
    private static OpenMirrorAppBridgeInterface sInstance;

    private OpenMirrorAppBridge() {
        // For example, "net.fennora.sytaren.bridge.OpenMirrorAppBridge" becomes
        // "net.fennora.sytaren.bridge.OpenMirrorAppBridgeImpl".
        String clz = String.format("%sImpl", getClass().getName());
        try {
            // newInstance needs an accessible no-argument constructor, and the cast fails when the
            // loaded class does not implement OpenMirrorAppBridgeInterface; both cases land in the
            // catch.
            mImpl = (OpenMirrorAppBridgeInterface) Class.forName(clz).newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", clz));
        }
    }

    /**
     * The instance is created on first call under the class lock, with a second null check inside
     * so two threads racing past the first check build only one bridge.
     */
    public static OpenMirrorAppBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (OpenMirrorAppBridge.class) {
                if (sInstance == null) {
                    sInstance = new OpenMirrorAppBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void checkShowMirrorControlToast() {
        if(mImpl != null) mImpl.checkShowMirrorControlToast();
    }

    @Override
    public void setShowMirrorControlToast(boolean hide) {
        if(mImpl != null) mImpl.setShowMirrorControlToast(hide);
    }

    @Override
    public void status(String pkg) {
        if(mImpl != null) mImpl.status(pkg);
    }

    @Override
    public void openMirror(Context context) {
        if(mImpl != null) mImpl.openMirror(context);
    }

    @Override
    public void openMirrorApp(Context context, String pkg) {
        if(mImpl != null) mImpl.openMirrorApp(context, pkg);
    }

    @Override
    public void toPhoneLauncher() {
        if(mImpl != null) mImpl.toPhoneLauncher();
    }

    @Override
    public void moveAppToBack(String pkg, Activity activity) {
        if(mImpl != null) mImpl.moveAppToBack(pkg, activity);
    }

    @Override
    public void setAppStatusCallback(OnAppStatusCallback statusCallback) {
        if(mImpl != null) mImpl.setAppStatusCallback(statusCallback);
    }

    @Override
    public void callbackMirrorAppLaunch(String url) {
        if(mImpl != null) mImpl.callbackMirrorAppLaunch(url);
    }

    @Override
    public void callbackTwinSpaceAppLaunch(String url) {
        if(mImpl != null) mImpl.callbackTwinSpaceAppLaunch(url);
    }
}
