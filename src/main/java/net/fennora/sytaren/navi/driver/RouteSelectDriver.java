/*
 * Runs the route-selection map screen. When it is attached, it asks the shared NaviDataManager to
 * plan routes from a start point to an end point. The plan listener then rebuilds routeDatas,
 * draws one overlay per route and fits the camera around all of them. A route is picked by tapping
 * a list item or a route marker, or by a voice wake word; each path ends in
 * ActionListener.onRouteItemClick, which flags the matching route as recommended, and starting
 * navigation uses that flagged route. Long-presses and POI taps place a position marker whose info
 * window adds or removes way points, up to three, and each change triggers a replan. When opened
 * from a speech source, a single-route result starts a short auto-navigation countdown, and
 * onRemove undoes the listeners, overlays, markers and voice hooks.
 */
package net.fennora.sytaren.navi.driver;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polyline;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;
import com.amap.api.reflect.AMapReflectUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.inter.IPhoneListener;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.driver.bean.RouteSelectDriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.model.RouteSelectDriverModel;
import net.fennora.sytaren.navi.driver.view.RouteSelectDriverView;
import net.fennora.sytaren.navi.helper.WayPointGuideHelper;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.manager.TxzMapTools;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.presenter.inter.listener.IPlanRoutesListener;
import net.fennora.sytaren.navi.presenter.overlay.AMapRouteOverLay;
import net.fennora.sytaren.navi.speech.NaviRouteSelectItem;
import net.fennora.sytaren.navi.speech.SlaverRouteSelect;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * Map driver for the route-selection page. The constructor registers the wake-word listener, and
 * addSelfToMapView registers the map listeners, the data callback and the voice hooks that
 * onRemove takes down again.
 */
public class RouteSelectDriver extends BaseMapDriver {
    private static final String TAG = "RouteSelectDriver";


    private RouteSelectDriverView routeSelectView;
    private RouteSelectDriverModel routeSelectModel;
    private List<RouteData> routeDatas;
    /**
     * Holds the running auto-navigation countdown. unCountDownSubscribe disposes and nulls it, and
     * each manual action calls that first, so the countdown cannot start navigation after the user
     * has acted.
     */
    private Disposable countDownSubscription;
    /**
     * Upper bound of the countdown. The displayed remaining time is this value minus the tick
     * count, and onPlanSuccess sets it to 3 before it starts a countdown.
     */
    private long countDownSeconds = 10;
    private DriverData driverData;
    /**
     * Cached bounds of all route points. moveCameraToRoutes rebuilds them only when this is null,
     * so clearRouteData nulls it whenever the route set changes; otherwise the camera would keep
     * framing the previous routes.
     */
    private LatLngBounds routeBounds;
    /**
     * True from construction and from each onPrePlan until the plan succeeds or fails, or until a
     * navigation start fails. onBackPressed, onCenter, onSettingClick and isPlaning all read it.
     */
    private boolean planing = true;
    NaviLatLng endLatLng;
    /**
     * Decided once in the constructor from classFrom and the phone state. It switches on the
     * speech view, the countdown and the voice route-selection hooks.
     */
    boolean fromSpeech;
    /**
     * Voice processor for choosing a route by speech. onRemove sets it to null, and the
     * init-complete event checks for null before adding or removing it.
     */
    private SlaverRouteSelect slaverRouteSelect = new SlaverRouteSelect();
    /**
     * Set when navigation starts, from whether the driver data carries way points. onRemove uses
     * it to choose between removing the way-point markers and only hiding their info windows, and
     * then resets it.
     */
    private boolean hasWayPoints = false;
    /**
     * Marker for the last tapped or long-pressed place. Once it is added as a way point it also
     * sits in wayPointMarkers, and every removal path then leaves it on the map.
     */
    private Marker positionMarker;
    /**
     * Way-point markers in the same order as wayPoints. A marker's list index picks its numbered
     * icon: index 0 gets way_point1, index 1 way_point2, index 2 way_point3.
     */
    private List<Marker> wayPointMarkers;

    public RouteSelectDriver(NewMapView mapView, String classFrom) {
        super(mapView);
        L.d(TAG, "----------classFrom " + classFrom);
        fromSpeech = false;
        // Only the three named speech entry points, compared case-insensitively, count as speech.
        // For example, classFrom "SlaverNavi" sets fromSpeech, while null or any other name leaves
        // it false.
        if(!TextUtils.isEmpty(classFrom) && ("SlaverNavi".equalsIgnoreCase(classFrom) || "SlaverUpdateAddress".equalsIgnoreCase(classFrom)
                                        || "SlaverWeixin".equalsIgnoreCase(classFrom))){
            fromSpeech = true;
        }
        // A call that is already incoming or outgoing cancels the speech mode, so voice route
        // selection never starts during a call.
        if(fromSpeech && (PhoneListenerUtils.getInstance(mContext).isOutcoming() || PhoneListenerUtils.getInstance(mContext).isIncoming())){
            fromSpeech = false;
        }
        if(fromSpeech){
            // The phone listener lets a later call cancel the voice selection. It is registered
            // only in speech mode, but onRemove removes it unconditionally.
            PhoneListenerUtils.getInstance(mContext).addPhoneListener(phoneListener);
        }
        routeSelectModel = new RouteSelectDriverModel();
        // createView must run after fromSpeech is final, because the view takes that flag, and
        // registerListeners needs the view to exist.
        createView();
        registerListeners();
    }
    /**
     * Way points passed to replans; at most three are allowed. addSelfToMapView creates or empties
     * it, and the POI, long-press and add-way-point handlers each enforce the cap of three.
     */
    private List<NaviLatLng> wayPoints;
    /**
     * Wake-word listener that lets the user say "start navigation", or first, second or third (as
     * item or as route), without waking full speech.
     */
    private final MVWListener mvwListener = new MVWListener() {
        @Override
        public List<String> getMvwWords() {
            return Arrays.asList("开始导航", "第一个", "第一条", "第二个", "第二条", "第三个", "第三条");
        }

        @Override
        public String getStatFriendlyName() {
            return "导航路径选择";
        }

        @Override
        public boolean mvwSuccess(String command, IProcessInterceptor interceptor) {
            // Maps the spoken ordinal to a 1-based index. For example, "第二条" gives index 2, which
            // selects routeDatas.get(1) only when there are at least two routes; otherwise false
            // reports the word as not handled.
            int index = -1;
            if ("开始导航".equalsIgnoreCase(command)) {
                // Handled before the ordinal mapping. It starts navigation on whichever route is
                // currently recommended, and the work is posted to the view's thread.
                routeSelectView.post(() -> actionListener.onStartNavigationClick(false, false));
                return true;
            }
            if ("第一个".equalsIgnoreCase(command) || "第一条".equalsIgnoreCase(command)) {
                index = 1;
            } else if ("第二个".equalsIgnoreCase(command) || "第二条".equalsIgnoreCase(command)) {
                index = 2;
            } else if ("第三个".equalsIgnoreCase(command) || "第三条".equalsIgnoreCase(command)) {
                index = 3;
            }
            if (index > 0 && index - 1 < routeDatas.size()) {
                final NaviRouteSelectItem item = new NaviRouteSelectItem();
                item.setIndex(index);
                // Selection and start run in one posted task so their order holds:
                // speechStartClick flags the chosen route as recommended before
                // onStartNavigationClick looks for the recommended route.
                routeSelectView.post(() -> {
                    speechStartClick(item);
                    actionListener.onStartNavigationClick(false, false);
                });
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * A POI tap becomes a candidate way point. A null POI shows a network toast, and once three
     * way points exist the tap is refused with a toast.
     */
    AMap.OnPOIClickListener poiClickListener = new AMap.OnPOIClickListener() {
        @Override
        public void onPOIClick(Poi poi) {
            if (poi == null) {
                CToast.show(R.string.stander_network_avoid);
                return;
            }
            if (wayPoints != null && wayPoints.size() == 3) {
                CToast.show("最多设置3个途经点...");
                return;
            }
            LocationInfo locationInfo = new LocationInfo();
            locationInfo.setPoint(poi.getCoordinate());
            locationInfo.address = poi.getName();
            // Only shows a marker when a current location is known, because showPositionMarker
            // checks for one.
            showPositionMarker(locationInfo);
        }
    };

    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        driverData = data;
        mMapView.getMapViewParent().addView(routeSelectView);
        // Reused across attachments, so old way points are dropped here; the first plan below also
        // passes null way points.
        if (wayPoints == null) {
            wayPoints = new ArrayList<>();
        } else {
            wayPoints.clear();
        }
        // Centers the map on half the width of the map's first child and half the height of the
        // map view.
        mMapView.getMap().setPointToCenter(mMapView.getChildAt(0).getWidth() / 2, mMapView.getHeight() / 2);
        if (routeSelectView != null && mDriverData != null) {
            routeSelectView.onAddToMap(mDriverData);
        }
        RouteSelectDriverData routeSelectDriverData = data.getRouteSelectDriverData();
        NaviLatLng mStartLatLng = routeSelectDriverData.getStart();
        endLatLng = routeSelectDriverData.getEnd();
        // The first plan uses only the start and end points. Its results arrive in
        // planRoutesListener, starting with onPrePlan.
        NaviDataManager.get().planRoutes(mContext, mStartLatLng, endLatLng, null, planRoutesListener);
        WayPointGuideHelper wayPointGuideHelper = mMapView.getWayPointGuideHelper();
        if (wayPointGuideHelper != null) {
            wayPointGuideHelper.checkWayPointGuide();
        }
        // A voice request may arrive while the app is in the background, so the activity is
        // brought to the foreground.
        if (fromSpeech) {
            if (mContext instanceof BaseActivity) {
                ((BaseActivity) mContext).switchForegroundIfOnBackground();
            }
        }
        //地图点击事件
        mMapView.getMap().setOnMapClickListener(mapClickListener);
        mMapView.getMap().setOnMarkerClickListener(markerClickListener);
        mMapView.getMap().setOnMapLongClickListener(mapLongClickListener);
        mMapView.getMap().setOnPOIClickListener(poiClickListener);
        mMapView.getMap().setInfoWindowAdapter(infoWindowAdapter);
        // Polyline taps are only logged; routes are selected through markers and the list instead.
        mMapView.getMap().setOnPolylineClickListener(new AMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyline) {
                L.d(TAG, "onPolylineClick() polyline:" + polyline);
            }
        });
        // Makes onNavigationStart pop this page and switch to the navigation map once navigation
        // actually begins.
        NaviDataManager.get().registerDataCallback(navigationDataCallback);
        if (slaverRouteSelect != null) {
            // Skipped after onRemove has nulled the processor, so voice route selection is not
            // restored if the driver is attached again.
            slaverRouteSelect.initSlaverRouteSelect(mContext, mMapView);
        }
        // Registers the event that adds the voice processor only when speech comes from the route
        // source.
        VoicePresenter.getPresenter().addOnInitComplete(initCompleteEvent);
    }

    /**
     * Ends voice route selection. It does nothing unless the page came from speech and more than
     * one route exists. Accepting leaves the page through goBack, while declining (as a phone call
     * does) only hides the speech view and stops speech.
     */
    public void cancelRouteSelectSpeech(boolean isAccept) {
        if (!fromSpeech) return;
        if (routeDatas == null || routeDatas.size() <= 1) return;
        if (isAccept) {
            goBack();
        } else {
            if (routeSelectView != null) {
                routeSelectView.hiddenSpeechView();
                routeSelectView.speechStop();
            }
        }
    }

    /**
     * Reverse-geocodes a long-pressed point. Result code 0 places the position marker at the
     * returned address, 404 shows its error text, and other codes are ignored.
     */
    public void getAddressByPoint(LatLng latLng) {
        BaseSearchModel.getAddressByPoint(mContext, latLng).subscribe(info -> {
            switch (info.code) {
                case 0:
                    showPositionMarker(info);
                    break;
                case 404:
                    CToast.show(info.errorDescription);
                    break;
            }
        });
    }

    /**
     * Returns null rather than an empty list, so callers only need a null check to know that no
     * routes are available.
     */
    public List<RouteData> getmRouteDatas() {
        if (routeDatas != null && routeDatas.size() > 0) {
            return routeDatas;
        }
        return null;
    }

    public boolean isFromSpeech() {
        return fromSpeech;
    }

    /**
     * A speech fragment over this page stops the countdown, so auto navigation cannot start behind
     * it.
     */
    @Override
    public void onAddSpeechFragment() {
        unCountDownSubscribe();
    }

    @Override
    public boolean onBackPressed() {
        return planing;
    }

    @Override
    public void onDismissWayPointGuide() {
        if (routeSelectView != null) {
            routeSelectView.onDismissWayPointGuide();
        }
    }

    @Override
    public void onDisplayWayPointPage(View guideView) {
        if (routeSelectView != null) {
            routeSelectView.onDisplayWayPointGuide(guideView);
        }
    }

    @Override
    public void onNaviSettingChanged(PathStrategy pathStrategy, boolean avoidLimit, boolean showConfirm) {
        if (pathStrategy != null || avoidLimit || showConfirm) {
            NaviDataManager.get().onCarNumberSettingChanged();
            NaviDataManager.get().updatePathStrategy(pathStrategy);
            replanRoutes();
        }
    }

    public void onOrientationChanged() {
        if (routeSelectView != null && mDriverData != null) {
            // The view is rebuilt for the new orientation with the current planning state and
            // routes.
            routeSelectView.onOrientationChanged(mDriverData, planing, routeDatas);
        }
    }


    @Override
    public void onRemove() {
        super.onRemove();
        if (routeSelectView != null) {
            routeSelectView.hiddenSpeechView();
            routeSelectView.speechStop();
        }
        mMapView.getMapViewParent().removeView(routeSelectView);
        mMapView.getMap().setOnMarkerClickListener(null);
        mMapView.getMap().setOnPOIClickListener(null);
        mMapView.getMap().setOnMapLongClickListener(null);
        mMapView.getMap().setInfoWindowAdapter(null);
        unCountDownSubscribe();
        if (routeDatas != null) {
            for (RouteData data : routeDatas) {
                RouteOverLay routeOverLay = data.getRouteOverLay();
                if (null != routeOverLay) {
                    routeOverLay.destroy();//销毁所有的路径overLay
                }
            }
            routeDatas.clear();
            routeDatas = null;
        }
        // Without way-point navigation the way-point markers are removed. When navigation started
        // with way points they stay on the map with their info windows hidden, and the flag is
        // reset for next time.
        if (!hasWayPoints) {
            if (wayPointMarkers != null) {
                for (Marker marker : wayPointMarkers) {
                    marker.remove();//销毁所有的Marker
                }
                wayPointMarkers.clear();
            }
        } else {
            hasWayPoints = false;
            if (wayPointMarkers != null) {
                for (Marker marker : wayPointMarkers) {
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();//隐藏所有Marker的信息窗口
                    }
                }
            }
        }
        // The position marker is removed unless it has become a way-point marker, which the branch
        // above has already handled.
        if (positionMarker != null) {
            if (wayPointMarkers == null) {
                if (positionMarker.isInfoWindowShown()) {
                    positionMarker.hideInfoWindow();
                }
                positionMarker.remove();
            } else {
                if (!wayPointMarkers.contains(positionMarker)) {
                    if (positionMarker.isInfoWindowShown()) {
                        positionMarker.hideInfoWindow();
                    }
                    positionMarker.remove();
                }
            }
        }

        // Removing and nulling the processor stops the init-complete event from adding it back.
        if (slaverRouteSelect != null) {
            VoicePresenter.getPresenter().removeProcessor(slaverRouteSelect);
            slaverRouteSelect = null;
        }
        NaviDataManager.get().unRegisterDataCallback(navigationDataCallback);
        NaviDataManager.get().resetRoutesListener();
        // Releases resources held by the map SDK through its reflection helper once the page is
        // torn down.
        AMapReflectUtil.releaseResources("RouteSelectDriver onDestroy()");
        if (routeSelectView != null) {
            // Detaching the action listener stops view clicks from reaching this driver after
            // removal.
            routeSelectView.setActionListener(null);
        }
        VoicePresenter.getPresenter().removeOnInitComplete(initCompleteEvent);
        PhoneListenerUtils.getInstance(mContext).removePhoneListener(phoneListener);
        // Removes the wake-word listener that registerListeners added in the constructor.
        MVWPresenter.getInstance().removeMVMCommandListener(mvwListener);
    }

    @Override
    public void onSpeechMapZoomIn() {
        // Voice zoom goes through the same action listener as the on-screen buttons.
        actionListener.onZoomInClick();
    }

    @Override
    public void onSpeechMapZoomOut() {
        actionListener.onZoomOutClick();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (routeSelectView != null) {
            routeSelectView.onThemeChanged(theme);
        }
    }

    @Override
    public void onTrafficEnabled(boolean enabled) {
        if (routeSelectView != null) {
            routeSelectView.onTrafficEnabled(enabled);
        }
    }

    @Override
    public Page page() {
        return Page.MAP_PLAN_ROUTE;
    }

    /**
     * Posts to the view's thread so navigation starts on the UI thread whatever thread the caller
     * is on.
     */
    public void performStartNavigation() {
        routeSelectView.post(() -> actionListener.onStartNavigationClick(false, false));
    }

    /**
     * Selects a route from a voice item. Index -2 matches a route by its strategy text, -1
     * re-selects the currently recommended route, and a positive n picks the n-th route counting
     * from 1.
     */
    public void speechStartClick(NaviRouteSelectItem item) {
        if (item == null) {
            return;
        }
        // Text matching needs a non-empty description; the first route whose strategy text equals
        // it is selected.
        if (item.getIndex() == -2) {
            if (TextUtils.isEmpty(item.getDesc()) || getmRouteDatas() == null) {
                return;
            }
            for (RouteData data : getmRouteDatas()) {
                if (data.getStrategyText().equals(item.getDesc())) {
                    actionListener.onRouteItemClick(data);
                    break;
                }
            }
        } else {
            if (getmRouteDatas() == null || getmRouteDatas().size() <= 0) {
                return;
            }
            // Re-selects the recommended route through onRouteItemClick, which also stops the
            // countdown and refreshes the overlays.
            if (item.getIndex() == -1) {
                for (RouteData data : getmRouteDatas()) {
                    if (data.isRecommend()) {
                        actionListener.onRouteItemClick(data);
                        break;
                    }
                }
                return;
            }
            // Index is 1-based. For example, index 3 with two routes gives 3 - 1 = 2, which is not
            // below 2, so nothing is selected.
            if (item.getIndex() - 1 < routeDatas.size()) {
                actionListener.onRouteItemClick(getmRouteDatas().get(item.getIndex() - 1));
            }
        }
    }

    /**
     * Only checks the item for null; the view decides how to start navigation.
     */
    public void speechStartNavi(NaviRouteSelectItem item) {
        if (item == null) {
            return;
        }
        if (routeSelectView != null) {
            routeSelectView.speechStartNavigation();
        }
    }

    @Override
    public int type() {
        return 5;
    }

    /**
     * Stops the countdown. With no countdown running it does nothing; otherwise it disposes and
     * nulls the subscription and tells the view to stop showing the remaining time.
     */
    public void unCountDownSubscribe() {
        if (countDownSubscription != null) {
            if (!countDownSubscription.isDisposed()) {
                countDownSubscription.dispose();
            }
            countDownSubscription = null;
            if (routeSelectView != null) {
                routeSelectView.onStopCountDownTime();
            }
        }
    }

    // 按当前推荐状态刷新路线样式并重新调整视野
    static void refreshRouteOverLays(RouteSelectDriver driver) {
        // Static with an explicit driver so the weakly held ActionListener can call it. It only
        // restyles the existing overlays and then refits the camera using the cached bounds.
        Resources resources = driver.mContext.getResources();
        if (driver.routeDatas != null) {
            for (RouteData data : driver.routeDatas) {
                AMapRouteOverLay routeOverLay = data.getRouteOverLay();
                if (routeOverLay != null) {
                    MirrorRouteDriver.updateOptions(resources, routeOverLay, data.isRecommend());
                }
            }
            driver.moveCameraToRoutes();
        }
    }

    // 销毁所有路线overLay并清空路线视野范围
    static void clearRouteData(RouteSelectDriver driver) {
        // Keeps the list instance but empties it. Nulling the bounds forces the next
        // moveCameraToRoutes to compute them from the new routes; onPlanSuccess calls this before
        // storing new routes.
        if (driver.routeDatas != null) {
            for (RouteData data : driver.routeDatas) {
                RouteOverLay routeOverLay = data.getRouteOverLay();
                if (routeOverLay != null) {
                    routeOverLay.destroy();
                }
            }
            driver.routeDatas.clear();
        }
        if (driver.routeBounds != null) {
            driver.routeBounds = null;
        }
    }

    /**
     * The view takes fromSpeech to decide whether to offer the speech UI.
     */
    private void createView() {
        routeSelectView = new RouteSelectDriverView(mContext, fromSpeech);
    }

    /**
     * Does nothing before addSelfToMapView has stored driverData. Unlike the first plan, it passes
     * the current way points, and it stops the countdown so no auto navigation fires on stale
     * routes.
     */
    private void replanRoutes() {
        if (driverData != null) {
            unCountDownSubscribe();
            RouteSelectDriverData routeSelectDriverData = driverData.getRouteSelectDriverData();
            NaviLatLng mStartLatLng = routeSelectDriverData.getStart();
            endLatLng = routeSelectDriverData.getEnd();
            NaviDataManager.get().planRoutes(mContext, mStartLatLng, endLatLng, wayPoints, planRoutesListener);
        }
    }

    /**
     * Fits the camera to every point of every route. The bounds are built once per route set and
     * cached in routeBounds.
     */
    private void moveCameraToRoutes() {
        if (routeBounds == null) {
            if (routeDatas != null) {
                LatLngBounds.Builder build = new LatLngBounds.Builder();
                for (RouteData data : routeDatas) {
                    List<LatLng> mLatLngList = data.getPoints();
                    if (mLatLngList != null && !mLatLngList.isEmpty()) {
                        for (LatLng latLng : mLatLngList) {
                            build.include(latLng);
                        }
                    }
                }
                routeBounds = build.build();
            }
        }
        if (routeBounds != null) {
            // Left, right and top padding are 20dp in pixels; for example, a density of 2 gives
            // 40px. The bottom padding comes from a dimension resource.
            int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    mContext.getResources().getDisplayMetrics());
            int bottomPadding = (int) mContext.getResources()
                    .getDimension(R.dimen.driver_route_select_map_port_margin_bottom);
            mMapView.getMap().moveCamera(CameraUpdateFactory.newLatLngBoundsRect(routeBounds,
                    offset, offset, bottomPadding, offset));// 移动缩放到包围全部路线区域的合适位置
        }
    }

    /**
     * Called once from the constructor; the view's listener is cleared again in onRemove.
     */
    private void registerListeners() {
        if (routeSelectView != null) {
            routeSelectView.setActionListener(actionListener);
        }
        MVWPresenter.getInstance().addMVMCommandListener(mvwListener);
        checkPermission();
    }

    //显示infowindow
    private void showPositionMarker(LocationInfo locationInfo) {
        // Without a current location nothing is shown. An earlier position marker is removed only
        // if it was not promoted to a way point, so numbered way-point markers survive.
        LocationInfo currentLocationInfo = LocationProviderProxy.get().getCurrentLocation();
        if (currentLocationInfo != null) {
            if (positionMarker != null) {
                if (wayPointMarkers != null) {
                    if (!wayPointMarkers.contains(positionMarker)) {
                        L.d(TAG, "-------onGetPoiSuccess-----positionMarker---");
                        positionMarker.remove();
                    }
                } else {
                    positionMarker.remove();
                }
            }
            positionMarker = mMapView.getMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.way_point))
                    .position(locationInfo.point).zIndex(1.6f)
                    .visible(true));
            positionMarker.setTitle("");
            positionMarker.setSnippet("");
            // The LocationInfo object lets infoWindowAdapter and markerClickListener recognise
            // this as a place marker rather than a route marker.
            positionMarker.setObject(locationInfo);
            positionMarker.showInfoWindow();
        }
    }

    /**
     * On navigation start it closes this page, switches to the navigation map and removes the
     * voice hooks. It also destroys the voice presenter if it is still alive.
     */
    private final NavigationDataCallback navigationDataCallback = new NavigationDataCallback() {
        @Override
        public void onNavigationStart(NavigationPathData pathData) {
            super.onNavigationStart(pathData);
            ActivityBridge.getImpl().popTopFragment();
            MapSwitchManager.get().toNaviMap();
            VoicePresenter.getPresenter().removeProcessor(slaverRouteSelect);
            VoicePresenter.getPresenter().removeOnInitComplete(initCompleteEvent);
            if (VoicePresenter.getPresenter().isAlive()) {
                VoicePresenter.getPresenter().destroy(true);
            }
        }
    };

    /**
     * Holds the driver weakly; the same instance also serves voice and countdown paths.
     */
    private final RouteSelectDriverView.OnActionListener actionListener = new ActionListener(this);

    private final IPlanRoutesListener planRoutesListener = new IPlanRoutesListener(true) {
        @Override
        public void onPrePlan(boolean isMultipleRoutes) {
            L.d(TAG, "---mMultipleRoutesListener----onPrePlan------");
            if (routeDatas == null) {
                routeDatas = new ArrayList<>();
            }
            for (int i = 0; i < routeDatas.size(); i++) {
                RouteOverLay routeOverLay = routeDatas.get(i).getRouteOverLay();
                if (routeOverLay != null) {
                    routeOverLay.destroy();
                }
            }
            routeDatas.clear();
            planing = true;
            routeSelectView.onPrePlan();
        }

        @Override
        public void onPlanFailure(int code, String desc) {
            L.e(TAG, "---mMultipleRoutesListener----onRouteFailure------");
            planing = false;
            if (routeSelectView != null) {
                routeSelectView.onPlanFailure(desc);
                if (fromSpeech) {
                    routeSelectView.hiddenSpeechView();
                    routeSelectView.speechStop();
                }
            }
            if (EngineManager.isTxz()) {
                L.e(TAG, "SpeechConfig.getInstance().isTXZ()");
                TxzMapTools.getInstance(mContext).callBackPathPlan(null);
            }
        }

        @Override
        public void onPlanSuccess(List<RouteData> routeDatas) {
            clearRouteData(RouteSelectDriver.this);
            List<Boolean> pathStrategyList = NaviDataManager.get().getPathStrategyList();
            L.d(TAG, "---mMultipleRoutesListener----onRouteSuccess------" + routeDatas.size() + "--------" + pathStrategyList.size());
            planing = false;

            // Copies the merged result into a new list, so the field is its own mutable list.
            RouteSelectDriver.this.routeDatas = new ArrayList<>(RouteSelectDriverModel.executeMultipleRoutes(routeDatas, pathStrategyList));

            routeSelectView.onRouteSuccess(RouteSelectDriver.this.routeDatas);

            moveCameraToRoutes();

            // 为每条路线创建overLay并添加到地图
            Resources resources = mContext.getResources();
            if (RouteSelectDriver.this.routeDatas.size() > 0) {
                for (RouteData data : RouteSelectDriver.this.routeDatas) {
                    AMapRouteOverLay routeOverLay = new AMapRouteOverLay(mMapView.getMap(), data.getAMapNaviPath(), mContext);
                    MirrorRouteDriver.updateOptions(resources, routeOverLay, data.isRecommend());
                    routeOverLay.addToMap();
                    // Storing the overlay in RouteData lets onPrePlan, clearRouteData and onRemove
                    // destroy it later.
                    data.setRouteOverLay(routeOverLay);
                }
            }

            // Stops any earlier countdown before a new one may start below.
            unCountDownSubscribe();

            // Only in speech mode with exactly one route is the speech view hidden, because there
            // is no choice left to make by voice; outside speech mode this block does nothing.
            if (!fromSpeech || (RouteSelectDriver.this.routeDatas != null && RouteSelectDriver.this.routeDatas.size() == 1)) {
                if (fromSpeech) {
                    routeSelectView.hiddenSpeechView();
                    if (EngineManager.isIFlytek()) {
                        routeSelectView.speechStop();
                    }
                }
            }

            if (fromSpeech) {
                if (RouteSelectDriver.this.routeDatas.size() == 1) {
                    countDownSeconds = 3;
                    // The remaining time is countDownSeconds minus the tick; tick 3 gives 0, which
                    // stops the countdown and starts auto navigation. An error is turned into tick
                    // 0, which shows 3 and does not navigate.
                    countDownSubscription = routeSelectModel.getCountDown()
                            .onErrorReturn(e -> 0L)
                            .subscribe(aLong -> {
                                long count = countDownSeconds - aLong;
                                routeSelectView.onUpdateCountDownTime(count);
                                if (count == 0) {
                                    unCountDownSubscribe();
                                    actionListener.onStartNavigationClick(true, false);
                                }
                            });
                }
                //设置回去请求路径的RouteCount
                if (RouteSelectDriver.this.routeDatas != null) {
                    slaverRouteSelect.setRouteCount(RouteSelectDriver.this.routeDatas.size());
                    // A voice re-plan request plans again from the stored start and end points
                    // without way points.
                    slaverRouteSelect.setAgainPlanRunnable(() -> {
                        RouteSelectDriverData routeSelectDriverData = driverData.getRouteSelectDriverData();
                        NaviLatLng mStartLatLng = routeSelectDriverData.getStart();
                        endLatLng = routeSelectDriverData.getEnd();
                        NaviDataManager.get().planRoutes(mContext, mStartLatLng, endLatLng, null, planRoutesListener);
                    });
                }
                // 延时500ms后显示语音路线选择界面
                Observable.timer(500, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> {
                            // Rechecked after the delay because the page may have been removed or
                            // left speech mode meanwhile. iFlytek starts recognition in the view,
                            // and other engines receive the routes through the TXZ tools.
                            if (fromSpeech && routeSelectView != null && routeSelectView.isAttachedToWindow()) {
                                routeSelectView.showSpeechView();
                                if (EngineManager.isIFlytek()) {
                                    routeSelectView.speechStart();
                                } else {
                                    L.e(TAG, "isFromSpeech  mRouteDatas == " + RouteSelectDriver.this.routeDatas.size());
                                    TxzMapTools.getInstance(mContext).callBackPathPlan(RouteSelectDriver.this.routeDatas);
                                }
                            }
                        });
            }
        }
    };

    /**
     * Holds the driver weakly so the voice presenter's callback list does not keep a removed
     * driver alive.
     */
    static class VoicePresenterInitCompleteEvent implements VoicePresenter.IOnInitCompleteEvent {
        private WeakReference<RouteSelectDriver> driverRef;

        public VoicePresenterInitCompleteEvent(RouteSelectDriver driver) {
            driverRef = new WeakReference<>(driver);
        }

        @Override
        public void onInitComplete(final VoicePresenter presenter, final SpeechSource speechFrom) {
            RouteSelectDriver driver = driverRef.get();
            if (driver == null || null == driver.slaverRouteSelect) {
                return;
            }
            // Only a route-sourced speech session gets the route-selection processor; any other
            // source removes it.
            if (speechFrom == SpeechSource.ROUTE) {
                presenter.addProcessor(driver.slaverRouteSelect);
            } else {
                presenter.removeProcessor(driver.slaverRouteSelect);
            }
        }
    }

    private VoicePresenterInitCompleteEvent initCompleteEvent = new VoicePresenterInitCompleteEvent(this);

    /**
     * A long press turns a map point into a candidate way point. A null point shows a network
     * toast, and the three-way-point cap is checked before the address lookup.
     */
    private final AMap.OnMapLongClickListener mapLongClickListener = new AMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            if (latLng == null) {
                CToast.show(R.string.stander_network_avoid);
                return;
            }
            if (wayPoints != null && wayPoints.size() == 3) {
                CToast.show("最多设置3个途经点...");
                return;
            }
            getAddressByPoint(latLng);
        }
    };

    /**
     * mMap.setInfoWindowAdapter()的回调函数实现类 当marker需要展示infowindow时会被回调。
     */
    private final AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(final Marker marker) {
            // A new view is inflated on each call. The remove-or-add button depends on whether
            // this coordinate is already in wayPoints, as tested with contains.
            View infoView = LayoutInflater.from(mContext).inflate(R.layout.view_route_infowindow, null);
            Object mObject = marker.getObject();
            if (mObject instanceof LocationInfo) {
                TextView titleTv = (TextView) infoView.findViewById(R.id.title);
                TextView snippetTv = (TextView) infoView.findViewById(R.id.snippet);
                LocationInfo location = (LocationInfo) mObject;
                titleTv.setText(location.address);
                final NaviLatLng naviLatLng = new NaviLatLng(location.latitude, location.longitude);
                if (wayPoints == null) {
                    wayPoints = new ArrayList<>();
                }
                if (wayPoints.contains(naviLatLng)) {
                    snippetTv.setText("删除");
                    snippetTv.setBackground(ThemeManager.get().getPhoneTheme().drawable(mContext, R.drawable.theme_bg_rect_warn_button));
                    snippetTv.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            // Removes the way point and its marker, then renumbers the remaining
                            // markers by position. For example, removing the first of three turns
                            // the others into 1 and 2; the driver data is then synced and routes
                            // are replanned.
                            wayPoints.remove(naviLatLng);
                            wayPointMarkers.remove(marker);
                            marker.remove();
                            for (int i = 0; i < wayPointMarkers.size(); i++) {
                                if (i == 0) {
                                    wayPointMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.way_point1));
                                } else if (i == 1) {
                                    wayPointMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.way_point2));
                                } else if (i == 2) {
                                    wayPointMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.way_point3));
                                }
                            }
                            if (mDriverData != null) {
                                mDriverData.getRouteSelectDriverData().setWaysList(wayPoints);
                            }
                            replanRoutes();
                        }
                    });

                } else {
                    snippetTv.setText("途经点");
                    snippetTv.setBackground(ThemeManager.get().getPhoneTheme().drawable(mContext, R.drawable.theme_bg_rect_button));
                    snippetTv.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            // Adding a way point is refused at three. The marker is appended and
                            // its icon is numbered by position, so the second way point gets
                            // way_point2; the driver data is then synced and routes are replanned.
                            if (wayPoints.size() == 3) {
                                CToast.show("最多设置3个途经点...");
                                return;
                            }
                            if (wayPointMarkers == null) {
                                wayPointMarkers = new ArrayList<>();
                            }
                            // Once the position marker is in this list, the map-click and removal
                            // paths no longer delete it.
                            wayPointMarkers.add(marker);
                            //改变位置点的图片
                            for (int i = 0; i < wayPointMarkers.size(); i++) {
                                if (i == 0) {
                                    wayPointMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.way_point1));
                                } else if (i == 1) {
                                    wayPointMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.way_point2));
                                } else if (i == 2) {
                                    wayPointMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.way_point3));
                                }
                            }
                            wayPoints.add(naviLatLng);
                            marker.hideInfoWindow();
                            if (mDriverData != null) {
                                mDriverData.getRouteSelectDriverData().setWaysList(wayPoints);
                            }
                            replanRoutes();
                        }
                    });
                }
            }
            return infoView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here leaves the info window to the view built by getInfoWindow.
            return null;
        }
    };

    /**
     * Route markers select their route and place markers reopen their info window. Returning true
     * marks every marker click as handled by this listener.
     */
    private AMap.OnMarkerClickListener markerClickListener = marker -> {
        Object obj = marker.getObject();
        if (obj instanceof RouteData) {
            RouteData data = (RouteData) obj;
            actionListener.onRouteItemClick(data);
        } else if (obj instanceof LocationInfo) {
            marker.showInfoWindow();
        }
        return true;
    };

    /**
     * A tap on empty map hides every info window and discards the position marker unless it has
     * become a way point.
     */
    private AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            if (wayPointMarkers != null) {
                for (Marker marker : wayPointMarkers) {
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                    }
                }
            }
            if (positionMarker != null) {
                if (positionMarker.isInfoWindowShown()) {
                    positionMarker.hideInfoWindow();
                }
                if (wayPointMarkers != null) {
                    if (!wayPointMarkers.contains(positionMarker)) {
                        positionMarker.remove();
                    }
                } else {
                    positionMarker.remove();
                }
            }
        }
    };

    /**
     * A ringing or answered call declines the voice selection instead of accepting it.
     */
    private final IPhoneListener phoneListener = new IPhoneListener() {

        @Override
        public void onPhoneRinging(String number) {
            cancelRouteSelectSpeech(false);
        }

        @Override
        public void onPhoneAnswer(String number) {
            cancelRouteSelectSpeech(false);
        }

        @Override
        public void onPhoneEnd() {

        }
    };

    /**
     * Holds the driver weakly so the view holding this listener does not keep a removed driver
     * alive. Each callback does nothing once the driver is gone.
     */
    static class ActionListener implements RouteSelectDriverView.OnActionListener {
        private WeakReference<RouteSelectDriver> driverRef;

        public ActionListener(RouteSelectDriver driver) {
            driverRef = new WeakReference<>(driver);
        }

        @Override
        public void onZoomInClick() {
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                driver.mMapView.zoomIn();
            }
        }

        @Override
        public void onZoomOutClick() {
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                driver.mMapView.zoomOut();
            }
        }

        /**
         * Recenters the map's anchor point and then zooms to level 16 on the current location if
         * one is known; any exception is caught and printed.
         */
        @Override
        public void onLocationClick() {
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                try {
                    int width = driver.mMapView.getWidth();
                    int height = driver.mMapView.getHeight();
                    driver.mMapView.getMap().setPointToCenter(width / 2, height / 2);
                    LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
                    if (locationInfo != null) {
                        driver.mMapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(locationInfo.point, 16));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onTrafficClick(boolean enabled) {
            // Records the traffic toggle as a status action before switching the map layer.
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                if (enabled) {
                    driver.onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_OPEN.toString());
                } else {
                    driver.onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_CLOSE.toString());
                }
                driver.mMapView.setTrafficEnabled(enabled);
            }
        }

        @Override
        public void onCenter(boolean isPlaning) {
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                L.p(TAG, "onCenter()->>isPlaning:" + driver.planing);
                if (driver.planing) {
                    if (driver.routeSelectView != null) {
                        driver.routeSelectView.onPlaningBackWrcCenter();
                    }
                } else {
                    driver.mMapView.onLeftMenuHomeClick(0);
                }
            }
        }

        @Override
        public boolean isPlaning() {
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                return driver.planing;
            }
            return false;
        }

        @Override
        public void onSettingClick() {
            // Settings are blocked while planning; otherwise the countdown stops before the
            // settings page opens.
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                if (driver.planing) {
                    CToast.show(R.string.planing_click_setting);
                } else {
                    driver.unCountDownSubscribe();
                    ActivityBridge.getImpl().toNaviSettingFragment(false, "RouteSelectDriver");
                }
            }
        }

        @Override
        public void onBackClick() {
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                driver.goBack();
            }
        }

        @Override
        public void onRouteItemClick(RouteData item) {
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                driver.unCountDownSubscribe();
                if (driver.routeDatas != null) {
                    for (RouteData data : driver.routeDatas) {
                        data.setRecommend(data.getRouteId() == item.getRouteId());
                    }
                    if (driver.routeSelectView != null) {
                        driver.routeSelectView.onNotifyRouteAdapter(driver.routeDatas);
                    }
                    refreshRouteOverLays(driver);
                }
            }
        }

        @Override
        public void onLeftUp(boolean countDown, RouteData routeData) {
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                driver.unCountDownSubscribe();
                if (routeData != null && driver.routeDatas != null) {
                    refreshRouteOverLays(driver);
                }
            }
        }

        @Override
        public void onRightDown(boolean countDown) {
        }

        @Override
        public void onRightUp(boolean countDown, RouteData routeData) {
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                driver.unCountDownSubscribe();
                if (routeData != null && driver.routeDatas != null) {
                    refreshRouteOverLays(driver);
                }
            }
        }

        @Override
        public void onLeftDown(boolean countDown) {
            RouteSelectDriver driver = driverRef.get();
            if (driver != null) {
                driver.goBack();
            }
        }

        @Override
        public void onBroadcastText(String text) {
            VoiceBridge.getImpl().ttsDirection(text, true);
        }

        @Override
        public void onStartNavigationClick(boolean autoNavigation, boolean changeAddress) {
            RouteSelectDriver driver = driverRef.get();
            if (driver == null) return;

            if (autoNavigation) {
                driver.onStatusAction(NewMotion.GLOBAL_NAVIGATION, Motion.MAP_ROUTE_SELECT_START_NAVIGATION_AUTO.toString());
            }
            driver.unCountDownSubscribe();
            if (driver.routeDatas == null) {
                return;
            }
            for (RouteData data : driver.routeDatas) {
                if (!data.isRecommend()) {
                    continue;
                }
                RouteSelectDriverData routeSelectDriverData = null;
                if (driver.mDriverData != null) {
                    routeSelectDriverData = driver.mDriverData.getRouteSelectDriverData();
                }
                if (routeSelectDriverData != null) {
                    // Recorded here so onRemove knows whether to keep the way-point markers for
                    // the navigation page.
                    driver.hasWayPoints = (routeSelectDriverData.getWaysList() != null && routeSelectDriverData.getWaysList().size() > 0) ? true : false;
                }

                NaviDataManager.get().startNavigation(data.getRouteId(), driver.endLatLng, new NaviDataManager.RequestMapBarEventCallback() {
                    @Override
                    public void onStartNavSuccess() {
                        if (driver.routeSelectView != null) {
                            driver.routeSelectView.hiddenSpeechView();
                            if (EngineManager.isIFlytek()) {
                                driver.routeSelectView.speechStop();
                            }
                        }
                        driver.showNavigateMapByMotionData();
                        NaviDataManager.get().startCalculateCarNumber();
                    }

                    @Override
                    public void onStartNavFailed(int errorCode, String msg) {
                        // On failure the planning state is cleared and, for TXZ, the current
                        // routes are handed back so voice selection can continue.
                        CToast.show(msg);
                        if (driver.routeDatas != null) {
                            driver.planing = false;
                            if (EngineManager.isTxz()) {
                                L.e(TAG, "SpeechConfig.getInstance().isTXZ()");
                                TxzMapTools.getInstance(driver.mContext).callBackPathPlan(driver.routeDatas);
                            }
                        }
                    }
                });
                // The break ensures startNavigation is called at most once even if several routes
                // are flagged.
                break;
            }
        }
    }
}
