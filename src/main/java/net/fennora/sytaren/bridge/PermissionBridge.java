/*
 * Singleton proxy through which the screen-capture permission flow reports its steps. getImpl
 * creates it on first use, and the constructor tries once to load the Impl class by name. When
 * nothing was loaded, the query answers false, so callers see no pending mirror request, and the
 * three notifications do nothing.
 */
package net.fennora.sytaren.bridge;

import androidx.activity.result.ActivityResult;
import net.fennora.sytaren.utils.L;

/**
 * 投屏（MediaProjection）权限申请流程
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class PermissionBridge implements PermissionBridgeInterface {
    private static final String TAG = "PermissionBridge";
    private static PermissionBridgeInterface sInstance;
    private PermissionBridgeInterface mImpl;

    private PermissionBridge() {
        // Gives net.fennora.sytaren.bridge.PermissionBridgeImpl.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            // A class that does not implement PermissionBridgeInterface fails here with a
            // ClassCastException and is handled like a missing class.
            mImpl = (PermissionBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static PermissionBridgeInterface getImpl() {
        if (sInstance == null) {
            // The lock plus the second check keeps concurrent first callers from each making a
            // proxy.
            synchronized (PermissionBridge.class) {
                if (sInstance == null) {
                    sInstance = new PermissionBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean isRequestMirrorProjection() {
        // Falls back to false, meaning no mirror-projection request is waiting.
        return mImpl != null ? mImpl.isRequestMirrorProjection() : false;
    }

    @Override
    public void onHandleMediaProjectionPermission(boolean granted) {
        if (mImpl != null) {
            mImpl.onHandleMediaProjectionPermission(granted);
        }
    }

    @Override
    public void onReadyRequestPermission() {
        if (mImpl != null) {
            mImpl.onReadyRequestPermission();
        }
    }

    @Override
    public void startMirrorProjectionPermission(ActivityResult result) {
        if (mImpl != null) {
            mImpl.startMirrorProjectionPermission(result);
        }
    }
}
