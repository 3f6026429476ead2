/*
 * Declares the contract for the object that owns navigation data. Callers use it to plan or
 * re-plan routes, change the broadcast mode, stop navigation, and start or stop follow and aimless
 * location tracking. The remaining methods take AMap navigation model objects as they arrive, such
 * as locations, guidance info, cameras, lanes, crosses, traffic facilities, service areas and
 * route results. Route planning and both tracking modes report back through listener objects
 * rather than return values, and each start call has a matching stop call that takes the listener
 * to detach. The interface holds no state apart from the TAG constant.
 */
package net.fennora.sytaren.navi.presenter.inter;

import android.content.Context;

import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;

import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.presenter.inter.listener.IAimlessModeListener;
import net.fennora.sytaren.navi.presenter.inter.listener.IFollowLocationListener;
import net.fennora.sytaren.navi.presenter.inter.listener.IPlanRoutesListener;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.navi.state.CarType;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;

public interface INaviDataManager {
    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * tag string, the simple name of the interface.
     */
    public final static String TAG = INaviDataManager.class.getSimpleName();

    public void refreshNavigationData();

    public void refreshNavigationSetting();

    /**
     * The method returns nothing, so the planned routes or a failure can only reach the caller
     * through the listener passed here.
     */
    public void planRoutes(Context context, NaviLatLng start, NaviLatLng end, List<NaviLatLng> waypointList, IPlanRoutesListener listener);

    /**
     * mode is passed through as given; from records which side asked for the change.
     */
    public void setBroadcastMode(int mode, ActionFrom from);

    public void stopNavigation(NavigationPage nextPage, NavigationStopType stopType,AgainNavigationData data);

    public void onEmulatorNavigationFinish();

    public void againPlanRoutes();

    //上报当前公里数和用时
    public void onRecordNavigationTimeArrive();

    //不期望用,探索模式，跟随模式，当前位置数据
    public AMapNaviLocation getCurrentLocation();

    /**
     * Paired with stopFollow, which takes the same listener to undo the registration made here.
     */
    public boolean startFollow(IFollowLocationListener listener);

    public void stopFollow(IFollowLocationListener listener);

    /**
     * Like startFollow, it returns a boolean and is paired with a stop call that takes the
     * listener passed here.
     */
    public boolean startAimless(int mode, IAimlessModeListener listener);

    public void stopAimless(IAimlessModeListener listener);

    public void setCurrentCarType(CarType carType);

    //gps是否从弱信号变为强信号了。
    public void onGpsSignalWeak(boolean isWeak);

    //探索模式视角变化
    public void onUpdateCarUpwards(boolean isUpwards, boolean isClearMapPoint);

    public void updateCameraInfo(AMapNaviCameraInfo[] info);

    public void updateIntervalCameraInfo(AMapNaviCameraInfo info1, AMapNaviCameraInfo info2, int intervalLength);

    public void notifyParallelRoad(AMapNaviParallelRoadStatus status);

    //探索模式下，当前行驶的路：平均车速，拥堵车辆，总的车辆摄像头等。
    public void updateAimlessModeStatistics(AimLessModeStat mapNaviStatics);

    //探索模式请求到一个拥堵。
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info);

    public void onUpdateAimlessModeElecCameraInfo(AMapNaviTrafficFacilityInfo[] infos);

    public void onReCalculateRouteForYaw();

    public void onReCalculateRouteForTrafficJam();

    public void onArriveDestination();

    public void onLocationChange(AMapNaviLocation location);

    public void onNaviInfoUpdate(NaviInfo naviInfo);

    public void onStartNavigation(int type);

    public void destroy();

    public void onTrafficStatusUpdate();

    public void onShowLaneInfo(AMapLaneInfo laneInfo);

    /**
     * This overload carries lane arrays plus two raw byte arrays, so an implementation has to
     * handle this shape as well as the single-object form above.
     */
    public void onShowLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo);

    public void onHideLaneInfo();

    public void onHideModeCross();
    /**
     * 展示转向指示
     * @param cross 路口放大图信息
     */
    public void onShowCross(AMapNaviCross cross);

    public void onHideCross();

    public void onShowModeCross(AMapModelCross cross);

    /**
     * 更新交通设施信息
     * @param facilityInfo
     */
    public void onUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] facilityInfo);

    public void onPlanMultipleRoutesSuccess(AMapCalcRouteResult result);

    public void onRouteFailure(AMapCalcRouteResult result);

    public void onServiceAreaUpdate(AMapServiceAreaInfo[] areaInfos);

    /**
     * The final modifier on parameters of an abstract interface method binds nothing;
     * implementations may declare these parameters either way.
     */
    public void onPlayRing(final int type);

    public void onPlayNavigationText(final int type, final String text);

    public void onNavigationComplete(NavigationCompleteData data);
}
