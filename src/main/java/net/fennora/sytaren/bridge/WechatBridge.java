package net.fennora.sytaren.bridge;

import net.fennora.sytaren.utils.L;

/**
 * 微信助手状态
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class WechatBridge implements WechatBridgeInterface {
    private static final String TAG = "WechatBridge";
    private static WechatBridgeInterface sInstance;
    private WechatBridgeInterface mImpl;

    /**
     * Looks up WechatBridgeImpl in the same package. It needs a public no-arg constructor and must
     * implement WechatBridgeInterface.
     */
    private WechatBridge() {
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (WechatBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            // Only logged; mImpl stays null and every call returns the default.
            L.e(TAG, String.format("not support %s", format));
        }
    }

    /**
     * Never returns null; the lookup runs once, on the first call.
     */
    public static WechatBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (WechatBridge.class) {
                if (sInstance == null) {
                    sInstance = new WechatBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public int getSendMsgType() {
        // 0 without an implementation.
        return mImpl != null ? mImpl.getSendMsgType() : 0;
    }
}
