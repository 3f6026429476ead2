/*
 * Guidance map view for the car screen, built on AMapNaviView, that also pins talkie room members.
 * create() must run after construction: it calls onCreate, installs the load wrapper and, when the
 * context is not an Activity, registers an IM callback and a UserMarkerHelper with
 * MirrorTalkActionManager; destroy() undoes these and ends with onDestroy. IM events are posted to
 * the view's queue and pass through the INaviLayer methods, which check the current room's sharing
 * before touching the helper. notifyAction fires on map load and on each touch down.
 */
package net.fennora.sytaren.navi.layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.MapContextWrapper;
import net.fennora.sytaren.navi.layer.helper.IMirrorTalkieAction;
import net.fennora.sytaren.navi.layer.helper.UserMarkerHelper;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

/**
 * The guidance map of the car's navigation screen (AMap's navigation view, drawn by its native
 * engine). Besides the route it shows the talkie room members who share their location, and it
 * reports the first map action (map loaded or first touch) once.
 */
public class MirrorNaviMap extends AMapNaviView implements INaviLayer, IMirrorTalkieAction {
    private static final String TAG = "MirrorNaviMap";
    /**
     * Told on each map load and touch down; cleared in destroy.
     */
    private OnActionListener actionListener;
    private UserMarkerHelper userMarkerHelper;
    private SafeImCallback imCallback;
    private boolean landscape = true;
    private boolean mapLoaded;
    /**
     * Default (0.5, 0.5) keeps the car in the middle; these values are only applied when
     * initViewOptions runs, so setCustomizedLockCenter must come first.
     */
    private double lockCenterX = 0.5;
    private double lockCenterY = 0.5;
    private final Rect mapPadding = new Rect();

    public MirrorNaviMap(Context context) {
        this(context, null);
    }

    public MirrorNaviMap(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorNaviMap(Context context, AttributeSet attrs, int defStyleAttr) {
        // All constructors end here, handing the parent a MapContextWrapper around the caller's
        // context.
        super(new MapContextWrapper(context), attrs, defStyleAttr);
    }

    /**
     * The caller's listener; the SDK itself only ever gets loadedWrapper.
     */
    private AMap.OnMapLoadedListener mapLoadedListener;
    /**
     * Marks the map loaded before anyone is told, so isMapLoaded is already true inside the
     * caller's listener; the field is read once into a local so a change between the check and the
     * call cannot null it.
     */
    private final AMap.OnMapLoadedListener loadedWrapper = () -> {
        mapLoaded = true;
        notifyAction();
        AMap.OnMapLoadedListener listener = mapLoadedListener;
        if (listener != null) {
            listener.onMapLoaded();
        }
    };

    /** The listener hears of the map load after this view has noted it. */
    @Override
    public void setOnMapLoadedListener(AMap.OnMapLoadedListener listener) {
        mapLoadedListener = listener;
        // The wrapper is registered each time, so replacing or nulling the caller's listener never
        // stops mapLoaded from being set.
        super.setOnMapLoadedListener(loadedWrapper);
    }

    public void create(Bundle bundle) {
        onCreate(bundle);
        // Installed after onCreate so the load wrapper is in place even if no caller ever sets a
        // listener.
        super.setOnMapLoadedListener(loadedWrapper);
        // The IM parts are only set up when the view's context is not an Activity; the null checks
        // keep a second create from registering twice.
        if (!(getContext() instanceof Activity)) {
            if (imCallback == null) {
                imCallback = new NaviImCallback();
                ImDispatcher.get().registeImCallback(imCallback);
            }
            if (userMarkerHelper == null) {
                userMarkerHelper = new UserMarkerHelper();
                userMarkerHelper.setCurrentDriver(this);
                MirrorTalkActionManager.getInstance().addMirrorTalkieAction(userMarkerHelper, "MirrorNaviMap");
            }
        }
    }

    /**
     * Releases the IM callback and the helper before the SDK view, and the null checks make a
     * second call skip them.
     */
    public void destroy() {
        if (imCallback != null) {
            ImDispatcher.get().unRegisteImCallback(imCallback);
            imCallback = null;
        }
        if (userMarkerHelper != null) {
            MirrorTalkActionManager.getInstance().removeMirrorTalkieAction(userMarkerHelper);
            userMarkerHelper.setCurrentDriver(null);
            userMarkerHelper.onDestroy();
            userMarkerHelper = null;
        }
        actionListener = null;
        // A failure while the SDK tears down is logged instead of thrown, so callers finish their
        // own cleanup.
        try {
            onDestroy();
        } catch (Throwable t) {
            L.e(TAG, t);
        }
    }

    /** Guidance defaults: the app draws its own panels, so the SDK's built-in ones are off. */
    public void initViewOptions() {
        initViewOptions(net.fennora.sytaren.theme.ThemeManager.get().getMapTheme().isMapNight());
    }

    /** Guidance defaults with the given night mode. */
    public void initViewOptions(boolean night) {
        // Reuses the view's current options when present so other settings stay, then applies the
        // changes through setViewOptions.
        AMapNaviViewOptions options = getViewOptions();
        if (options == null) {
            options = new AMapNaviViewOptions();
        }
        options.setLayoutVisible(false);
        options.setSettingMenuEnabled(false);
        options.setTrafficBarEnabled(false);
        options.setAutoDrawRoute(true);
        options.setAutoLockCar(true);
        options.setPointToCenter(lockCenterX, lockCenterY);
        options.setNaviNight(night);
        setViewOptions(options);
    }

    public void setOrientation(boolean landscape) {
        this.landscape = landscape;
    }

    public boolean isLandscape() {
        return landscape;
    }

    /** Where (as fractions of the view) the car stays while the map follows it. */
    public void setCustomizedLockCenter(double x, double y) {
        lockCenterX = x;
        lockCenterY = y;
    }

    /** The parts of the map covered by panels; the route overview keeps clear of them. */
    public void setMapViewPadding(Rect padding) {
        // A null padding is ignored and the previous one kept.
        if (padding != null) {
            mapPadding.set(padding);
        }
    }

    public Rect getMapViewPadding() {
        // Returns a copy, so callers cannot change the stored padding.
        return new Rect(mapPadding);
    }

    public void onThemeChanged(Theme theme) {
        AMapNaviViewOptions options = getViewOptions();
        // Only the night flag changes; nothing happens before options exist.
        if (options != null && theme != null) {
            options.setNaviNight(theme.isMapNight());
            setViewOptions(options);
        }
    }

    /** Shows the members of the current room who share their location. */
    public void joinRoom(boolean hasMove) {
        // Does nothing until create has made the helper or while there is no current room.
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (userMarkerHelper != null && room != null) {
            userMarkerHelper.resetUserMarker(room, false);
            userMarkerHelper.onMapMarkRefush(hasMove);
        }
    }

    public UserMarkerHelper getUserMarkerHelper() {
        return userMarkerHelper;
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    private void notifyAction() {
        OnActionListener listener = actionListener;
        if (listener != null) {
            listener.onMapAction();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first finger down counts; the event still goes on to the map unchanged.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            notifyAction();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public AMap getAMap() {
        return getMap();
    }

    @Override
    public View getMapView() {
        return this;
    }

    @Override
    public boolean isMapLoaded() {
        return mapLoaded;
    }

    @Override
    public Location getCurrentLocation() {
        // Copies latitude, longitude, speed and bearing into an Android Location with provider
        // "gps"; null when there is no fix or no coordinate.
        AMapNaviLocation location = NaviDataManager.get().getCurrentLocation();
        if (location == null || location.getCoord() == null) {
            return null;
        }
        NaviLatLng latLng = location.getCoord();
        Location result = new Location("gps");
        result.setLatitude(latLng.getLatitude());
        result.setLongitude(latLng.getLongitude());
        result.setSpeed(location.getSpeed());
        result.setBearing(location.getBearing());
        return result;
    }

    @Override
    public void onPreSeeAll() {
    }

    @Override
    public void onRoomAroundResp(IRoomAroundInfo info) {
        if (userMarkerHelper != null) userMarkerHelper.onRoomAroundResp(info);
    }

    @Override
    public void onRoomAroundRespError() {
        if (userMarkerHelper != null) userMarkerHelper.onRoomAroundRespError();
    }

    @Override
    public void onAddUserMarker(IUser user) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        // Member pins are only touched while the current room shares locations; the same check
        // guards update and remove below.
        if (userMarkerHelper != null && user != null && room != null && room.isLocationSharing()) {
            userMarkerHelper.onAddUser(user);
        }
    }

    @Override
    public void onUpdateUserMarker(IUser user) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (userMarkerHelper != null && user != null && room != null && room.isLocationSharing()) {
            userMarkerHelper.onUpdateUser(user);
        }
    }

    @Override
    public void onRemoveUserMarker(IUser user) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (userMarkerHelper != null && user != null && room != null && room.isLocationSharing()) {
            userMarkerHelper.onRemoveUser(user);
        }
    }

    @Override
    public void onSelfKickedNtf() {
        if (userMarkerHelper != null) userMarkerHelper.remove();
    }

    @Override
    public void onSelfOffline(boolean offline) {
        if (offline && userMarkerHelper != null) userMarkerHelper.remove();
    }

    @Override
    public void onSelfLocationSharingChanged(String roomId) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        // A change for any room other than the current one, or a null room id, is ignored.
        if (userMarkerHelper != null && room != null && room.getId() != null && room.getId().equals(roomId)) {
            userMarkerHelper.onLocationSharingChanged(room, false);
        }
    }

    /**
     * Each SDK callback is posted to the view's message queue, so marker work runs on the view's
     * thread; coming online, joining and opening sharing all add a pin, while going offline,
     * leaving and closing sharing all remove it.
     */
    private class NaviImCallback extends SafeImCallback {
        @Override
        public void onMemberOnline(IUser user, int state, int role, IRoom room) {
            post(() -> onAddUserMarker(user));
        }

        @Override
        public void onMemberJoined(IUser user, int state, int role, IRoom room) {
            post(() -> onAddUserMarker(user));
        }

        @Override
        public void onMemberOpenLocationShare(IUser user) {
            post(() -> onAddUserMarker(user));
        }

        @Override
        public void onMemberOffline(IUser user, int state, int role, IRoom room) {
            post(() -> onRemoveUserMarker(user));
        }

        @Override
        public void onMemberLeft(IUser user, int state, int role, IRoom room) {
            post(() -> onRemoveUserMarker(user));
        }

        @Override
        public void onMemberCloseLocationShare(IUser user) {
            post(() -> onRemoveUserMarker(user));
        }

        @Override
        public void onLocation(IUser user, String address, double latitude, double longitude) {
            post(() -> onUpdateUserMarker(user));
        }

        @Override
        public void onRoomAroundResp(IResult result, IRoomAroundInfo info) {
            post(() -> {
                // A failed or missing result clears the around pins instead of leaving stale ones.
                if (result != null && result.isOk()) {
                    MirrorNaviMap.this.onRoomAroundResp(info);
                } else {
                    MirrorNaviMap.this.onRoomAroundRespError();
                }
            });
        }

        @Override
        public void onSelfOnline(IResult result, IRoom room, int code) {
            if (result != null && result.isOk()) {
                // After a successful reconnect the room's pins are rebuilt without moving the
                // camera (hasMove false).
                post(() -> joinRoom(false));
            }
        }

        @Override
        public void onSelfOffline(IResult result, boolean abnormal) {
            // Always passes true, so the helper's pins are removed on any offline notice.
            post(() -> MirrorNaviMap.this.onSelfOffline(true));
        }

        @Override
        public void onSelfKickedNtf() {
            post(MirrorNaviMap.this::onSelfKickedNtf);
        }

        @Override
        public void onSelfOpenLocationShare(IResult result, String roomId) {
            // Failed share requests change nothing; opening and closing lead to the same room
            // check.
            if (result != null && result.isOk()) post(() -> onSelfLocationSharingChanged(roomId));
        }

        @Override
        public void onSelfCloseLocationShare(IResult result, String roomId) {
            if (result != null && result.isOk()) post(() -> onSelfLocationSharingChanged(roomId));
        }
    }

    /**
     * Gets a call on map load and on each touch down.
     */
    public interface OnActionListener {
        void onMapAction();
    }
}
