/*
 * Singleton that starts route planning in the Baidu navigation SDK to a destination, either from a
 * given start node or after waiting for a fresh location fix. With no start node, the destination
 * waits in mEndNode behind a loading dialog, a location listener and a 20 s timeout, and the first
 * fresh fix re-enters planRoute as the start. With a start node, a busy flag rejects overlapping
 * requests, the request is remembered for refreshPlanRoute, and the private planRoute runs on the
 * main thread. That method swaps in a new RoutePlanHandler, activates the map engine, applies SDK
 * settings and calls routePlan. Handler messages drive an internal listener that clears the flag,
 * manages a second 20 s timeout and forwards events to registered RoutePlanListeners.
 */
package net.sytaren.baidumap.route;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.mapapi.map.MyLocationData;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.struct.BNMotorInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.event.ListenerImp;
import net.sytaren.baidumap.inter.ApiLocationCallBack;
import net.sytaren.baidumap.inter.OnRelease;
import net.sytaren.baidumap.inter.RoutePlanListener;
import net.sytaren.baidumap.inter.RoutePreferenceChangeListener;
import net.sytaren.baidumap.model.CarInfo;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdMapSettingManager;
import net.sytaren.baidumap.utils.CBThreadPoolExecutor;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.StoragePoiManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

public class BdRoutePlanManager {
    /**
     * True from the moment a start-node request is accepted until success, failure, parse success
     * or cancelPlanRoute; while true, further start-node planRoute calls return false.
     */
    private boolean isRefreshPlaning;
    /**
     * Either TYPE_DEFAULT or TYPE_SPEECH; set by the four-argument planRoute, reused unchanged by
     * the three-argument overload and reset by callBackWhenVoiceDestroy.
     */
    @RouteType
    public int type;
    private final ListenerImp<RoutePlanListener> routePlanListeners;
    private final ListenerImp<RoutePreferenceChangeListener> preferenceChangeListeners;

    /**
     * Destination waiting for a location fix; non-null only between a request without a start node
     * and the fix, the location timeout or a cancel, and the location callback ignores fixes while
     * it is null.
     */
    private BNRoutePlanNode mEndNode = null;
    /**
     * Last accepted start-node request; refreshPlanRoute reuses its context and end node with a
     * new start.
     */
    private PlanRouteData currentPlanRouteData;
    /**
     * One handler per planning attempt; the previous one is released and removed from the SDK
     * before a new one is made, so messages for an older request no longer reach
     * routePlanListener.
     */
    private RoutePlanHandler routePlanHandler;

    /**
     * Private so the only instance is the one SingletonHolder creates when getInstance first loads
     * that class.
     */
    private BdRoutePlanManager() {
        isRefreshPlaning = false;
        routePlanListeners = new ListenerImp<>();
        preferenceChangeListeners = new ListenerImp<>();
        mEndNode = null;
    }

    public @RouteType
    int getType() {
        return type;
    }

    public boolean isDefaultRoutePlan() {
        return type == TYPE_DEFAULT;
    }

    public boolean isSpeechRoutePlan() {
        return type == TYPE_SPEECH;
    }

    /**
     * Immutable snapshot of an accepted request, kept so refreshPlanRoute can re-plan to the same
     * end node.
     */
    private static class PlanRouteData {
        final Context context;
        final BNRoutePlanNode startNode;
        final BNRoutePlanNode endNode;

        PlanRouteData(Context context, BNRoutePlanNode startNode, BNRoutePlanNode endNode) {
            this.context = context;
            this.startNode = startNode;
            this.endNode = endNode;
        }
    }

    /**
     * Codes this class posts to its own handler; RoutePlanHandler also handles other codes
     * arriving there.
     */
    public static final int MSG_NAVI_ROUTE_PLAN_START = 1004;
    public static final int MSG_NAVI_ROUTE_PLAN_ERROR = 1005;

    private static final String TAG = "BdRoutePlanManager";

    public static BdRoutePlanManager getInstance() {
        return SingletonHolder.BD_ROUTE_PLAN_MANAGER;
    }

    public void addPreferenceChangeListener(RoutePreferenceChangeListener listener) {
        preferenceChangeListeners.addListener(listener);
    }

    public void removePreferenceChangeListener(RoutePreferenceChangeListener listener) {
        preferenceChangeListeners.removeListener(listener);
    }

    public void addRoutePlanCallBack(RoutePlanListener listener) {
        routePlanListeners.addListener(listener);
    }

    public void removeRoutePlanCallBack(RoutePlanListener listener) {
        routePlanListeners.removeListener(listener);
    }

    //回调定位
    private final ApiLocationCallBack apiLocationCallBack = new ApiLocationCallBack() {
        @Override
        public void onReceiveLocation(MyLocationData myLocationData, boolean isCache) {
            // Only fresh, non-cached fixes are used, and only while a destination waits. The fix
            // becomes the start node and the three-argument planRoute runs with the current type;
            // that call clears mEndNode, so later fixes are ignored. If it is rejected because a
            // plan is already running, the wait is torn down and listeners get
            // ROUTE_PLAN_INTERNAL_ERROR.
            if (myLocationData != null && mEndNode != null && !isCache) {
                L.d(TAG, "apiLocationCallBack myLocationData=" + GsonUtils.toJson(myLocationData));
                BNRoutePlanNode startNode = new BNRoutePlanNode.Builder()
                        .latitude(myLocationData.latitude)
                        .longitude(myLocationData.longitude)
                        .build();
                if (!planRoute(MainApplication.getInstance(), startNode, mEndNode)) {
                    cancelLocationTimeoutRunnable();
                    routePlanListeners.notifyAll(listener -> listener.onRoutePlanFailed(ROUTE_PLAN_INTERNAL_ERROR,
                            MainApplication.getInstance().getString(R.string.ec_route_error)));
                }
            }
        }
    };

    /**
     * Called again, this restarts the wait: the callback is re-registered and any pending timeout
     * is replaced by a new 20 s one.
     */
    private void startLocationTimeoutRunnable() {
        L.d(TAG, "startLocationTimeoutRunnable");
        DialogUtils.INSTANCE.showLoadingDialogByApp(MainApplication.getInstance(), null);
        BdLocationManager.get().unRegisterListener(apiLocationCallBack);
        BdLocationManager.get().registerListener(apiLocationCallBack);
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(locationTimeoutRunnable);
        // 20s 超时
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(locationTimeoutRunnable, ROUTE_TIME_OUT);
    }

    /**
     * Undoes all three parts of the wait: dialog, location callback and pending timeout.
     */
    private void cancelLocationTimeoutRunnable() {
        L.d(TAG, "cancelLocationTimeoutRunnable");
        DialogUtils.INSTANCE.dismissLoadingDialogByApp(MainApplication.getInstance());
        BdLocationManager.get().unRegisterListener(apiLocationCallBack);
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(locationTimeoutRunnable);
    }

    /**
     * Ends a location wait with no fix in time by dropping the destination and closing the dialog;
     * route plan listeners are not notified on this path.
     */
    private final Runnable locationTimeoutRunnable = () -> {
        mEndNode = null;
        BdLocationManager.get().unRegisterListener(apiLocationCallBack);
        DialogUtils.INSTANCE.dismissLoadingDialogByApp(MainApplication.getInstance());
    };

    /**
     * Later three-argument planRoute calls then run as TYPE_DEFAULT.
     */
    public void callBackWhenVoiceDestroy() {
        type = TYPE_DEFAULT;
    }

    /**
     * Releasing the handler makes it drop any further messages for the current request; both
     * timeouts, the busy flag and any waiting destination are cleared too.
     */
    public void cancelPlanRoute() {
        L.d(TAG, "cancelPlanRoute");
        if (routePlanHandler != null) {
            L.d(TAG, "planRoute() removeRequestByHandler");
            routePlanHandler.release();
            BaiduNaviManagerFactory.getRoutePlanManager().removeRequestByHandler(routePlanHandler);
        }
        setRefreshPlaning(false);
        cancelRouteTimeoutRunnable();
        cancelLocationTimeoutRunnable();
        mEndNode = null;
    }

    /**
     * Plans to the first entry of the stored history, starting from the next fresh location fix; a
     * null or empty history does nothing, and type is left as it is.
     */
    public void planRouteContinue(Context context) {
        List<StoragePoiInfo> historyPois = StoragePoiManager.get().getHistoryPois(context);
        if (historyPois != null && historyPois.size() > 0) {
            StoragePoiInfo storagePoiInfo = historyPois.get(0);
            if (storagePoiInfo == null) {
                L.e(TAG, "planRouteContinue() storagePoiInfo is null");
                return;
            }
            L.d(TAG, "planRouteContinue() to:" + storagePoiInfo);
            mEndNode = new BNRoutePlanNode.Builder()
                    .latitude(storagePoiInfo.getLatitude())
                    .longitude(storagePoiInfo.getLongitude())
                    .name(storagePoiInfo.getName())
                    .description(storagePoiInfo.getAddress())
                    .build();
            startLocationTimeoutRunnable();
        }
    }

    /**
     * Passes a null start node, so this always takes the location-wait path and returns true; the
     * outcome arrives through the listeners.
     */
    public boolean planRoute(Context context, double latitude, double longitude, String naviPoiName, String naviPoiAddress, int type) {
        BNRoutePlanNode endNode = new BNRoutePlanNode.Builder()
                .latitude(latitude)
                .longitude(longitude)
                .name(naviPoiName)
                .description(naviPoiAddress)
                .build();
        return BdRoutePlanManager.getInstance().planRoute(context, null, endNode, type);
    }

    /**
     * Keeps the current type.
     */
    public boolean planRoute(Context context, BNRoutePlanNode startNode, BNRoutePlanNode endNode) {
        return planRoute(context, startNode, endNode, type);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean planRoute(Context context, BNRoutePlanNode startNode, BNRoutePlanNode _endNode, @RouteType int type) {
        // Without a start node, the type and destination are stored, the wait starts and true is
        // returned at once. With one, false is returned only when a plan is already running.
        if (startNode == null) {
            this.type = type;
            mEndNode = _endNode;
            startLocationTimeoutRunnable();
            return true;
        } else {
            // Cleared before the busy check, so any pending location wait stops using its
            // destination whether or not this request is accepted.
            mEndNode = null;
            // 正在重新规划
            if (isRefreshPlaning()) {
                L.d(TAG, "Route planning is currently underway.");
                return false;
            }
            // Set before the main-thread task is queued, so a second call arriving before that
            // task runs is already rejected.
            setRefreshPlaning(true);

            cancelLocationTimeoutRunnable();
            // The request is kept by the singleton, so only the application context is stored, not
            // the caller's short-lived one.
            context = context.getApplicationContext();
            // Read here on the caller's thread and captured by the main-thread task.
            int bDPreference = getBdRoutePreference(context);
            currentPlanRouteData = new PlanRouteData(context, startNode, _endNode);
            this.type = type;
            // The handler is bound to the main looper, and the SDK calls below are made from the
            // main thread.
            CBThreadPoolExecutor.runOnMainThread(() -> planRoute(bDPreference, startNode, _endNode));
        }
        return true;
    }

    /**
     * 线路规划
     *
     * @param bDPreference 路线偏好设置
     * @param startNode    起点
     * @param endNode      终点
     */
    private void planRoute(int bDPreference, BNRoutePlanNode startNode, BNRoutePlanNode endNode) {
        L.d(TAG, "planRoute() type=" + type);
        // Detaches the previous request before replacing its handler.
        if (routePlanHandler != null) {
            L.d(TAG, "planRoute() removeRequestByHandler");
            routePlanHandler.release();
            BaiduNaviManagerFactory.getRoutePlanManager().removeRequestByHandler(routePlanHandler);
        }
        // 每次线路规划新建一个路线规划结果的监听handler
        this.routePlanHandler = new RoutePlanHandler(Looper.getMainLooper(), routePlanListener);
        // Goes through the handler to onRoutePlanStart, which arms the 20 s route timeout and
        // notifies listeners before the engine is activated.
        planRouteSendMessage(MSG_NAVI_ROUTE_PLAN_START, null);

        // The text becomes onRoutePlanFailed with ROUTE_PLAY_EXTERNAL_ERROR.
        if (startNode == null) {
            planRouteSendMessage(MSG_NAVI_ROUTE_PLAN_ERROR, MainApplication.getInstance().getString(R.string.ec_route_error_node));
            return;
        }

        // 路线规划
        EngineBaiduBridge.getImpl().getBMapActive(new EngineBaiduBridge.OnActiveBaiduCallBack() {
            @Override
            public void onSuccess() {
                // The SDK gets a two-node list, start then end.
                List<BNRoutePlanNode> list = new ArrayList<>();
                L.d(TAG, "planRoute startNode = " + startNode.toString());
                L.d(TAG, "planRoute endNode = " + endNode.toString());
                list.add(startNode);
                list.add(endNode);

                // A running cruise is stopped before a route is planned.
                if (BaiduNaviManagerFactory.getCruiserManager().isCruiserStarted()) {
                    BaiduNaviManagerFactory.getCruiserManager().stopCruise();
                }

                Bundle bundle = new Bundle();
                bundle.putInt("calc_route_vehicle_type", 2);

                // 默认开启多路线规划显示
                BaiduNaviManagerFactory.getCommonSettingManager().setMultiRouteEnable(true);
                // 默认开启规避拥堵路段
                BaiduNaviManagerFactory.getRoutePlanManager().setAvoidBlockedRoad(true);

                BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setAvoidanceNotificationVisible(true);
                BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setAvoidanceReminderVisible(true);

                // Vehicle details go to the SDK before routePlan so they apply to this request.
                limitSwitchConfig();

                // On true the destination is saved to history with id 0. On false no error is
                // posted here; the route timeout armed by the start message later reports a
                // failure with ROUTE_PLAN_INTERNAL_ERROR.
                boolean routePlan = BaiduNaviManagerFactory.getRoutePlanManager().routePlan(list, bDPreference, bundle, routePlanHandler);
                if (routePlan) {
                    // 存入历史搜索
                    StoragePoiManager.get().addHistoryPoi(MainApplication.getInstance(), new StoragePoiInfo(0, endNode.getLatitude(), endNode.getLongitude(), endNode.getName(), endNode.getDescription()));
                }
                L.d(TAG, "planRoute() routePlan bool = " + routePlan);
            }

            @Override
            public void onError(int errCode, String e) {
                // Engine activation failures reach listeners as ROUTE_PLAY_EXTERNAL_ERROR with
                // this text; a null text is dropped by the handler.
                planRouteSendMessage(MSG_NAVI_ROUTE_PLAN_ERROR, e);
            }
        });

    }

    /**
     * Without a handler the message is only logged, not queued.
     */
    private void planRouteSendMessage(int msgNaviRoutePlanError, Object obj) {
        L.ps(TAG, "planRouteSendMessage what=" + msgNaviRoutePlanError);
        if (routePlanHandler != null) {
            Message msg = Message.obtain();
            msg.what = msgNaviRoutePlanError;
            msg.obj = obj;
            routePlanHandler.sendMessage(msg);
        } else {
            L.e(TAG, "planRouteSendMessage routePlanHandler is NULL");
        }
    }

    /**
     * Internal target of RoutePlanHandler that updates the busy flag and route timeout before
     * forwarding each event to the registered listeners.
     */
    private final RoutePlanListener routePlanListener = new RoutePlanListener() {

        @Override
        public void onRoutePlanStart() {
            L.d(TAG, "onRoutePlanStart()");
            // From here a result has 20 s to arrive before the timeout reports failure.
            startRouteTimeoutRunnable();

            routePlanListeners.notifyAll(RoutePlanListener::onRoutePlanStart);
        }

        @Override
        public void onRoutePlanSuccess() {
            L.d(TAG, "onRoutePlanSuccess()");
            // The route timeout keeps running after this; only onParseRouteSuccess, a failure or
            // cancelPlanRoute remove it.
            setRefreshPlaning(false);

            routePlanListeners.notifyAll(RoutePlanListener::onRoutePlanSuccess);
        }

        @Override
        public void onRoutePlanFailed(int errCode, String message) {
            L.d(TAG, "onRoutePlanFailed()");
            setRefreshPlaning(false);
            cancelRouteTimeoutRunnable();

            routePlanListeners.notifyAll(listener -> {
                listener.onRoutePlanFailed(errCode, message);
            });
        }

        @Override
        public void onParseRouteSuccess() {
            L.d(TAG, "onParseRouteSuccess()");
            setRefreshPlaning(false);
            cancelRouteTimeoutRunnable();

            routePlanListeners.notifyAll(RoutePlanListener::onParseRouteSuccess);
        }
    };

    /**
     * Posts 1003 to the current handler, which turns it into onRoutePlanFailed with
     * ROUTE_PLAN_INTERNAL_ERROR and the ec_route_error text; a released handler drops it.
     */
    private final Runnable routeTimeoutRunnable = () -> {
        if (routePlanHandler != null) {
            Message msg = Message.obtain();
            msg.what = 1003;
            routePlanHandler.sendMessage(msg);
        }
    };

    private void startRouteTimeoutRunnable() {
        L.d(TAG, "startRouteTimeoutRunnable");
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(routeTimeoutRunnable);
        // 20s 超时
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(routeTimeoutRunnable, ROUTE_TIME_OUT);
    }

    private void cancelRouteTimeoutRunnable() {
        L.d(TAG, "cancelRouteTimeoutRunnable");
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(routeTimeoutRunnable);
    }

    /**
     * 20 000 ms, shared by the location wait and the route timeout.
     */
    private static final int ROUTE_TIME_OUT = 20 * 1000;

    /**
     * Static, so it holds no reference to the manager. After release clears the listener, every
     * message is only logged.
     */
    private static class RoutePlanHandler extends Handler implements OnRelease {

        private RoutePlanListener routePlanListener;

        public RoutePlanHandler(Looper looper, RoutePlanListener routePlanListener) {
            super(looper);
            this.routePlanListener = routePlanListener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            L.d(TAG, "msg.what = " + msg.what);
            switch (msg.what) {
                case MSG_NAVI_ROUTE_PLAN_START:
                    if (routePlanListener != null) {
                        routePlanListener.onRoutePlanStart();
                    }
                    break;
                case 8000:
                    if (routePlanListener != null) {
                        routePlanListener.onParseRouteSuccess();
                    }
                    break;
                case 1002:
                    if (routePlanListener != null) {
                        routePlanListener.onRoutePlanSuccess();
                    }
                    break;
                case MSG_NAVI_ROUTE_PLAN_ERROR:
                    //发起路线规划失败，自行处理
                    Object obj = msg.obj;
                    // Errors posted without a text are dropped.
                    if (routePlanListener != null && obj != null) {
                        routePlanListener.onRoutePlanFailed(ROUTE_PLAY_EXTERNAL_ERROR, obj.toString());
                    }
                    break;
                case 1003:
                    /**
                     * 路线规划失败，自行处理
                     */
                    if (null != routePlanListener) {
                        routePlanListener.onRoutePlanFailed(ROUTE_PLAN_INTERNAL_ERROR, MainApplication.getInstance().getString(R.string.ec_route_error));
                    }
                    break;

                // 1001 is accepted without action; unknown codes are logged as warnings.
                case 1001:
                    break;
                default:
                    L.w(TAG, "what : " + msg.what);
                    break;
            }
        }

        @Override
        public void release() {
            routePlanListener = null;
        }
    }

    /**
     * -1 is used for timeouts, a failed refresh and the location path; -2 for failures that carry
     * their own text.
     */
    public static final int ROUTE_PLAN_INTERNAL_ERROR = -1;
    public static final int ROUTE_PLAY_EXTERNAL_ERROR = -2;

    private static class SingletonHolder {
        private static final BdRoutePlanManager BD_ROUTE_PLAN_MANAGER = new BdRoutePlanManager();
    }

    /**
     * Source-only marker on type and the int setters; it does not restrict the values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RouteType {
    }

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SPEECH = 1;

    /**
     * 重新规划线路
     */
    public void refreshPlanRoute() {
        // Needs an earlier accepted start-node request. If getLocationNode returns null, the
        // three-argument planRoute takes the location-wait path to the stored end node.
        if (currentPlanRouteData == null) {
            L.e(TAG, new RuntimeException("currentPlanRouteData == NULL"));
            return;
        }
        BNRoutePlanNode startNode = BdLocationManager.get().getLocationNode();
        planRoute(currentPlanRouteData.context, startNode, currentPlanRouteData.endNode);
    }

    /**
     * 路线偏好设置
     *
     * @see Preference
     */
    public int getBdRoutePreference(Context context) {
        // For example, with nothing stored the string is "DEFAULT", which maps to 1.
        String preferenceStr = getRoutePreferenceStr(context);
        return NaviRoutePreference.toBDPreference(preferenceStr);
    }

    public String getRoutePreferenceStr(Context context) {
        return NaviRoutePreference.getPreference(context);
    }

    public void setPreference(Context context, @Preference String preference) {
        // Writes and notifies only on a change; a string outside Preference throws in
        // NaviRoutePreference before any listener is called.
        if (!TextUtils.equals(getRoutePreferenceStr(context), preference)) {
            NaviRoutePreference.setPreference(context, preference);
            preferenceChangeListeners.notifyAll(RoutePreferenceChangeListener::onRoutePreferenceChange);
        }
    }

    /**
     * 限行开关
     */
    private void limitSwitchConfig() {
        // With the switch on and car info present, the plate and power type are sent; on with no
        // car info, nothing is sent; off, cleared values are sent.
        if (BdMapSettingManager.getInstance().isLimitSwitch()) {
            CarInfo carInfo = BdMapSettingManager.getInstance().getCarInfo();
            if (carInfo != null) {
                L.d(TAG, "setCarNum:" + carInfo.carNum + " ," + carInfo.carPowerType);
                BaiduNaviManagerFactory.getCommonSettingManager().setMotorInfo(getBNMotorInfo(carInfo));
            }
        } else {
            BaiduNaviManagerFactory.getCommonSettingManager().setMotorInfo(getBNMotorInfo(null));
        }
    }

    /**
     * A null carInfo yields an empty plate, motorType -1 and displacement "0".
     */
    private BNMotorInfo getBNMotorInfo(CarInfo carInfo) {
        return new BNMotorInfo.Builder()
                .plate(carInfo == null ? "" : carInfo.carNum)
                .plateType(2)
                .motorType(carInfo == null ? -1 : carInfo.carPowerType)
                .displacement(String.valueOf(carInfo == null ? 0 : carInfo.getMotorcycleCC()))
                .build();
    }

    /**
     * The lookup runs on the thread pool and the callback is called on that thread; it is held
     * weakly, so the caller must keep its own reference, and releasing the returned object stops
     * the callback.
     */
    public OnRelease asyncRoutePlans(RoutePlanRunnable.ResultCallBack resultCallBack) {
        RoutePlanRunnable runnable = new RoutePlanRunnable(new WeakReference<>(resultCallBack));
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(runnable);
        return runnable;
    }

    /**
     * String values stored as the route preference; every constant here needs a case in both
     * NaviRoutePreference switches.
     */
    public @interface Preference {

        /**
         * 推荐路线
         */
        String DEFAULT = "DEFAULT";

        /**
         * 避免收费
         */
        String NOTOLL = "NOTOLL";

        /**
         * 躲避拥堵
         */
        String AVOID_TRAFFIC_JAM = "AVOID_TRAFFIC_JAM";

        /**
         * 最短时间
         */
        String TIME_FIRST = "TIME_FIRST";

        /**
         * 不走高速
         */
        String NOHIGHWAY = "NOHIGHWAY";

        /**
         * 最短距离
         */
        String DISTANCE_FIRST = "DISTANCE_FIRST";

        /**
         * 高速优先
         */
        String ROAD_FIRST = "ROAD_FIRST";

        /**
         * 经济模式
         */
        String ECONOMIC_ROUTE = "ECONOMIC_ROUTE";

    }

    public boolean isRefreshPlaning() {
        return isRefreshPlaning;
    }

    public void setRefreshPlaning(boolean refreshPlaning) {
        isRefreshPlaning = refreshPlaning;
    }
}
