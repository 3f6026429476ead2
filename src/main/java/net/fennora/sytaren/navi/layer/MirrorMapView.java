/*
 * Hosts the map for the mirrored in-car screen, and optionally shows map markers for talkie room
 * members who share their location. create() must run first: it assigns the map, hooks clicks and
 * a one-shot surface-created signal, and applies theme, UI and traffic settings. Only when the car
 * connection condition in create() holds does it register an IM callback and build a
 * UserMarkerHelper. The inner callback turns IM events into the marker methods at the end of the
 * class, which check the current room before touching markers. destroy() undoes the registration
 * and the map hooks.
 */
package net.fennora.sytaren.navi.layer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CustomRenderer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.MapContants;
import net.fennora.sytaren.navi.MapContextWrapper;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.layer.helper.IMirrorTalkieAction;
import net.fennora.sytaren.navi.layer.helper.UserMarkerHelper;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * 车机地图View层
 */
public class MirrorMapView extends TextureMapView implements MapContants, OnThemeChangedListener, IMirrorTalkieAction, INaviLayer {

    /**
     * Both constants equal 0.65, a horizontal ratio inside the (0, 1] range that
     * resetMapCenter(float, float) accepts.
     */
    public static final float MIRROR_RATIO_PORT_LOGO_LEFT_MARGIN = 0.5f + 0.15f;
    public static final float MIRROR_RATIO_LAND_LOGO_LEFT_MARGIN = 0.5f + 0.15f;

    /**
     * Stays null unless the connection condition in create() held, which is why most marker
     * methods check it before use.
     */
    private UserMarkerHelper userMarkerHelper;
    /**
     * Written from the renderer callback and read in destroy() for logging, so an atomic flag
     * keeps the value visible across both threads.
     */
    private final AtomicBoolean surfaceCreated = new AtomicBoolean(false);
    /**
     * Registered with ImDispatcher in create() and unregistered and nulled in destroy(); a
     * non-null instance is reused if create() runs again.
     */
    private SafeImCallback imCallback;
    /**
     * Receives map clicks, surface creation and zoom results; every call site checks it for null
     * first.
     */
    private OnActionListener actionListener;
    /**
     * Null until create() runs, so methods that dereference it directly need create() to have been
     * called.
     */
    private AMap map;

    public MirrorMapView(Context context) {
        this(context, null);
    }

    public MirrorMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        // getContext() returns this wrapper rather than the caller's context, and the wrapper is
        // what the Activity check in create() tests.
        super(new MapContextWrapper(context), attrs, defStyleAttr);
        // Clickable and focusable so the view receives touch and focus events on the car display.
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Forwards the lifecycle call to the map and then does all setup; it must precede every other
     * method that uses map.
     */
    public void create(Bundle bundle) {
        super.onCreate(bundle);
        L.d("MirrorMapView", Thread.currentThread() + " onCreate(@" + hashCode() + ")");

        // All three conditions must hold: the car link is connecting, the wrapped context is not
        // an Activity, and the product check fails; otherwise no IM callback is registered and
        // userMarkerHelper stays null.
        if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting()
            && !(getContext() instanceof Activity)
            && !PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isNiProduct()) {
            if (imCallback == null) {
                imCallback = new _SafeImCallback();
            }
            ImDispatcher.get().registeImCallback(imCallback);
            // The helper receives this view as its current driver, and destroy() clears that
            // reference before destroying the helper.
            userMarkerHelper = new UserMarkerHelper();
            userMarkerHelper.setCurrentDriver(this);
        }

        map = getMap();
        map.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (actionListener != null) {
                    actionListener.onMapClick();
                }
            }
        });
        // The renderer serves only as a hook that reports when the GL surface first exists; its
        // frame and size callbacks do nothing.
        map.setCustomRenderer(new CustomRenderer() {
            @Override
            public void OnMapReferencechanged() {
            }

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Runs on the render thread: it sets the flag, removes the renderer so it fires
                // once, and posts the listener call onto the view's queue.
                surfaceCreated.set(true);
                L.d("MirrorMapView", Thread.currentThread() + " onSurfaceCreated(@" + MirrorMapView.this.hashCode() + ")");
                map.setCustomRenderer(null);
                post(() -> {
                    if (actionListener != null) {
                        actionListener.onSurfaceCreated();
                    }
                });
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int i, int i1) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        });
        // Applies the current map theme now that map is assigned; onThemeChanged ignores calls
        // while map is null.
        onThemeChanged(ThemeManager.get().getMapTheme());
        // Caps map rendering at 15 frames per second.
        map.setRenderFps(15);
        UiSettings uiSettings = map.getUiSettings();
        if (uiSettings != null) {
            // 禁用地图缩放控件
            uiSettings.setZoomControlsEnabled(false);
            // 禁用地图内景图
            uiSettings.setIndoorSwitchEnabled(false);
            // 显示比例尺
            uiSettings.setScaleControlsEnabled(true);
        }
        // 关闭建筑物显示效果
        map.showBuildings(false);
        // 根据设置决定是否显示实时路况
        map.setTrafficEnabled(SettingsDao.getInstance(getContext()).queryCurrentTraffic(getContext()));
    }

    /**
     * Callbacks to the view's owner; onMapClick has an empty default, so implementers must supply
     * only the other two.
     */
    public interface OnActionListener {
        void onSurfaceCreated();

        void onZoomControlFinish(float zoom);

        default void onMapClick() {};
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Tears down in order: the map's own destroy, then IM unregistration so no more member events
     * reach the markers, then the helper, then the map's click listener, renderer and overlays;
     * res_t measures the elapsed milliseconds for the log line.
     */
    @SuppressLint("DefaultLocale")
    public void destroy() {
        long res_t = System.currentTimeMillis();
        super.onDestroy();
        if (imCallback != null) {
            ImDispatcher.get().unRegisteImCallback(imCallback);
            imCallback = null;
        }
        if (userMarkerHelper != null) {
            userMarkerHelper.setCurrentDriver(null);
            userMarkerHelper.onDestroy();
            userMarkerHelper = null;
        }
        L.d("MirrorMapView", String.format("%s --> onDestroy(@%s) surfaceCreated:%s cost:%s",
                Thread.currentThread(), hashCode(), surfaceCreated.get(), System.currentTimeMillis() - res_t));
        // map is still null if destroy() runs without a prior create().
        if (map != null) {
            map.setOnMapClickListener(null);
            map.setCustomRenderer(null);
            map.clear();
        }
    }

    /**
     * resume() and pause() only forward to the map lifecycle.
     */
    public void resume() {
        super.onResume();
    }

    public void pause() {
        super.onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        L.d("MirrorMapView", "onDetachedFromWindow(@" + hashCode() + ")");
    }

    /**
     * 获取AMap地图实例
     */
    @Override
    public AMap getAMap() {
        return map;
    }

    /**
     * 高德地图实例转本View实例
     */
    @Override
    public View getMapView() {
        return this;
    }

    /**
     * 假定地图已加载
     */
    @Override
    public boolean isMapLoaded() {
        return true;
    }

    // ========== 地图中心点重置 ==========

    public void resetMapCenter() {
        // A ratio of 0.5 on both axes puts the map's center point at the middle of the view.
        resetMapCenter(0.5F, 0.5F);
    }

    /**
     * 按宽高比例设置地图中心点，子View尚未布局时稍后重试
     */
    public void resetMapCenter(float ratioX, float ratioY) {
        // Ratios must lie in (0, 1], and out-of-range values are ignored. The first child's size
        // is used; while it is not yet laid out, the call retries every 60 ms with no retry limit.
        // Example: a 1080x720 child with ratios 0.65 and 0.5 gives the center point (702, 360).
        // Any exception is printed and swallowed.
        try {
            if (ratioX <= 0 || ratioX > 1f || ratioY <= 0 || ratioY > 1f)
                return;
            if (getChildCount() > 0) {
                View view = getChildAt(0);
                int width = view.getWidth(), height = view.getHeight();
                if (width <= 0 || height <= 0) {
                    postDelayed(() -> resetMapCenter(ratioX, ratioY), 60L);
                } else {
                    map.setPointToCenter((int) (width * ratioX), (int) (height * ratioY));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when neither location source has a position.
     */
    public LatLng getCurrentCoord() {
        Location l = getCurrentLocation();
        if (l != null) {
            return new LatLng(l.getLatitude(), l.getLongitude());
        }
        return null;
    }

    /**
     * 获取当前Android位置
     */
    @Override
    public Location getCurrentLocation() {
        // Prefers the navigation location and falls back to the location provider proxy. Both
        // sources are labelled with the GPS provider name, and only latitude, longitude and
        // bearing are copied.
        Location location = null;
        final AMapNaviLocation naviLocation = NaviDataManager.get().getCurrentLocation();
        if (naviLocation != null) {
            final NaviLatLng coord = naviLocation.getCoord();
            if (coord != null) {
                location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(coord.getLatitude());
                location.setLongitude(coord.getLongitude());
                location.setBearing(naviLocation.getBearing());
            }
        }
        if (location == null) {
            LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
            if (info != null) {
                location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(info.latitude);
                location.setLongitude(info.longitude);
                location.setBearing(info.angle);
            }
        }
        return location;
    }

    public boolean isTrafficEnabled() {
        return map.isTrafficEnabled();
    }

    /**
     * 移动摄像头到当前定位点
     */
    public void moveCurrentLocation() {
        // Zoom 16 is applied in both branches; with no known position, only the zoom changes and
        // the camera target stays where it is.
        LatLng coord = getCurrentCoord();
        if (coord == null) {
            map.moveCamera(CameraUpdateFactory.zoomTo(16.0F));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, 16.0F));
        }
    }

    /**
     * 设置地图中心点
     */
    public void setPointToCenter(int x, int y) {
        map.setPointToCenter(x, y);
    }

    /**
     * The switch is also recorded in NaviDataManager so other components see the same traffic
     * state as the map.
     */
    public void setTrafficEnable(boolean enable) {
        map.setTrafficEnabled(enable);
        // 设置实时路况开关状态
        NaviDataManager.get().setMapTrafficOpen(enable);
    }

    /**
     * 按当前房间重置对讲成员Marker
     */
    public void resetTalkieUserMarker() {
        // Does nothing when there is no current room or no helper; otherwise the helper rebuilds
        // markers for that room, passing false.
        L.d("MirrorMapView", "resetTalkieUserMarker");
        IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
        if (currentRoom == null) return;
        if (userMarkerHelper != null) {
            userMarkerHelper.resetUserMarker(currentRoom, false);
        }
    }

    /**
     * Asks the helper to refresh its markers, passing true; does nothing when markers are
     * inactive.
     */
    public void refushUserMarker() {
        if (userMarkerHelper != null) {
            userMarkerHelper.onMapMarkRefush(true);
        }
    }

    /**
     * 缩放到指定级别
     *
     * @param zoom 缩放级别
     */
    public void zoomTo(float zoom) {
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /**
     * 放大
     */
    public void zoomIn() {
        // At maximum zoom, no animation runs: the listener gets the unchanged zoom, and the toast
        // appears only if a listener is set. Otherwise a 200 ms zoom-in animation runs, and both
        // finish and cancel report the resulting zoom. Example: with a maximum of 20 and a current
        // zoom of 19.5, the step lands on the maximum and the toast shows.
        final CameraPosition position = map.getCameraPosition();
        if (position.zoom >= map.getMaxZoomLevel()) {
            if (actionListener != null) {
                actionListener.onZoomControlFinish(position.zoom);
                MToast.show(R.string.is_max_zoom);
            }
        } else {
            AMap.CancelableCallback callback = new AMap.CancelableCallback() {
                private void notifyZoomFinish() {
                    CameraPosition cp = map.getCameraPosition();
                    if (cp != null && actionListener != null) {
                        actionListener.onZoomControlFinish(cp.zoom);
                        if (cp.zoom >= map.getMaxZoomLevel()) {
                            MToast.show(R.string.is_max_zoom);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    notifyZoomFinish();
                }

                @Override
                public void onFinish() {
                    notifyZoomFinish();
                }
            };
            map.animateCamera(CameraUpdateFactory.zoomIn(), 200L, callback);
        }
    }

    /**
     * 缩小
     */
    public void zoomOut() {
        // Mirrors zoomIn() against the minimum zoom level: at the minimum, no animation runs;
        // otherwise finish or cancel reports the new zoom and shows the toast once the minimum is
        // reached.
        final CameraPosition position = map.getCameraPosition();
        if (position.zoom <= map.getMinZoomLevel()) {
            if (actionListener != null) {
                actionListener.onZoomControlFinish(position.zoom);
                MToast.show(R.string.is_min_zoom);
            }
        } else {
            AMap.CancelableCallback callback = new AMap.CancelableCallback() {
                private void notifyZoomFinish() {
                    CameraPosition cp = map.getCameraPosition();
                    if (cp != null && actionListener != null) {
                        actionListener.onZoomControlFinish(cp.zoom);
                        if (cp.zoom <= map.getMinZoomLevel()) {
                            MToast.show(R.string.is_min_zoom);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    notifyZoomFinish();
                }

                @Override
                public void onFinish() {
                    notifyZoomFinish();
                }
            };
            map.animateCamera(CameraUpdateFactory.zoomOut(), 200L, callback);
        }
    }

    /**
     * The new state is the inverse of the map's current state, and it is also recorded in
     * NaviDataManager, as in setTrafficEnable.
     */
    public void toggleTraffic() {
        final boolean enabled = !map.isTrafficEnabled();
        map.setTrafficEnabled(enabled);
        // 设置实时路况开关状态
        NaviDataManager.get().setMapTrafficOpen(enabled);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Only the theme's night flag matters: night selects the night map type, and anything else
        // selects the normal type.
        if (map != null) {
            final int mapType = theme.isMapNight() ? AMap.MAP_TYPE_NIGHT : AMap.MAP_TYPE_NORMAL;
            map.setMapType(mapType);
            L.d("MirrorMapView", "onThemeChanged() mAMap.setMapType(): " + mapType);
        }
    }

    /**
     * Translates IM dispatcher events into this view's marker methods; most events pass straight
     * through, and the room and sharing checks happen in those methods.
     */
    private class _SafeImCallback extends SafeImCallback {

        @Override
        public void onSelfOnline(IResult result, IRoom room, int rOrderType) {
            L.d("MirrorMaoView", "onSelfOnline:" + result.isOk());
            if (result.isOk()) {
                // The reset is posted to the view's message queue rather than run inside the IM
                // callback.
                post(() -> resetTalkieUserMarker());
            }
        }

        @Override
        public void onMemberOpenLocationShare(IUser user) {
            // Requires a current room here, and onAddUserMarker checks the room again, along with
            // whether it shares locations.
            IRoom room = ImDispatcher.get().getCurrentRoom();
            if (room != null) {
                MirrorMapView.this.onAddUserMarker(user);
            }
        }

        @Override
        public void onMemberCloseLocationShare(IUser user) {
            MirrorMapView.this.onRemoveUserMarker(user);
        }

        @Override
        public void onLocation(IUser user, String jid, double latitude, double longitude) {
            MirrorMapView.this.onUpdateUserMarker(user);
        }

        @Override
        public void onMemberOnline(IUser user, int state, int role, IRoom room) {
            MirrorMapView.this.onAddUserMarker(user);
        }

        @Override
        public void onMemberLeft(IUser user, int state, int role, IRoom room) {
            MirrorMapView.this.onRemoveUserMarker(user);
        }

        @Override
        public void onMemberJoined(IUser user, int state, int role, IRoom room) {
            MirrorMapView.this.onAddUserMarker(user);
        }

        @Override
        public void onMemberOffline(IUser user, int state, int role, IRoom room) {
            MirrorMapView.this.onRemoveUserMarker(user);
        }

        @Override
        public void onSelfOffline(IResult result, boolean isKicked) {
            MirrorMapView.this.onSelfOffline(isKicked);
        }

        @Override
        public void onSelfOpenLocationShare(IResult result, String roomId) {
            if (result.isOk()) {
                MirrorMapView.this.onSelfLocationSharingChanged(roomId);
            }
        }

        @Override
        public void onSelfCloseLocationShare(IResult result, String roomId) {
            if (result.isOk()) {
                MirrorMapView.this.onSelfLocationSharingChanged(roomId);
            }
        }

        @Override
        public void onRoomAroundResp(IResult result, IRoomAroundInfo roomAroundResp) {
            // The superclass handles the response first; only a failed result is forwarded, as the
            // helper's error path.
            super.onRoomAroundResp(result, roomAroundResp);
            if (!result.isOk()) {
                MirrorMapView.this.onRoomAroundRespError();
            }
        }

        @Override
        public void onSelfKickedNtf() {
            super.onSelfKickedNtf();
            MirrorMapView.this.onSelfKickedNtf();
        }

        @Override
        public void onLeaveRoom(IResult result, String currentRoomId, String leaveRoomId) {
            if (result.isOk()) {
                if (currentRoomId.equals(leaveRoomId)) {
                }
            }
        }

    }

    /**
     * Acts only when the changed room id matches the current room's id, and then lets the helper
     * update markers for that room's sharing state.
     */
    @Override
    public void onSelfLocationSharingChanged(String currentJid) {
        IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
        if (currentRoom == null) return;
        if (!currentRoom.getId().equals(currentJid)) return;
        userMarkerHelper.onLocationSharingChanged(currentRoom, false);
    }


    @Override
    public void onUserListResp() {
    }

    /**
     * Forwards nearby-room data to the helper when markers are active.
     */
    @Override
    public void onRoomAroundResp(IRoomAroundInfo resp) {
        if (userMarkerHelper != null) {
            userMarkerHelper.onRoomAroundResp(resp);
        }
    }

    @Override
    public void onRoomAroundRespError() {
        if (userMarkerHelper != null) {
            userMarkerHelper.onRoomAroundRespError();
        }
    }

    @Override
    public void onJoinRoom(IRoom room) {
    }

    /**
     * A marker is added only for a non-null user while the current room shares locations; update
     * and remove below follow the same rule.
     */
    @Override
    public void onAddUserMarker(IUser user) {
        L.d("MirrorMapView", "onAddUserMarker:" + user);
        if (user != null) {
            IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            if (currentRoom != null &&
                    currentRoom.isLocationSharing()) {
                userMarkerHelper.onAddUser(user);
            }
        }
    }

    @Override
    public void onUpdateUserMarker(IUser user) {
        if (user != null) {
            IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            if (currentRoom != null &&
                    currentRoom.isLocationSharing()) {
                userMarkerHelper.onUpdateUser(user);
            }
        }
    }

    @Override
    public void onRemoveUserMarker(IUser user) {
        if (user != null) {
            IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            if (currentRoom != null &&
                    currentRoom.isLocationSharing()) {
                userMarkerHelper.onRemoveUser(user);
            }
        }
    }

    @Override
    public void onNoLogin() {
    }

    @Override
    public void onNoInRoom() {
    }

    /**
     * A kick removes every member marker through the helper.
     */
    @Override
    public void onSelfKickedNtf() {
        if (userMarkerHelper != null) {
            userMarkerHelper.remove();
        }
    }

    /**
     * The online flag is ignored; markers are always rebuilt from the current room.
     */
    @Override
    public void onSelfOnline(boolean online) {
        resetTalkieUserMarker();
    }

    @Override
    public void onSelfOffline(boolean kicked) {
        // Markers are removed only when going offline because of a kick; a plain offline event
        // leaves them in place.
        if (kicked) {
            if (userMarkerHelper != null) {
                userMarkerHelper.remove();
            }
        }
    }

    @Override
    public void onPreSeeAll() {
    }

    @Override
    public void onUpdateRoomMessage(ImMessage msg) {
    }
}
