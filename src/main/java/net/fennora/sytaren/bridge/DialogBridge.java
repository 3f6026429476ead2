package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.utils.L;

/**
 * 由宿主显示的对话框
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class DialogBridge implements DialogBridgeInterface {
    private static final String TAG = "DialogBridge";
    private static DialogBridgeInterface sInstance;
    private DialogBridgeInterface mImpl;

    /**
     * A missing or failing Impl class is only logged. mImpl then stays null and every call returns
     * its default.
     */
    private DialogBridge() {
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (DialogBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    /**
     * Created once, on first use; the class lookup happens only then.
     */
    public static DialogBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (DialogBridge.class) {
                if (sInstance == null) {
                    sInstance = new DialogBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean showPermissionDialog(String title, String content, StandardOnActionListener listener) {
        // Without an Impl this is false.
        return mImpl != null ? mImpl.showPermissionDialog(title, content, listener) : false;
    }
}
