package net.fennora.sytaren.utils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 运行时权限授予后通知等待该权限的模块（requestCode 与 PermissionCheck 的权限类型一致）
 */
public class DynamicPermissionManager {
    /**
     * Volatile is required for the double-checked locking in getManager to publish a fully built
     * instance.
     */
    private static volatile DynamicPermissionManager sManager;
    /**
     * Copy-on-write iteration runs over a snapshot. Listeners can remove themselves inside the
     * callback without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<OnPermissionGrantCallBackListener> mListeners = new CopyOnWriteArrayList<>();

    private DynamicPermissionManager() {
    }

    public static DynamicPermissionManager getManager() {
        if (sManager == null) {
            synchronized (DynamicPermissionManager.class) {
                if (sManager == null) {
                    sManager = new DynamicPermissionManager();
                }
            }
        }
        return sManager;
    }

    public void addPermissionCallBackListener(OnPermissionGrantCallBackListener listener) {
        if (listener != null) {
            // addIfAbsent keeps one registration per listener, so a listener is never called twice
            // for one grant.
            mListeners.addIfAbsent(listener);
        }
    }

    public void removePermissionCallBackListener(OnPermissionGrantCallBackListener listener) {
        mListeners.remove(listener);
    }

    public void notifyPermissionGrant(int requestCode) {
        // Listeners are called synchronously on the caller's thread, in registration order.
        for (OnPermissionGrantCallBackListener listener : mListeners) {
            listener.callbackPermissionGrant(requestCode);
        }
    }

    public interface OnPermissionGrantCallBackListener {
        void callbackPermissionGrant(int requestCode);
    }
}
