/*
 * Wraps an AMap TextureMapView, built on a MapContextWrapper around the given context, to show
 * markers for chat-room members who share their location. create() must run first: it calls
 * onCreate, fetches aMap and installs a one-time custom renderer that sets surfaceCreated and
 * tells the OnActionListener when the first GL surface appears. When getContext() is not an
 * Activity, create() also registers an IM callback with ImDispatcher and a UserMarkerHelper with
 * MirrorTalkActionManager. IM events reach the inner _SafeImCallback, which routes them to the
 * IMirrorTalkieAction methods; these check the current room and forward to userMarkerHelper.
 * destroy() undoes those registrations, clears the map and detaches the view from its parent.
 */
package net.fennora.sytaren.navi.virtual;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CustomRenderer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.MapContextWrapper;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.layer.INaviLayer;
import net.fennora.sytaren.navi.layer.MirrorTalkActionManager;
import net.fennora.sytaren.navi.layer.helper.IMirrorTalkieAction;
import net.fennora.sytaren.navi.layer.helper.MirrorImHelper;
import net.fennora.sytaren.navi.layer.helper.UserMarkerHelper;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.utils.L;

public class VirtualMap extends TextureMapView implements INaviLayer, IMirrorTalkieAction {
    private AMap aMap;
    private OnActionListener actionListener;
    /**
     * Set inside the renderer callback and read in destroy(), which can run on different threads,
     * so an AtomicBoolean is used.
     */
    private final AtomicBoolean surfaceCreated = new AtomicBoolean(false);

    public VirtualMap(Context context) {
        this(context, null);
    }

    public VirtualMap(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualMap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(new MapContextWrapper(context), attrs, defStyleAttr);
    }

    /**
     * Must be called before getAMap(), move2Current() or any marker work, because aMap and
     * userMarkerHelper stay null until here.
     */
    public void create(Bundle bundle) {
        super.onCreate(bundle);
        L.d("VirtualMap", Thread.currentThread() + " onCreate(@" + this.hashCode() + ")");
        // Existing callback and helper instances are kept if create() runs again, so the helper is
        // added to MirrorTalkActionManager only once.
        if (!(getContext() instanceof Activity)) {
            if (imCallback == null) {
                imCallback = new _SafeImCallback();
            }
            ImDispatcher.get().registeImCallback(imCallback);
            if (userMarkerHelper == null) {
                userMarkerHelper = new UserMarkerHelper();
                userMarkerHelper.setCurrentDriver(this);
                MirrorTalkActionManager.getInstance().addMirrorTalkieAction(userMarkerHelper, "MapLoad_VirtualMap");
            }
        }

        this.aMap = getMap();
        // The renderer serves only to detect when the first surface is created; the other
        // callbacks are left empty on purpose.
        this.aMap.setCustomRenderer(new CustomRenderer() {
            @Override
            public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
                surfaceCreated.set(true);
                // Unhooks itself right away, so later surface re-creations neither set the flag
                // again nor notify the listener a second time.
                aMap.setCustomRenderer(null);
                L.d("VirtualMap", Thread.currentThread() + ", id:" + Thread.currentThread().getId() + ", " + "onSurfaceCreated(@" + VirtualMap.this.hashCode() + ")");
                // post() hands the listener call to the view's UI message queue instead of running
                // it on the renderer's callback thread.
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

            @Override
            public void OnMapReferencechanged() {

            }
        });
    }

    /**
     * The logged cost covers only super.onDestroy(); the cleanup that follows is not timed.
     */
    public void destroy() {
        long start = System.currentTimeMillis();
        super.onDestroy();
        L.d("VirtualMap", String.format("%s --> onDestroy(@%s) surfaceCreated:%s cost:%s",
                Thread.currentThread(), hashCode(), surfaceCreated.get(), System.currentTimeMillis() - start));
        // aMap is null if create() was never called, so clearing is skipped in that case.
        if (aMap != null) {
            aMap.setCustomRenderer(null);
            aMap.clear();
        }
        if (imCallback != null) {
            ImDispatcher.get().unRegisteImCallback(imCallback);
            imCallback = null;
        }
        // The helper is unregistered before its driver is cleared and it is destroyed, so the
        // manager cannot dispatch to a helper that is half torn down.
        if (userMarkerHelper != null) {
            MirrorTalkActionManager.getInstance().removeMirrorTalkieAction(userMarkerHelper);
            userMarkerHelper.setCurrentDriver(null);
            userMarkerHelper.onDestroy();
            userMarkerHelper = null;
        }
        // Detaching from the parent is scheduled through runOnMainThread rather than done inline,
        // so it may happen after destroy() returns.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        });
    }

    /**
     * Reports loaded at all times; surface readiness is signalled through OnActionListener
     * instead.
     */
    @Override
    public boolean isMapLoaded() {
        return true;
    }

    @Override
    public View getMapView() {
        return this;
    }

    public FollowOverlayManager getFollowOverLay() {
        return null;
    }

    @Override
    public AMap getAMap() {
        return aMap;
    }

    /**
     * Builds a "gps" Location from the navigation location in NaviDataManager, copying only
     * latitude, longitude, speed and bearing; returns null when there is no location or it has no
     * coordinate.
     */
    @Override
    public Location getCurrentLocation() {
        AMapNaviLocation location = NaviDataManager.get().getCurrentLocation();
        if (location != null) {
            NaviLatLng latLng = location.getCoord();
            if (latLng != null) {
                Location newLoc = new Location("gps");
                newLoc.setLatitude(latLng.getLatitude());
                newLoc.setLongitude(latLng.getLongitude());
                newLoc.setSpeed(location.getSpeed());
                newLoc.setBearing(location.getBearing());
                return newLoc;
            }
        }
        return null;
    }

    private UserMarkerHelper userMarkerHelper;

    public UserMarkerHelper getUserMarkerHelper() {
        return userMarkerHelper;
    }

    public MirrorImHelper getImHelper() {
        return null;
    }

    /**
     * Rebuilds the markers for the current room and then refreshes them with hasMove; does nothing
     * without a helper (non-Activity contexts only) or a current room.
     */
    public void joinRoom(boolean hasMove) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (userMarkerHelper != null && room != null) {
            userMarkerHelper.resetUserMarker(room, false);
            userMarkerHelper.onMapMarkRefush(hasMove);
        }
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Uses LocationProviderProxy, a different source from getCurrentLocation(), and centres the
     * camera at zoom 17; aMap must already be set by create().
     */
    public void move2Current() {
        LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
        if (locationInfo != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locationInfo.point, 17.0F));
        }
    }

    @Override
    public void onUserListResp() {
    }

    @Override
    public void onRoomAroundResp(IRoomAroundInfo roomAroundInfo) {
        if (userMarkerHelper != null) {
            userMarkerHelper.onRoomAroundResp(roomAroundInfo);
        }
    }

    @Override
    public void onRoomAroundRespError() {
        if (userMarkerHelper != null) {
            userMarkerHelper.onRoomAroundRespError();
        }
    }

    @Override
    public void onNoInRoom() {
    }

    @Override
    public void onNoLogin() {
    }

    /**
     * Clears all user markers; shared by the kicked and offline paths.
     */
    private void remove() {
        if (userMarkerHelper != null) {
            userMarkerHelper.remove();
        }
    }

    @Override
    public void onUpdateRoomMessage(ImMessage imMessage) {
    }

    @Override
    public void onPreSeeAll() {

    }

    @Override
    public void onJoinRoom(IRoom room) {

    }

    @Override
    public void onSelfKickedNtf() {
        remove();
    }

    /**
     * Coming back online rebuilds the markers for the current room, the same way refreshUserMarker
     * does.
     */
    @Override
    public void onSelfOnline(boolean isReconnection) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null && userMarkerHelper != null) {
            userMarkerHelper.resetUserMarker(room, false);
        }
    }

    @Override
    public void onSelfOffline(boolean isOffLine) {
        if (isOffLine) {
            remove();
        }
    }

    /**
     * Acts only when the event's roomId equals the current room's id; for example, a change in
     * room "a" is ignored while the current room is "b".
     */
    @Override
    public void onSelfLocationSharingChanged(String roomId) {
        if (userMarkerHelper != null) {
            IRoom room = ImDispatcher.get().getCurrentRoom();
            if (room != null && room.getId().equals(roomId)) {
                userMarkerHelper.onLocationSharingChanged(room, false);
            }
        }
    }

    /**
     * Add, update and remove all ignore a null user and act only while the current room has
     * location sharing on, so no markers change for a room that is not sharing.
     */
    @Override
    public void onAddUserMarker(IUser user) {
        L.d("VirtualMap", "onAddUserMarker() user:" + user);
        if (userMarkerHelper != null && user != null) {
            IRoom room = ImDispatcher.get().getCurrentRoom();
            if (room != null && room.isLocationSharing()) {
                userMarkerHelper.onAddUser(user);
            }
        }
    }

    @Override
    public void onUpdateUserMarker(IUser user) {
        if (userMarkerHelper != null && user != null) {
            IRoom room = ImDispatcher.get().getCurrentRoom();
            if (room != null && room.isLocationSharing()) {
                userMarkerHelper.onUpdateUser(user);
            }
        }
    }

    @Override
    public void onRemoveUserMarker(IUser user) {
        if (userMarkerHelper != null && user != null) {
            IRoom room = ImDispatcher.get().getCurrentRoom();
            if (room != null && room.isLocationSharing()) {
                userMarkerHelper.onRemoveUser(user);
            }
        }
    }

    private SafeImCallback imCallback;

    /**
     * Turns ImDispatcher events into calls on the enclosing map's IMirrorTalkieAction methods,
     * which then apply their own room and sharing checks.
     */
    private class _SafeImCallback extends SafeImCallback {

        @Override
        public void onMemberOpenLocationShare(IUser user) {
            // The room check here is repeated inside onAddUserMarker, which also requires location
            // sharing to be on.
            IRoom room = ImDispatcher.get().getCurrentRoom();
            if (room != null) {
                onAddUserMarker(user);
            }
        }

        @Override
        public void onMemberOnline(IUser user, int evtId, int onLineNum, IRoom room) {
            // Members coming online and joining are both treated as added markers; going offline,
            // leaving and closing sharing are all treated as removed markers.
            onAddUserMarker(user);
        }

        @Override
        public void onMemberOffline(IUser user, int evtId, int onLineNum, IRoom room) {
            onRemoveUserMarker(user);
        }

        @Override
        public void onMemberJoined(IUser user, int evtId, int onLineNum, IRoom room) {
            onAddUserMarker(user);
        }

        @Override
        public void onMemberCloseLocationShare(IUser user) {
            onRemoveUserMarker(user);
        }

        @Override
        public void onMemberLeft(IUser user, int evtId, int onLineNum, IRoom room) {
            onRemoveUserMarker(user);
        }

        /**
         * Closing and opening own sharing both lead to the same handler, and only when the server
         * result is OK.
         */
        @Override
        public void onSelfCloseLocationShare(IResult response, String roomId) {
            if (response.isOk()) {
                onSelfLocationSharingChanged(roomId);
            }
        }

        @Override
        public void onSelfOpenLocationShare(IResult response, String roomId) {
            if (response.isOk()) {
                onSelfLocationSharingChanged(roomId);
            }
        }

        /**
         * Runs the base handling first, then clears the markers through the enclosing map.
         */
        @Override
        public void onSelfKickedNtf() {
            super.onSelfKickedNtf();
            VirtualMap.this.onSelfKickedNtf();
        }

        @Override
        public void onSelfOffline(IResult response, boolean isOffLine) {
            // An offline event with isOffLine false is ignored, so the markers stay on the map.
            if (isOffLine) {
                VirtualMap.this.onSelfOffline(true);
            }
        }

        @Override
        public void onSelfOnline(IResult response, IRoom room, int onLineNum) {
            if (response.isOk()) {
                // The rebuild is posted to the view's message queue and not run on the callback's
                // thread.
                post(() -> refreshUserMarker(VirtualMap.this));
            }
        }

        @Override
        public void onRoomAroundResp(IResult result, IRoomAroundInfo info) {
            // The base class handles the response first; only a failed result goes on to the
            // helper as an error.
            super.onRoomAroundResp(result, info);
            if (!result.isOk()) {
                VirtualMap.this.onRoomAroundRespError();
            }
        }

        @Override
        public void onLocation(IUser user, String roomId, double lat, double lng) {
            VirtualMap.this.onUpdateUserMarker(user);
        }

        @Override
        public void onLeaveRoom(IResult response, String roomId, String currentRoomId) {
            // Leaving counts as going offline only when the room left is the current one; for
            // example, leaving "r1" while the current room is "r1" clears the markers, but leaving
            // "r2" does not.
            if (response.isOk() && roomId.equals(currentRoomId)) {
                VirtualMap.this.onSelfOffline(true);
            }
        }
    }

    /**
     * Takes the map explicitly so that the posted lambda can rebuild markers for whichever
     * instance scheduled it.
     */
    private static void refreshUserMarker(VirtualMap map) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null && map.userMarkerHelper != null) {
            map.userMarkerHelper.resetUserMarker(room, false);
        }
    }

    /**
     * Implemented by the host to learn when the map's first GL surface has been created; it is
     * called on the view's UI queue.
     */
    public interface OnActionListener {
        void onSurfaceCreated();
    }
}
