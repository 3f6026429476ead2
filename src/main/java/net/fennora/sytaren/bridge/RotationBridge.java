/*
 * Singleton proxy for adding and removing listeners of the phone's screen rotation. getImpl
 * creates it once, and the constructor tries to load the Impl class by reflection. When that
 * fails, adding and removing do nothing, and no rotation callback is ever delivered.
 */
package net.fennora.sytaren.bridge;

import android.content.Context;
import net.fennora.sytaren.utils.L;

/**
 * 手机屏幕旋转监听
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class RotationBridge implements RotationBridgeInterface {
    private static final String TAG = "RotationBridge";
    private static RotationBridgeInterface sInstance;
    /**
     * Null after a failed load; both forwarding methods then skip the call.
     */
    private RotationBridgeInterface mImpl;

    private RotationBridge() {
        // Gives net.fennora.sytaren.bridge.RotationBridgeImpl.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (RotationBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            // Only logged; the caller still gets a working proxy.
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static RotationBridgeInterface getImpl() {
        if (sInstance == null) {
            // Double-checked creation under the class lock, so only one proxy is built.
            synchronized (RotationBridge.class) {
                if (sInstance == null) {
                    sInstance = new RotationBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void addPhoneRotationChangedCallback(Context context, OnPhoneRotationChangedCallback callback) {
        if (mImpl != null) {
            // The context and callback go to the Impl as given; this proxy keeps no list of
            // callbacks.
            mImpl.addPhoneRotationChangedCallback(context, callback);
        }
    }

    @Override
    public void removePhoneRotationChangedCallback(OnPhoneRotationChangedCallback callback) {
        if (mImpl != null) {
            mImpl.removePhoneRotationChangedCallback(callback);
        }
    }
}
