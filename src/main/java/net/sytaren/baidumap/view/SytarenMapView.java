/*
 * Hosts a Baidu MapView inside a layout that also holds a floating overlay root, and forwards
 * marker, POI, group and collection callbacks to a SytarenMapViewPresenter that draws the map
 * overlays. createMap must run before onResume, onPause or onDestroy, because those dereference
 * the MapView and BaiduMap it creates. createMap also registers this view with the location,
 * search and settings managers and with FloatRootManager, and onDestroy unregisters these
 * listeners. Location fixes, map touches and overlay buttons switch the camera between FOLLOWING
 * and NORMAL location modes, while direction-mode changes set its rotation and tilt. The camera
 * can be saved as JSON and is restored when the map next finishes loading.
 */
package net.sytaren.baidumap.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.google.gson.Gson;

import java.util.ArrayList;

import net.sytaren.baidumap.base.BaseMapView;
import net.sytaren.baidumap.inter.ApiLocationCallBack;
import net.sytaren.baidumap.inter.BaiduViewChangeListener;
import net.sytaren.baidumap.inter.OnMapUpdateListener;
import net.sytaren.baidumap.inter.OnMapZoomCallBack;
import net.sytaren.baidumap.inter.PoiSearchResultListener;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.presenter.SytarenMapViewPresenter;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdMapSettingManager;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.FloatRootManager;
import net.sytaren.baidumap.utils.GetReverseGeoCodeResult;
import net.sytaren.baidumap.utils.GroupInfoManager;
import net.sytaren.baidumap.view.group.GroupTalkView;
import net.sytaren.baidumap.view.map.FloatFlowView;
import net.sytaren.baidumap.view.map.FloatRootView;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class SytarenMapView extends BaseMapView implements ApiLocationCallBack, PoiSearchResultListener, BdMapSettingManager.MapSettingChangeListener {

    /**
     * TYPE_ALL equals the bitwise OR of the other three (1 | 2 | 4 = 7), but this class only
     * compares mType with ==.
     */
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_MIRROR = 2;
    public static final int TYPE_GROUP = 4;
    public static final int TYPE_ALL = 7;

    /**
     * Field initializers run after the super constructor returns, so getContext() is already set
     * when isMirror() is evaluated here.
     */
    private String TAG = "SytarenMapView-" + (isMirror() ? "Mirror" : "Phone");

    private FrameLayout flMapContainer;
    private MapView mapview;
    private BaiduMap mBaiduMap;
    /**
     * Records the last mode passed to setMapLocationMode and is read by isMapFollowing; mode
     * changes reported by the SDK listener in initMap are forwarded to the overlay but not written
     * back here.
     */
    private MyLocationConfiguration.LocationMode mLocationMode = MyLocationConfiguration.LocationMode.FOLLOWING;
    private FloatRootView floatRootView;

    private final float mDefaultZoom = 17;
    /**
     * Only the first valid location fix centers and zooms the camera; later fixes just move the
     * location marker.
     */
    private boolean isFirst = true;
    public int mType = TYPE_DEFAULT;

    public static final int MAP_DIRECTION_MODE_NORTH_UP_2D = 1;
    public static final int MAP_DIRECTION_MODE_CAR_HEAD_UP_2D = 2;
    public static final int MAP_DIRECTION_MODE_CAR_HEAD_UP_3D = 3;
    public static int mDirectionMode = MAP_DIRECTION_MODE_NORTH_UP_2D;

    /**
     * Last zoom seen by the status-change listener; it starts at 0, so the first status change
     * with any real zoom is reported.
     */
    private float currentZoomLevel;

    private SytarenMapViewPresenter mapViewPresenter;

    /**
     * Serialized MapStatus JSON; when non-empty, onMapLoadedDefaultStatus restores this camera
     * instead of following the user.
     */
    private String mMapStatus = null;


    @Override
    public void onAddSelectMarker(LatLng location) {
        L.d(TAG, "onAddSelectMarker" + " location=" + location);
        if (mapViewPresenter != null) {
            mapViewPresenter.onAddSelectMarker(location);
        }
    }

    @Override
    public void onClearSelectMarkers() {
        if (mapViewPresenter != null) {
            mapViewPresenter.onClearSelectMarkers();
        }
    }

    @Override
    public void onUpdatePoiChildrenMarker(LatLng location) {
        if (mapViewPresenter != null) {
            mapViewPresenter.onUpdatePoiChildrenMarker(location);
        }
    }

    @Override
    public void onStart() {
    }

    public SytarenMapView(Context context) {
        this(context, null);
    }

    public SytarenMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SytarenMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_map_under;
    }

    /**
     * Wires the overlay's button callbacks to the map and subscribes to POI search results, which
     * are unsubscribed again in onDestroy. The callbacks use mBaiduMap, so they only work once
     * createMap has run.
     */
    @Override
    protected void init() {
        L.d(TAG, "init: ");
        flMapContainer = findViewById(R.id.fl_map_container);
        floatRootView = findViewById(R.id.root_floating);
        floatRootView.setOnMapUpdateListener(new OnMapUpdateListener() {
            @Override
            public void onTraffic(boolean isOpen) {
                mBaiduMap.setTrafficEnabled(isOpen);
            }

            @Override
            public void onZoomIn() {
                MapStatus mapStatus = mBaiduMap.getMapStatus();
                if (null != mapStatus) {
                    // The zoom level is compared against the SDK bounds so that a toast is shown
                    // at the limit instead of a zoom request that could not take effect.
                    if (mapStatus.zoom < mBaiduMap.getMaxZoomLevel()) {
                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
                    } else {
                        DialogUtils.INSTANCE.showToast(getContext().getString(R.string.is_max_zoom_baidu));
                    }
                }
            }

            @Override
            public void onZoomOut() {
                MapStatus mapStatus = mBaiduMap.getMapStatus();
                if (null != mapStatus) {
                    if (mapStatus.zoom > mBaiduMap.getMinZoomLevel()) {
                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
                    } else {
                        DialogUtils.INSTANCE.showToast(getContext().getString(R.string.is_min_zoom_baidu));
                    }
                }
            }

            @Override
            public void onSetMapBounds(int left, int top, int right, int bottom) {
                L.d(TAG, "onSetMapBounds left:" + left + " ,top:" + top + " ,right:" + right + " ,bottom:" + bottom);
                if (mapViewPresenter != null) {
                    // Uses the center of the given rectangle as the map's target screen point; for
                    // example, left 0 and right 1080 give x = 540.
                    mapViewPresenter.setTargetScreen((left + right) / 2, (top + bottom) / 2);
                }
            }

            @Override
            public void onSetMapPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
                L.d(TAG, "onSetMapPadding paddingLeft:" + paddingLeft + " ,paddingTop:" + paddingTop + " ,paddingRight:" + paddingRight + " ,paddingBottom:" + paddingBottom);
                if (mapViewPresenter != null) {
                    // Centers the target within the area left over after padding; for example, a
                    // measured width of 1080 with paddingLeft 400 and paddingRight 0 gives x =
                    // (400 + 1080 - 0) / 2 = 740.
                    mapViewPresenter.setTargetScreen((paddingLeft + getMeasuredWidth() - paddingRight) / 2,
                            (paddingTop + getMeasuredHeight() - paddingBottom) / 2);
                }
            }

            @Override
            public void onSetLocationMode(MyLocationConfiguration.LocationMode mode) {
                setMapLocationMode(mode);
            }

            @Override
            public void onUpdateMapScreen(LatLng latLng) {
                showMapAtLatLng(latLng);
            }

            @Override
            public void onResumeFollowView() {
                L.d(TAG, "onResumeFollowView");
            }

            @Override
            public void onResumeNearbyView() {
                L.d(TAG, "onResumeNearbyView");
            }
        });
        BdSearchManager.get().registerPoiSearchResultListener(this);
    }

    public ViewGroup getMapContainer() {
        return flMapContainer;
    }

    public ViewGroup getFloatContainer() {
        return floatRootView;
    }

    public void resetLocation() {
        L.d(TAG, "resetLocation");
        if (floatRootView.getTopView() instanceof FloatFlowView) {
            ((FloatFlowView) floatRootView.getTopView()).resetLocation();
        }
    }

    public void createMap() {
        createMap(TYPE_DEFAULT);
    }

    public void createMap(Context context) {
        createMap(TYPE_DEFAULT);
    }

    /**
     * Builds the MapView, attaches it, and creates the presenter before initMap and
     * setMapPresenter, since both of them need mBaiduMap. The load time is measured from before
     * MapView construction until the onMapLoaded callback fires.
     */
    public void createMap(int type) {
        mType = type;
        // The overlay's default floating view is chosen from the type before the map itself
        // exists.
        floatRootView.adDefaultFloatView(type);
        long createMapViewStartTime = SystemClock.elapsedRealtime();
        mapview = new MapView(context);
        L.d(TAG, "createMap context =" + context + ", mapview:" + mapview + " , type=" + type);
        mapview.showZoomControls(false);
        flMapContainer.addView(mapview);
        mBaiduMap = mapview.getMap();
        mapViewPresenter = new SytarenMapViewPresenter(getContext(),mBaiduMap);
        BdLocationManager.get().registerListener(this);
        initMap();
        setMapPresenter();
        mBaiduMap.setOnMapLoadedCallback(() -> {
            L.d(TAG, "onMapLoaded 地图加载耗时：" + (SystemClock.elapsedRealtime() - createMapViewStartTime));
            onMapLoadedDefaultStatus();
            if (mapViewPresenter != null) {
                // On load, group maps skip collected-place markers. The group overlay is added
                // here directly through the presenter, so unlike the public addGroupOverlay() this
                // path is not limited to the phone side.
                if (type != TYPE_GROUP) mapViewPresenter.addCollectOverlay();
                mapViewPresenter.addGroupOverlay();
            }
        });

    }

    /**
     * Registers the overlay presenter with FloatRootManager as the phone or car root, depending on
     * mType; group maps register neither.
     */
    private void setMapPresenter() {
        switch (mType) {
            case TYPE_DEFAULT:
                FloatRootManager.get().setPhoneRootViewPresenter(floatRootView.getFloatRootViewPresenter());
                break;
            case TYPE_MIRROR:
                FloatRootManager.get().setCarRootViewPresenter(floatRootView.getFloatRootViewPresenter());
                break;
            default:
                break;
        }
    }

    public void onMapLoadedDefaultStatus() {
        L.d(TAG, "onMapLoadedDefaultStatus mMapStatus=" + mMapStatus);
        // Without a saved status the camera follows the user and applies the current direction
        // mode. With one, the saved camera is applied and the mode is set to NORMAL so that
        // following does not immediately move it away.
        if (TextUtils.isEmpty(mMapStatus)) {
            setMapLocationMode(MyLocationConfiguration.LocationMode.FOLLOWING);
            updateVisual(mDirectionMode, BdLocationManager.get().getMyLocationData());
        } else {
            MapStatus status = new Gson().fromJson(mMapStatus, MapStatus.class);
            // Gson returns null for the JSON literal null, in which case nothing is changed.
            if (null != status) {
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(status));
                setMapLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
            }
        }
    }


    public void showScaleControl(boolean isShow) {
        if (null != mapview) {
            mapview.showScaleControl(isShow);
        }
    }

    public void popReserveFollow() {
        if (floatRootView != null) {
            floatRootView.popReserveFollow();
        }
    }


    /**
     * Listeners are removed first so that no location, search or setting callback reaches a
     * destroyed map. The presenter is nulled so that later forwarding methods, which check for
     * null, do nothing. The map is cleared before its view is destroyed.
     */
    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy");
        BdLocationManager.get().unRegisterListener(this);
        BdSearchManager.get().unRegisterPoiSearchResultListener(this);
        BdMapSettingManager.getInstance().removeListener(this);
        if (mapViewPresenter != null) {
            mapViewPresenter.onDestroy();
            mapViewPresenter = null;
        }
        floatRootView.onDestroy();
        mBaiduMap.clear();
        mapview.onDestroy();
    }

    public boolean onBackPressed() {
        if (floatRootView != null) {
            return floatRootView.onBackPressed();
        }
        return false;
    }

    /**
     * Each valid fix is applied as the location marker, so camera tracking in FOLLOWING mode comes
     * from the MyLocationConfiguration set in setMapLocationMode rather than from this method.
     */
    @Override
    public void onReceiveLocation(MyLocationData locationData, boolean isFake) {
        if (mapview == null) {
            L.e(TAG, "onReceiveLocation: error mapview = null");
            return;
        }
        // A fix of exactly 0,0 is treated as invalid and dropped, so it neither moves the marker
        // nor consumes the first-fix centering.
        if (locationData.latitude == 0 && locationData.longitude == 0) {
            L.e(TAG, "onReceiveLocation: error location");
            return;
        }
        mBaiduMap.setMyLocationData(locationData);
        MapStatus.Builder builder = new MapStatus.Builder();
        if (isFirst) {
            LatLng latLng = new LatLng(locationData.latitude, locationData.longitude);
            // The first fix centers the camera on the user at zoom 17, then applies the current
            // direction mode's rotation and tilt.
            builder.target(latLng).zoom(mDefaultZoom);
            isFirst = false;
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            updateVisual(mDirectionMode, locationData);
        }
    }

    /**
     * Sets only the camera's rotation and tilt. North-up 2D uses rotation 0, and the head-up modes
     * rotate by the fix's direction. Only the 3D mode tilts, to -45. Group maps always stay flat
     * and unrotated, whatever the mode.
     */
    public void updateVisual(int mode, MyLocationData locationData) {
        L.d(TAG, "updateVisual");
        // A missing fix leaves both the camera and mDirectionMode unchanged.
        if (mBaiduMap == null || locationData == null) {
            L.e(TAG, "updateVisual: mBaiduMap is null or locationData is null");
            return;
        }
        // mDirectionMode is static, so a mode set here is shared by every SytarenMapView instance,
        // both phone and mirror.
        mDirectionMode = mode;
        MapStatus.Builder builder = new MapStatus.Builder();
        float rotate = mDirectionMode == MAP_DIRECTION_MODE_NORTH_UP_2D ? 0 : locationData.direction;
        float overlook = mDirectionMode == MAP_DIRECTION_MODE_CAR_HEAD_UP_3D ? -45 : 0;
        if (mType == TYPE_GROUP) {
            rotate = 0;
            overlook = 0;
        }
        L.d(TAG, "updateVisual rotate=" + rotate + " , overlook=" + overlook);
        builder.rotate(rotate).overlook(overlook);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

    }

    /**
     * Both updates the SDK location layer and records the mode locally. Entering FOLLOWING also
     * zooms to 17, the same level used for the first fix.
     */
    public void setMapLocationMode(MyLocationConfiguration.LocationMode mode) {
        if (mBaiduMap == null) return;
        L.d(TAG, "onSetLocationMode:" + mode);
        mLocationMode = mode;
        mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(mode, true, null));

        if (mode == MyLocationConfiguration.LocationMode.FOLLOWING) {
            if (mBaiduMap != null) {
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(17f));
            }
        }
    }

    private void initMap() {
        L.d(TAG, "initMap: ");
        // Tilt gestures are disabled, so tilt changes only through updateVisual.
        mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
        mBaiduMap.setMyLocationEnabled(true);
        // Group maps always show traffic, and other types take the saved setting; later setting
        // changes arrive through onChangeTrafficEnabled.
        boolean isTrafficEnable = mType == TYPE_GROUP || BdMapSettingManager.getInstance().isTrafficEnabled();
        mBaiduMap.setTrafficEnabled(isTrafficEnable);
        // Privacy consent is set on the location client before any location request is made.
        LocationClient.setAgreePrivacy(true);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.overlook(0);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        mBaiduMap.setOnLocationModeChangeListener(mode -> {
            if (floatRootView != null) {
                floatRootView.onLocationModeChanged(mode);
            }
        });

        this.mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {

            @Override
            public void onTouch(MotionEvent motionEvent) {
                L.d(TAG, "onTouch: ");
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (floatRootView != null) floatRootView.onHideHistoryView();
                }
                setMapLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
                // If the group talk view is on top, touching the map turns off the phone's see-all
                // state and stops its looper.
                if (floatRootView.getTopView() instanceof GroupTalkView) {
                    GroupInfoManager.get().setSeeAllOnPhone(false);
                    GroupInfoManager.get().stopOnPhoneLooper();
                }
            }
        });

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(com.baidu.mapapi.map.MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {

            }

            @Override
            public void onMapStatusChange(com.baidu.mapapi.map.MapStatus mapStatus) {

                // Only zoom changes are reported, not pans or rotations, and each distinct zoom
                // value is reported once.
                if (mapStatus != null && mapStatus.zoom != currentZoomLevel) {
                    L.d(TAG, "on zoom change currentZoomLevel = " + currentZoomLevel + ", changeZoom = " + mapStatus.zoom);
                    currentZoomLevel = mapStatus.zoom;
                    callbackZoomLevelChange();
                }

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

            }
        });
        BdMapSettingManager.getInstance().addListener(this);
        // A long press is handled only when the overlay's top view is the main flow view or a
        // search detail view. The top view is captured at press time, so the result is applied to
        // that view even if the overlay changes before geocoding finishes.
        mBaiduMap.setOnMapLongClickListener(latLng -> {
            View childView = floatRootView.getTopView();
            boolean supportMapLongClick = childView instanceof FloatFlowView || childView instanceof SearchDetailView;
            if (!supportMapLongClick) {
                L.d(TAG, "skip map long click");
                return;
            }
            L.d(TAG, "MapLong LatLng = " + latLng);
            BdSearchManager.get().reverseGeoCode(latLng, new GetReverseGeoCodeResult() {
                @Override
                protected void onResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                    // A null geocode result is reported as a network failure.
                    if (reverseGeoCodeResult == null) {
                        DialogUtils.INSTANCE.showToast(getContext().getString(R.string.map_sdk_no_network));
                        return;
                    }
                    ReverseGeoCodeResult.AddressComponent addressDetail = reverseGeoCodeResult.getAddressDetail();
                    if (addressDetail != null) {
                        String countryName = addressDetail.countryName;
                        // Places whose country differs from the configured country name are
                        // rejected. If the address detail is missing, this check is skipped and
                        // the place is still shown.
                        if (!getContext().getString(R.string.country_name).equals(countryName)) {
                            DialogUtils.INSTANCE.showToast(getContext().getString(R.string.poi_query_not_support));
                            return;
                        }
                    }
                    L.d(TAG, "reverseGeoCodeResult: " + reverseGeoCodeResult.getAddress());
                    // The pressed point becomes a POI whose name is the full geocoded address,
                    // with an empty address and an empty details list, passed under the same
                    // bundle keys the detail view reads.
                    PoiInfo info = new PoiInfo();
                    info.setName(reverseGeoCodeResult.getAddress());
                    info.setAddress("");
                    info.setLocation(latLng);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bundle_key_poi_info", info);
                    bundle.putParcelableArrayList("bundle_key_poi_details", new ArrayList<PoiInfo>());
                    // An existing detail view is refreshed in place; otherwise a new one is pushed
                    // onto the overlay stack.
                    if (childView instanceof SearchDetailView) {
                        ((SearchDetailView) childView).refreshBundleInfo(bundle);
                    } else {
                        SearchDetailView searchDetailView = new SearchDetailView(getContext());
                        FloatRootManager.get().addView(searchDetailView,bundle);
                    }
                }
            });
        });
    }

    /**
     * Passes the current zoom together with the SDK's maximum and minimum so that the receiver can
     * update its zoom controls; this does nothing if the overlay has no zoom callback.
     */
    private void callbackZoomLevelChange() {
        OnMapZoomCallBack zoomCallBack = floatRootView.getMapZoomCallBack();
        if (zoomCallBack != null) {
            zoomCallBack.callBackZoomLevel(currentZoomLevel, mBaiduMap.getMaxZoomLevel(), mBaiduMap.getMinZoomLevel());
        }

    }

    /**
     * Pans the camera to the point without changing zoom, rotation or tilt; a null point is
     * ignored.
     */
    private void showMapAtLatLng(LatLng latLng) {
        L.d(TAG, "showMapAtLatLng()");
        if (latLng == null) {
            return;
        }

        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
        mBaiduMap.animateMapStatus(mapStatusUpdate);
    }

    /**
     * Resumes the SDK map view first, then the overlay and presenter, which is the reverse of the
     * pause order below.
     */
    @Override
    public void onResume() {
        L.d(TAG, "onResume");
        mapview.onResume();
        floatRootView.onResume();
        if (mapViewPresenter != null)mapViewPresenter.onResume();
        floatRootView.getFloatRootViewPresenter().getStackView();
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause");
        mapview.onPause();
        floatRootView.onPause();
        if (mapViewPresenter != null)mapViewPresenter.onPause();
    }

    @Override
    public void onStop() {
        L.d(TAG, "onStop");
    }

    @Override
    public void onMapDirectionModeChange(int mode) {
        updateVisual(mode, BdLocationManager.get().getMyLocationData());
    }

    @Override
    public void onChangeTrafficEnabled(boolean enable) {
        if (mBaiduMap != null) {
            mBaiduMap.setTrafficEnabled(enable);
        }
    }

    /**
     * Reflects only modes set through setMapLocationMode, not later changes reported by the SDK.
     */
    public boolean isMapFollowing() {
        return mLocationMode == MyLocationConfiguration.LocationMode.FOLLOWING;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public void onAddPoiMarkers(PoiResult poiResult, int positin, int length, int leftMargin, int rightMargin, int topMargin, int bottomMargin, boolean isZoomToSpan) {
        L.d(TAG, "onAddPoiMarkers w = " + getMeasuredWidth() + " , h = " + getMeasuredHeight()+" ,mType="+mType);
        if (mapViewPresenter != null) {
            setMapLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
            mapViewPresenter.onAddPoiMarkers(poiResult,positin, length, leftMargin, rightMargin, topMargin, bottomMargin, isZoomToSpan);
            mapViewPresenter.setTargetScreen((getMeasuredWidth()+leftMargin - rightMargin) / 2, (topMargin + getMeasuredHeight() - bottomMargin) / 2);
            updateVisual(mDirectionMode, BdLocationManager.get().getMyLocationData());
        }
    }

    @Override
    public void onUpDatePoiMarkers(boolean isFirst, int position) {
        if (mapViewPresenter != null) {
            mapViewPresenter.onUpDatePoiMarkers(isFirst, position);
        }
    }

    @Override
    public void onClearPoiMarkers() {
        L.d(TAG, "onClearPoiMarkers");
        if (mapViewPresenter != null) {
            mapViewPresenter.onClearPoiMarkers();
        }
    }

    @Override
    public void addGroupOverlay() {
        // Group overlays are added on the phone side only; mirror views ignore this call.
        if (mapViewPresenter != null && !isMirror()){
            mapViewPresenter.addGroupOverlay();
        }
    }

    @Override
    public void onUpDateCollect(StoragePoiInfo storagePoiInfo, boolean clear) {
        if (mapViewPresenter != null) {
            mapViewPresenter.onUpDateCollect(storagePoiInfo, clear);
        }
    }

    @Override
    public void onUpDateGroup() {
        L.d(TAG,"onUpDateGroup()");
        // Group markers are refreshed only when the overlay is empty or shows the main flow view
        // or the group talk view.
        if (floatRootView.getTopView() == null || floatRootView.getTopView() instanceof FloatFlowView
                || floatRootView.getTopView() instanceof GroupTalkView) {
            if (mapViewPresenter != null) {
                mapViewPresenter.onUpDateGroup();
            }
        }
    }

    @Override
    public void onClearGroupMarkers() {
        if (mapViewPresenter != null) {
            mapViewPresenter.onClearGroupMarkers();
        }
    }

    /**
     * Any context that is not an Activity counts as the mirror display; this also decides the TAG
     * suffix.
     */
    public boolean isMirror() {
        return !(getContext() instanceof Activity);
    }

    public void setMapStatusJson(String jsonStatus) {
        // Empty input is ignored, so a previously saved status is kept rather than cleared.
        if (TextUtils.isEmpty(jsonStatus)) {
            return;
        }
        this.mMapStatus = jsonStatus;
    }

    /**
     * Also caches the serialized camera in mMapStatus, so a later map load restores it. This
     * requires createMap to have run.
     */
    public String getMapStatusJson() {
        mMapStatus = new Gson().toJson(mBaiduMap.getMapStatus());
        return mMapStatus;
    }

    @Override
    public void onSeeAllGroupMarkers(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        L.d(TAG, "onSeeAllGroupMarkers");
        setMapLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
        if (mapViewPresenter != null) {
            mapViewPresenter.onSeeAllGroupMarkers(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        updateVisual(mDirectionMode, BdLocationManager.get().getMyLocationData());
    }

    @Override
    public void onBackCarPosition(){
        L.d(TAG, "onBackCarPosition");
        setMapLocationMode(MyLocationConfiguration.LocationMode.FOLLOWING);
    }

    /**
     * Drops back to the reserved follow view in the overlay, the same action as popReserveFollow
     * but called directly on the overlay's presenter.
     */
    public void onRefuseProtocol() {
        if (floatRootView != null) {
            floatRootView.getFloatRootViewPresenter().popReserveFollow();
        }
    }

    public void setViewChangeListener(BaiduViewChangeListener listener) {
        floatRootView.setViewChangeListener(listener);
    }
}
