/*
 * Feeds navigation guidance and GPS signal levels to an IGuidePanel and exposes the navigation
 * SDK's mini-map manager. The constructor registers a data callback with BdNaviDataManager and a
 * signal callback with BdLocationManager. It then replays the values cached in NavigationInfo, so
 * the panel is filled before the next live update. onResume, onPause and onDestroy forward to the
 * mini-map manager, and onDestroy also removes both callbacks. Of the navigation events, only road
 * name, remaining info, guide info, enlarged map and lane info reach the panel; the rest are only
 * logged.
 */
package net.sytaren.baidumap.presenter;

import android.graphics.Bitmap;
import android.view.View;

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNMiniMapViewManager;
import com.baidu.navisdk.adapter.struct.BNRoadCondition;

import java.util.List;

import net.sytaren.baidumap.communication.NaviDataInterface;
import net.sytaren.baidumap.model.BNavLineInfo;
import net.sytaren.baidumap.model.BNaviGuideInfo;
import net.sytaren.baidumap.model.NavigationInfo;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdNaviDataManager;
import net.sytaren.baidumap.view.mirror.IGuidePanel;
import net.fennora.sytaren.utils.L;

public class SytarenMirrorNaviViewPresenter {

    private static final String TAG = "SytarenNaviMiniViewPresenter";

    private IBNMiniMapViewManager mMiniMapViewManager;

    private IGuidePanel iGuidePanel;


    public SytarenMirrorNaviViewPresenter(IGuidePanel iPanel) {
        iGuidePanel = iPanel;
        init();
    }

    /**
     * Runs from the constructor. dataOutputInterface is already set here because field
     * initializers run before the constructor body. locationCallback has no initializer, so the
     * value assigned here is kept.
     */
    private void init() {
        mMiniMapViewManager = BaiduNaviManagerFactory.getMiniMap();
        registerUpdateNaviDataListener();
        // Copies iGuidePanel to a local before the null check, then passes the signal level to the
        // panel with true.
        locationCallback = signalLevel -> {
            IGuidePanel panel = iGuidePanel;
            if (panel != null) {
                panel.onSignalLevelChanged(signalLevel, true);
            }
        };
        BdLocationManager.get().addLocationCallback(locationCallback);
        callBackNaviInfo();
    }

    public IBNMiniMapViewManager getMiniMapViewManager() {
        return mMiniMapViewManager;
    }

    private void registerUpdateNaviDataListener() {
        BdNaviDataManager.get().registerNaviDataCallBack(dataOutputInterface);
    }

    private void unregisterUpdateNaviDataListener(){
        BdNaviDataManager.get().unregisterNaviDataCallBack(dataOutputInterface);
    }

    public void onResume() {
        mMiniMapViewManager.onResume();
    }

    public void onPause() {
        mMiniMapViewManager.onPause();
    }

    /**
     * Destroys the mini-map, then drops the data registration, and removes the location callback
     * if init created it.
     */
    public void onDestroy() {
        mMiniMapViewManager.onDestroy();
        unregisterUpdateNaviDataListener();
        if (locationCallback != null) {
            BdLocationManager.get().removeLocationCallback(locationCallback);
        }
    }

    /**
     * Replays cached values through the same handlers that live updates use. The next road name
     * and the current road name both go through onRoadNameUpdate, and the current road is sent
     * last. Remaining info is sent only when distance and time are both non-zero, so distance 1200
     * with time 0 is skipped.
     */
    private void callBackNaviInfo() {
        String nextRoadName = NavigationInfo.getNaviGationInfo().getNextRoadName();
        if (nextRoadName != null) {
            dataOutputInterface.onRoadNameUpdate(nextRoadName);
        }
        int remainDistance = NavigationInfo.getNaviGationInfo().getRemainDistance();
        int remainTime = NavigationInfo.getNaviGationInfo().getRemainTime();
        if (remainDistance != 0 && remainTime != 0) {
            dataOutputInterface.onRemainInfoUpdate(remainDistance, remainTime);
        }
        BNaviGuideInfo guideInfo = NavigationInfo.getNaviGationInfo().getBNaviInfo();
        if (guideInfo != null) {
            dataOutputInterface.onGuideInfoUpdate(guideInfo);
        }
        String currentRoad = NavigationInfo.getNaviGationInfo().getCurrentRoad();
        if (currentRoad != null) {
            dataOutputInterface.onRoadNameUpdate(currentRoad);
        }
    }

    public void onStart() {

    }

    public void onStop() {

    }


    /**
     * Listener registered with BdNaviDataManager. Each forwarding handler checks iGuidePanel for
     * null on every call.
     */
    private final NaviDataInterface dataOutputInterface = new NaviDataInterface() {
        @Override
        public void onRoadNameUpdate(String roadName) {
            L.d(TAG, "onRoadNameUpdate name:" + roadName);
            if (iGuidePanel != null) {
                iGuidePanel.onRoadNameUpdate(roadName);
            }
        }

        @Override
        public void onRemainInfoUpdate(int remainDistance, int remainTime) {
            L.d(TAG, "onRemainInfoUpdate remainDistance:" + remainDistance + " , remainTime:" + remainTime);
            if (iGuidePanel != null) {
                iGuidePanel.onRemainInfoUpdate(remainDistance, remainTime);
            }
        }

        @Override
        public void onViaListRemainInfoUpdate(int[] remainDistances, int[] remainTimes) {
            L.d(TAG, "onViaListRemainInfoUpdate:" );
        }

        @Override
        public void onGuideInfoUpdate(BNaviGuideInfo bNaviInfo) {
            // bNaviInfo must be non-null, because toString is called on it for the log before the
            // panel check.
            L.d(TAG, "onGuideInfoUpdate bNaviInfo:" + bNaviInfo.toString());
            if (iGuidePanel != null) {
                iGuidePanel.onGuideInfoUpdate(bNaviInfo);
            }
        }

        @Override
        public void onHighWayInfoUpdate(int action, String highwayInfo) {
            L.d(TAG, "onHighWayInfoUpdate bnHighwayInfo:" + highwayInfo + " ,action:" + action);
        }

        @Override
        public void onFastExitWayInfoUpdate(int action, String text, int value, String extraText) {
            L.d(TAG, "onFastExitWayInfoUpdate action:" + action + " ,s:" + text + " ,s1=" + extraText);
        }

        // Passes all arguments to the panel unchanged, including the view and the bitmap.
        @Override
        public void onEnlargeMapUpdate(int action, View view, String text, int iconId, String extraText, Bitmap bitmap) {
            L.d(TAG, "onEnlargeMapUpdate action:" + action);
            if (iGuidePanel != null) {
                iGuidePanel.onEnlargeMapUpdate(action, view, text, iconId, extraText, bitmap);
            }
        }

        @Override
        public void onRoadConditionInfoUpdate(double progress, List<BNRoadCondition> list) {
            L.d(TAG, "onRoadConditionInfoUpdate progress:" + progress);
        }

        @Override
        public void onMainSideBridgeUpdate(int type) {
            L.d(TAG, "onMainSideBridgeUpdate type:" + type);
        }

        @Override
        public void onLaneInfoUpdate(int action, List<BNavLineInfo> bnLaneInfos) {
            L.d(TAG, "onLaneInfoUpdate action:" + action );
            if (iGuidePanel != null) {
                iGuidePanel.onLaneInfoUpdate(action, bnLaneInfos);
            }
        }

        @Override
        public void onSpeedUpdate(int speed, int limitSpeed) {
            L.d(TAG, "onSpeedUpdate i:" + speed + " ,i1:" + limitSpeed);
        }

        @Override
        public void onOverSpeed(int speed, int limitSpeed) {
            L.d(TAG, "onOverSpeed i:" + speed + " ,i1:" + limitSpeed);
        }

        @Override
        public void onArriveDestination() {
            L.d(TAG, "onArriveDestination");
        }

        @Override
        public void onArrivedWayPoint(int index) {
            L.d(TAG, "onArrivedWayPoint i:" + index);
        }

        @Override
        public void onLocationChange(String location) {
            L.d(TAG, "onLocationChange bNaviLocation:" + location);
        }

        @Override
        public void onStartYawing(String info) {
            L.d(TAG, "onStartYawing s:" + info);
        }

        @Override
        public void onYawingSuccess() {
            L.d(TAG, "onYawingSuccess");
        }

        @Override
        public void onYawingArriveViaPoint(int index) {
            L.d(TAG, "onYawingArriveViaPoint i:" + index);
        }

        @Override
        public void onNotificationShow(String message) {
            L.d(TAG, "onNotificationShow s:" + message);
        }

        @Override
        public void onHeavyTraffic() {
            L.d(TAG, "onHeavyTraffic");
        }

        @Override
        public void onMainRouteChange(int route) {
            L.d(TAG, "onMainRouteChange i:" + route);
        }

        @Override
        public void onPreferChanged(int prefer) {
            L.d(TAG, "onPreferChanged i:" + prefer);
        }

        @Override
        public void onGuideModeChanged(int mode) {
            L.d(TAG, "onGuideModeChanged i:" + mode);
        }

        @Override
        public void onGuideViewModeChanged(int mode) {
            L.d(TAG, "onGuideViewModeChanged i:" + mode);
        }

        @Override
        public void onVoiceModeChanged(int mode) {
            L.d(TAG, "onVoiceModeChanged i:" + mode);
        }

        @Override
        public void onDiyVoiceModeChanged(int mode) {
            L.d(TAG, "onDiyVoiceModeChanged i:" + mode);
        }

        @Override
        public void onFullViewModeChanged(int mode) {
            L.d(TAG, "onFullViewModeChanged i:" + mode);
        }

        @Override
        public void onAutoScaleChanged(boolean enabled) {
            L.d(TAG, "onAutoScaleChanged b:" + enabled);
        }

        @Override
        public void onRoadEnlargeViewChanged(boolean enabled) {
            L.d(TAG, "onRoadEnlargeViewChanged b:" + enabled);
        }

        // Does nothing when guidance ends, not even logging.
        @Override
        public void onNaviGuideEnd() {

        }

        @Override
        public void onCarLogoToEndRedLineChanged(boolean enabled) {
            L.d(TAG, "onCarLogoToEndRedLineChanged b:" + enabled);
        }

        @Override
        public void onMapStateChange(int mapStateMode) {
            L.d(TAG, "onMapStateChange mapStateMode = " + mapStateMode);
        }

        @Override
        public void onDayNightChanged(int dayNightMode) {
            L.d(TAG, "onDayNightChanged dayNightMode = " + dayNightMode);
        }
    };

    /**
     * Signal-level callback created in init and removed in onDestroy.
     */
    private BdLocationManager.LocationCallback locationCallback;

}
