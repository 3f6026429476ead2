package net.fennora.sytaren.bridge;

import com.amap.api.navi.model.NaviInfo;
import net.fennora.sytaren.utils.L;

/**
 * 导航数据转发（如 HUD）
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class NaviDataBridge implements NaviDataBridgeInterface {
    private static final String TAG = "NaviDataBridge";
    private static NaviDataBridgeInterface sInstance;
    private NaviDataBridgeInterface mImpl;

    private NaviDataBridge() {
        // Resolved once. If the class is absent, every later navigation update is dropped for the
        // life of the process.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (NaviDataBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static NaviDataBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (NaviDataBridge.class) {
                if (sInstance == null) {
                    sInstance = new NaviDataBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onNaviUpdate(NaviInfo naviInfo) {
        // Called for each update. With no implementation the NaviInfo goes nowhere and no error is
        // raised.
        if (mImpl != null) {
            mImpl.onNaviUpdate(naviInfo);
        }
    }

    @Override
    public void onNavigationComplete() {
        if (mImpl != null) {
            mImpl.onNavigationComplete();
        }
    }
}
