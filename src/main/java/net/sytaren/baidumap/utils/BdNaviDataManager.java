/*
 * Connects the app to the Baidu navigation SDK through one shared instance. initTTS sends the
 * SDK's speech requests to EngineBaiduBridge and reports the bridge's play state back in the SDK's
 * own values. registerBdNavi installs a single BdMpaNaviInfoCallBack, and data output interfaces
 * are added to it and removed from it here. A separate list of OnNaviStatusCallback objects
 * receives status events from the on* methods, each of which wraps its loop in
 * CBThreadPoolExecutor.runOnMainThread.
 */
package net.sytaren.baidumap.utils;

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNTTSManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.communication.NaviDataInterface;
import net.sytaren.baidumap.inter.BdMpaNaviInfoCallBack;
import net.sytaren.baidumap.inter.OnNaviStatusCallback;
import net.fennora.sytaren.utils.L;

public class BdNaviDataManager {
    private static final String TAG = "BdNaviDataManager";

    /**
     * The holder class is loaded, and the instance built, on the first call, and JVM class
     * initialization runs that only once even with concurrent callers.
     */
    public static BdNaviDataManager get() {
        return BdNaviDataManagerHolder.INSTANCE;
    }

    private static class BdNaviDataManagerHolder {
        private static final BdNaviDataManager INSTANCE = new BdNaviDataManager();
    }

    public void initTTS() {
        L.d(TAG, "initTTS");
        BaiduNaviManagerFactory.getTTSManager().initTTS(new IBNTTSManager.IBNOuterTTSPlayerCallback() {
            @Override
            public int playTTSText(String speech, int bPreempt, String speechId) {
                L.d(TAG, "playTTSText: " + String.format("[speech %s, bPreempt %s, speechId %s]", speech, bPreempt, speechId));
                EngineBaiduBridge.getImpl().onPlayTTSText(speech, bPreempt, speechId);
                // Returns 1 for every request, whatever the bridge then does with the text.
                return 1;
            }

            // Maps the bridge status to the SDK's values: a bridge status of 1 gives 2, and any
            // other value, for example 0, gives 1.
            @Override
            public int getTTSState() {
                // 1 from the bridge means playing
                return EngineBaiduBridge.getImpl().onTTSStatus() == 1 ? 2 : 1;
            }
        });
    }

    /**
     * The same listener object is given to the SDK and holds the output interfaces, so interfaces
     * registered before or after registerBdNavi end up on it.
     */
    private final BdMpaNaviInfoCallBack naviInfoCallBack = new BdMpaNaviInfoCallBack();

    /**
     * Until this runs, the SDK has not been given naviInfoCallBack as its navigation listener.
     */
    public void registerBdNavi() {
        BaiduNaviManagerFactory.getRouteGuideManager().setNaviListener(naviInfoCallBack);
    }

    public void registerNaviDataCallBack(NaviDataInterface outputInterface) {
        naviInfoCallBack.addDataOutputInterface(outputInterface);
    }

    public void unregisterNaviDataCallBack(NaviDataInterface outputInterface) {
        naviInfoCallBack.removeDataOutputInterface(outputInterface);
    }
    /**
     * CopyOnWriteArrayList lets each dispatch loop walk a snapshot, so a callback that registers
     * or unregisters during a dispatch does not disturb that loop.
     */
    private final List<OnNaviStatusCallback> mNaviStatusCallbacks = new CopyOnWriteArrayList<>();

    public void registerNaviStatusCallback(OnNaviStatusCallback cb) {
        // The contains check stops a callback from being added twice, so it is notified once per
        // event.
        if (!mNaviStatusCallbacks.contains(cb)) {
            L.d(TAG, "registerNaviStatusCallback: " + cb);
            mNaviStatusCallbacks.add(cb);
        }
    }

    public void unregisterNaviStatusCallback(OnNaviStatusCallback cb) {
        L.d(TAG, "unregisterNaviStatusCallback: " + cb);
        // Removing a callback that was never registered leaves the list unchanged.
        mNaviStatusCallbacks.remove(cb);
    }

    public void onStartNavi() {
        L.d(TAG, "onStartNavi");
        // The list is read when the wrapped task runs, not when onStartNavi is called, so a
        // callback removed in between is skipped.
        CBThreadPoolExecutor.runOnMainThread( () -> {
            for (OnNaviStatusCallback cb : mNaviStatusCallbacks) {
                cb.onNaviStart();
            }
        });
    }

    public void onNaviExit() {
        L.d(TAG, "onNaviExit");
        CBThreadPoolExecutor.runOnMainThread( () -> {
            for (OnNaviStatusCallback cb : mNaviStatusCallbacks) {
                cb.onNaviExit();
            }
        });
    }

    public void onExitRoutePlan() {
        L.d(TAG, "onExitRoutePlan");
        CBThreadPoolExecutor.runOnMainThread( () -> {
            for (OnNaviStatusCallback cb : mNaviStatusCallbacks) {
                cb.onExitRoutePlan();
            }
        });
    }

    public void onRefuseProtocol() {
        CBThreadPoolExecutor.runOnMainThread( () -> {
            for (OnNaviStatusCallback cb : mNaviStatusCallbacks) {
                cb.onRefuseProtocol();
            }
        });
    }

    public void onHomeClick() {
        L.d(TAG, "onHomeClick");
        CBThreadPoolExecutor.runOnMainThread( () -> {
            for (OnNaviStatusCallback cb : mNaviStatusCallbacks) {
                cb.onHomeClick();
            }
        });
    }

    public void stopNavigation() {
        CBThreadPoolExecutor.runOnMainThread(() -> BaiduNaviManagerFactory.getRouteGuideManager().stopNavi());
    }
}
