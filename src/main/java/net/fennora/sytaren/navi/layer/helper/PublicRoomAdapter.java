/*
 * Shows public room members from server-side aggregates instead of a local user list.
 * requestAroundData sends either a whole-room query or a query for the four visible map corners
 * through ImDispatcher, together with zoom, speed and bearing. The reply arrives in
 * onRoomAroundResp, which replaces all markers and, for whole-room replies, moves the camera.
 * Camera stops and refresh calls go through a 2000 ms debounce on MSG_AROUND_TIME, which the base
 * handler turns into a visible-area request. remove clears the drawn markers along with the base
 * handler and camera state.
 */
package net.fennora.sytaren.navi.layer.helper;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundData;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.utils.MapUtil;

public class PublicRoomAdapter extends RoomAdapter {

    /**
     * Markers from the latest reply; every remove empties them, so each reply starts from nothing.
     */
    private Set<AroundMarker> aroundMarkers;

    PublicRoomAdapter(IMirrorTalkieAction driver) {
        super(driver);
        this.aroundMarkers = Collections.synchronizedSet(new HashSet<AroundMarker>());
    }


    /**
     * Zoom is truncated, so a camera at 14.7 sends level 14, and without a camera position the
     * level is 0. Without a current location, speed and bearing are sent as 0.
     */
    private void requestAroundData(boolean showAll) {
        AMap aMap = mAMap;
        CameraPosition cameraPosition = aMap.getCameraPosition();
        int level = cameraPosition != null ? (int) cameraPosition.zoom : 0;
        Location location = getCurrentLocation();
        float speed = 0, direction = 0;
        if (location != null) {
            // Location.getSpeed already reports m/s, so it is sent as is.
            speed = location.getSpeed();
            direction = location.getBearing();
        }
        // A whole-room query needs no screen geometry.
        if (showAll) {
            ImDispatcher.get().roomAllAround(room.getId(), speed, direction, level);
        } else {
            View mapView = vMapView;
            if (mapView != null) {
                int w = mapView.getWidth(), h = mapView.getHeight();
                // Skips the request while the map view has no size, since all four corners would
                // then map to the same screen point.
                if (w != 0 && h != 0) {
                    Projection proj = aMap.getProjection();
                    // Corners go to MapUtil.getScreenRectPoint in the order bottom-left,
                    // bottom-right, top-right, top-left.
                    LatLng lb = proj.fromScreenLocation(new Point(0, h));
                    LatLng rb = proj.fromScreenLocation(new Point(w, h));
                    LatLng rt = proj.fromScreenLocation(new Point(w, 0));
                    LatLng lt = proj.fromScreenLocation(new Point(0, 0));
                    String[] points = MapUtil.getScreenRectPoint(lb, rb, rt, lt);
                    ImDispatcher.get().roomAround(room.getId(), speed, direction, points, level);
                }
            }
        }
    }

    @Override
    void onSeeAllClick2(boolean callback) {
        // See-all always asks for the whole room, whether or not the call is a callback.
        requestAroundData(true);
    }

    @Override
    void onAroundUpdate(boolean showAll) {
        requestAroundData(showAll);
    }

    @Override
    public void init(IRoom room, boolean showAll) {
        super.init(room, showAll);
        // Resets markers, pending messages and the camera listener before the first request; the
        // listener is attached again only after a reply arrives.
        remove();
        requestAroundData(showAll);
    }

    @Override
    List<IUser> onMarkerClick(Marker marker) {
        for (AroundMarker aroundMarker : aroundMarkers) {
            Marker m = aroundMarker.getMarker();
            if (m == null) continue;
            if (m.equals(marker)) {
                return aroundMarker.getUsers();
            }
        }
        return null;
    }

    @Override
    void refresh() {
        // Debounces requests by dropping any pending one. A new request then goes out at once when
        // more than 2000 ms have passed since the last accepted reply, and 2000 ms from now
        // otherwise. A refresh 500 ms after a reply therefore sends at 2500 ms, and a burst of
        // camera stops collapses into one request.
        if (mHandler != null) {
            if (mHandler.hasMessages(Handler.MSG_AROUND_TIME)) {
                mHandler.removeMessages(Handler.MSG_AROUND_TIME);
            }
            if (System.currentTimeMillis() - mPreUpdateTime > 2000) {
                mHandler.sendEmptyMessage(Handler.MSG_AROUND_TIME);
            } else {
                mHandler.sendEmptyMessageDelayed(Handler.MSG_AROUND_TIME, 2000);
            }
        }
    }

    @Override
    public void remove() {
        super.remove();
        for (AroundMarker aroundMarker : aroundMarkers) {
            if (aroundMarker == null) continue;
            aroundMarker.remove();
        }
        aroundMarkers.clear();
    }

    @Override
    void onRoomAroundResp(IRoomAroundInfo around) {
        // Markers are cleared before the room check, so a null reply or a reply for another room
        // also leaves no markers.
        remove();
        if (around != null && room.getId().equals(around.getRoomId())) {
            final List<IRoomAroundData> aroundData = around.getData();
            LatLngBounds userBounds = null;
            if (aroundData != null && !aroundData.isEmpty()) {
                LatLngBounds.Builder userBuilder = null;
                // Member bounds are built only for whole-room replies with at least two points.
                if (around.isAll() && aroundData.size() >= 2) {
                    userBuilder = new LatLngBounds.Builder();
                }
                for (IRoomAroundData data : aroundData) {
                    // Each item becomes one marker at its coordinates showing its count, with its
                    // user attached for clicks.
                    AroundMarker marker = new AroundMarker(mDriver.getContext(), data.getLatitude(), data.getLongitude(), data.getNumber());
                    marker.setUser(data.getUser());
                    marker.add2Map(mAMap);
                    aroundMarkers.add(marker);
                    if (userBuilder != null) {
                        LatLng latLng = new LatLng(data.getLatitude(), data.getLongitude());
                        userBuilder.include(latLng);
                    }
                }
                if (userBuilder != null) {
                    userBounds = userBuilder.build();
                }
            }
            // Whole-room replies fit the camera to the server's min and max corners plus the
            // current location, combined with the member bounds by MapUtil.getDisplayBounds; the
            // camera stays where it is when that returns null.
            if (around.isAll()) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng latLngMax = new LatLng(around.getMaxLat(), around.getMaxLon());
                LatLng latLngMin = new LatLng(around.getMinLat(), around.getMinLon());
                builder.include(latLngMax);
                builder.include(latLngMin);
                Location location = getCurrentLocation();
                if (location != null) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    builder.include(latLng).build();
                }
                mDriver.onPreSeeAll();
                LatLngBounds resultBounds = MapUtil.getDisplayBounds(builder.build(), userBounds);
                if (resultBounds != null) {
                    Rect padding = getMapPadding();
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBoundsRect(resultBounds, padding.left, padding.right, padding.top, padding.bottom);
                    mAMap.moveCamera(cu);
                }
            }
            // Attaches the camera listener 200 ms later if it is not attached; the remove at the
            // top of this method detaches it on every reply.
            if (mHandler != null && !isSetCameraChangeListener)
                mHandler.sendEmptyMessageDelayed(Handler.MSG_SET_CAMERA_LISTENER, 200);
            // Reference time for the debounce in refresh; only replies for this room update it.
            mPreUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    void onRoomAroundRespError() {
        // On error the markers go, and another visible-area request is scheduled one report
        // interval later; an interval of 0 stops this polling.
        remove();
        if (mHandler != null && UPDATE_MARKER_INTERVAL_TIME != 0 && !mHandler.hasMessages(Handler.MSG_AROUND_TIME)) {
            mHandler.sendEmptyMessageDelayed(Handler.MSG_AROUND_TIME, UPDATE_MARKER_INTERVAL_TIME);
        }
    }
}
