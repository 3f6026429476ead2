// Stand-in for the Baidu navigation SDK (not served): hands out its managers. The SDK's guidance
// and route engine is native and its licence is checked by Baidu's server, neither of which can be
// had here: the start-up reports the licence as refused and fails, route plans fail (message
// 1003), and the map and guidance pages are plain views. Settings given to the managers are kept.
package com.baidu.navisdk.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.baidu.mapapi.map.MapView;
import com.baidu.navcore.NavCore;
import com.baidu.navisdk.adapter.impl.base.MiniMapLicenseManager;
import com.baidu.navisdk.adapter.struct.BNGuideConfig;
import com.baidu.navisdk.adapter.struct.BNMotorInfo;
import com.baidu.navisdk.adapter.struct.BNRoutePlanInfos;
import com.baidu.navisdk.adapter.struct.BNaviInitConfig;
import com.baidu.navisdk.comapi.setting.BNSettingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaiduNaviManagerFactory {
    /** What the route plan handler gets when a plan fails. */
    public static final int MSG_ROUTE_PLAN_FAILED = 1003;
    /** What the start-up reports when the licence check is refused. */
    public static final int AUTH_REFUSED = 1;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final NaviManager NAVI_MANAGER = new NaviManager();
    private static final MiniMap MINI_MAP = new MiniMap();
    private static final RouteGuideManager ROUTE_GUIDE_MANAGER = new RouteGuideManager();
    private static final RoutePlanManager ROUTE_PLAN_MANAGER = new RoutePlanManager();
    private static final CruiserManager CRUISER_MANAGER = new CruiserManager();
    private static final CommonSettingManager COMMON_SETTING_MANAGER = new CommonSettingManager();
    private static final ProfessionalNaviSettingManager PROFESSIONAL_MANAGER = new ProfessionalNaviSettingManager();
    private static final MapManager MAP_MANAGER = new MapManager();
    private static final RouteResultManager ROUTE_RESULT_MANAGER = new RouteResultManager();
    private static final RouteResultSettingManager ROUTE_RESULT_SETTING_MANAGER = new RouteResultSettingManager();
    private static final TTSManager TTS_MANAGER = new TTSManager();

    public static IBaiduNaviManager getBaiduNaviManager() {
        return NAVI_MANAGER;
    }

    public static IBNMiniMapViewManager getMiniMap() {
        return MINI_MAP;
    }

    public static IBNRouteGuideManager getRouteGuideManager() {
        return ROUTE_GUIDE_MANAGER;
    }

    public static RoutePlanManager getRoutePlanManager() {
        return ROUTE_PLAN_MANAGER;
    }

    public static CruiserManager getCruiserManager() {
        return CRUISER_MANAGER;
    }

    public static CommonSettingManager getCommonSettingManager() {
        return COMMON_SETTING_MANAGER;
    }

    public static ProfessionalNaviSettingManager getProfessionalNaviSettingManager() {
        return PROFESSIONAL_MANAGER;
    }

    public static MapManager getMapManager() {
        return MAP_MANAGER;
    }

    public static IBNRouteResultManager getRouteResultManager() {
        return ROUTE_RESULT_MANAGER;
    }

    public static RouteResultSettingManager getRouteResultSettingManager() {
        return ROUTE_RESULT_SETTING_MANAGER;
    }

    public static IBNTTSManager getTTSManager() {
        return TTS_MANAGER;
    }

    private static View plainView(Context context) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xF0));
        return view;
    }

    static final class NaviManager implements IBaiduNaviManager {
        private boolean inited;
        private boolean outLog;

        @Override
        public boolean isInited() {
            return inited;
        }

        /**
         * Reports start, a refused licence and a failed start-up, in that order, on the main
         * thread.
         */
        @Override
        public void init(Context context, BNaviInitConfig config) {
            NavCore.getInstance().setContext(context);
            final INaviInitListener listener = config == null ? null : config.getNaviInitListener();
            if (listener == null) {
                return;
            }
            MAIN.post(() -> {
                listener.initStart();
                listener.onAuthResult(AUTH_REFUSED, "licence refused");
                listener.initFailed(AUTH_REFUSED);
            });
        }

        @Override
        public void enableOutLog(boolean enable) {
            outLog = enable;
        }

        @Override
        public String getCUID() {
            // Always an empty string in this stub, whereas the SDK returns the device's client ID.
            return "";
        }

        @Override
        public String getSDKVersion() {
            return "stand-in";
        }
    }

    static final class MiniMap implements IBNMiniMapViewManager {
        private boolean touchAble = true;
        private int naviMode;

        @Override
        public void touchAble(boolean touchAble) {
            this.touchAble = touchAble;
        }

        @Override
        public void setMapElementShow(boolean isShow, ArrayList<MapElementTypeEnum> mapElements) {
        }

        @Override
        public boolean getAuthResult() {
            return BNSettingManager.getMiniMapLicense();
        }

        @Override
        public void setNaviMode(int mode) {
            naviMode = mode;
        }

        /**
         * Asks the licence manager, whose licence client refuses.
         */
        @Override
        public void loadAuth(String ak, String sn, IBNLicenseListener listener) {
            if (NavCore.getInstance().getContext() == null) {
                if (listener != null) {
                    MAIN.post(() -> listener.onError(-1, "navigation SDK not started"));
                }
                return;
            }
            MiniMapLicenseManager.getInstance().loadAuth(ak, sn, listener);
        }

        @Override
        public void fullView(boolean isFullView) {
        }

        @Override
        public View onCreate(Context context) {
            return plainView(context);
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void offset(long x, long y) {
        }

        @Override
        public boolean setDIYImageToMap(Bitmap img, MapDIYImageTypeEnum type) {
            return false;
        }

        @Override
        public void setMapDpiScale(float dpiScale) {
        }
    }

    static final class RouteGuideManager implements IBNRouteGuideManager {
        private IBNaviListener naviListener;

        @Override
        public View onCreate(FragmentActivity activity, BNGuideConfig config) {
            return plainView(activity);
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy(boolean isNaviEnd) {
        }

        /**
         * No guidance can run, so there is none to stop; the listener hears the end.
         */
        @Override
        public void stopNavi() {
            IBNaviListener listener = naviListener;
            if (listener != null) {
                MAIN.post(listener::onNaviGuideEnd);
            }
        }

        @Override
        public void setNaviListener(IBNaviListener listener) {
            naviListener = listener;
        }
    }

    public static final class RoutePlanManager {
        private boolean avoidBlockedRoad;

        /**
         * Needs a start and an end; the plan itself fails, reported to the handler.
         */
        public boolean routePlan(List<BNRoutePlanNode> nodes, int preference, Bundle bundle, Handler handler) {
            if (nodes == null || nodes.size() < 2 || handler == null) {
                return false;
            }
            handler.sendEmptyMessage(MSG_ROUTE_PLAN_FAILED);
            return true;
        }

        public void removeRequestByHandler(Handler handler) {
            if (handler != null) {
                handler.removeMessages(MSG_ROUTE_PLAN_FAILED);
            }
        }

        /**
         * Null: no plan has succeeded.
         */
        public BNRoutePlanInfos getRoutePlanInfo() {
            return null;
        }

        public void setAvoidBlockedRoad(boolean avoid) {
            avoidBlockedRoad = avoid;
        }
    }

    public static final class CruiserManager {
        /**
         * Always false in this stub, since no cruise mode can run here, so stopCruise has nothing
         * to stop; the SDK reports whether its cruise is active.
         */
        public boolean isCruiserStarted() {
            return false;
        }

        public void stopCruise() {
        }
    }

    public static final class CommonSettingManager {
        private boolean multiRouteEnable;
        private BNMotorInfo motorInfo;

        public void setMultiRouteEnable(boolean enable) {
            multiRouteEnable = enable;
        }

        public void setMotorInfo(BNMotorInfo info) {
            motorInfo = info;
        }

        public BNMotorInfo getMotorInfo() {
            return motorInfo;
        }
    }

    public static final class ProfessionalNaviSettingManager {
        private final Map<String, Object> settings = new HashMap<>();
        private int voiceMode;

        /**
         * 0 normal, 1 concise, 2 silent.
         */
        public int getVoiceMode(int pageType) {
            return voiceMode;
        }

        public void setVoiceMode(int mode) {
            voiceMode = mode;
        }

        private void put(String key, Object value) {
            settings.put(key, value);
        }

        public void setStartByFullView(boolean value) {
            put("startByFullView", value);
        }

        public void setAvoidanceNotificationVisible(boolean value) {
            put("avoidanceNotificationVisible", value);
        }

        public void setAvoidanceReminderVisible(boolean value) {
            put("avoidanceReminderVisible", value);
        }

        public void setSettingPageItemVisible(Map<IBNOuterSettingParams.BNavSettingItem, Boolean> items) {
            put("settingPageItemVisible", items);
        }

        public void setBottomMoreBtnEnable(boolean value) {
            put("bottomMoreBtnEnable", value);
        }

        public void enableRouteSort(boolean value) {
            put("routeSort", value);
        }

        public void setDayNightMode(int mode, int pageType) {
            put("dayNightMode", mode);
        }

        public void useOldSetting(boolean value) {
            put("oldSetting", value);
        }

        public void setAutoScale(boolean value, int pageType) {
            put("autoScale", value);
        }

        public void setRoadNameEnable(boolean value) {
            put("roadName", value);
        }

        public void enableMoreSettings(boolean value) {
            put("moreSettings", value);
        }

        public void setUgcButtonEnable(boolean value) {
            put("ugcButton", value);
        }

        public void setRoadConditionButtonVisible(boolean value) {
            put("roadConditionButton", value);
        }

        public void setVoiceButtonVisible(boolean value) {
            put("voiceButton", value);
        }

        public void setMeasurementEnable(boolean value) {
            put("measurement", value);
        }

        public void setShowMainAuxiliaryOrBridge(boolean value) {
            put("mainAuxiliaryOrBridge", value);
        }

        public void setShowRoadEnlargeView(boolean value, int pageType) {
            put("roadEnlargeView", value);
        }

        public void setZoomButtonVisible(boolean value) {
            put("zoomButton", value);
        }

        public void setRoadConditionUgcEnable(boolean enable, boolean show) {
            put("roadConditionUgc", enable);
        }

        public Object getSetting(String key) {
            return settings.get(key);
        }
    }

    public static final class MapManager {
        private MapView mapView;

        /**
         * One map view shared by the route pages; made with the context the SDK was started with.
         */
        public MapView getMapView() {
            if (mapView == null) {
                Context context = NavCore.getInstance().getContext();
                if (context == null) {
                    return null;
                }
                mapView = new MapView(context);
            }
            return mapView;
        }

        public void attach(ViewGroup container) {
            MapView view = getMapView();
            if (view == null || container == null) {
                return;
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view, 0);
        }

        public void detach(ViewGroup container) {
            if (mapView != null && container != null && mapView.getParent() == container) {
                container.removeView(mapView);
            }
        }
    }

    static final class RouteResultManager implements IBNRouteResultManager {
        private IRouteClickedListener listener;
        private int selected;

        @Override
        public View onCreate(Context context) {
            return plainView(context);
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDestroy() {
            listener = null;
        }

        @Override
        public void setRouteClickedListener(IRouteClickedListener listener) {
            this.listener = listener;
        }

        @Override
        public void selectRoute(int index) {
            selected = index;
        }

        @Override
        public void fullView() {
        }
    }

    public static final class RouteResultSettingManager {
        private final int[] routeMargin = new int[4];
        private boolean realRoadCondition;

        public void setRouteMargin(int left, int top, int right, int bottom) {
            routeMargin[0] = left;
            routeMargin[1] = top;
            routeMargin[2] = right;
            routeMargin[3] = bottom;
        }

        public void setRealRoadCondition(Context context, boolean open) {
            realRoadCondition = open;
        }
    }

    static final class TTSManager implements IBNTTSManager {
        private IBNOuterTTSPlayerCallback callback;

        @Override
        public void initTTS(IBNOuterTTSPlayerCallback callback) {
            this.callback = callback;
        }
    }
}
