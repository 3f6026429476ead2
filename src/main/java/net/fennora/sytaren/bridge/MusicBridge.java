package net.fennora.sytaren.bridge;

import net.fennora.sytaren.utils.L;

/**
 * 音乐模块事件
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class MusicBridge implements MusicBridgeInterface {
    private static final String TAG = "MusicBridge";
    private static MusicBridgeInterface sInstance;
    private MusicBridgeInterface mImpl;

    private MusicBridge() {
        // Any failure to find or build the implementation leaves mImpl null and only logs.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (MusicBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static MusicBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (MusicBridge.class) {
                if (sInstance == null) {
                    sInstance = new MusicBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onBluetoothStateChanged(boolean connected) {
        // Without an implementation the Bluetooth change is dropped.
        if (mImpl != null) {
            mImpl.onBluetoothStateChanged(connected);
        }
    }
}
