package net.fennora.sytaren.bridge;

import android.graphics.Bitmap;
import net.fennora.sytaren.utils.L;

/**
 * 二维码生成
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class HwScanBridge implements HwScanBridgeInterface {
    private static final String TAG = "HwScanBridge";
    private static HwScanBridgeInterface sInstance;
    private HwScanBridgeInterface mImpl;

    private HwScanBridge() {
        // A missing class, a failing constructor or a class not implementing the interface all
        // leave mImpl null.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (HwScanBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static HwScanBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (HwScanBridge.class) {
                if (sInstance == null) {
                    sInstance = new HwScanBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public Bitmap buildQrBitmap(String content, int width, int height) {
        // Null without an implementation, so callers must check before drawing the bitmap.
        return mImpl != null ? mImpl.buildQrBitmap(content, width, height) : null;
    }
}
