package net.fennora.sytaren.bridge;

import net.fennora.sytaren.utils.L;

/**
 * 设置项变化通知
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class SettingsBridge implements SettingsBridgeInterface {
    private static final String TAG = "SettingsBridge";
    private static SettingsBridgeInterface sInstance;
    private SettingsBridgeInterface mImpl;

    private SettingsBridge() {
        // A failed lookup is only logged. Later setting changes are then silently dropped.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (SettingsBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static SettingsBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (SettingsBridge.class) {
                if (sInstance == null) {
                    sInstance = new SettingsBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onShowFloatButtonSettingChanged(boolean show) {
        // Without an implementation the new value of the setting reaches no one.
        if (mImpl != null) {
            mImpl.onShowFloatButtonSettingChanged(show);
        }
    }
}
