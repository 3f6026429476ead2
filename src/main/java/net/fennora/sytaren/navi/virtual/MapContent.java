/*
 * Hosts a map page that shows the car on a map and reacts to voice wake-up words. onCreate
 * inflates and configures the map and builds a FollowOverlayManager. It also registers a follow
 * listener with NaviDataManager, so location updates redraw the car marker. mvwSuccess matches
 * recognized text against fixed patterns and either posts camera changes (zoom, heading mode, 3D,
 * see-all) to the main thread or stores a new map theme mode. onDestroy destroys the map, releases
 * the overlay manager and unregisters the follow listener. virtualMap and followOverlayManager are
 * null before onCreate and after onDestroy, so most methods check them first.
 */
package net.fennora.sytaren.navi.virtual;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.reflect.AMapReflectUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.layer.helper.UserMarkerHelper;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.presenter.inter.listener.IFollowLocationListener;
import net.fennora.sytaren.navi.speech.SlaverChat;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.L;

/**
 * Registered as the map-loaded listener in onCreate and removed in onDestroy; as an MVWListener it
 * supplies words through getMvwWords and handles recognized text in mvwSuccess.
 */
public class MapContent extends IMapContent implements AMap.OnMapLoadedListener, MVWListener {
    /**
     * mvwSuccess tests each of these eight patterns with matches(), so the whole recognized text
     * must fit the pattern, not merely contain it.
     */
    private static final Pattern zoomInPattern = Pattern.compile("放大地图");
    private static final Pattern zoomOutPattern = Pattern.compile("缩小地图");
    private static final Pattern headUpPattern = Pattern.compile("车头向上|车头朝上");
    /**
     * The optional leading character lets both the short and the long north-up phrasing match,
     * covering all three north-up words that getMvwWords returns.
     */
    private static final Pattern northUpPattern = Pattern.compile("正?北向上|正?北朝上");
    private static final Pattern mode3DPattern = Pattern.compile("3D模式");
    private static final Pattern autoModePattern = Pattern.compile("自动模式");
    private static final Pattern dayModePattern = Pattern.compile("白天模式");
    private static final Pattern nightModePattern = Pattern.compile("((夜晚)|(夜间))(模式)");

    @SuppressWarnings("unused")
    private static final Pattern GoHomePattern = Pattern.compile("我?要?([回的])?家");
    @SuppressWarnings("unused")
    private static final Pattern GoCompanyPattern = Pattern.compile("我?要?([去回的])?公司");
    @SuppressWarnings("unused")
    private static final Pattern openTrafficReportPattern = Pattern.compile("打开(实时)?路况");
    @SuppressWarnings("unused")
    private static final Pattern closeTrafficReportPattern = Pattern.compile("关闭(实时)?路况");
    @SuppressWarnings("unused")
    private static final Pattern openSearchPattern = Pattern.compile("打开搜索");
    @SuppressWarnings("unused")
    private static final Pattern openFavoritePattern = Pattern.compile("((打开)|(我的))?(收藏)");
    @SuppressWarnings("unused")
    private static final Pattern openNearbyPattern = Pattern.compile("((打开)|(我的))?(周边)");
    @SuppressWarnings("unused")
    private static final Pattern openSettingPattern = Pattern.compile("((打开)|(我的)|(导航))?(设置)");
    @SuppressWarnings("unused")
    private static final Pattern exitDriveModePattern = Pattern.compile("(回自车|(返回|回到)(当前|车辆|自车)位置)|退出移图|取消移图");
    @SuppressWarnings("unused")
    private static final Pattern exitNaviPattern = Pattern.compile("((停止)|(退出)|(取消)|(关闭))(导航)?");

    @SuppressWarnings("unused")
    private static final Pattern destNamePattern = Pattern.compile("目的地?(搜索)");
    @SuppressWarnings("unused")
    private static final Pattern collectionPattern = Pattern.compile("收藏这里");
    @SuppressWarnings("unused")
    private static final Pattern destinationPattern = Pattern.compile("((到)|(去))(这里)");
    @SuppressWarnings("unused")
    private static final Pattern openBroadcast = Pattern.compile("打开(语音)?播报");
    @SuppressWarnings("unused")
    private static final Pattern closeBroadcast = Pattern.compile("关闭(语音)?播报");

    /**
     * Map controller taken from virtualMap in onCreate; zoom, traffic and theme changes go through
     * it.
     */
    private AMap aMap;
    /**
     * Holds the car marker and the camera follow state (north-up, head-up, 3D, car lock); created
     * in onCreate, released and set to null in onDestroy.
     */
    private FollowOverlayManager followOverlayManager;
    private VirtualMap virtualMap;
    /**
     * Kept so that onDestroy can pass this same instance to stopFollow or removeFollowListener.
     */
    private IFollowLocationListener followListener;
    /**
     * Covers the map until virtualMap reports its first action.
     */
    private View shadowView;

    public MapContent(IMapParent parent, boolean is_virtual) {
        super(parent, is_virtual);
    }

    /**
     * Fills the caller's map with the current follow flags. "head" is true only when not in 3D and
     * head-up, so 3D hides the head-up flag. onCreate must have run first, because
     * followOverlayManager is used directly here.
     */
    public void getTopFollowState(Map<String, Boolean> stateMap) {
        stateMap.put("map", true);
        stateMap.put("head", !followOverlayManager.is3DMode() && followOverlayManager.isHeadUp());
        stateMap.put("lock", followOverlayManager.isCarLock());
        stateMap.put("navi3DModel", followOverlayManager.is3DMode());
    }

    @Override
    public String getStatFriendlyName() {
        return "纯地图";
    }

    /**
     * 虚拟地图放大
     */
    private void zoomIn() {
        // At or above the maximum zoom only a toast is shown. Otherwise a 200 ms animated zoom-in
        // runs and the callback checks the level again afterwards, so the user is told when this
        // step reached the limit. The toast goes to the virtual map surface when isNiProduct is
        // true, and to the normal toast otherwise.
        if (aMap != null) {
            if (aMap.getCameraPosition().zoom >= aMap.getMaxZoomLevel()) {
                if (PXCService.getInstance(mContext).getPXCForCar().isNiProduct()) {
                    MToast.showOnVirtualMap(R.string.is_max_zoom);
                } else {
                    MToast.show(R.string.is_max_zoom);
                }
            } else {
                // onFinish and onCancel both re-check the level, so an interrupted animation still
                // reports reaching the limit.
                AMap.CancelableCallback callback = new AMap.CancelableCallback() {
                    private void checkMaxZoom() {
                        CameraPosition position = aMap.getCameraPosition();
                        // The camera position may be absent when the callback fires; in that case
                        // nothing is shown.
                        if (position == null) {
                            return;
                        }
                        if (position.zoom >= aMap.getMaxZoomLevel()) {
                            if (PXCService.getInstance(mContext).getPXCForCar().isNiProduct()) {
                                MToast.showOnVirtualMap(R.string.is_max_zoom);
                            } else {
                                MToast.show(R.string.is_max_zoom);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        checkMaxZoom();
                    }

                    @Override
                    public void onCancel() {
                        checkMaxZoom();
                    }
                };

                aMap.animateCamera(
                        CameraUpdateFactory.zoomIn(),
                        200,
                        callback);
            }
        }
    }

    /**
     * 虚拟地图缩小
     */
    private void zoomOut() {
        // Mirror of zoomIn against the minimum level. Already at minimum, it toasts at once;
        // otherwise it zooms out one step over 200 ms and toasts if that step landed on the
        // minimum.
        if (aMap != null) {
            if (aMap.getCameraPosition().zoom <= aMap.getMinZoomLevel()) {
                if (PXCService.getInstance(mContext).getPXCForCar().isNiProduct()) {
                    MToast.showOnVirtualMap(R.string.is_min_zoom);
                } else {
                    MToast.show(R.string.is_min_zoom);
                }
            } else {
                AMap.CancelableCallback callback = new AMap.CancelableCallback() {
                    private void checkMinZoom() {
                        CameraPosition position = aMap.getCameraPosition();
                        if (position == null) {
                            return;
                        }
                        if (position.zoom <= aMap.getMinZoomLevel()) {
                            if (PXCService.getInstance(mContext).getPXCForCar().isNiProduct()) {
                                MToast.showOnVirtualMap(R.string.is_min_zoom);
                            } else {
                                MToast.show(R.string.is_min_zoom);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        checkMinZoom();
                    }

                    @Override
                    public void onCancel() {
                        checkMinZoom();
                    }
                };

                aMap.animateCamera(
                        CameraUpdateFactory.zoomOut(),
                        200,
                        callback);
            }
        }
    }

    /**
     * Posts the work to virtualMap's message queue, so reading the location and drawing happen on
     * the view's thread after pending work. With no current location it shows a failure toast
     * instead of drawing.
     */
    private void refreshCarOverlay() {
        // Does nothing before onCreate or after onDestroy, when virtualMap is null.
        if (virtualMap == null) {
            return;
        }
        virtualMap.post(() -> {
            LocationInfo location = LocationProviderProxy.get().getCurrentLocation();

            if (location == null) {
                mParent.showToast(getResources().getString(R.string.current_location_has_failure));
                return;
            }
            // Checked inside the posted task because onDestroy may set the manager to null before
            // the task runs.
            if (followOverlayManager != null) {
                followOverlayManager.drawCarOverlay(location.latitude, location.longitude, location.angle);
            }
        });
    }

    @Override
    protected View createRootView() {
        // Inflated without a parent view, so the layout params declared on the layout's root
        // element are not applied here.
        return LayoutInflater.from(mContext).inflate(R.layout.virtual_map_view, null);
    }

    /**
     * Locks the camera back onto the car, ending the overview that onSeeAll starts; mvwSuccess
     * runs it on the main thread.
     */
    public void exitSeeAll() {
        followOverlayManager.setCarLock(true, true);
    }

    @Override
    public List<String> getMvwWords() {
        // Words offered for wake-up recognition. mvwSuccess also accepts phrases that are not in
        // this list, such as 3D, day, night, auto and the see-all phrases.
        return Arrays.asList("车头向上", "北向上", "正北向上", "正北朝上", "放大地图", "缩小地图");
    }

    /**
     * Tries the patterns in a fixed order and returns true at the first match, or false if none
     * match. Camera work is posted to the main thread, while theme-mode changes run on the calling
     * thread.
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        if (zoomInPattern.matcher(text).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::zoomIn);
            return true;
        }
        if (zoomOutPattern.matcher(text).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::zoomOut);
            return true;
        }
        // Returns true even when followOverlayManager is null, so the phrase counts as handled
        // though nothing changes. The posted task checks for null again and changes the mode only
        // while the camera is locked to the car.
        if (mode3DPattern.matcher(text).matches()) {
            if (followOverlayManager != null) {
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (followOverlayManager != null && followOverlayManager.isCarLock()) {
                        followOverlayManager.set3DMode();
                    }
                });
            }
            return true;
        }
        if (headUpPattern.matcher(text).matches()) {
            if (followOverlayManager != null) {
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (followOverlayManager != null && followOverlayManager.isCarLock()) {
                        followOverlayManager.setHeadUp();
                    }
                });
            }
            return true;
        }
        if (northUpPattern.matcher(text).matches()) {
            if (followOverlayManager != null) {
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (followOverlayManager != null && followOverlayManager.isCarLock()) {
                        followOverlayManager.setNorthUp();
                    }
                });
            }
            return true;
        }

        // Only the stored map mode is changed here; this class restyles the map itself in
        // onThemeChanged.
        if (dayModePattern.matcher(text).matches()) {
            ThemeSetting.setMapMode(MainApplication.getInstance(), ThemeMode.LIGHT);
            return true;
        }
        if (nightModePattern.matcher(text).matches()) {
            ThemeSetting.setMapMode(MainApplication.getInstance(), ThemeMode.DARK);
            return true;
        }
        if (autoModePattern.matcher(text).matches()) {
            ThemeSetting.setMapMode(MainApplication.getInstance(), ThemeMode.AUTO);
            return true;

        }

        // The see-all and exit-see-all patterns come from SlaverChat rather than from this class.
        if (SlaverChat.PATTERN_SEE_ALL.matcher(text).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::onSeeAll);
            return true;
        }

        if (SlaverChat.PATTERN_EXIT_SEE_ALL.matcher(text).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::exitSeeAll);
            return true;
        }


        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shadow view starts tinted with the map shadow color and is hidden on the first map
        // action. The listener then removes itself, so it fires only once.
        shadowView = findViewById(R.id.v_map_shadow);
        shadowView.setBackgroundColor(AMapReflectUtil.getMapShadowColor());
        virtualMap = (VirtualMap) findViewById(R.id.virtual_map);
        virtualMap.setActionListener(() -> {
            shadowView.setVisibility(View.GONE);
            if (virtualMap != null) {
                virtualMap.setActionListener(null);
            }
        });
        // virtualMap is created with the saved state before its map controller is fetched and
        // configured.
        virtualMap.create(savedInstanceState);
        aMap = virtualMap.getMap();
        aMap.addOnMapLoadedListener(this);
        // Renders at 15 frames per second, with buildings and zoom controls hidden; traffic starts
        // from the stored navigation setting.
        aMap.setRenderFps(15);
        aMap.setTrafficEnabled(NaviDataManager.get().isTrafficOpen());
        aMap.showBuildings(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // Applies the current theme now, because onThemeChanged does nothing while aMap is null
        // and aMap has only just been assigned.
        onThemeChanged(ThemeManager.get().getMapTheme());
        // The manager must exist before the follow listener that holds it is registered, and
        // before the car overlay is drawn.
        followOverlayManager = new FollowOverlayManager(virtualMap, getResources());
        followOverlayManager.setNorthUp();
        followListener = new MyFollowListener(followOverlayManager);
        NaviDataManager.get().startFollow(followListener);
        // Draws the car at once from the last known location instead of waiting for the next
        // follow callback.
        refreshCarOverlay();
        if (followOverlayManager.getmCarOverlay() != null) {
            followOverlayManager.getmCarOverlay().resetVirtualMapZoom();
        }
        virtualMap.move2Current();
    }

    @Override
    public void onResume() {
        if (virtualMap != null) {
            virtualMap.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // The mirror flag is read before teardown; it decides below whether following stops or
        // only this listener is removed.
        boolean isTrue = MediaProjectService.getInstance().isTrueMirrorFlag();
        L.d("MapContent", "onDestroy() isTrueMirrorFlag: " + isTrue);
        // Unregisters the load listener, then destroys the map and releases the overlay manager.
        // Both fields are set to null, so later posted tasks and callbacks that check them do
        // nothing.
        if (aMap != null) {
            aMap.removeOnMapLoadedListener(this);
        }
        if (virtualMap != null) {
            virtualMap.destroy();
            virtualMap = null;
        }
        if (followOverlayManager != null) {
            followOverlayManager.release();
            followOverlayManager = null;
        }

        // OPPO PACM00 真镜像模式下只移除监听，不停止跟随
        if (isTrue && Build.BRAND.equals("OPPO") && Build.MODEL.equals("PACM00")) {
            NaviDataManager.get().removeFollowListener(followListener);
        } else {
            // In every other case following is stopped for this listener.
            NaviDataManager.get().stopFollow(followListener);
        }
        // When the host context is not an Activity, the listener is also removed, after the stop
        // or removal above.
        if (!(mContext instanceof Activity)) {
            NaviDataManager.get().removeFollowListener(followListener);
        }
    }

    /**
     * Passes load completion to the overlay manager, then joins the room through virtualMap. On
     * products where isNiProduct is true, the logo position is set in a task posted after the
     * load.
     */
    @Override
    public void onMapLoaded() {
        if (followOverlayManager != null) {
            followOverlayManager.onMapLoaded();
        }
        if (virtualMap != null) {
            virtualMap.joinRoom(true);
            if (PXCService.getInstance(mContext).getPXCForCar().isNiProduct()) {
                virtualMap.post(() -> virtualMap.getAMap().getUiSettings().setLogoPosition(2));
            }
        }
    }

    /**
     * Changes traffic only when the setting differs from the map's current state. It reads the map
     * from virtualMap rather than from the aMap field.
     */
    @Override
    public void onUpdateNaviSetting(NavigationSetting setting) {
        super.onUpdateNaviSetting(setting);
        if (virtualMap != null) {
            AMap aMap = virtualMap.getMap();
            boolean open = setting.isCurrentTrafficOpen();
            if (open != aMap.isTrafficEnabled()) {
                aMap.setTrafficEnabled(open);
            }
        }
    }

    /**
     * Delegates to the user marker helper when both the map and the helper exist; otherwise
     * nothing happens.
     */
    public void onSeeAll() {
        if (virtualMap != null) {
            UserMarkerHelper helper = virtualMap.getUserMarkerHelper();
            if (helper != null) {
                helper.onSeeAllClick(false);
            }
        }
    }

    /**
     * Each successful location fix redraws the car through refreshCarOverlay.
     */
    @Override
    public void onLocationSuccess() {
        refreshCarOverlay();
    }

    /**
     * Night themes select the night map type; every other theme selects the normal type.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        if (aMap != null) {
            aMap.setMapType(theme.isMapNight() ? AMap.MAP_TYPE_NIGHT : AMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public void setLogoMargin(int logoLeftMargin) {
        this.logoLeftMargin = logoLeftMargin;
    }

    /**
     * Static, so it holds a reference only to the overlay manager and not to the enclosing
     * MapContent; the final field keeps that manager after onDestroy sets the outer field to null.
     */
    private static class MyFollowListener extends IFollowLocationListener {

        private final FollowOverlayManager overlayManager;

        public MyFollowListener(FollowOverlayManager overlayManager) {
            this.overlayManager = overlayManager;
        }

        @Override
        public void onGpsLocationProvider(AMapNaviLocation location) {
            // Ignores updates with no location or no coordinate; the fix's bearing becomes the
            // marker angle.
            if (location != null) {
                NaviLatLng naviLatLng = location.getCoord();
                if (naviLatLng == null) {
                    return;
                }
                if (overlayManager != null) {
                    overlayManager.drawCarOverlay(naviLatLng.getLatitude(), naviLatLng.getLongitude(), location.getBearing());
                }
            }
        }

        @Override
        public void onUpdateCarUpwards(boolean isHeadUp, boolean is3D) {
            super.onUpdateCarUpwards(isHeadUp, is3D);
            if (is3D) {
                overlayManager.set3DMode();
            } else if (isHeadUp) {
                overlayManager.setHeadUp();
            } else {
                overlayManager.setNorthUp();
            }
        }
    }
}
