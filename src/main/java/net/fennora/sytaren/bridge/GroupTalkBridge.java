package net.fennora.sytaren.bridge;

import net.fennora.sytaren.utils.L;

/**
 * 组队对讲页面状态
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class GroupTalkBridge implements GroupTalkBridgeInterface {
    private static final String TAG = "GroupTalkBridge";
    private static GroupTalkBridgeInterface sInstance;
    private GroupTalkBridgeInterface mImpl;

    private GroupTalkBridge() {
        // The implementation must be in this package, named as this class plus "Impl", with a
        // public no-argument constructor. Renaming either class drops to the no-op fallback.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (GroupTalkBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static GroupTalkBridgeInterface getImpl() {
        // Checked again under the lock, so two threads racing past the first check build only one
        // bridge.
        if (sInstance == null) {
            synchronized (GroupTalkBridge.class) {
                if (sInstance == null) {
                    sInstance = new GroupTalkBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean topViewIsGroupTalkView() {
        // False when no implementation was loaded.
        return mImpl != null ? mImpl.topViewIsGroupTalkView() : false;
    }
}
