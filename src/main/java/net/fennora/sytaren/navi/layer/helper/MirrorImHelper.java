/*
 * Connects the car's map layer to the current talkie room kept by ImDispatcher. The constructor
 * gives UserMarkerHelper the map view, registers it with MirrorTalkActionManager under "AMapLayer"
 * and registers an IM callback, and onDestroy undoes each of these. A member's card opens in two
 * steps: userInfo sends a request and raises waitingUserInfo, then the callback posts
 * showUserDialog once an ok reply with a user arrives. The card's navigate action reaches
 * startRoute, which starts a route only after setCurrentDriver has supplied a driver that has a
 * manager.
 */
package net.fennora.sytaren.navi.layer.helper;

import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.geohash.GeoHash;
import net.fennora.sytaren.geohash.WGS84Point;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.RoomDestination;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorMapView;
import net.fennora.sytaren.navi.layer.MirrorTalkActionManager;
import net.fennora.sytaren.navi.layer.MirrorTalkieMultiUserDialog;
import net.fennora.sytaren.navi.layer.MirrorTalkieUserDialog;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Talkie on the car's map layer: the room members' pins (through UserMarkerHelper), the room's
 * destination, mute, the microphone, and the member cards (one member, or a chooser when several
 * share a pin). Its card's "navigate" starts a route on the current driver's manager.
 */
public class MirrorImHelper {
    /**
     * Used for its context in toasts, to post work to its thread, and as the driver
     * UserMarkerHelper draws on.
     */
    private final MirrorMapView mapView;
    private final UserMarkerHelper userMarkerHelper = new UserMarkerHelper();
    /**
     * Stays null until setCurrentDriver is called and is cleared by onDestroy; while it is null,
     * startRoute does nothing after its location check.
     */
    private MirrorBaseDriver currentDriver;
    /**
     * Lets only replies to this helper's own request open a card; a reply that is not ok, or that
     * has no user, leaves it raised.
     */
    private boolean waitingUserInfo;

    public MirrorImHelper(MirrorMapView mapView) {
        this.mapView = mapView;
        userMarkerHelper.setCurrentDriver(mapView);
        MirrorTalkActionManager.getInstance().addMirrorTalkieAction(userMarkerHelper, "AMapLayer");
        ImDispatcher.get().registeImCallback(imCallback);
    }

    /**
     * Field initialisers run before the constructor body, so this is already assigned when the
     * constructor registers it.
     */
    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onUserInfoResp(IResult result, IUser user) {
            if (waitingUserInfo && result != null && result.isOk() && user != null) {
                waitingUserInfo = false;
                // Cleared before posting so a second reply cannot open a second card; the post
                // builds the dialog on the map view's thread.
                mapView.post(() -> showUserDialog(user));
            }
        }
    };

    public void setCurrentDriver(MirrorBaseDriver driver) {
        this.currentDriver = driver;
    }

    /** Rebuilds the member pins of the current room (after the map loaded or the room changed). */
    public void resetTalkie() {
        resetUserMarker(ImDispatcher.get().getCurrentRoom());
    }

    /**
     * A null room takes every pin off; otherwise the pins are rebuilt for that room.
     */
    public void resetUserMarker(IRoom room) {
        if (room == null) {
            userMarkerHelper.remove();
        } else {
            userMarkerHelper.resetUserMarker(room, false);
        }
    }

    public void removeUserMaker() {
        userMarkerHelper.remove();
    }

    public List<IUser> onMarkerClick(Marker marker) {
        return userMarkerHelper.onMarkerClick(marker);
    }

    public void onSeeAllClick() {
        userMarkerHelper.onSeeAllClick(true);
    }

    public void gMute() {
        ImDispatcher.get().gMute();
    }

    public void unGMute() {
        ImDispatcher.get().gUnmute();
    }

    public void onGMuteClick() {
        // A missing store counts as not muted, so the click then mutes.
        if (ImDispatcher.get().getStore() != null && ImDispatcher.get().getStore().isGMute()) {
            unGMute();
        } else {
            gMute();
        }
    }

    /** Asks to speak in the room (the car's talk key does the same). */
    public void onMicrophoneClick() {
        // The checks run in order (login, then being in a room and online, then network), and the
        // first one that fails shows its toast and stops.
        if (!SpUtil.isOnLogin(mapView.getContext())) {
            MToast.show(mapView.getContext(), R.string.please_pre_login);
            return;
        }
        if (ImDispatcher.get().getCurrentRoom() == null || !ImDispatcher.get().isSelfOnline()) {
            MToast.show(mapView.getContext(), R.string.current_not_in_room);
            return;
        }
        if (!NetUtils.isOpenNetWork(mapView.getContext())) {
            MToast.show(mapView.getContext(), R.string.stander_network_avoid);
            return;
        }
        ImDispatcher.get().reqSpeak(2);
    }

    /** The room's destination (the room keeps it as a geohash), or null. */
    public RoomDestination getRoomEndLocation() {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room == null || TextUtils.isEmpty(room.getDestLocation())) {
            return null;
        }
        // The decoded latitude and longitude go into LatLng unchanged; a geohash that does not
        // decode gives null.
        WGS84Point point = GeoHash.getCoordinate(room.getDestLocation());
        if (point == null) {
            return null;
        }
        RoomDestination destination = new RoomDestination();
        destination.setName(room.getDestName());
        destination.setDistrict(room.getDestDistrict());
        destination.setPoint(new LatLng(point.getLatitude(), point.getLongitude()));
        return destination;
    }

    /** Asks the server for the member's details; the card opens with the answer. */
    public void userInfo(IUser user) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (user == null || room == null) return;
        // Raised before the request goes out so that a reply coming back quickly is not ignored.
        waitingUserInfo = true;
        ImDispatcher.get().userInfo(user.getId(), room.getId());
    }

    public void showMultiUserDialog(List<IUser> users) {
        // The factory can return null, and then no chooser is shown; picking a member goes through
        // userInfo, so that member's card opens only after the server answers.
        MirrorTalkieMultiUserDialog dialog = DialogFactory.createMapDialog(MirrorTalkieMultiUserDialog.class);
        if (dialog == null) return;
        dialog.setOnActionListener(new MirrorTalkieMultiUserDialog.OnActionListener() {
            @Override
            public void onItemClick(IUser user) {
                userInfo(user);
            }
        });
        dialog.setUsers(users);
        dialog.show();
    }

    private void showUserDialog(IUser user) {
        MirrorTalkieUserDialog dialog = DialogFactory.createMapDialog(MirrorTalkieUserDialog.class);
        if (dialog == null) return;
        dialog.setUser(user);
        dialog.setActionListener(this::startRoute);
        dialog.show();
    }

    private void startRoute(NaviLatLng end) {
        LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
        if (location == null || location.naviPoint == null) {
            MToast.show(mapView.getContext(), R.string.current_location_has_failure);
            return;
        }
        // Read once into a local so the null check and the call use the same driver; the bundle
        // keys match the ones MirrorDestinationModel uses for a route.
        MirrorBaseDriver driver = currentDriver;
        if (driver != null && driver.getDriverManager() != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("ROUTE_START", location.naviPoint);
            bundle.putParcelable("ROUTE_END", end);
            driver.getDriverManager().add(new MirrorRouteDriver(), bundle);
        }
    }

    public void onDestroy() {
        // Unregistering first stops a late reply from posting a card once the helper has been torn
        // down.
        ImDispatcher.get().unRegisteImCallback(imCallback);
        MirrorTalkActionManager.getInstance().removeMirrorTalkieAction(userMarkerHelper);
        userMarkerHelper.setCurrentDriver(null);
        userMarkerHelper.onDestroy();
        currentDriver = null;
    }
}
