/*
 * Wraps an AMap texture map view and hosts one "driver" at a time, which owns the map screen
 * (follow, destination search, route selection, navigation end and others). create must run before
 * anything that touches the map: it obtains aMap, configures it, builds the helpers and registers
 * for theme changes, and destroy tears these down. replaceDriver removes the old driver, builds a
 * new one from a type number, hands it to the helpers and re-applies traffic and theme state. Back
 * presses and backPreDriver pop a previous type from the driver's DriverData and route it back
 * into replaceDriver or out to another fragment. Most lifecycle, speech, IM and setting callbacks
 * are forwarded to the current driver when one exists.
 */
package net.fennora.sytaren.navi;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CustomRenderer;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.navi.driver.BaseMapDriver;
import net.fennora.sytaren.navi.driver.ClickSelectDriver;
import net.fennora.sytaren.navi.driver.DestinationSearchDriver;
import net.fennora.sytaren.navi.driver.FavoriteDriver;
import net.fennora.sytaren.navi.driver.FollowMapDriver;
import net.fennora.sytaren.navi.driver.NavigationEndDriver;
import net.fennora.sytaren.navi.driver.NearbyDriver;
import net.fennora.sytaren.navi.driver.NeutralDestinationDriver;
import net.fennora.sytaren.navi.driver.RouteSelectDriver;
import net.fennora.sytaren.navi.driver.SearchResultDriver;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.fragment.AMapFragment;
import net.fennora.sytaren.navi.helper.BaseMapHelper;
import net.fennora.sytaren.navi.helper.ImHelper;
import net.fennora.sytaren.navi.helper.LbsLocationHelper;
import net.fennora.sytaren.navi.helper.MapViewHelper;
import net.fennora.sytaren.navi.helper.SpeechHelper;
import net.fennora.sytaren.navi.helper.WayPointGuideHelper;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * 地图view
 */
public class NewMapView extends TextureMapView implements INewMapView, Serializable, OnThemeChangedListener, OnImPlayingListener {
    /**
     * Set to this view in create, so getMapViewParent returns the map view itself, and null before
     * create.
     */
    private ViewGroup mapViewParent;
    /**
     * These layout params are built once in create and reused on every driver switch; they are
     * applied to the first child rather than to this view, so route selection and navigation end
     * can add a bottom margin while other screens fill the parent.
     */
    private FrameLayout.LayoutParams defaultLayoutParams;
    private FrameLayout.LayoutParams routeSelectLayoutParams;
    private FrameLayout.LayoutParams navigationEndLayoutParams;
    private AMap aMap;

    /**
     * Null before the first replaceDriver, briefly during a swap, and after a driver type that
     * matches no case in replaceDriver.
     */
    private BaseMapDriver currentDriver;

    /**
     * Stays true from the middle of replaceDriver until a posted runnable clears it; onBackPressed
     * consumes every back press in that window.
     */
    private boolean driverReplacing; // 是否正在替换驱动
    private MapViewHelper mapViewHelper;

    private ImHelper imHelper;

    private SpeechHelper speechHelper;
    private LbsLocationHelper lbsLocationHelper;
    private WayPointGuideHelper wayPointGuideHelper;

    private FollowOverlayManager followOverlayManager;
    private OnActionListener actionListener;

    /**
     * Stores and reads the traffic toggle through the context, so syncTrafficState can restore it
     * after a driver switch.
     */
    private NewMapViewModel viewModel;

    private Context context;

    /**
     * Fired once, on the UI thread, after the map's GL surface is first created.
     */
    public interface OnActionListener {
        void onSurfaceCreated();
    }

    public NewMapView(Context context) {
        this(context, null);
    }

    public NewMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        viewModel = new NewMapViewModel();
        // Clickable and focusable so the view receives touch and key events.
        setClickable(true);
        setFocusable(true);
    }

    public void create(Bundle savedInstanceState) {
        // The map's own onCreate runs before getMap, and aMap and the helpers are only assigned
        // here, so methods using them fail if called before create.
        super.onCreate(savedInstanceState);
        L.d("NewMapView", " create(@" + hashCode() + ")");
        aMap = getMap();
        // A one-shot renderer used only to detect surface creation: it sets surfaceCreated,
        // unregisters itself so later frames skip it, and posts the listener call so it runs on
        // the UI thread instead of the GL thread.
        aMap.setCustomRenderer(new CustomRenderer() {
            @Override
            public void OnMapReferencechanged() {

            }

            @Override
            public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
                surfaceCreated.set(true);
                aMap.setCustomRenderer(null);
                L.d("NewMapView", " onSurfaceCreated(@" + NewMapView.this.hashCode() + ")");
                post(() -> {
                    if (actionListener != null) {
                        actionListener.onSurfaceCreated();
                    }
                });
            }

            @Override
            public void onSurfaceChanged(GL10 gl10, int i, int i1) {

            }

            @Override
            public void onDrawFrame(GL10 gl10) {

            }
        });
        // Caps map rendering at 15 frames per second.
        aMap.setRenderFps(15);

        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setIndoorSwitchEnabled(false);
        aMap.showBuildings(false);

        mapViewParent = this;
        defaultLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // leftMargin is zeroed here; route selection and navigation end zero their own each time
        // they are applied.
        defaultLayoutParams.leftMargin = 0;

        routeSelectLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        navigationEndLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mapViewHelper = new MapViewHelper(this);

        imHelper = new ImHelper(this);

        speechHelper = new SpeechHelper(this);

        lbsLocationHelper = new LbsLocationHelper(context);

        wayPointGuideHelper = new WayPointGuideHelper(this);

        // Registration is balanced by removeMapThemeChangeListener in destroy;
        // onOrientationChanged does nothing here because no driver exists yet.
        ThemeManager.get().addMapThemeChangeListener(this);
        onOrientationChanged();
    }

    /**
     * Written on the GL thread and read in destroy for logging, hence atomic.
     */
    private final AtomicBoolean surfaceCreated = new AtomicBoolean(false);


    /**
     * 必须方法 同步地图生命周期
     */
    public void destroy() {
        // Helpers and the current driver are torn down before super.onDestroy; renderer and map
        // content are cleared after it. Only lbsLocationHelper is nulled, so replaceDriver's null
        // checks skip it after this.
        ThemeManager.get().removeMapThemeChangeListener(this);
        if (lbsLocationHelper != null) {
            lbsLocationHelper.destroy();
            lbsLocationHelper = null;
        }
        if (wayPointGuideHelper != null) {
            wayPointGuideHelper.destroy();
        }
        if (currentDriver != null) {
            currentDriver.onRemove();
        }
        if (imHelper != null) {
            imHelper.setCurrentDriver(null);
            imHelper.onDestroy();
        }
        if (followOverlayManager != null) {
            followOverlayManager.release();
        }
        // Times only super.onDestroy; the log line also records the thread and whether the surface
        // was ever created.
        long start = System.currentTimeMillis();
        super.onDestroy();
        L.d("NewMapView", String.format("%s --> onDestroy(@%s) surfaceCreated:%s cost:%s", Thread.currentThread(), hashCode(), surfaceCreated.get(), System.currentTimeMillis() - start));
        if (aMap != null) {
            aMap.setCustomRenderer(null);
            aMap.clear();
        }
    }

    @Override
    public void backHomeWidgetDriver() {
        ActivityBridge.getImpl().popTopFragment();
    }

    @Override
    public int getCurrentDriverType() {
        // Returns 0 when no driver is set.
        return currentDriver == null ? 0 : currentDriver.type();
    }

    /**
     * 导航中优先取导航位置，否则取当前驱动的位置
     */
    public AMapNaviLocation getCurrentLocation() {
        // The navigation location wins while navigating; if it is null, or navigation is off, the
        // driver's own location is used, and the result may still be null.
        AMapNaviLocation location = null;
        if (NaviDataManager.isOnNavigation()) {
            location = NaviDataManager.get().getCurrentLocation();
        }
        if (location == null && currentDriver != null) {
            location = currentDriver.getCurrentLocation();
        }
        return location;
    }

    /**
     * @return 获取当前的驱动 可为NULL
     */
    public BaseMapDriver getmCurrentDriver() {
        return currentDriver;
    }

    @Override
    public TextureMapView getMapView() {
        return this;
    }

    /**
     * 获取跟车覆盖物管理类
     */
    public FollowOverlayManager getFollowOverLay() {
        return followOverlayManager;
    }

    public ImHelper getImHelper() {
        return imHelper;
    }

    public LbsLocationHelper getLbsLocationHelper() {
        return lbsLocationHelper;
    }

    /**
     * 获取地图的bounds
     *
     * @return bounds or null
     */
    @Override
    public LatLngBounds getMapBounds() {
        // Before layout the size is zero and null is returned. Otherwise the screen center is
        // unprojected and bounds are computed at the current zoom; for an 800 by 480 view the
        // center pixel is (400, 240).
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return null;
        }
        Projection projection = aMap.getProjection();
        if (projection != null) {
            LatLng center = projection.fromScreenLocation(new Point(width / 2, height / 2));
            return projection.getMapBounds(center, aMap.getCameraPosition().zoom);
        }
        return null;
    }

    /**
     * @return 地图辅助类
     */
    @Override
    public MapViewHelper getMapViewHelper() {
        return mapViewHelper;
    }

    /**
     * 获取地图mapView所在的父容器
     *
     * @return ViewGroup
     */
    @Override
    public ViewGroup getMapViewParent() {
        return mapViewParent;
    }

    public SpeechHelper getSpeechHelper() {
        return speechHelper;
    }

    public WayPointGuideHelper getWayPointGuideHelper() {
        return wayPointGuideHelper;
    }

    @Override
    public void hiddenMapView() {
        getMapFragmentDelegate().setVisibility(View.INVISIBLE);
    }

    /**
     * 初始化各个管理类
     */
    public void initManager() {
        // Must be called separately after create; until then getFollowOverLay returns null and
        // destroy skips the release.
        followOverlayManager = new FollowOverlayManager(this, context.getResources());
    }

    @Override
    public boolean isDriverOnTop() {
        // The driver counts as on top only when the top fragment is an AMapFragment.
        return ActivityBridge.getImpl().getTopFragment() instanceof AMapFragment;
    }

    /**
     * @return 地图类型是否是夜间模式
     */
    @Override
    public boolean isMapNightMode() {
        return aMap.getMapType() == AMap.MAP_TYPE_NIGHT;
    }

    /**
     * @return 交通路况是否开启
     */
    @Override
    public boolean isTrafficEnabled() {
        return aMap.isTrafficEnabled();
    }

    /**
     * 更新当前的地图位置
     */
    @Override
    public void moveCurrentLocation() {
        // Prefers the navigation location and falls back to the location provider; if neither
        // yields a point, only the zoom is set to 16 and the camera center stays put.
        AMapNaviLocation aMapNaviLocation = NaviDataManager.get().getCurrentLocation();
        LatLng position = null;
        if (aMapNaviLocation == null) {
            LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
            if (info != null) {
                position = info.point;
            }
        } else {
            NaviLatLng naviLatLng = aMapNaviLocation.getCoord();
            if (naviLatLng != null) {
                position = new LatLng(naviLatLng.getLatitude(), naviLatLng.getLongitude());
            }
        }

        if (position == null) {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16.0F));
        } else {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16.0F));
        }
    }

    @Override
    public void moveToPoint(LatLng position) {
        if (position != null) {
            // changeLatLng recenters without changing the zoom; a null position is ignored in both
            // overloads.
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(position));
        }
    }

    @Override
    public void moveToPoint(LatLng position, float zoom) {
        if (position != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        }
    }

    @Override
    public boolean onBackPressed() {
        // A back press during a driver swap is consumed so it cannot act on a half-built driver.
        if (driverReplacing) {
            return true;
        }

        L.p(TAG, "mCurrentDriver:" + currentDriver);

        if (currentDriver != null) {
            // The driver gets the first chance to handle back itself.
            if (currentDriver.onBackPressed()) {
                // driver处理了返回
                return true;
            }
            int type = currentDriver.type();
            // Types 6 and 10 never step back through DriverData and fall through to return false.
            if (type != 6 && type != 10) {
                DriverData driverData = currentDriver.getDriverData();
                // Without DriverData the press is consumed but nothing happens.
                if (driverData == null) {
                    return true;
                }
                int driverFlag = driverData.popFrom();
                // A popped value of -1 or 0 returns false so the caller handles back. 14 opens the
                // talkie main fragment; any other value becomes the new driver type, e.g. a type 5
                // driver popping 3 calls replaceDriver(3, driverData).
                if (driverFlag != -1 && driverFlag != 0) {
                    if (driverFlag == 14) {
                        ActivityBridge.getImpl().toTalkieMainFragment();
                    } else {
                        replaceDriver(driverFlag, driverData);
                    }
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        L.d("NewMapView", " onDetachedFromWindow(@" + hashCode() + ")");
    }

    public void onEasyConnect(boolean status) {
        if (currentDriver != null) {
            currentDriver.onEasyConnect(status);
        }
    }

    @Override
    public void onHomeActivityPause() {
        // Pause is forwarded only when isBackMirror is false, matching the check in pause.
        if (!BaseProjectableActivity.isBackMirror()) {
            if (currentDriver != null) {
                currentDriver.onHomeActivityPause();
            }
        }
    }

    @Override
    public void onHomeActivityResume() {

    }

    @Override
    public void onDriverResume() {

    }

    public void onMiniGoHome(int fragmentId) {

    }

    /**
     * 首页左侧菜单点击
     */
    @Override
    public void onLeftMenuHomeClick(int fragmentId) {
        // isOnHomeWidgetDriver as written here returns false, so this branch goes to
        // backHomeWidgetDriver; the driver is only notified when the home widget check passes and
        // fragmentId is positive.
        if (isOnHomeWidgetDriver()) {
            if (fragmentId > 0 && currentDriver != null) {
                currentDriver.onLeftMenuHomeClick();
            }
        } else {
            backHomeWidgetDriver();
        }
    }

    @Override
    public void backPreDriver(DriverData driverData) {
        // Null data and popped values -1 or 0 pop the top fragment, 14 opens the talkie main
        // fragment, and anything else replaces the driver; -1 from here never reaches
        // replaceDriver's navigation-based choice.
        if (driverData == null) {
            backHomeWidgetDriver();
        } else {
            int driverFlag = driverData.popFrom();
            if (driverFlag == -1 || driverFlag == 0) {
                backHomeWidgetDriver();
            } else {
                if (driverFlag == 14) {
                    ActivityBridge.getImpl().toTalkieMainFragment();
                } else {
                    replaceDriver(driverFlag, driverData);
                }
            }
        }
    }

    @Override
    public synchronized void replaceDriver(int driverFlag, DriverData driverData) {
        // synchronized keeps concurrent callers on this instance from interleaving swaps. A flag
        // of 0 pops the top fragment and leaves the current driver untouched.
        if(driverFlag == 0){
            ActivityBridge.getImpl().popTopFragment();
            return;
        }
        // The runnable is built and run at once on the calling thread, so the whole swap finishes
        // before replaceDriver returns; only the driverReplacing reset is deferred.
        Runnable runnable = () -> {
            int driverType = driverFlag;

            // -1 resolves to 6 while navigating and 9 otherwise; 6 has no case in the switch
            // below, so it takes the default branch.
            if (driverType == -1) {
                if (NaviDataManager.isOnNavigation()) {
                    // 导航中
                    driverType = 6;
                } else {
                    driverType = 9;
                }
            }

            driverReplacing = true;

            // LBS location is started only outside navigation and for types other than 6, 9 and
            // 10; e.g. type 3 while not navigating starts it.
            if (!NaviDataManager.isOnNavigation() && driverType != 6 &&
                    driverType != 9 && driverType != 10) {
                if (lbsLocationHelper != null) {
                    lbsLocationHelper.startLbsLocation();
                }
            }

            // The old driver is removed and cleared before the new one is built, so an unmatched
            // type leaves currentDriver null.
            if (currentDriver != null) {
                // remove
                currentDriver.onRemove();
                currentDriver = null;
            }
            switch (driverType) {
                // 跟车界面
                case 9:
                    // Follow, search result and click select restore full-size params on the first
                    // child. Types 1, 3, 8 and 11 keep whatever params were last applied.
                    getChildAt(0).setLayoutParams(defaultLayoutParams);
                    currentDriver = new FollowMapDriver(this);
                    break;
                // 中性目的地界面
                case 1:
                    currentDriver = new NeutralDestinationDriver(this);
                    break;
                // 目的地搜索界面
                case 3:
                    currentDriver = new DestinationSearchDriver(this);
                    break;
                // 路线选择界面
                case 5:
                    routeSelectLayoutParams.leftMargin = 0;
                    // The bottom margin comes from a dimension resource; type 5 also reads
                    // driverData.getClassFrom, so it needs non-null driverData.
                    routeSelectLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.driver_route_select_map_port_margin_bottom);
                    getChildAt(0).setLayoutParams(routeSelectLayoutParams);
                    currentDriver = new RouteSelectDriver(this, driverData.getClassFrom());
                    break;
                // 搜索结果列表界面
                case 4:
                    getChildAt(0).setLayoutParams(defaultLayoutParams);
                    currentDriver = new SearchResultDriver(this);
                    break;
                // 点选地图
                case 2:
                    getChildAt(0).setLayoutParams(defaultLayoutParams);
                    currentDriver = new ClickSelectDriver(this);
                    break;
                // 收藏界面
                case 8:
                    currentDriver = new FavoriteDriver(this);
                    break;
                // 导航结束界面
                case 10:
                    navigationEndLayoutParams.leftMargin = 0;
                    navigationEndLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.driver_navigation_end_map_port_margin_bottom);
                    getChildAt(0).setLayoutParams(navigationEndLayoutParams);
                    currentDriver = new NavigationEndDriver(this);
                    break;
                case 11:
                    currentDriver = new NearbyDriver(this);
                    break;
                // Unmatched types, including 6, are only logged.
                default:
                    L.p("NewMapView", "replaceDriver()->>>driverFlag:" + driverType);
                    break;
            }

            // The helpers get the new driver before addSelfToMapView receives the data.
            if (currentDriver != null) {
                if (imHelper != null) {
                    imHelper.setCurrentDriver(currentDriver);
                }
                if (lbsLocationHelper != null) {
                    lbsLocationHelper.setCurrentDriver(currentDriver);
                }
                if (wayPointGuideHelper != null) {
                    wayPointGuideHelper.setCurrentDriver(currentDriver);
                }
                currentDriver.addSelfToMapView(driverData);
                currentDriver.type();
            }

            // 切换成功后resume地图
            resumeByReplaceDriver();
            // Posted to the UI queue, so back presses queued behind this swap are still consumed.
            post(() -> driverReplacing = false);
        };
        runnable.run();
    }

    @Override
    public void onNaviSettingChanged(PathStrategy pathStrategy, boolean isAvoidLimit, boolean isChronoInverse) {
        if (currentDriver != null) {
            currentDriver.onNaviSettingChanged(pathStrategy, isAvoidLimit, isChronoInverse);
        }
    }

    @Override
    public void onNavigationSettingChange(String key, int value) {
        // Only the "report_nav" key is handled: its value becomes the broadcast mode, tagged as
        // coming from the navigation settings page. Null or empty keys are ignored.
        if (!TextUtils.isEmpty(key)) {
            if (key.equals("report_nav")) {
                NaviDataManager.get().setBroadcastMode(value, ActionFrom.FROM_NAVIGATION_SETTING_PAGE);
            }
        }
    }

    @Override
    public void onNavigationSettingChange(String key, boolean result) {

    }

    public void onOrientationChanged() {
        // Re-applies the margins for types 5 and 10, re-reading the dimensions from current
        // resources; other types keep their params.
        if (currentDriver != null) {
            int driverType = currentDriver.type();
            switch (driverType) {
                case 5:
                    routeSelectLayoutParams.leftMargin = 0;
                    routeSelectLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.driver_route_select_map_port_margin_bottom);
                    getChildAt(0).setLayoutParams(routeSelectLayoutParams);
                    break;
                case 10:
                    navigationEndLayoutParams.leftMargin = 0;
                    navigationEndLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.driver_navigation_end_map_port_margin_bottom);
                    getChildAt(0).setLayoutParams(navigationEndLayoutParams);
                    break;
            }
        }
    }

    @Override
    public void onPlayImEnd() {
        if (currentDriver != null) {
            currentDriver.onPlayImEnd();
        }
    }

    @Override
    public void onPlayImPause() {
        if (currentDriver != null) {
            currentDriver.onPlayImPause();
        }
    }

    @Override
    public void onPlayImStart(String userId) {
        if (currentDriver != null) {
            currentDriver.onPlayImStart(userId);
        }
    }

    public void onPxcConnectChanged() {
        if (currentDriver != null) {
            currentDriver.onPxcConnectChanged();
        }
    }

    /**
     * 地图放大
     */
    public void onSpeechZoomIn() {
        if (currentDriver != null) {
            currentDriver.onSpeechMapZoomIn();
        }
    }

    /**
     * 地图缩小
     */
    public void onSpeechZoomOut() {
        if (currentDriver != null) {
            currentDriver.onSpeechMapZoomOut();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        boolean isNight = theme.isMapNight();
        // The map type is switched before the driver is notified, so the driver already sees the
        // new mode through isMapNightMode.
        aMap.setMapType(isNight ? AMap.MAP_TYPE_NIGHT : AMap.MAP_TYPE_NORMAL);
        if (currentDriver != null) {
            currentDriver.onThemeChanged(theme);
        }
    }

    @Override
    public void onTopFragmentPop(int fragmentId, String tag) {
        if (currentDriver != null) {
            currentDriver.onTopFragmentPop(fragmentId, tag);
        }
    }

    @Override
    public boolean isOnHomeWidgetDriver() {
        return false;
    }

    @Override
    public void onNavigationEnd(AgainNavigationData againNavigationData) {
        // Ignored when either the data or speechHelper is null; the data's classFrom is passed
        // alongside it.
        if (againNavigationData != null && speechHelper != null) {
            speechHelper.onAgainNavigation(againNavigationData, againNavigationData.getClassFrom());
        }
    }

    public void pause() {
        // When isBackMirror is true the map's onPause is skipped.
        if (!BaseProjectableActivity.isBackMirror()) {
            super.onPause();
        }
    }

    public void resumeByReplaceDriver() {
        // Traffic is re-synced even with no driver; the current map theme is re-applied so a
        // freshly built driver receives it.
        syncTrafficState();
        if (currentDriver != null) {
            currentDriver.onDriverReplaceResume();
            onThemeChanged(ThemeManager.get().getMapTheme());
        }
    }

    public void resume() {
        super.onResume();
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void setTrafficEnabled(boolean enabled) {
        // Applies to the map, notifies the driver, then persists through viewModel so
        // syncTrafficState restores it after later driver swaps.
        aMap.setTrafficEnabled(enabled);
        if (currentDriver != null) {
            currentDriver.onTrafficEnabled(enabled);
        }
        viewModel.setTrafficEnabled(context, enabled);
    }

    private void syncTrafficState() {
        // A failed read becomes false, so traffic is switched off and the driver is told so.
        viewModel.getTrafficEnabled(context).onErrorReturn(throwable -> false)
                .subscribe(enabled -> {
                    aMap.setTrafficEnabled(enabled);
                    if (currentDriver != null) {
                        currentDriver.onTrafficEnabled(enabled);
                    }
                });
    }

    @Override
    public void showMapView() {
        getMapFragmentDelegate().setVisibility(View.VISIBLE);
    }

    /**
     * Reset to false at the start of each zoom and set true when the animation finishes, so the
     * limit toast appears at most once per finished animation.
     */
    boolean zoomLimitToastShown = false;

    /**
     * 地图放大
     */
    @Override
    public void zoomIn() {
        // Already at the limit: toast and skip the animation. E.g. with max 20 and zoom 19, zoomIn
        // animates to 20 and onFinish toasts; the next zoomIn toasts here without animating.
        if (aMap.getCameraPosition().zoom >= aMap.getMaxZoomLevel()) {
            CToast.show(R.string.is_max_zoom);
            return;
        }
        zoomLimitToastShown = false;
        aMap.animateCamera(CameraUpdateFactory.zoomIn(), 200L, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                float zoom = aMap.getCameraPosition().zoom;
                if (currentDriver != null) {
                    currentDriver.onZoomInFinish(zoom);
                }
                if (!zoomLimitToastShown && zoom >= aMap.getMaxZoomLevel()) {
                    CToast.show(R.string.is_max_zoom);
                }
                zoomLimitToastShown = true;
            }

            @Override
            public void onCancel() {
                // A cancelled animation still reports the zoom actually reached to the driver but
                // never toasts.
                CameraPosition cameraPosition = aMap.getCameraPosition();
                if (cameraPosition != null && currentDriver != null) {
                    currentDriver.onZoomInFinish(cameraPosition.zoom);
                }
            }
        });
    }

    /**
     * 地图缩小
     */
    @Override
    public void zoomOut() {
        // Mirrors zoomIn against the minimum level: at or below it, toast and skip the animation.
        if (aMap.getCameraPosition().zoom <= aMap.getMinZoomLevel()) {
            CToast.show(R.string.is_min_zoom);
            return;
        }
        zoomLimitToastShown = false;
        aMap.animateCamera(CameraUpdateFactory.zoomOut(), 200L, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                float zoom = aMap.getCameraPosition().zoom;
                if (currentDriver != null) {
                    currentDriver.onZoomOutFinish(zoom);
                }
                if (!zoomLimitToastShown && zoom <= aMap.getMinZoomLevel()) {
                    CToast.show(R.string.is_min_zoom);
                }
                zoomLimitToastShown = true;
            }

            @Override
            public void onCancel() {
                // As in zoomIn, a cancel reports the zoom reached without a toast.
                CameraPosition cameraPosition = aMap.getCameraPosition();
                if (cameraPosition != null && currentDriver != null) {
                    currentDriver.onZoomOutFinish(cameraPosition.zoom);
                }
            }
        });
    }

    @Override
    public void zoomTo(float level) {
        // Moves at once, without animation, bounds check, toast or driver callback.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(level));
    }

}
