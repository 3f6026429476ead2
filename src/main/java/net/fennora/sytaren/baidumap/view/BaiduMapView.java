/*
 * BaiduMapView switches between a plain map and turn-by-turn navigation content, held in two
 * FrameLayouts, and runs either on the phone or on a virtual display whose context is a
 * VirtualContext. The constructor inflates an orientation-specific layout and picks the first
 * content from SytarenBaiduMapSdk.isNavigation. After that, two listeners drive every switch:
 * naviStatusCallback and routePlanListener. Each switch shows the new content first, then tears
 * down the old one through the static destroy helpers. Host lifecycle calls are forwarded to
 * whichever child views currently exist, and onDestroy unregisters the EventBus subscriber and
 * both listeners.
 */
package net.fennora.sytaren.baidumap.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.communication.DataInputManager;
import net.sytaren.baidumap.inter.OnNaviStatusCallback;
import net.sytaren.baidumap.inter.RoutePlanListener;
import net.sytaren.baidumap.route.BdRoutePlanManager;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdNaviDataManager;
import net.sytaren.baidumap.utils.ViewScaleUtils;
import net.sytaren.baidumap.view.SytarenMapView;
import net.sytaren.baidumap.view.SytarenNaviLayout;
import net.sytaren.baidumap.view.SearchSpeechView;
import net.sytaren.baidumap.view.mirror.SytarenMirrorNaviLayout;
import net.sytaren.baidumap.view.mirror.MirrorSearchView;
import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.baidumap.BMapDataController;
import net.fennora.sytaren.baidumap.GroupInfoController;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.IVirtualHomeView;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.VirtualContext;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.view.BaiduMapChoiceViewProxy;
import net.fennora.sytaren.permission.CheckingNotificationBarPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LocationPermissionManager;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.PermissionRequestManager;
import net.fennora.sytaren.utils.Protocol;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 地图类
 */
public class BaiduMapView extends IVirtualHomeView {
    /**
     * Hosts either the plain map or a navigation layout, never both visible at once; which one
     * shows follows SytarenBaiduMapSdk.isNavigation and the navi status callbacks.
     */
    private static final String TAG = "BaiduMapView";
    /**
     * mapContainer holds the SytarenMapView, and naviContainer holds either naviLayout on the
     * phone or mirrorNaviLayout on a virtual display; the show methods use each container's
     * VISIBLE state as their "already showing" guard.
     */
    private FrameLayout mapContainer, naviContainer;
    private SytarenMapView mapView;
    private SytarenNaviLayout naviLayout;
    private SytarenMirrorNaviLayout mirrorNaviLayout;
    private BaiduMapChoiceViewProxy choiceViewProxy;
    /**
     * Set when a search view appears, so that a later switch to any other view unregisters the
     * speech choice actions registered for it.
     */
    private boolean isSpeechChoiceShow = false;
    // 导航进行时的首次适配
    private boolean naviShowFirstInVirtualDisplay = true;
    // 地图的首次适配
    private boolean mapShowFirstInVirtualDisplay = true;
    /**
     * Vertical position of the mirrored navigation map's target point, as a fraction of display
     * height, passed to setTargetScreen; showMirrorNaviContent may recompute it from the safe
     * area.
     */
    private float mapCenterPointHeightRatio = 0.85f;

    public BaiduMapView(Context context) {
        this(context, null);
    }

    public BaiduMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation must come before initViews, which looks up both containers by id; the view-change
     * listener set in showMap reads choiceViewProxy only when a view change fires, not at
     * construction time.
     */
    public BaiduMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, getLayoutId(), this);
        initViews();
        EventBus.getDefault().register(this);
        choiceViewProxy = BaiduMapChoiceViewProxy.getProxy();
    }

    @Override
    public void onNavigationMapFragmentCreate() {

    }

    /**
     * Read once, at construction, so a later rotation does not change which layout is inflated.
     */
    public int getLayoutId() {
        L.d(TAG, "getLayoutId  OrientationManager.get().isLand(getContext()) = " + OrientationManager.get().isLand(getContext()));
        return OrientationManager.get().isLand(getContext()) ? R.layout.layer_baidu_navi_land : R.layout.layer_baidu_navi_port;
    }

    public boolean isMirror() {
        // True when the view runs on the virtual display rather than inside a phone Activity
        // context; this decides map mode, scaling, layout type and permission flow throughout the
        // class.
        return getContext() instanceof VirtualContext;
    }

    /**
     * 获取百度地图缩放比例
     */
    private float getBaiduMapScale() {
        // Outside mirror mode, or with no top activity, 1.0 is returned, which callers treat as
        // "no scaling".
        if (!isMirror()) {
            L.d(TAG, "getBaiduMapScale isMirror is false");
            return 1.0f;
        }
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if (topActivity != null) {
            DisplayMetrics metrics = topActivity.getResources().getDisplayMetrics();
            L.d(TAG, "getBaiduMapScale 手机 metrics = " + metrics);
            L.d(TAG, "getBaiduMapScale 车机 metrics = " + getContext().getResources().getDisplayMetrics());
            // Phone density divided by virtual-display density; for example, a phone at 3.0 and a
            // virtual display at 1.5 give 2.0.
            float scale = metrics.density / getContext().getResources().getDisplayMetrics().density;
            L.d(TAG, "getBaiduMapScale scale = " + scale);
            return scale;
        }
        return 1.0f;
    }

    /**
     * Resolves the containers, then shows content for the SDK's current navigation state: the
     * mirror or phone navigation layout while navigating, the map otherwise.
     */
    private void initViews() {
        L.d(TAG, "init getContext() = " + getContext().getClass().getSimpleName());
        mapContainer = (FrameLayout) findViewById(R.id.fl_map_container);
        naviContainer = (FrameLayout) findViewById(R.id.fl_navi_container);
        L.d(TAG, "showStatus isNavigation:" + SytarenBaiduMapSdk.isNavigation);
        if (SytarenBaiduMapSdk.isNavigation) {
            if (isMirror()) {
                showMirrorNaviContent();
            } else {
                showNaviContent();
            }
        } else {
            showMap();
        }
        MapEngineController.get().setPreMapTypeBd();
        // Registered after the first content is chosen; onDestroy unregisters this same instance.
        BdNaviDataManager.get().registerNaviStatusCallback(naviStatusCallback);
    }

    /**
     * Child views that were never created or were already destroyed are null and are skipped.
     */
    @Override
    public void onStart() {
        L.d(TAG, "onStart");
        if (mapView != null) {
            mapView.onStart();
        }
        if (naviLayout != null) {
            naviLayout.onStart();
        }
        if (mirrorNaviLayout != null) {
            mirrorNaviLayout.onStart();
        }
    }

    @Override
    public void onStop() {
        L.d(TAG, "onStop");
        if (mapView != null) {
            mapView.onStop();
        }
        if (naviLayout != null) {
            naviLayout.onStop();
        }
        if (mirrorNaviLayout != null) {
            mirrorNaviLayout.onStop();
        }
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume");
        // While PermissionRequestManager reports a request in progress, the map is neither resumed
        // nor paused here; the navigation layouts are forwarded regardless.
        if (mapView != null && !PermissionRequestManager.getManager().isRequestState()) {
            mapView.onResume();
        }
        if (naviLayout != null) {
            naviLayout.onResume();
        }
        if (mirrorNaviLayout != null) {
            mirrorNaviLayout.onResume();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.d(TAG, "onCreate");
    }

    /**
     * Returns true when the back press is consumed. While a phone navigation layout exists, an
     * active navigation is not consumed and a route-planning screen is exited. Otherwise the
     * decision is delegated to the map. mirrorNaviLayout is not consulted.
     */
    public boolean onBackPressed() {
        if (naviLayout != null) {
            if (SytarenBaiduMapSdk.isNavigation) {
                return false;
            }
            naviLayout.onExitRoutePlan();
            return true;
        }
        if (mapView != null) {
            return mapView.onBackPressed() ? true : false;
        }
        return false;
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause");
        if (mapView != null && !PermissionRequestManager.getManager().isRequestState()) {
            mapView.onPause();
        }
        if (naviLayout != null) {
            naviLayout.onPause();
        }
        if (mirrorNaviLayout != null) {
            mirrorNaviLayout.onPause();
        }
    }

    /**
     * Unregisters everything registered in the constructor and showMap. It then destroys and nulls
     * each child, so later lifecycle forwards skip them.
     */
    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy");
        // The guard makes a second onDestroy call skip the unregister.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BdNaviDataManager.get().unregisterNaviStatusCallback(naviStatusCallback);
        BdRoutePlanManager.getInstance().removeRoutePlanCallBack(routePlanListener);
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (naviLayout != null) {
            naviLayout.onDestroy();
            naviLayout = null;
        }
        if (mirrorNaviLayout != null) {
            mirrorNaviLayout.onDestroy();
            mirrorNaviLayout = null;
        }
    }

    /**
     * Returns early when the map container is already visible, so repeated calls neither recreate
     * nor re-resume the map. Otherwise it creates the map lazily, then resumes it, recenters it
     * and starts location.
     */
    private void showMap() {
        L.d(TAG, "showMap sytarenMapView=" + mapView);
        if (mapContainer.getVisibility() == VISIBLE) {
            L.d(TAG, "showMap:  flMapContainer is visible");
            return;
        }
        if (!isMirror()) {
            // The SDK's island flag is refreshed only on the phone; in mirror mode it keeps
            // whatever value it had.
            SytarenBaiduMapSdk.island = OrientationManager.get().isLand(getContext());
        }
        mapContainer.setVisibility(View.VISIBLE);
        naviContainer.setVisibility(View.GONE);

        if (mapView == null) {
            // Clears anything left in the container before the single new map view is added.
            mapContainer.removeAllViews();
            mapView = new SytarenMapView(getContext());
            mapContainer.addView(mapView);
            // Map mode 2 is used on the virtual display and 1 on the phone, and the scale control
            // appears only on the phone.
            mapView.createMap(isMirror() ? 2 : 1);
            mapView.showScaleControl(!isMirror());
            mapView.setViewChangeListener(view -> {
                // Either search view registers speech choice actions. The mirror variant also
                // leaves the group "see all" state and stops the mirror looper. Any other view
                // unregisters the actions, but only after a search view has been shown.
                if (view instanceof SearchSpeechView || view instanceof MirrorSearchView) {
                    choiceViewProxy.registerSpeechChoiceAction();
                    isSpeechChoiceShow = true;
                    if (view instanceof MirrorSearchView) {
                        GroupInfoController.get().exitSeeAll();
                        GroupInfoController.get().stopOnMirrorLooper();
                    }
                } else if (isSpeechChoiceShow) {
                    choiceViewProxy.unRegisterSpeechChoiceAction();
                    VoiceBridge.getImpl().unRegisterMulSpeechChoiceAction(choiceViewProxy);
                }
            });
            // Added only when the map is created; destroyMap removes it, and the next showMap
            // re-adds it with a new map.
            BdRoutePlanManager.getInstance().addRoutePlanCallBack(routePlanListener);
            // On the virtual display, the float container is scaled to 0.7 with a right-side
            // anchor.
            if (mapView.getFloatContainer() != null && isMirror()) {
                ViewScaleUtils.scaleViewForRight(mapView.getFloatContainer(), 0.7f);
            }
        }
        mapView.onResume();
        mapView.resetLocation();
        // Runs once per instance in mirror mode. With scale 2.0, the container is sized at 2.0 ×
        // 0.7 = 1.4. The flag is cleared even when the scale is 1.0, so no later call retries.
        if (mapShowFirstInVirtualDisplay && isMirror()) {
            mapShowFirstInVirtualDisplay = false;
            float baiduMapScale = getBaiduMapScale();
            if (baiduMapScale != 1.0f) {
                ViewScaleUtils.autoSizeScale(mapContainer, baiduMapScale * 0.7f);
            }
        }
        startLocationIfGranted();
    }

    /**
     * Does nothing below API 23 or without a top activity. With fine location already granted, it
     * starts location at once. Otherwise it runs a permission check of type 13 and starts location
     * only on a true result. Either path then goes on to requestBackgroundLocation.
     */
    private void startLocationIfGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
            L.d(TAG, "activity:" + topActivity);

            if (topActivity != null) {
                if (PermissionCheck.checkPermissionGrant(topActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                    BdLocationManager.get().startLocation(topActivity);
                    requestBackgroundLocation();
                } else {
                    PermissionCheck.startCheckPermission(13, result -> {
                        if (result) {
                            BdLocationManager.get().startLocation(topActivity);
                            requestBackgroundLocation();
                        }
                    });
                }
            } else {
                L.w(TAG, "activity is null");
            }
        }
    }

    /**
     * Only acts in mirror mode. The group "see all" exit and the looper stop run before the
     * visibility guard, so they also run when navigation is already showing.
     */
    private void showMirrorNaviContent() {
        if (!isMirror()) {
            L.d(TAG, "showMirrorNaviContent isMirror is false");
            return;
        }
        GroupInfoController.get().exitSeeAll();
        GroupInfoController.get().stopOnMirrorLooper();
        L.d(TAG, "showMirrorNaviContent mirrorNaviLayout=" + mirrorNaviLayout);
        if ( naviContainer.getVisibility() == VISIBLE) {
            L.e(TAG, "showMirrorNaviContent: is showing");
            return;
        }
        L.d(TAG, "showMirrorNaviContent");
        mapContainer.setVisibility(View.GONE);
        naviContainer.setVisibility(VISIBLE);
        // First-time scaling in mirror mode uses the plain density ratio, without the 0.7 factor
        // applied to the map container.
        if (naviShowFirstInVirtualDisplay && isMirror()) {
            naviShowFirstInVirtualDisplay = false;
            float baiduMapScale = getBaiduMapScale();
            if (baiduMapScale != 1.0f) {
                ViewScaleUtils.autoSizeScale(naviContainer, baiduMapScale);
            }
        }
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        L.d(TAG, "onRoutePlanSuccess activity = " + topActivity);
        // The layout is built with the top activity rather than this view's context. With no top
        // activity and no existing layout, the container stays visible but empty.
        if (topActivity != null && mirrorNaviLayout == null) {
            naviContainer.removeAllViews();
            mirrorNaviLayout = new SytarenMirrorNaviLayout(topActivity);
            naviContainer.addView(mirrorNaviLayout);
        }
        if (mirrorNaviLayout != null) {
            mirrorNaviLayout.onStart();
            mirrorNaviLayout.onResume();
        }

        Protocol.ViewAreaConfig viewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
        Protocol.ReqConfigCapture reqConfigCapture = MediaProjectService.getInstance().getReqConfigCapture();
        // The target point is adjusted only for simple or circular screen layouts, and only when a
        // view area config is available.
        if (viewAreaConfig != null && (OrientationManager.isSimpleLayout() || OrientationManager.isScreenCircle())) {
            Rect displayRect = viewAreaConfig.getDisplayRect();
            // When any check here fails, the ratio keeps its previous value (0.85 at first), but
            // setTargetScreen is still called below.
            if (reqConfigCapture != null && displayRect != null && reqConfigCapture.getDeviceHeight() != 0) {
                Protocol.ViewArea safeArea = viewAreaConfig.getSafeArea();
                if (safeArea == null) {
                    mapCenterPointHeightRatio = 0.85f;
                } else {
                    // The point sits at 85% of the safe area's height, offset by the safe area's
                    // top, relative to display height. For a safe area of height 600 at originY
                    // 100 on an 800-high display: (0.85 × 600 + 100) / 800 = 0.7625.
                    mapCenterPointHeightRatio = (0.85f * safeArea.getHeight() + safeArea.getOriginY()) / viewAreaConfig.getDisPlayHeight();
                }
            }
            if (mirrorNaviLayout != null) {
                L.d(TAG, "mapCenterPointHeightRatio = " + mapCenterPointHeightRatio);
                // An x value of 0.5 keeps the target point horizontally centered.
                mirrorNaviLayout.setTargetScreen(0.5f, mapCenterPointHeightRatio);
            }
        }
    }

    /**
     * Only the phone navigation layout receives orientation updates; in mirror mode naviLayout is
     * null and the call does nothing.
     */
    public void updateParams(int orientation) {
        if (naviLayout != null) {
            naviLayout.updateParams(orientation);
        }
    }

    /**
     * Phone-only counterpart of showMirrorNaviContent; it returns early in mirror mode or when the
     * navigation container is already visible.
     */
    private void showNaviContent() {
        if (isMirror()) {
            L.d(TAG, "showNaviContent isMirror is true");
            return;
        }
        L.d(TAG, "showNaviContent naviViewLayout=" + naviLayout);
        if ( naviContainer.getVisibility() == VISIBLE) {
            L.e(TAG, "showNaviContent: is showing");
            return;
        }
        L.d(TAG, "showNaviContent");
        mapContainer.setVisibility(View.GONE);
        naviContainer.setVisibility(VISIBLE);
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        L.d(TAG, "onRoutePlanSuccess activity = " + topActivity);
        if (topActivity != null && naviLayout == null) {
            naviContainer.removeAllViews();
            naviLayout = new SytarenNaviLayout(topActivity);
            naviContainer.addView(naviLayout);
            // Passes the landscape flag from the current orientation, and requests real navigation
            // unless the debug manager enables emulated navigation.
            naviLayout.setNaviConfig(topActivity, OrientationManager.get().isLand(getContext()),!DebugManager.get().isEmulateNavigation());
        }
        if (naviLayout != null) {
            naviLayout.onStart();
            naviLayout.onResume();
        }
    }

    /**
     * Each handler shows the target content before destroying the old one, so the container
     * visibility set by the show call is what remains afterwards.
     */
    private final OnNaviStatusCallback naviStatusCallback = new OnNaviStatusCallback() {
        @Override
        public void onExitRoutePlan() {
            L.d(TAG, "onExitRoutePlan");
            showMap();
            destroyNaviContent(BaiduMapView.this);
        }

        @Override
        public void onNaviStart() {
            L.d(TAG, "onNaviStart");
            // On the phone, showMirrorNaviContent returns immediately, so the navigation layout
            // shown at route-plan start stays; the map is destroyed in both modes.
            showMirrorNaviContent();
            destroyMap(BaiduMapView.this);
            if (VoicePresenter.getPresenter().isAlive()) {
                VoiceStateProxy.get().destroyVoice();
            }
            setupHudDebugIcon();
        }

        @Override
        public void onNaviExit() {
            L.d(TAG, "onNaviExit");
            showMap();
            // Both navigation kinds are destroyed because either may exist, depending on the mode.
            destroyMirrorNaviContent(BaiduMapView.this);
            destroyNaviContent(BaiduMapView.this);
        }

        @Override
        public void onHomeClick() {
            NaviBridge.getImpl().onBackHomeClick();
        }

        @Override
        public void onRefuseProtocol() {
            if (mapView != null) {
                mapView.onRefuseProtocol();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter<Bundle> event) {
        // 1605: car number update
        if (event != null && event.getEventCode() == 1605) {
            Bundle bundle = event.getData();
            if (bundle != null) {
                String carNumberProvice = bundle.getString("KEY_CAR_NUMBER_PROVINCE", "");
                String carNumber = bundle.getString("KEY_CAR_NUMBER", "");
                int extra = bundle.getInt("KEY_MOTO_MOTORCYCLE_CC", 0);
                DataInputManager.get().onCarNumCallBack(carNumberProvice + carNumber,extra);
            }
        }
    }

    /**
     * Phone-only debug panel. A fresh panel is inflated on each call and sized to the full width
     * and half the current height of this view. Tapping the panel removes it.
     */
    private void setupHudDebugIcon() {
        if (isMirror()) return;
        if (DebugManager.get().isShowHudIcon()) {
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_debug_hud_icon, null);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getWidth(), getHeight() / 2);
            removeView(contentView);
            addView(contentView, layoutParams);
            contentView.findViewById(R.id.tv_close);
            contentView.setOnClickListener(v -> removeView(contentView));
            ListView lvHudView = contentView.findViewById(R.id.lv_hud_list);
            List<Map<String, String>> data = new ArrayList<>();
            SimpleAdapter simpleAdapter = new SimpleAdapter(getContext(), data, R.layout.item_hud_debug, new String[]{"key", "index"}, new int[]{R.id.text1, R.id.text2});
            lvHudView.setAdapter(simpleAdapter);
            // Each HUD change is prepended at index 0, so the newest entry is listed first. The
            // list mutation and notifyDataSetChanged are posted to the main thread, as a ListView
            // adapter's data must change on the UI thread.
            BMapDataController.get().setHudDebugListener(new BMapDataController.HudDebugListener() {
                @Override
                public void onHudInfoChange(String hudKey, String iconIndex) {
                    L.d(TAG, "onHudInfoChange hudKey=" + hudKey + " ,iconIndex=" + iconIndex);
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        HashMap<String, String> item = new HashMap<>();
                        item.put("key", hudKey);
                        item.put("index", iconIndex);
                        data.add(0, item);
                        simpleAdapter.notifyDataSetChanged();
                    });
                }
            });
        }
    }

    /**
     * Extending SafeRoutePlanListener lets this listener override only the start and failure
     * events. A route-plan start shows the phone navigation layout; in mirror mode showNaviContent
     * returns immediately.
     */
    private final RoutePlanListener routePlanListener = new SafeRoutePlanListener() {
        @Override
        public void onRoutePlanStart() {
            showNaviContent();
        }

        @Override
        public void onRoutePlanSuccess() {
        }

        @Override
        public void onRoutePlanFailed(int errorType, String errorMessage) {
            // Returns to the map only when the route plan manager reports type 1; other failure
            // types leave the current content unchanged.
            if (BdRoutePlanManager.getInstance().getType() == 1) {
                showMap();
                destroyNaviContent(BaiduMapView.this);
            }
        }
    };

    public void continueNavi() {
        BdRoutePlanManager.getInstance().planRouteContinue(getContext());
    }

    /**
     * Static helpers take the instance explicitly; the anonymous listeners pass BaiduMapView.this.
     * This one runs the mirror layout's full pause, stop and destroy sequence before dropping it.
     */
    static void destroyMirrorNaviContent(BaiduMapView baiduMapView) {
        baiduMapView.naviContainer.removeAllViews();
        baiduMapView.naviContainer.setVisibility(GONE);
        if (baiduMapView.mirrorNaviLayout != null) {
            baiduMapView.mirrorNaviLayout.onPause();
            baiduMapView.mirrorNaviLayout.onStop();
            baiduMapView.mirrorNaviLayout.onDestroy();
            baiduMapView.mirrorNaviLayout = null;
        }
    }

    /**
     * Unlike the mirror helper, this one detaches the phone navigation layout and drops the
     * reference without calling its lifecycle methods.
     */
    static void destroyNaviContent(BaiduMapView baiduMapView) {
        L.d(TAG, "destroyNaviContent");
        baiduMapView.naviContainer.removeAllViews();
        baiduMapView.naviContainer.setVisibility(GONE);
        if (baiduMapView.naviLayout != null) {
            baiduMapView.naviLayout = null;
        }
    }

    /**
     * The route-plan listener is removed only when a map exists, which matches showMap adding it
     * only when it creates one.
     */
    static void destroyMap(BaiduMapView baiduMapView) {
        L.d(TAG, "destroyMap sytarenMapView=" + baiduMapView.mapView);
        baiduMapView.mapContainer.removeAllViews();
        baiduMapView.mapContainer.setVisibility(GONE);
        if (baiduMapView.mapView != null) {
            BdRoutePlanManager.getInstance().removeRoutePlanCallBack(baiduMapView.routePlanListener);
            baiduMapView.mapView.onPause();
            baiduMapView.mapView.onDestroy();
            baiduMapView.mapView = null;
        }
    }

    /**
     * Only runs in mirror mode on API 29+, and only when a top activity exists and this view's
     * context is not an Activity; otherwise it logs the state. After the background-location
     * request returns, it may request a further permission of type 18, but only when type 8
     * permissions are granted, the device runs API 33+, and CheckingNotificationBarPermission has
     * not already requested it. That result is only logged.
     */
    private void requestBackgroundLocation() {
        if (!(getContext() instanceof VirtualContext)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean onPhone = getContext() instanceof Activity;
            Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
            if(topActivity != null && !onPhone) {
                LocationPermissionManager.getInstance().requestBackgroundLocationPermission(topActivity,result -> {
                    if(PermissionCheck.checkPermissionGrant(topActivity,PermissionCheck.getRequestPermissions(8)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !CheckingNotificationBarPermission.isIsRequestedForAndroid13()){
                        PermissionCheck.checkFennoRaPermissions(CheckingPermissionEntityUtils.getCheckingPermissionFromType(getContext(),18),result1 -> {
                            L.d(TAG,"NOTIFICATION_BAR permission = " + result1);
                        });
                    }
                });
            }else{
                L.d(TAG,"activity:"+topActivity+", onPhone:"+onPhone);
            }
        }
    }
}
