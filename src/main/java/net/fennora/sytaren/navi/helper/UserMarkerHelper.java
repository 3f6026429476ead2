/*
 * Shows the talkie room's members on an AMap map: member pins are kept in userMarkers by user id,
 * and group ("around") pins are rebuilt from each server reply in aroundMarkers. initOnlineUser
 * clears both sets, then either fills member pins from the room's online users (private room) or
 * asks ImDispatcher for around data (public room), whose answer later reaches onRoomAroundResp.
 * The add, update and remove events edit userMarkers. onMarkerClick maps a tapped marker back to
 * its users. onSeeAllClick frames every pin plus the car position taken from IMarkerAction.
 */
package net.fennora.sytaren.navi.helper;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.model.AMapNaviLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundData;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.helper.bean.ImUserMarker;
import net.fennora.sytaren.navi.layer.helper.AroundMarker;

/**
 * Pins of the talkie room's members on a phone map. In a private group every member who shares
 * the location has an own pin; in a public channel the server's groups (around points) are shown.
 * Members without a valid position get no pin.
 */
public class UserMarkerHelper {
    protected final Context context;
    protected final AMap aMap;
    protected final IMarkerAction markerAction;
    /**
     * Keyed by user id, so a second add or a location update for the same member reuses its pin
     * instead of stacking a new one.
     */
    private final Map<String, ImUserMarker> userMarkers = new LinkedHashMap<>();
    private final List<AroundMarker> aroundMarkers = new ArrayList<>();
    /**
     * The room from the last initOnlineUser call; onAddUser checks its type and onRoomAroundResp
     * compares its id with each reply.
     */
    private IRoom room;

    public UserMarkerHelper(Context context, AMap aMap, IMarkerAction markerAction) {
        this.context = context;
        this.aMap = aMap;
        this.markerAction = markerAction;
    }

    /**
     * A value of 0 on either axis counts as no position, so lat 31.2 with lng 0 fails, as does lat
     * 91 or lng -181.
     */
    static boolean isValidLocation(IUser user) {
        if (user == null) return false;
        double lat = user.getLatitude(), lng = user.getLongitude();
        return lat != 0 && lng != 0 && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    /** Shows the room's online members (private) or asks for its groups (public); seeAll then frames them. */
    public void initOnlineUser(IRoom room, boolean seeAll) {
        // Clearing first means a room switch, or a room with sharing off or null, leaves no pins
        // from before.
        onDriverRemove();
        this.room = room;
        if (room == null || !room.isLocationSharing()) return;
        if (room.isPublicType()) {
            // The zoom is cast down to an int (13.7 becomes 13); seeAll is ignored here because
            // the pins only arrive with the reply.
            ImDispatcher.get().roomAllAround(room.getId(), 0, 0, (int) aMap.getCameraPosition().zoom);
        } else {
            for (IUser user : room.getOnlineUsers()) {
                onAddUser(user);
            }
            if (seeAll) onSeeAllClick();
        }
    }

    public void onAddUser(IUser user) {
        // Public rooms only show around pins, so members are never pinned one by one there; with
        // no room set, valid members are still added.
        if (!isValidLocation(user) || user.isSelf() || (room != null && room.isPublicType())) return;
        ImUserMarker marker = userMarkers.get(user.getId());
        if (marker == null) {
            marker = new ImUserMarker(context, user);
            userMarkers.put(user.getId(), marker);
        } else {
            // add2Map runs for a new pin and for an existing one alike.
            marker.setUser(user);
        }
        marker.add2Map(aMap);
    }

    public void onUserUpdateLocation(IUser user) {
        // A member first seen through a location update gets a pin here.
        onAddUser(user);
    }

    public void onRemoveUser(IUser user) {
        if (user == null) return;
        // Removed from the map before destroy, so later clicks and see-all no longer find it.
        ImUserMarker marker = userMarkers.remove(user.getId());
        if (marker != null) marker.destroy();
    }

    /**
     * Returns a one-element list for a member pin, the group's users for an around pin, or null
     * for any other marker; member pins are checked first.
     */
    public List<IUser> onMarkerClick(Marker marker) {
        if (marker == null) return null;
        for (ImUserMarker userMarker : userMarkers.values()) {
            if (marker.equals(userMarker.getMarker())) {
                List<IUser> users = new ArrayList<>();
                users.add(userMarker.getUser());
                return users;
            }
        }
        for (AroundMarker aroundMarker : aroundMarkers) {
            if (marker.equals(aroundMarker.getMarker())) {
                return aroundMarker.getUsers();
            }
        }
        return null;
    }

    public void onRoomAroundResp(IRoomAroundInfo info) {
        // Old around pins go before the reply is checked, so a reply for another room or without
        // data still clears them.
        for (AroundMarker marker : aroundMarkers) marker.remove();
        aroundMarkers.clear();
        if (info == null || info.getData() == null || room == null || !room.getId().equals(info.getRoomId())) return;
        for (IRoomAroundData data : info.getData()) {
            AroundMarker marker = new AroundMarker(context, data.getLatitude(), data.getLongitude(), data.getNumber());
            marker.setUser(data.getUser());
            marker.add2Map(aMap);
            aroundMarkers.add(marker);
        }
    }

    public void onRoomAroundRespError() {
        for (AroundMarker marker : aroundMarkers) marker.remove();
        aroundMarkers.clear();
    }

    /** Sharing switched: pins are shown again from the room (or removed when it stopped). */
    public void onRoomLocationSharingChange(IRoom room) {
        // Re-runs the whole setup without framing, then reports whether sharing is now on (false
        // when room is null).
        initOnlineUser(room, false);
        if (markerAction != null) {
            markerAction.onRoomLocationSharingChange(room != null && room.isLocationSharing());
        }
    }

    /** Moves the camera so the car and every member pin are in view. */
    public void onSeeAllClick() {
        // Each included point raises count, and only points that exist are included.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int count = 0;
        for (ImUserMarker marker : userMarkers.values()) {
            LatLng position = marker.getPosition();
            if (position != null) {
                builder.include(position);
                count++;
            }
        }
        for (AroundMarker marker : aroundMarkers) {
            if (marker.getMarker() != null) {
                builder.include(marker.getMarker().getPosition());
                count++;
            }
        }
        AMapNaviLocation location = markerAction != null ? markerAction.getCurrentLocation() : null;
        if (location != null && location.getCoord() != null) {
            builder.include(new LatLng(location.getCoord().getLatitude(), location.getCoord().getLongitude()));
            count++;
        }
        // With fewer than two points, for example only the car, no bounds can be framed and the
        // camera stays put.
        if (count < 2) return;
        if (markerAction != null) markerAction.onPreSeeAll();
        // The 120 is the padding around the bounds; onZoomInFinish gets the zoom the animation
        // ended at, and a cancelled animation reports nothing.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 120), new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (markerAction != null) markerAction.onZoomInFinish(aMap.getCameraPosition().zoom);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /** Removes every pin (the scene goes away or the room was left). */
    public void onDriverRemove() {
        for (ImUserMarker marker : userMarkers.values()) marker.destroy();
        userMarkers.clear();
        // Around pins are cleared through the same path as a failed reply.
        onRoomAroundRespError();
    }

    public void onDestroy() {
        onDriverRemove();
        // With room null, a late around reply fails the room check and adds nothing.
        room = null;
    }
}
