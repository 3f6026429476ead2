/*
 * Singleton proxy for the T-Box binding state: it manages status listeners, reports whether a
 * T-Box is bound, refreshes that state, sets the T-Box id and unbinds. getImpl creates it on first
 * use, and the constructor makes one reflective attempt to create the Impl class. Without it,
 * isBinded reports false and every other call does nothing, so listeners never hear of id changes
 * or unbind results.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.utils.L;

/**
 * T-Box 绑定状态
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class TBoxBridge implements TBoxBridgeInterface {
    private static final String TAG = "TBoxBridge";
    /**
     * Kept for the whole process once getImpl has built it.
     */
    private static TBoxBridgeInterface sInstance;
    /**
     * Null when the Impl could not be loaded; each method tests it before forwarding.
     */
    private TBoxBridgeInterface mImpl;

    private TBoxBridge() {
        // Gives net.fennora.sytaren.bridge.TBoxBridgeImpl.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (TBoxBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static TBoxBridgeInterface getImpl() {
        if (sInstance == null) {
            // The inner null check under the lock prevents a second proxy when two threads arrive
            // together.
            synchronized (TBoxBridge.class) {
                if (sInstance == null) {
                    sInstance = new TBoxBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void addOnTBoxStatusChangedListener(OnTBoxStatusChangedListener listener) {
        if (mImpl != null) {
            mImpl.addOnTBoxStatusChangedListener(listener);
        }
    }

    @Override
    public void removeOnTBoxStatusChangedListener(OnTBoxStatusChangedListener listener) {
        if (mImpl != null) {
            mImpl.removeOnTBoxStatusChangedListener(listener);
        }
    }

    @Override
    public boolean isBinded() {
        // Without an implementation, the answer is false, that is, not bound.
        return mImpl != null ? mImpl.isBinded() : false;
    }

    @Override
    public void refreshBindStatus() {
        if (mImpl != null) {
            mImpl.refreshBindStatus();
        }
    }

    @Override
    public void setTBoxIdByPxc(String tboxId) {
        if (mImpl != null) {
            mImpl.setTBoxIdByPxc(tboxId);
        }
    }

    @Override
    public void unboundTbox(boolean force) {
        // The force flag passes through unchanged, and the result reaches listeners only through
        // onUnbindResult in the Impl.
        if (mImpl != null) {
            mImpl.unboundTbox(force);
        }
    }
}
