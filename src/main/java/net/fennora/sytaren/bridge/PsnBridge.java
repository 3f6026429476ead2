package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.HttpResponseCallback;
import net.fennora.sytaren.utils.L;

/**
 * 付费功能（PSN）校验结果回调的提供者
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class PsnBridge implements PsnBridgeInterface {
    private static final String TAG = "PsnBridge";
    private static PsnBridgeInterface sInstance;
    private PsnBridgeInterface mImpl;

    private PsnBridge() {
        // A failed lookup leaves mImpl null, so getCallback returns null.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (PsnBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static PsnBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (PsnBridge.class) {
                if (sInstance == null) {
                    sInstance = new PsnBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public HttpResponseCallback getCallback() {
        // Null without an implementation. Callers must not assume a callback exists.
        return mImpl != null ? mImpl.getCallback() : null;
    }
}
