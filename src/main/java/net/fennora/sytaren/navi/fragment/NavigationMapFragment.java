/*
 * Runs the in-navigation map screen. It sets up an AMap navigation view and registers a
 * NavigationDataCallback with NaviDataManager, and each guidance event (turn info, lanes, cross
 * images, cameras, traffic, speed) is passed to the NavigationView overlay. User actions come back
 * from that overlay through an OnActionListener, and also arrive from steering-wheel keys and
 * speech entry points; they become NaviDataManager, map view or ImDispatcher calls. Room events
 * arrive through the INavigationUI methods and drive user markers through a PlanCMarkerHelper. The
 * map, overlays and helpers are built in onViewCreated and then onActivityCreated, and are torn
 * down in onDestroyView; most callbacks check for null fields outside that window.
 */
package net.fennora.sytaren.navi.fragment;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.enums.MapStyle;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.model.RouteOverlayOptions;
import com.amap.api.reflect.AMapReflectUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.amap3d.database.model.FootMarkModel;
import net.fennora.sytaren.amap3d.util.UserFootMarkUtil;
import net.fennora.sytaren.ble.listener.OnWrcKeyListener;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.dialog.TalkieShareDialog;
import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.driver.bean.NearbyBean;
import net.fennora.sytaren.navi.driver.bean.RoomDestination;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.model.NearbyDriverModel;
import net.fennora.sytaren.navi.fragment.navi.AMapNaviViewAdapter;
import net.fennora.sytaren.navi.fragment.navi.INavigationUI;
import net.fennora.sytaren.navi.fragment.navi.NaviMapView;
import net.fennora.sytaren.navi.fragment.navi.NavigationMapPresenter;
import net.fennora.sytaren.navi.fragment.navi.NavigationView;
import net.fennora.sytaren.navi.helper.IMarkerAction;
import net.fennora.sytaren.navi.helper.PlanCMarkerHelper;
import net.fennora.sytaren.navi.helper.UserMarkerHelper;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.presenter.overlay.NaviModelCrossOverLay;
import net.fennora.sytaren.navi.speech.CMDNAVI;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.NavigationUtil;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

public class NavigationMapFragment extends BaseFragment implements INavigationUI, IMarkerAction, OnWrcKeyListener, OnThemeChangedListener {
    /**
     * Root layout. On Android Q and later it is hidden while an opaque fragment sits on top, and
     * shown again on resume.
     */
    private View rootView;
    private View shadowView;
    /**
     * Navigation map widget. It is null before onViewCreated and after onDestroyView, and most map
     * calls here check for that.
     */
    private NaviMapView naviMapView;
    /**
     * Map taken from naviMapView in onActivityCreated and never cleared. onLockMap,
     * onAddSettingLayer and onRoomDestinationClick read it without a null check, so they assume
     * onActivityCreated has already run.
     */
    private AMap aMap;
    /**
     * Overlay view that renders guidance data and reports clicks through actionListener. It is
     * found in onViewCreated and used unchecked by most forwarding methods.
     */
    private NavigationView navigationView;
    private NavigationMapPresenter presenter;
    /**
     * Created after the marker click listener is installed, which is why that listener checks it
     * for null.
     */
    private UserMarkerHelper userMarkerHelper;
    /**
     * Whether the current room shares locations. It is refreshed by refreshRoomUsers and
     * onSelfLocationShareChanged, and it gates adding and updating user markers.
     */
    private boolean locationSharing;
    /**
     * Draws 3D model cross images on aMap. It is built in onActivityCreated before dataCallback is
     * registered, so model-cross events find it in place.
     */
    private NaviModelCrossOverLay modelCrossOverLay;
    /**
     * The last GPS dialog shown, kept so that a second one is not opened while this one is still
     * showing.
     */
    private StandardDialog gpsDialog;

    @Override
    public String getSelfTag() {
        return "NavigationMapFragment";
    }

    @Override
    public boolean useThemeBySelf() {
        return true;
    }

    @Override
    public int getCurrentDriverType() {
        return 6;
    }

    @Override
    public void _onPause() {
        super._onPause();
        L.d(getSelfTag(), "_onPause()");
        // On Android Q and later the check is posted, so it runs on a later main-loop pass rather
        // than inside onPause. The map root is hidden only when the top fragment is opaque and is
        // not another NavigationMapFragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && rootView != null) {
            rootView.post(() -> {
                if (mActivity instanceof BaseActivity) {
                    BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
                    if (topFragment != null && !topFragment.isBackgroundTransparent() && !(topFragment instanceof NavigationMapFragment)) {
                        rootView.setVisibility(View.GONE);
                        L.d(getSelfTag(), "vRoot.setVisibility GONE topFragment is " + topFragment);
                    }
                }
            });
        }
    }

    @Override
    public void _onResume() {
        super._onResume();
        L.d(getSelfTag(), "_onResume()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && rootView != null) {
            // Undoes the GONE set by _onPause. Both runnables go through the same view queue, so a
            // hide posted earlier runs before this show.
            rootView.post(() -> rootView.setVisibility(View.VISIBLE));
        }
    }

    @Override
    public void onTopFragmentPop(int fromId, String fromTag) {
        // do nothing
    }

    /**
     * Steering-wheel keys. The four corner keys are delegated to navigationView, whose return
     * value says whether the key was consumed. The mini and centre keys are never handled here and
     * return false or 0.
     */
    @Override
    public boolean onLeftUpKey(int type) {
        return navigationView.onLeftUpClick();
    }

    @Override
    public boolean onLeftDownKey(int type) {
        return navigationView.onLeftDownClick();
    }

    @Override
    public boolean onMiniLeftKey(int type) {
        return false;
    }

    @Override
    public boolean onRightUpKey(int type) {
        return navigationView.onRightUpClick();
    }

    @Override
    public boolean onRightDownKey(int type) {
        return navigationView.onRightDownClick();
    }

    @Override
    public boolean onMiniRightKey(int type) {
        return false;
    }

    @Override
    public int onMiniCenterKey(int type) {
        return 0;
    }

    @Override
    public int onCenterKey(int type) {
        return 0;
    }

    /**
     * 用户点击
     */
    public void onStatusAction(NewMotion type, String button) {
        // Passes the event type and button label to MobclickAgent; every analytics event in this
        // class goes through here.
        MobclickAgent.onAction(type, button);
    }

    @Override
    public void onZoomInFinish(float leverZoom) {
        // do nothing
    }

    /**
     * Speech zoom commands; they do nothing once the map view is gone.
     */
    public void onSpeechZoomOut(){
        if (naviMapView != null) {
            naviMapView.zoomOut();
        }
    }

    public void onSpeechZoomIn(){
        if (naviMapView != null) {
            naviMapView.zoomIn();
        }
    }

    /**
     * navigationView.post runs the toggle on the UI thread, whatever thread calls this method.
     */
    public void onSpeechCarModeClick(){
        navigationView.post(() -> navigationView.onSpeechSettingLayerCarHeadUp());
    }

    /**
     * Acts only when the requested state differs from aMap's current one, so a repeated voice
     * command does nothing. While aMap is still null it returns silently, which is why
     * onViewCreated posts these calls.
     */
    public void onSpeechSetMapTraffic(boolean traffic){
        if (aMap != null && aMap.isTrafficEnabled() != traffic) {
            navigationView.onTrafficEnabled(traffic);
            navigationView.onSpeechTraffic(traffic);
        }
    }

    /**
     * Goes through the same listener as the on-screen preview button, so speech and touch share
     * one path.
     */
    public void onSpeechPreviewRoute(){
        navigationView.getNavigationSettingViewActionClickListener().onPreviewClick();
    }

    /**
     * Returns the camera zoom, or -1 when the map or its camera position is not available yet.
     */
    public float getMapLevel() {
        if (aMap == null) {
            return -1;
        }
        CameraPosition cameraPosition = aMap.getCameraPosition();
        if (cameraPosition == null) {
            return -1;
        }
        return cameraPosition.zoom;
    }

    @Override
    public AMapNaviLocation getCurrentLocation() {
        // Reads the last location held by NaviDataManager, not the location from the map view.
        return NaviDataManager.get().getCurrentLocation();
    }

    /**
     * Receives guidance events from NaviDataManager between registration in onActivityCreated and
     * removal in onDestroyView. Most methods forward to navigationView; the cross and model-cross
     * handlers also move the car anchor on screen.
     */
    private final NavigationDataCallback dataCallback = new NavigationDataCallback() {
        @Override
        public void notifyParallelRoad(AMapNaviParallelRoadStatus status) {
            navigationView.notifyParallelRoad(status);
        }

        @Override
        public void onGpsClose() {
            navigationView.onGpsClose();
        }

        @Override
        public void onGpsOpen() {
            navigationView.onGpsOpen();
        }

        // Hiding the cross image restores the normal car position chosen by resetMapCenter2.
        @Override
        public void onHideCross() {
            navigationView.onHideCross();
            resetMapCenter2();
        }

        @Override
        public void onHideLaneInfo() {
            navigationView.onHideLaneInfo();
        }

        // Besides hiding the view and re-centring, removes the 3D model drawn on the map by the
        // overlay.
        @Override
        public void onHideModelCross() {
            navigationView.onHideModelCross();
            resetMapCenter2();
            if (modelCrossOverLay != null) {
                modelCrossOverLay.removeModelCrossOverLay();
            }
        }

        // Each guidance update refreshes the info panel, then the traffic bar from the same path
        // data.
        @Override
        public void onNaviInfoUpdate(NavigationPathData pathData, AMapNaviLocation location, NavigationInfo info) {
            navigationView.onUpdateNaviInfo(info);
            onTrafficStatusUpdate(pathData, info);
        }

        // Null data is ignored. With no again-navigation data, handleNavigationComplete runs and
        // the auto-end check follows. Again data from the gas-station or car-park page starts a
        // nearby search and returns early. Again data from any other page skips
        // handleNavigationComplete and only reaches the auto-end check.
        @Override
        public void onNavigationComplete(NavigationCompleteData data) {
            if (data == null) {
                return;
            }
            AgainNavigationData againData = data.getAgainNaviData();
            if (againData == null) {
                handleNavigationComplete(data);
            } else {
                String classFrom = againData.getClassFrom();
                NearbyBean nearby;
                // The page names are compared case-insensitively. Both branches search within 5000
                // m and differ only in icon and display name.
                if ("ECP_APP_PAGE_NAVI_GAS_STATION".equalsIgnoreCase(classFrom)
                        || "ECP_APP_PAGE_NAVI_CAR_PARK".equalsIgnoreCase(classFrom)) {//加油站 停车场
                    if ("ECP_APP_PAGE_NAVI_GAS_STATION".equalsIgnoreCase(classFrom)) {
                        nearby = new NearbyBean(net.fennora.sytaren.navi.R.drawable.driver_nearby_item_gas_station, mActivity.getString(net.fennora.sytaren.navi.R.string.gas_station), 5000, 1);
                    } else {
                        nearby = new NearbyBean(net.fennora.sytaren.navi.R.drawable.driver_nearby_item_park, mActivity.getString(net.fennora.sytaren.navi.R.string.park), 5000, 1);
                    }
                    // The search runs on the io scheduler and its result is handled on the main
                    // thread. On this path, completion handling waits inside the result callback,
                    // so the screen stays until the search answers.
                    NearbyDriverModel.getNearbyByPoiName(mActivity, nearby)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(poiResultData -> {
                                int code = poiResultData.getCode();
                                // Code 1000 is the only value treated as a usable answer. Any
                                // other code completes navigation and lets
                                // BaseSearchModel.toastSearchResult show a message for that code.
                                if (code == 1000) {
                                    List<SearchAddress> searchAddresses = poiResultData.getAddresses();
                                    if (searchAddresses == null || searchAddresses.size() <= 0) {
                                        handleNavigationComplete(data);
                                        // The toast shows the radius in whole kilometres by
                                        // integer division: 5000 / 1000 gives "5", and a 2500
                                        // radius would give "2".
                                        String toast = String.format(mActivity.getString(net.fennora.sytaren.navi.R.string.no_search_nearby), nearby.getRadiusInMeters() / 1000 + "", nearby.getName());
                                        CToast.show(toast);
                                    } else {
                                        // When results exist, the current top fragment is popped
                                        // and the search result page opens with a copy of the
                                        // list. handleNavigationComplete is not called on this
                                        // path.
                                        ActivityBridge.getImpl().popTopFragment();
                                        ArrayList<SearchAddress> tempAddresses = new ArrayList<>(searchAddresses);
                                        MapSwitchManager.get().toMapSearchResult(mActivity.getString(net.fennora.sytaren.navi.R.string.gas_station), tempAddresses);
                                    }
                                } else {
                                    handleNavigationComplete(data);
                                    BaseSearchModel.toastSearchResult(mActivity, code, nearby.getName());
                                }
                            });
                    return;
                }
            }
            // Reached when there was no again data, or when the again data came from another page.
            // Only automatic endings are logged here.
            if (data.isAuto()) {
                onStatusAction(NewMotion.GLOBAL_NAVIGATION, Motion.MAP_NAVIGATION_NAVIGATION_END_AUTO.toString());
            }
        }

        @Override
        public void onServiceAreaUpdate(AMapServiceAreaInfo[] amapServiceAreaInfo) {
            navigationView.onServiceAreaUpdate(amapServiceAreaInfo);
        }

        // A null cross, or a missing or recycled bitmap, is handled as a hide, so the view never
        // receives an unusable bitmap.
        @Override
        public void onShowCross(AMapNaviCross cross) {
            super.onShowCross(cross);
            if (cross == null) {
                onHideCross();
            } else {
                Bitmap bitmap = cross.getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    onHideCross();
                } else {
                    navigationView.onShowCross(bitmap);
                    setCrossShowCenter(NavigationMapFragment.this);
                }
            }
        }

        @Override
        public void onShowLaneInfo(AMapLaneInfo laneInfo) {
            navigationView.onShowLaneInfo(laneInfo);
        }

        @Override
        public void onShowModelCross(AMapModelCross cross) {
            super.onShowModelCross(cross);
            // Returns with a warning when the overlay is null, since drawing needs it.
            if (modelCrossOverLay == null) {
                L.w(getSelfTag(), "onShowModelCross() return because mNaviModelCrossOverLay null");
                return;
            }
            if (cross == null) {
                onHideModelCross();
            } else {
                navigationView.onShowModelCross();
                // Drawing is posted so the cross area is read after the view has processed
                // onShowModelCross. The rect is shifted up by the status bar height and then by
                // the port info panel height. Example: a top of 300, a 24 px status bar and a
                // 120.5 px dimension give (int)-120.5 = -120, so the top ends at 156. A failed
                // draw is handled as a hide.
                navigationView.post(() -> {
                    Rect crossArea = navigationView.getCrossArea();
                    crossArea.offset(0, -ScreenParams.STATUS_BAR_HEIGHT);
                    float height = getResources().getDimension(R.dimen.driver_navigation_info_port_height);
                    int crossTop = (int) -height;
                    crossArea.offset(0, crossTop);
                    boolean result = modelCrossOverLay.draw(cross, crossArea);
                    if (result) {
                        setCrossShowCenter(NavigationMapFragment.this);
                    } else {
                        onHideModelCross();
                    }
                });
            }
        }

        // Both guards return silently. The bar receives the total route length, the remaining
        // distance from info, and the per-segment traffic statuses; info is read unchecked, so
        // callers must pass a non-null value.
        @Override
        public void onTrafficStatusUpdate(NavigationPathData pathData, NavigationInfo info) {
            if (pathData == null) {
                return;
            }
            AMapNaviPath path = pathData.getPath();
            if (path == null) {
                return;
            }
            int totalSize = path.getAllLength();
            List<AMapTrafficStatus> trafficStatuses = path.getTrafficStatuses();
            navigationView.onUpdateTraffic(totalSize, info.getRetainAllDistance(), trafficStatuses);
        }

        @Override
        public void onUpdateCamera(AMapNaviCameraInfo[] aMapCameraInfos) {
            navigationView.updateSpeedCamera(aMapCameraInfos);
        }

        @Override
        public void onUpdateIntervalCameraInfo(AMapNaviCameraInfo startInterval, AMapNaviCameraInfo endInterval, int currentCarSpeed) {
            navigationView.updateIntervalCameraInfo(startInterval, endInterval, currentCarSpeed);
        }

        @Override
        public void onUpdateNaviSetting(NavigationSetting navigationSetting) {
            navigationView.onUpdateNaviSetting(navigationSetting);
        }

        @Override
        public void onUpdateSatellites(int i) {
            navigationView.onUpdateSatellites(i);
        }

        @Override
        public void onUpdateSpeed(float speed) {
            navigationView.onUpdateSpeed(speed);
        }

        // Without a foot-mark model the whole fragment stack is popped; with one, the navigation
        // end page opens with that model.
        private void handleNavigationComplete(NavigationCompleteData data) {
            FootMarkModel markModel = data.getModel();
            if (null == markModel) {
                ActivityBridge.getImpl().popAllFragment();
            } else {
                MapSwitchManager.get().toMapNavigationEnd(markModel);
            }
        }
    };

    /**
     * Asks the system LocationManager whether the GPS provider is enabled; a dialog is built only
     * when it is disabled. A dialog that is already showing is left as it is instead of stacking a
     * second one. If the factory returns null, nothing is shown.
     */
    private void showLocationDisabledDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Object locationServiceObject = context.getSystemService(Context.LOCATION_SERVICE);
        if (locationServiceObject instanceof LocationManager) {
            LocationManager locationManager = (LocationManager) locationServiceObject;
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (gpsDialog != null && gpsDialog.isShowing()) {
                    return;
                }
                gpsDialog = VirtualDialogFactory.create(StandardDialog.class);
                if (gpsDialog != null) {
                    gpsDialog.setTitle(R.string.open_location);
                    gpsDialog.setContent(R.string.open_location_hint_message);
                    gpsDialog.setCenterEnterText(R.string.i_know);
                    gpsDialog.show();
                }
            }
        }
    }

    /**
     * Runs after onViewCreated, so naviMapView is already found and configured. The order matters:
     * aMap must exist before the overlay and the marker helper are built from it, and the overlay
     * is created before dataCallback is registered so that model-cross events can draw. The
     * presenter is created last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (naviMapView != null) {
            naviMapView.create(savedInstanceState);
            aMap = naviMapView.getMap();
            aMap.setRenderFps(15);
            // Marker clicks go to userMarkerHelper first, and a non-empty user list opens the
            // multi-user dialog. Returning false leaves the click unconsumed, so AMap's default
            // marker handling still runs.
            naviMapView.setOnMarkerClickListener(marker -> {
                List<IUser> users = null;
                if (userMarkerHelper != null) {
                    users = userMarkerHelper.onMarkerClick(marker);
                }
                if (users != null && !users.isEmpty()) {
                    presenter.showMultiUserDialog(users);
                }
                return false;
            });
            loadTrafficSetting();
            modelCrossOverLay = new NaviModelCrossOverLay(naviMapView.getContext(), aMap);
            NaviDataManager.get().registerDataCallback(dataCallback);
            resetMapCenter2();
            userMarkerHelper = new PlanCMarkerHelper(naviMapView, aMap, this);
            presenter = new NavigationMapPresenter(mActivity, this);
        }
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).onNavigationMapFragmentCreate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_map_port, container, false);
    }

    /**
     * Teardown reverses setup. The map view is destroyed and nulled first, so later calls that
     * check naviMapView do nothing. navigationView's onRemove is skipped once the activity is
     * destroyed. The theme listener and the data callback are removed to match their registrations
     * in onViewCreated and onActivityCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (naviMapView != null) {
            naviMapView.destroy();
            naviMapView = null;
        }
        navigationView.setActionListener(null);
        if (mActivity != null && !mActivity.isDestroyed()) {
            navigationView.onRemove();
        }
        ThemeManager.get().removeMapThemeChangeListener(this);
        NaviDataManager.get().unRegisterDataCallback(dataCallback);
        if (userMarkerHelper != null) {
            userMarkerHelper.onDestroy();
        }
        if (presenter != null) {
            presenter.onDestroy();
        }
        if (modelCrossOverLay != null) {
            modelCrossOverLay.onDestroy();
        }
    }

    @Override
    public void onEasyConnect(boolean connect) {
        super.onEasyConnect(connect);
        if (navigationView != null) {
            navigationView.onEasyConnect(connect);
        }
    }

    /**
     * Finds the views and configures the navigation view options before the map is created in
     * onActivityCreated. It then sets up the action listener, requests permissions and replays an
     * optional voice action.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view.findViewById(R.id.rl_root);
        shadowView = view.findViewById(R.id.v_map_shadow);
        shadowView.setBackgroundColor(AMapReflectUtil.getMapShadowColor());
        naviMapView = view.findViewById(R.id.navi_map_view);
        if (naviMapView != null) {
            AMapNaviViewOptions viewOptions = naviMapView.getViewOptions();
            // The SDK layout, traffic bar and both SDK cross displays are switched off. Guidance
            // widgets, the traffic bar and cross images come instead from navigationView and
            // modelCrossOverLay, fed by dataCallback.
            viewOptions.setLayoutVisible(false);
            viewOptions.setTrafficBarEnabled(false);
            viewOptions.setAutoChangeZoom(true);
            viewOptions.setModeCrossDisplayShow(false);
            viewOptions.setRealCrossDisplayShow(false);
            viewOptions.setAfterRouteAutoGray(true);
            // After the user pans, the car lock comes back automatically after the 7000 ms delay.
            // onLockMap in MapNaviViewAdapter reacts to each lock change.
            viewOptions.setAutoLockCar(true);
            viewOptions.setLockMapDelayed(7000);
            viewOptions.setLeaderLineEnabled(Color.RED);
            // The initial style follows the current map theme; onThemeChanged keeps it in step
            // afterwards.
            MapStyle style = ThemeManager.get().getMapTheme().isMapNight() ? MapStyle.NIGHT : MapStyle.DAY;
            viewOptions.setMapStyle(style, null);
            viewOptions.setStartPointBitmap(MapUtil.createTransparentStartPointBitmap(naviMapView.getContext()));
            viewOptions.setFourCornersBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ec_amap_navi_direction));
            viewOptions.setEndPointBitmap(BitmapDescriptorFactory.fromResource(R.drawable.theme_ivi_map_img_end).getBitmap());
            viewOptions.setTilt(35);
            // Each traffic level gets its own route texture and the passed part of the route has a
            // separate one. Line width comes from MapUtil.getMapRouteWidth.
            RouteOverlayOptions routeOverlayOptions = new RouteOverlayOptions();
            routeOverlayOptions.setUnknownTraffic(BitmapFactory.decodeResource(getResources(), R.drawable.ec_amap_navi_lbs_custtexture));
            routeOverlayOptions.setSmoothTraffic(BitmapFactory.decodeResource(getResources(), R.drawable.ec_amap_navi_lbs_custtexture_green));
            routeOverlayOptions.setSlowTraffic(BitmapFactory.decodeResource(getResources(), R.drawable.ec_amap_navi_lbs_custtexture_slow));
            routeOverlayOptions.setJamTraffic(BitmapFactory.decodeResource(getResources(), R.drawable.ec_amap_navi_lbs_custtexture_bad));
            routeOverlayOptions.setVeryJamTraffic(BitmapFactory.decodeResource(getResources(), R.drawable.ec_amap_navi_lbs_custtexture_grayred));
            routeOverlayOptions.setPassRoute(BitmapFactory.decodeResource(getResources(), R.drawable.ec_amap_navi_lbs_pass_custtexture));
            routeOverlayOptions.setLineWidth(MapUtil.getMapRouteWidth(getResources()));
            viewOptions.setRouteOverlayOptions(routeOverlayOptions);
            naviMapView.setViewOptions(viewOptions);
            // Mode 0 is head-up and 1 is the other orientation. This is the same mapping
            // onNaviMapMode uses when it stores mode == 0 as head-up.
            if (!NaviDataManager.get().isHeadUp()) {
                naviMapView.setNaviMode(1);
            } else {
                naviMapView.setNaviMode(0);
            }
            // The adapter holds this fragment through a weak reference.
            naviMapView.setAMapNaviViewListener(new MapNaviViewAdapter(this));
        }
        // navigationView must be found here before anything uses it, because the callbacks and key
        // handlers call it without null checks.
        navigationView = view.findViewById(R.id.navigation_view);
        navigationView.setActionListener(actionListener);
        // Starts in locked car mode with the stored orientation.
        navigationView.onUpdateCarMode(true, NaviDataManager.get().isHeadUp());
        // Without fine location a permission check is started. The second entry is background
        // location on Q and later, and coarse location before that.
        boolean hasLocationPermission = PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!hasLocationPermission) {
            //获取应用权限
            String[] permissions = new String[2];
            permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions[1] = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
            } else {
                permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
            }
            PermissionCheck.PermissionsCache cache = new PermissionCheck.PermissionsCache(mActivity.getString(R.string.please_open_location_permission),
                    10020, permissions, null);
            PermissionCheck.startCheckPermissionRunnable(mActivity, cache);
        }
        // The listener is added before the voice action is handled and removed in onDestroyView.
        ThemeManager.get().addMapThemeChangeListener(this);
        // An optional ACTION argument replays a voice command when the screen opens; -1 means
        // none. The traffic commands are posted because onSpeechSetMapTraffic needs aMap, which is
        // set only in onActivityCreated after this method returns. Zoom uses naviMapView, which
        // already exists. The night and day commands set the theme map mode directly.
        Bundle argument = getArguments();
        if (argument != null) {
            int action = argument.getInt("ACTION", -1);
            if (action != -1) {
                if (action == CMDNAVI.OPEN_TRAFFIC.getValue()) {
                    navigationView.post(() -> onSpeechSetMapTraffic(true));
                } else if (action == CMDNAVI.CLOSE_TRAFFIC.getValue()) {
                    navigationView.post(() -> onSpeechSetMapTraffic(false));
                } else if (action == CMDNAVI.MAP_ENLARGE.getValue()) {
                    onSpeechZoomIn();
                } else if (action == CMDNAVI.MAP_REDUCE.getValue()) {
                    onSpeechZoomOut();
                } else if (action == CMDNAVI.SWITCH_NIGHT.getValue()) {
                    ThemeSetting.setMapMode(mActivity, ThemeMode.DARK);
                } else if (action == CMDNAVI.SWITCH_DAY.getValue()) {
                    ThemeSetting.setMapMode(mActivity, ThemeMode.LIGHT);
                }
            }
        }
    }

    /**
     * Reads the saved traffic switch and applies it to the map and the overlay. Observable.just
     * evaluates its argument when the chain is built, so the query itself runs on the calling
     * thread and only delivery is scheduled. Any error becomes false, which leaves traffic off.
     */
    private void loadTrafficSetting() {
        Observable.just(SettingsDao.getInstance(getContext()).queryCurrentNaviTraffic(getContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(throwable -> false)
                .subscribe(this::applyTrafficEnabled);
    }

    /**
     * While a cross image is shown, the car anchor moves to a vertical fraction of 0.7666666. This
     * is larger than the 0.5 or 0.6666666 used by resetMapCenter2, and it stays until a hide calls
     * resetMapCenter2.
     */
    static void setCrossShowCenter(NavigationMapFragment fragment) {
        L.d(fragment.getSelfTag(), "setCrossShowMapCenter()");
        if (fragment.naviMapView != null) {
            AMapNaviViewOptions options = fragment.naviMapView.getViewOptions();
            options.setPointToCenter(0.5, 0.7666666);
            fragment.naviMapView.setViewOptions(options);
        }
    }

    /**
     * Chooses the car anchor from the stored orientation: head-up uses 0.6666666 vertically,
     * otherwise the screen centre at 0.5. It runs at start, when either cross is hidden, and when
     * the map mode changes.
     */
    private void resetMapCenter2() {
        L.d(getSelfTag(), "resetMapCenter() isHeadUp: " + NaviDataManager.get().isHeadUp());
        if (naviMapView != null) {
            AMapNaviViewOptions options = naviMapView.getViewOptions();
            if (NaviDataManager.get().isHeadUp()) {
                options.setPointToCenter(0.5, 0.6666666);
            } else {
                options.setPointToCenter(0.5, 0.5);
            }
            naviMapView.setViewOptions(options);
        }
    }

    /**
     * Receives AMap navigation view events. It holds the fragment weakly, and each callback that
     * needs the fragment returns once it has been cleared.
     */
    private static class MapNaviViewAdapter extends AMapNaviViewAdapter {
        private final WeakReference<NavigationMapFragment> fragmentRef;
        MapNaviViewAdapter(NavigationMapFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void onLockMap(boolean isLock) {
            L.p("NavigationMapFragment", "onLockMap()->> isLock:" + isLock);
            NavigationMapFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.navigationView.onUpdateCarMode(isLock, NaviDataManager.get().isHeadUp());
            if (isLock) {
                //锁定时隐藏真实比例尺，底图能够正常显示比例尺
                fragment.aMap.getUiSettings().setScaleControlsEnabled(false);
            } else {
                //取消锁定时显示真实比例尺,底图能够正常显示比例尺
                fragment.aMap.getUiSettings().setScaleControlsEnabled(true);
                if (fragment.navigationView.onShowCross()) {
                    fragment.dataCallback.onHideModelCross();
                    fragment.dataCallback.onHideCross();
                }
            }
        }

        @Override
        public void onMapTypeChanged(int i) {
            L.p("NavigationMapFragment", "onMapTypeChanged()->> type:" + i);
        }

        /**
         * Stores the mode as head-up when it is 0, refreshes navigation data for views that depend
         * on it, and re-centres the car for the new orientation.
         */
        @Override
        public void onNaviMapMode(int mode) {
            NavigationMapFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            L.p("NavigationMapFragment", "onNaviMapMode()->> mode:" + mode);
            NaviDataManager.get().setHeadUp(mode == 0);
            NaviDataManager.get().refreshNavigationData();
            fragment.resetMapCenter2();
        }

        /**
         * Once the view has loaded, the room state is reset and the GPS check runs.
         */
        @Override
        public void onNaviViewLoaded() {
            super.onNaviViewLoaded();
            NavigationMapFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.resetTalkie();
            fragment.showLocationDisabledDialog();
        }
    }

    /**
     * Markers are added only while the room shares locations.
     */
    @Override
    public void onAddRoomUserMarker(IUser user) {
        if (locationSharing && user != null) {
            if (userMarkerHelper != null) {
                userMarkerHelper.onAddUser(user);
            }
        }
    }

    /**
     * Show mode 3 is entered here; onRoomDestinationClick calls it before moving the camera.
     */
    @Override
    public void onPreSeeAll() {
        if (naviMapView != null) {
            naviMapView.setShowMode(3);
        }
    }

    /**
     * Toggles between route overview and following through the same listener methods the setting
     * layer uses.
     */
    public void onPreviewSwitch() {
        if (naviMapView != null) {
            if (!naviMapView.isRouteOverviewNow()) {
                navigationView.getNavigationSettingViewActionClickListener().onPreviewClick();
            } else {
                navigationView.getNavigationSettingViewActionClickListener().onContinueClick();
            }
        }
    }

    /**
     * Returns false when the overlay is gone, leaving the back press to the host.
     */
    @Override
    public boolean onBackPressed() {
        boolean consume = false;
        if (navigationView != null) {
            consume = navigationView.onBackPressed();
        }
        return consume;
    }

    @Override
    public void onRemoveRoomUserMarker(IUser user) {
        if (user != null) {
            if (userMarkerHelper != null) {
                userMarkerHelper.onRemoveUser(user);
            }
        }
    }

    /**
     * Calls _onResume explicitly, just as onPause calls _onPause. If navigation is no longer
     * running when the screen returns, the whole fragment stack is popped on a later main-loop
     * pass.
     */
    @Override
    public void onResume() {
        super.onResume();
        _onResume();
        if (!NaviDataManager.isOnNavigation()) {
            if (mActivity instanceof BaseActivity && rootView != null) {
                rootView.post(() -> ActivityBridge.getImpl().popAllFragment());
            }
        }
    }

    /**
     * On joining a room, the overlay is updated first and the markers are then rebuilt on a posted
     * pass with isJoin false. onJoinRoomResp goes through onSelfOnline with type 1, which rebuilds
     * with isJoin true.
     */
    @Override
    public void onJoinRoom() {
        navigationView.onJoinRoom();
        navigationView.post(() -> refreshRoomUsers(false));
    }

    @Override
    public void onJoinRoomResp() {
        onSelfOnline(1);
    }

    @Override
    public void onNoInRoom() {
        navigationView.onNoInRoom();
    }

    /**
     * Not being logged in is shown the same way as not being in a room.
     */
    @Override
    public void onNoLogin() {
        navigationView.onNoInRoom();
    }

    /**
     * Copies the current room's sharing flag, keeping the previous value when there is no room,
     * then lets the helper rebuild online users. The room is fetched again for the helper, so the
     * helper may receive null.
     */
    private void refreshRoomUsers(boolean isJoin) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null) {
            locationSharing = room.isLocationSharing();
        }
        if (userMarkerHelper != null) {
            userMarkerHelper.initOnlineUser(ImDispatcher.get().getCurrentRoom(), isJoin);
        }
    }

    /**
     * Does nothing until onActivityCreated has created the presenter.
     */
    private void resetTalkie() {
        if (presenter != null) {
            presenter.resetTalkie();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _onPause();
    }

    /**
     * Speech start and end reach the overlay as room messages; a start for an unknown user id is
     * dropped.
     */
    @Override
    public void onPlayImEnd() {
        ImMessage message = new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH);
        onUpdateRoomMessage(message);
    }

    @Override
    public void onPlayImStart(String userId) {
        IUser user = ImDispatcher.get().getSpeakingUser(userId);
        if (user != null) {
            ImMessage message = new ImMessage(ImMessage.Type.MEMBER_SPEAKING, user);
            onUpdateRoomMessage(message);
        }
    }

    @Override
    public void onRoomAroundResp(IRoomAroundInfo room) {
        if (userMarkerHelper != null) {
            userMarkerHelper.onRoomAroundResp(room);
        }
    }

    @Override
    public void onRoomAroundRespError() {
        if (userMarkerHelper != null) {
            userMarkerHelper.onRoomAroundRespError();
        }
    }

    /**
     * The argument is not read; the posted refresh takes the sharing flag from the current room.
     */
    @Override
    public void onRoomLocationSharingChange(boolean isEnable) {
        navigationView.post(() -> refreshRoomUsers(true));
    }

    /**
     * Being kicked, or going offline with isGMute true, removes the driver markers; going offline
     * otherwise only resets the room state.
     */
    @Override
    public void onSelfKickedNtf() {
        resetTalkie();
        if (userMarkerHelper != null) {
            userMarkerHelper.onDriverRemove();
        }
    }

    /**
     * Applies only when the change is for the current room; room.getId() must not be null.
     */
    @Override
    public void onSelfLocationShareChanged(String id) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null && room.getId().equals(id)) {
            locationSharing = room.isLocationSharing();
            if (userMarkerHelper != null) {
                userMarkerHelper.onRoomLocationSharingChange(room);
            }
        }
    }

    @Override
    public void onSelfOffline(boolean isGMute) {
        resetTalkie();
        if (isGMute) {
            if (userMarkerHelper != null) {
                userMarkerHelper.onDriverRemove();
            }
        }
    }

    /**
     * Dismisses the SytarenDialogUtil progress dialog, such as the one the mute action shows,
     * resets room state and rebuilds markers. A type of 1 counts as a join.
     */
    @Override
    public void onSelfOnline(int type) {
        SytarenDialogUtil.dismiss();
        resetTalkie();
        navigationView.post(() -> refreshRoomUsers(type == 1));
    }

    @Override
    public void onUpdateRoomMessage(ImMessage message) {
        navigationView.onUpdateRoomMessage(message);
    }

    @Override
    public void onUpdateRoomName(String name) {
        navigationView.onUpdateRoomName(name);
    }

    @Override
    public void onUpdateRoomMember(String name) {
        navigationView.onUpdateRoomMember(name);
    }

    @Override
    public void onUpdateRoomId(String id) {
        navigationView.onUpdateRoomId(id);
    }

    /**
     * Only this method takes the class-wide lock, so concurrent location updates reach the helper
     * one at a time. Adding and removing markers do not take the lock.
     */
    @Override
    public void onUpdateRoomUserMarker(IUser user) {
        synchronized (NavigationMapFragment.class) {
            if (locationSharing && user != null) {
                if (userMarkerHelper != null) {
                    userMarkerHelper.onUserUpdateLocation(user);
                }
            }
        }
    }

    @Override
    public void onUpdateGMute(boolean isGMute, boolean isShowToast) {
        navigationView.onUpdateGMute(isGMute);
    }

    @Override
    public void onUpdateMicrophoneState(int state) {
    }

    /**
     * Shows the user dialog only once the presenter exists.
     */
    @Override
    public void onUserInfoResp(IUser user) {
        if (null != presenter) {
            presenter.showTalkieUserDialog(user);
        }
    }

    @Override
    public void onUserListResp() {
        resetTalkie();
    }

    /**
     * Handles every action from navigationView: setting-layer clicks, map controls and room
     * controls. poiMarker holds the single room-destination marker, which is replaced or removed
     * so that at most one exists.
     */
    private final NavigationView.OnActionListener actionListener = new NavigationView.OnActionListener() {
        private Marker poiMarker;

        @Override
        public void onSettingLayerBroadcastClick(int type) {
            NaviDataManager.get().setBroadcastMode(type, ActionFrom.FROM_CLICK);
        }
        @Override
        public void onSettingLayerTrafficClick(boolean traffic) {
            onTrafficClick(traffic);
        }
        @Override
        public void onSettingLayerPreviewClick() {
            onPreviewRouteClick(false);
        }

        @Override
        public void onSettingLayerRePlanClick() {
            onRePlanClick(false);
        }

        @Override
        public void onSwitchRoadClick(AMapNaviParallelRoadStatus newRoadStatus) {
            NaviDataManager.get().switchParallelRoad(newRoadStatus);
        }

        // Logs one analytics event per mode and then hands the mode to NaviDataManager; other enum
        // values are passed on without an event.
        @Override
        public void onSettingLayerMapModeClick(ThemeMode mapMode) {
            L.p(getSelfTag(), "onSettingLayerMapModeClick() mapMode:" + mapMode);
            switch (mapMode) {
                case LIGHT:
                    onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_NAVIGATION_SETTING_CLICK_MAP_LIGHT.toString());
                    break;
                case DARK:
                    onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_NAVIGATION_SETTING_CLICK_MAP_NIGHT.toString());
                    break;
                case AUTO:
                    onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_NAVIGATION_SETTING_CLICK_MAP_AUTO.toString());
                    break;
            }
            NaviDataManager.get().setMapMode(mapMode);
        }

        // Dismissing the layer always pushes the chosen strategy to NaviDataManager, with null as
        // the second argument.
        @Override
        public void onSettingLayerDismiss(PathStrategy pathStrategy) {
            L.p(getSelfTag(), String.format("onDismiss() pathStrategy:%s", pathStrategy));
            NaviDataManager.get().updatePathStrategy(pathStrategy, null);
        }

        @Override
        public void onZoomOutClick() {
            if (naviMapView != null) {
                naviMapView.zoomOut();
            }
        }

        @Override
        public void onZoomInClick() {
            if (naviMapView != null) {
                naviMapView.zoomIn();
            }
        }

        // Asks for confirmation. Only the enter button stops navigation, and the stop runs on a
        // CBThreadPoolExecutor worker thread. If the factory returns no dialog, nothing happens.
        @Override
        public void onStopNavigationClick(boolean imm) {
            StandardDialog dialog = VirtualDialogFactory.create(StandardDialog.class);
            if (dialog != null) {
                dialog.setTitle(R.string.notice);
                dialog.setContent(R.string.prompt_exit_navigation);
                dialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        CBThreadPoolExecutor.runOnSubThread(() -> NaviDataManager.get().stopNavigation(NavigationPage.MAIN_NAVIGATION, NavigationStopType.CLICK));
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void onBackHomeClick() {
            ActivityBridge.getImpl().popAllFragment();
        }

        // Logs the current mode and asks the map view for the other one: head-up (mode 0) switches
        // to 1, anything else switches to 0. This method does not update NaviDataManager's flag
        // itself.
        @Override
        public void onCarModeClick() {
            boolean isHeadUp = NaviDataManager.get().isHeadUp();
            if (isHeadUp) {
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_CAR_MODE_HEAD_UP.toString());
            } else {
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_CAR_MODE_NORTH_UP.toString());
            }
            if (naviMapView != null) {
                naviMapView.setNaviMode(isHeadUp ? 1 : 0);
            }
        }

        // Works as a toggle. In overview it returns to show mode 1, the mode the continue action
        // also sets; otherwise it starts the route preview.
        @Override
        public void onPreviewClick() {
            if (naviMapView != null && naviMapView.isRouteOverviewNow()) {
                naviMapView.setShowMode(1);
            } else {
                onPreviewRouteClick(false);
            }
        }

        // Applies the switch to the map and the overlay at once, then saves it under
        // current_navi_traffic. As in loadTrafficSetting, the update runs when just is built and
        // only its result is delivered later. Errors map to 0 and are only logged.
        @Override
        public void onTrafficClick(boolean traffic) {
            if (traffic) {
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_OPEN.toString());
            } else {
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_CLOSE.toString());
            }
            updateTraffic(NavigationMapFragment.this, traffic);
            Context context = getContext();
            if (context != null) {
                Observable.just(SettingsDao.getInstance(context).update(context, "current_navi_traffic", traffic))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturn(throwable -> 0)
                        .subscribe(ret -> L.v(getSelfTag(), "setTrafficEnabled() ret:" + ret));
            }
        }

        // An empty source is logged as a steering-wheel click. The map always returns to show mode
        // 1.
        @Override
        public void onContinueNavigationClick(String source) {
            if (TextUtils.isEmpty(source)) {
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_GENERAL_CLICK_CAR_MODE_LOCATION_F.toString());
            }
            if (naviMapView != null) {
                naviMapView.setShowMode(1);
            }
        }

        // Speaks the preview text when TTS is not muted and the text is non-empty; getPreviewTTS
        // must not return null. It then enters show mode 2 unless overview is already active.
        @Override
        public void onPreviewRouteClick(boolean isWrc) {
            if (isWrc) {
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_NAVIGATION_CLICK_PREVIEW_WHOLE_ROUTE_F.toString());
            }
            if (!NavigationUtil.isTTSMute(mActivity)) {
                String previewTTS = NaviDataManager.get().getPreviewTTS();
                if (previewTTS.length() > 0) {
                    VoiceBridge.getImpl().ttsDirection(previewTTS, true);
                }
            }
            if (naviMapView != null && !naviMapView.isRouteOverviewNow()) {
                naviMapView.setShowMode(2);
            }
        }

        // Re-plans only when the network check passes; the analytics event is sent only for
        // steering-wheel presses.
        @Override
        public void onRePlanClick(boolean isWrc) {
            if (GeneralUtil.isNetworkConnectToast(mActivity)) {
                NaviDataManager.get().againPlanRoutes();
                if (isWrc) {
                    onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_NAVIGATION_CLICK_AGAIN_PLAN_F.toString());
                }
            }
        }

        // Any non-empty type is logged as a steering-wheel click. Markers for all members are
        // shown only when the user is logged in, in a room, and location sharing is on; each
        // failed condition shows its own toast.
        @Override
        public void onSeeAllMemberClick(String type) {
            if (!TextUtils.isEmpty(type)) {
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_MAP_CLICK_LOOK_ALL_FRIEND_F.toString());
            }
            if (SpUtil.isOnLogin(mActivity)) {
                IRoom room = ImDispatcher.get().getCurrentRoom();
                if (room == null) {
                    CToast.show(R.string.please_join_group);
                } else {
                    boolean isLocationShare = room.isLocationSharing();
                    if (isLocationShare) {
                        if (userMarkerHelper != null) {
                            userMarkerHelper.onSeeAllClick();
                        }
                    } else {
                        CToast.show(R.string.open_location_share_can_look_friend);
                    }
                }
            } else {
                CToast.show(R.string.please_pre_login);
            }
        }

        // Builds a destination from the room's name, district and location string. It is used only
        // when the location and name are non-empty and the string parses to a LatLng.
        @Override
        public void onRoomDestinationClick() {
            IRoom room = ImDispatcher.get().getCurrentRoom();
            RoomDestination roomDestination = null;
            if (room != null) {
                String address = room.getDestLocation();
                String name = room.getDestName();
                String city = room.getDestDistrict();
                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(name)) {
                    LatLng point = UserFootMarkUtil.getLatLngPoint(address);
                    if (point != null) {
                        roomDestination = new RoomDestination();
                        roomDestination.setName(name);
                        roomDestination.setDistrict(city);
                        roomDestination.setPoint(point);
                    }
                }
            }
            // Without a usable destination the method returns in every case; the toast appears
            // only when the room does not allow editing its destination.
            if (roomDestination == null) {
                boolean isPermission = false;
                IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
                if (currentRoom != null) {
                    Permission permission = currentRoom.getPermission();
                    isPermission = (permission != null && permission.allowEditRoomDestination());
                }
                if (!isPermission) {
                    CToast.show(R.string.im_not_allow_edit_group_addr2);
                    return;
                }
                return;
            }
            // A current location is required because the destination card receives it as its
            // current point.
            LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
            if (info == null) {
                CToast.show(R.string.current_location_has_failure);
                return;
            }
            // Enters show mode 3, removes any earlier destination marker, centres the camera on
            // the target and adds the new marker with anchor (0.2, 0.95) and z-index 0.8. aMap is
            // read directly, so it must already be set.
            onPreSeeAll();
            AMap currentMap = aMap;
            LatLng target = roomDestination.getPoint();
            if (poiMarker != null) {
                MapUtil.onDestroyMarker(poiMarker);
                poiMarker = null;
            }
            //center
            CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(target);
            currentMap.moveCamera(cameraUpdate);
            MarkerOptions option = new MarkerOptions();
            option.icon(BitmapDescriptorFactory.fromResource(net.fennora.sytaren.navi.R.drawable.general_map_marker_room_destination)).anchor(0.2f, 0.95f).position(target).zIndex(0.8f).visible(true);
            poiMarker = currentMap.addMarker(option);
            roomDestination.setCurrentPoint(info.point);
            navigationView.onUpdateRoomDestination(roomDestination);
            navigationView.dismissSettingLayer();
        }

        @Override
        public void onDisplaySpeakingUserCard(IUser user) {
            if (presenter != null) {
                presenter.detailUserInfo(user);
            }
        }

        // Removes the destination marker when the POI view closes.
        @Override
        public void onMapPoiViewDismiss() {
            if(poiMarker != null) {
                MapUtil.onDestroyMarker(poiMarker);
                poiMarker = null;
            }
        }

        @Override
        public void onPoiNavigationClick(SearchAddress address) {
            if (LocationProviderProxy.get().getCurrentLocation() != null) {
                address.getPoint();
            }
        }

        @Override
        public void onAddMapPoiLayer() {

        }

        // Each time the setting layer opens it is synced from the current state: traffic from
        // aMap, navigation settings from NaviDataManager, room state through resetTalkie, and the
        // room list from ImDispatcher.
        @Override
        public void onAddSettingLayer() {
            navigationView.onTrafficEnabled(aMap.isTrafficEnabled());
            NaviDataManager.get().refreshNavigationSetting();
            resetTalkie();
            navigationView.setAllRooms(ImDispatcher.get().getAllRooms());
        }

        // Opens the invite page only for a current room with a non-empty id.
        @Override
        public void onAddMemberActionClick() {
            final IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            if (currentRoom != null) {
                String id = currentRoom.getId();
                if (!TextUtils.isEmpty(id)) {
                    ActivityBridge.getImpl().toTalkieInviteFriendFragment(id, "NavigationDriver");
                }
            }
        }

        @Override
        public void onImSettingLayerSeeAllActionClick() {
            onSeeAllMemberClick("");
        }

        // Logged in and online: after rechecking network, login and online state, calls reqSpeak
        // with 1 for steering-wheel presses and 0 otherwise. Logged in but offline: speaks a hint
        // on steering-wheel presses and opens the room main page. Logged out: speaks a hint on
        // steering-wheel presses, or opens login on touch.
        @Override
        public void onMicrophoneClick(boolean isWrc) {
            String source = Page.MAP_NAVIGATION.value;
            if (SpUtil.isOnLogin(mActivity)) {
                boolean isSelfOnline = ImDispatcher.get().isSelfOnline();
                if (isSelfOnline) {
                    if (isWrc) {
                        onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_GENERAL_CLICK_IN_ROOM_F.toString());
                    }
                    if (GeneralUtil.isNetworkConnectToast(mActivity)
                            && SpUtil.isOnLogin(mActivity) && ImDispatcher.get().isSelfOnline()) {
                        ImDispatcher.get().reqSpeak(isWrc ? 1 : 0);
                    }
                } else {
                    boolean isInGroup = ImDispatcher.get().isJoinGroup();
                    if (isInGroup) {
                        if (isWrc) {
                            VoiceBridge.getImpl().ttsDirection(R.string.please_select_group);
                        }
                    } else {
                        if (isWrc) {
                            VoiceBridge.getImpl().ttsDirection(R.string.please_join_group);
                        }
                    }
                    if (isWrc) {
                        onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_GENERAL_CLICK_LOGIN_NO_GROUP_F.toString());
                    }
                    openTalkieMain(source);
                }
            } else {
                if (isWrc) {
                    VoiceBridge.getImpl().ttsDirection(R.string.please_pre_login);
                    onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_GENERAL_CLICK_NO_LOGIN_F.toString());
                } else {
                    ActivityBridge.getImpl().toLoginFragment(source);
                }
            }
        }

        // A long press asks for owner speech only when the room grants advanced speak; otherwise
        // it falls back to a normal microphone click. When not logged in, offline, or not in a
        // room, nothing happens.
        @Override
        public void onMicrophoneLongClick(boolean isWrc) {
            boolean isLogin = SpUtil.isOnLogin(mActivity);
            if (isLogin && ImDispatcher.get().isSelfOnline()) {
                IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
                if (currentRoom != null) {
                    Permission permission = currentRoom.getPermission();
                    if (permission != null && permission.allowAdvancedSpeak()) {
                        ImDispatcher.get().reqOwnerSpeak(isWrc ? 1 : 0);
                    } else {
                        onMicrophoneClick(isWrc);
                    }
                }
            }
        }

        // If the bottom back-stack entry is named ImMainNewFragment, the stack is popped back to
        // it with flags 0, which keeps that entry, instead of opening a second copy. A failing pop
        // is only logged, and no page is opened. Otherwise the room main page opens. mActivity is
        // cast to BaseActivity unchecked.
        private void openTalkieMain(String source) {
            FragmentManager manager = ((BaseActivity) mActivity).getSupportFragmentManager();
            int count = manager.getBackStackEntryCount();
            L.p(getSelfTag(), "count:" + count);
            if (count >= 1) {
                FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(0);
                String bottom = entry.getName();
                L.p(getSelfTag(), "bottom:" + bottom);
                if ("ImMainNewFragment".equals(bottom)) {
                    try {
                        manager.popBackStackImmediate(bottom, 0);
                    } catch (Exception e) {
                        L.e(getSelfTag(), e);
                    }
                    return;
                }
            }
            ActivityBridge.getImpl().toTalkieMainFragment(source);
        }

        @Override
        public void onImSettingLayerMoreActionClick() {
            if (SpUtil.isOnLogin(mActivity)) {
                openTalkieMain(Page.MAP_NAVIGATION.value);
            } else {
                ActivityBridge.getImpl().toLoginFragment(Page.MAP_NAVIGATION.value);
            }
        }


        // Shows a toast and stops when there is no activity or no current room; otherwise opens
        // the share dialog for the room id with the Fennora share option hidden.
        @Override
        public void onImSettingLayerShareActionClick() {
            if (mActivity == null) {
                CToast.show("分享失败");
                return;
            }
            IRoom intercomRoom = ImDispatcher.get().getCurrentRoom();
            if (intercomRoom == null) {
                CToast.show("不在房间内");
                return;
            }
            TalkieShareDialog dialog = VirtualDialogFactory.createMapDialog(TalkieShareDialog.class);
            if (dialog != null) {
                dialog.setRoomId(intercomRoom.getId());
                dialog.hideFennoraShare();
                dialog.show();
            }
        }

        @Override
        public void onImSettingLayerDestinationActionClick() {
            onRoomDestinationClick();
        }

        // Joining the room that is already current shows a warning instead. Any other room is
        // joined, with 1 and null as the extra arguments.
        @Override
        public void onImSettingLayerRoomItemClick(IRoomSnapshot item) {
            if (mActivity != null) {
                IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
                if (currentRoom != null) {
                    if (currentRoom.getId().equals(item.getId())) {
                        CToast.show(R.string.im_add_room_warning);
                        return;
                    }
                }
                ImDispatcher.get()._joinRoom(item.getId(), 1, null);
            }
        }

        @Override
        public void onImSettingLayerRoomSettingActionClick() {
            IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            if (currentRoom != null){
                ActivityBridge.getImpl().toTalkieSettingFragment(currentRoom.getId(), Page.MAP_NAVIGATION.value);
            }
        }

        // isMute is the state before the click, so true unmutes and false mutes, and the analytics
        // labels follow the same inversion. A progress dialog is shown after the request, and
        // onSelfOnline dismisses it.
        @Override
        public void onImSettingLayerMuteActionClick(boolean isMute) {
            if (isMute) {
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.IM_MAP_CLICK_ROOM_UN_MUTE.toString());
            } else {
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.IM_MAP_CLICK_ROOM_MUTE.toString());
            }
            if (mActivity != null) {
                if (isMute) {
                    ImDispatcher.get().gUnmute();
                } else {
                    ImDispatcher.get().gMute();
                }
                SytarenDialogUtil.show();
            } else {
                CToast.show(R.string.gmute_failure);
            }
        }

        // Opens the join page when logged in, otherwise the login page.
        @Override
        public void onImSettingLayerAddActionClick() {
            if (SpUtil.isOnLogin(mActivity)) {
                ActivityBridge.getImpl().toTalkieJoinRoomFragment(Page.MAP_NAVIGATION.value);
            } else {
                ActivityBridge.getImpl().toLoginFragment(Page.MAP_NAVIGATION.value);
            }
        }

        // Leaves the current room, or shows a toast when there is none.
        @Override
        public void onImSettingLayerOfflineActionClick() {
            IRoom room = ImDispatcher.get().getCurrentRoom();
            if (room == null) {
                CToast.show("当前不在群内");
            } else {
                ImDispatcher.get().offline(room.getId());
            }
        }
    };

    /**
     * Sets the route traffic line and the overlay switch from one flag. It serves the stored value
     * loaded at start, while updateTraffic does the same for a given fragment on the click path.
     */
    private void applyTrafficEnabled(boolean traffic) {
        if (naviMapView != null) {
            AMapNaviViewOptions options = naviMapView.getViewOptions();
            options.setTrafficLine(traffic);
            naviMapView.setViewOptions(options);
        }
        if (navigationView != null) {
            navigationView.onTrafficEnabled(traffic);
        }
    }

    static void updateTraffic(NavigationMapFragment fragment, boolean traffic) {
        if (fragment.naviMapView != null) {
            AMapNaviViewOptions options = fragment.naviMapView.getViewOptions();
            options.setTrafficLine(traffic);
            fragment.naviMapView.setViewOptions(options);
        }
        if (fragment.navigationView != null) {
            fragment.navigationView.onTrafficEnabled(traffic);
        }
    }

    /**
     * Switches the map between the night and day styles, restyles the overlay, and asks
     * NaviDataManager to refresh navigation settings.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        if (naviMapView != null) {
            AMapNaviViewOptions options = naviMapView.getViewOptions();
            MapStyle style = theme.isMapNight() ? MapStyle.NIGHT : MapStyle.DAY;
            options.setMapStyle(style, null);
            naviMapView.setViewOptions(options);
        }
        if (navigationView != null) {
            navigationView.onThemeChanged(theme);
        }
        NaviDataManager.get().refreshNavigationSetting();
    }
}
