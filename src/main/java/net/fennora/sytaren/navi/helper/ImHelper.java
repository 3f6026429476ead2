/*
 * Links the IM dispatcher to whichever map scene is current. One registered callback turns IM
 * events into calls on that scene and into changes to a per-member marker map. Each callback
 * defers its work with mapView.post, and the scene is looked up only when the posted work runs.
 * The scenes call the public methods in the other direction, to read room state, draw pins and the
 * room destination, or start talkie requests whose answers come back through the same callback.
 * The constructor registers the callback and onDestroy unregisters it. The paused flag, set by the
 * activity pause and resume hooks, stops member pins from being added in between.
 */
package net.fennora.sytaren.navi.helper;

import android.text.TextUtils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.geohash.GeoHash;
import net.fennora.sytaren.geohash.WGS84Point;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.im.utils.UserInfoCardshower;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.dialog.TalkieMultiUserDialog;
import net.fennora.sytaren.navi.dialog.TalkieShareDialog;
import net.fennora.sytaren.navi.driver.BaseMapDriver;
import net.fennora.sytaren.navi.driver.bean.RoomDestination;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.helper.bean.ImUserMarker;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Talkie on the phone map (NewMapView): passes the IM events on to the scene on top (room name,
 * members, mute, speaking member ...), draws the sharing members and the room's destination, and
 * runs the talkie actions of the scenes (speak, mute, join, share, set the room's destination).
 */
public class ImHelper extends BaseMapHelper {
    /**
     * Member pins keyed by user id, so there is at most one pin per user. A later location update
     * reuses the existing pin instead of adding a second one.
     */
    private final Map<String, ImUserMarker> userMarkers = new HashMap<>();
    private Marker roomDestinationMarker;
    /**
     * Set by showUserDialog and cleared by the first successful user-info answer. Info answers
     * that nobody asked for through showUserDialog are therefore not passed to the scene.
     */
    private boolean waitingUserInfo;
    /**
     * While true, addUserMarker draws nothing. onHomeActivityResume clears the flag and redraws
     * every pin from the room.
     */
    private boolean paused;

    public ImHelper(NewMapView mapView) {
        super(mapView);
        // Field initializers run before the constructor body, so imCallback is already built when
        // it is registered here.
        ImDispatcher.get().registeImCallback(imCallback);
    }

    /**
     * Each handler only posts its work onto the map view's queue. Scene and marker updates
     * therefore run on the view's UI thread, in the order the events arrived.
     */
    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onSelfOnline(IResult result, IRoom room, int code) {
            post(driver -> {
                // A null room is reported as type 0.
                driver.onSelfOnline(room != null ? room.getType() : 0);
                driver.onJoinRoomResp();
            });
        }

        @Override
        public void onSelfOffline(IResult result, boolean abnormal) {
            post(driver -> driver.onSelfOffline(true));
            // Pin removal is posted directly rather than through post(DriverAction). The pins are
            // therefore cleared even when no scene is set.
            mapView.post(ImHelper.this::removeUserMarkers);
        }

        @Override
        public void onSelfKickedNtf() {
            post(BaseMapDriver::onSelfKickedNtf);
            mapView.post(ImHelper.this::removeUserMarkers);
        }

        @Override
        public void onRoomNameChanged(IResult result, IRoom room, String roomName, IUser owner) {
            post(driver -> driver.onUpdateRoomName(roomName));
        }

        @Override
        public void onRoomDestinationChanged(IResult result, IRoom room, String province, String city, String address, IUser owner) {
            post(driver -> {
                IRoom current = ImDispatcher.get().getCurrentRoom();
                // Visibility is decided from the dispatcher's current room destination, not from
                // the event arguments, so it matches what getRoomEndLocation would return.
                driver.onCheckRoomDestinationVisibility(current != null && !TextUtils.isEmpty(current.getDestLocation()));
            });
        }

        @Override
        public void onChangeRoomDestinationFinish(IResult result) {
            post(driver -> {
                if (result != null && result.isOk()) {
                    driver.onChangeRoomDestinationSuccess();
                } else {
                    // A null result is reported with error code -1.
                    driver.onChangeRoomDestinationFailure(result != null ? result.errCode : -1);
                }
            });
        }

        @Override
        public void onMemberJoined(IUser user, int state, int role, IRoom room) {
            post(driver -> {
                // A null room is passed on as a null member-count text.
                driver.onUpdateRoomMember(room != null ? room.getFormatMemberSize() : null);
                driver.onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_JOIN, user));
            });
        }

        @Override
        public void onMemberLeft(IUser user, int state, int role, IRoom room) {
            post(driver -> {
                driver.onUpdateRoomMember(room != null ? room.getFormatMemberSize() : null);
                driver.onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_LEAVE, user));
            });
            // The leaving member's pin is dropped. Any other member's pin stays.
            mapView.post(() -> removeUserMarker(user));
        }

        @Override
        public void onMemberOnline(IUser user, int state, int role, IRoom room) {
            post(driver -> driver.onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_ONLINE, user)));
            // Coming online only requests a pin. addUserMarker still skips the member unless the
            // room shares locations and the member has nonzero coordinates.
            mapView.post(() -> addUserMarker(user));
        }

        @Override
        public void onMemberOffline(IUser user, int state, int role, IRoom room) {
            mapView.post(() -> removeUserMarker(user));
        }

        @Override
        public void onLocation(IUser user, String address, double latitude, double longitude) {
            // Each location report goes through addUserMarker, which moves an existing pin rather
            // than creating a new one.
            mapView.post(() -> addUserMarker(user));
        }

        @Override
        public void onMemberCloseLocationShare(IUser user) {
            mapView.post(() -> removeUserMarker(user));
        }

        @Override
        public void onSelfOpenLocationShare(IResult result, String who) {
            post(driver -> driver.onRoomLocationSharingChange(true));
        }

        @Override
        public void onSelfCloseLocationShare(IResult result, String who) {
            post(driver -> driver.onRoomLocationSharingChange(false));
            // When we stop sharing our own location, every member pin is removed, not just one.
            mapView.post(ImHelper.this::removeUserMarkers);
        }

        @Override
        public void onGMuteResp(IResult result) {
            post(driver -> driver.onUpdateGMute(true, true));
        }

        @Override
        public void onGUnmuteResp(IResult result) {
            post(driver -> driver.onUpdateGMute(false, true));
        }

        @Override
        public void onRoomUserListResp(IResult result, List<IUser> users, net.fennora.sytaren.im.bean.Pagination pagination) {
            post(BaseMapDriver::onUserListResp);
        }

        @Override
        public void onUserInfoResp(IResult result, IUser user) {
            // The flag is cleared only on a successful, non-null answer. A failed answer leaves it
            // set, so a later successful answer is still delivered.
            if (waitingUserInfo && result != null && result.isOk() && user != null) {
                waitingUserInfo = false;
                post(driver -> driver.onUserInfoResp(user));
            }
        }

        @Override
        public void onPreReqSpeak(int type, int way) {
            // The scene receives state 1 when the request starts, then 2 if the answer reports
            // success, or 0 on failure and on onStopSpeak.
            post(driver -> driver.onUpdateMicrophoneState(1));
        }

        @Override
        public void onReqSpeakResp(IResult result, int way, boolean success, String roomId, String speaker, int executionId, int socketAddr, int userId) {
            post(driver -> driver.onUpdateMicrophoneState(success ? 2 : 0));
        }

        @Override
        public void onStopSpeak(IResult result) {
            post(driver -> driver.onUpdateMicrophoneState(0));
        }
    };

    private interface DriverAction {
        void run(BaseMapDriver driver);
    }

    /**
     * Reads currentDriver when the queued task runs, not when it is posted. The action therefore
     * reaches the scene that is current at that moment, and is dropped if none is set.
     */
    private void post(DriverAction action) {
        mapView.post(() -> {
            BaseMapDriver driver = currentDriver;
            if (driver != null) action.run(driver);
        });
    }

    public IRoom getCurrentRoom() {
        return ImDispatcher.get().getCurrentRoom();
    }

    public boolean isSelfOnline() {
        return ImDispatcher.get().isSelfOnline();
    }

    public List<IRoomSnapshot> getAllRooms() {
        return ImDispatcher.get().getAllRooms();
    }

    /** Tells the scene on top the whole talkie state (room, members, mute), or that there is none. */
    public void getTalkBackData2CallBack(boolean withMute) {
        BaseMapDriver driver = currentDriver;
        if (driver == null) return;
        if (!SpUtil.isOnLogin(getContext())) {
            driver.onNoLogin();
            return;
        }
        IRoom room = getCurrentRoom();
        if (room == null) {
            driver.onNoJoinRoom();
            return;
        }
        IUser self = room.getSelf();
        driver.onJoinRoom(self != null && self.isOwner());
        driver.onUpdateRoomName(room.getName());
        driver.onUpdateRoomid(room.getId());
        driver.onUpdateRoomMember(room.getFormatMemberSize());
        driver.onCheckRoomDestinationVisibility(!TextUtils.isEmpty(room.getDestLocation()));
        if (withMute && ImDispatcher.get().getStore() != null) {
            driver.onUpdateGMute(ImDispatcher.get().getStore().isGMute(), false);
        }
    }

    /** Draws the pins of the members who share their location (refresh after a room change). */
    public void onDriverGetShareLocationUserIcon2Callback(boolean refresh) {
        IRoom room = getCurrentRoom();
        // Clearing happens before the room check, so a refresh with no room, or with sharing off,
        // still removes every pin.
        if (refresh) removeUserMarkers();
        if (room == null || !room.isLocationSharing()) return;
        for (IUser user : room.getOnlineUsers()) {
            addUserMarker(user);
        }
    }

    private void addUserMarker(IUser user) {
        // A zero latitude or longitude counts as having no position. Our own user is never pinned.
        if (paused || user == null || user.isSelf() || user.getLatitude() == 0 || user.getLongitude() == 0) return;
        IRoom room = getCurrentRoom();
        if (room == null || !room.isLocationSharing()) return;
        // New members get a pin built from the user. Known members get their user replaced. In
        // both cases add2Map is called again, so the pin reflects the latest user data.
        ImUserMarker marker = userMarkers.get(user.getId());
        if (marker == null) {
            marker = new ImUserMarker(getContext(), user);
            userMarkers.put(user.getId(), marker);
        } else {
            marker.setUser(user);
        }
        marker.add2Map(mapView.getMap());
    }

    private void removeUserMarker(IUser user) {
        if (user == null) return;
        ImUserMarker marker = userMarkers.remove(user.getId());
        if (marker != null) marker.destroy();
    }

    private void removeUserMarkers() {
        for (ImUserMarker marker : userMarkers.values()) marker.destroy();
        userMarkers.clear();
    }

    /**
     * Returns a one-element list holding the member whose pin was tapped. Returns null when the
     * marker is not one of the member pins, so the caller can treat it as some other marker.
     */
    public List<IUser> onMarkerClick(Marker marker) {
        if (marker == null) return null;
        for (ImUserMarker userMarker : userMarkers.values()) {
            if (marker.equals(userMarker.getMarker())) {
                List<IUser> users = new java.util.ArrayList<>();
                users.add(userMarker.getUser());
                return users;
            }
        }
        return null;
    }

    /** Moves the camera so every member pin is in view. */
    public void onSeeAllClick() {
        com.amap.api.maps.model.LatLngBounds.Builder builder = new com.amap.api.maps.model.LatLngBounds.Builder();
        int count = 0;
        // Only pins that have a position count toward the bounds. If none do, a toast asks the
        // user to open location sharing, and the camera stays where it is.
        for (ImUserMarker marker : userMarkers.values()) {
            if (marker.getPosition() != null) {
                builder.include(marker.getPosition());
                count++;
            }
        }
        if (count == 0) {
            CToast.show(R.string.open_location_share_can_look_friend);
            return;
        }
        // The scene is told before the camera starts moving. The zoom level it ends at is reported
        // separately.
        if (currentDriver != null) currentDriver.onPreSeeAll();
        // Passes 150 as the padding argument of newLatLngBounds.
        mapView.getMap().animateCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
    }

    /** The room's destination (the room keeps it as a geohash), or null. */
    public RoomDestination getRoomEndLocation() {
        IRoom room = getCurrentRoom();
        if (room == null || TextUtils.isEmpty(room.getDestLocation())) return null;
        // Decodes the geohash back to coordinates. A string that cannot be decoded gives null and
        // no destination.
        WGS84Point point = GeoHash.getCoordinate(room.getDestLocation());
        if (point == null) return null;
        RoomDestination destination = new RoomDestination();
        destination.setName(room.getDestName());
        destination.setDistrict(room.getDestDistrict());
        destination.setPoint(new LatLng(point.getLatitude(), point.getLongitude()));
        return destination;
    }

    /** Only members allowed to edit the room's destination may set it. */
    public boolean onCheckChangeRoomDestinationPermission() {
        IRoom room = getCurrentRoom();
        Permission permission = room != null ? room.getPermission() : null;
        return permission != null && permission.allowEditRoomDestination();
    }

    public void onAddRoomDestinationMarker(AMap map, LatLng point) {
        // Clears first, so at most one destination marker exists. The old marker is removed even
        // when map or point is null.
        clearRoomDestinationMarker();
        if (map == null || point == null) return;
        roomDestinationMarker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.general_icon_room_destination_marker))
                .anchor(0.5f, 0.9f).position(point).zIndex(1.6f));
        map.animateCamera(com.amap.api.maps.CameraUpdateFactory.changeLatLng(point));
    }

    public void clearRoomDestinationMarker() {
        if (roomDestinationMarker != null) {
            MapUtil.onDestroyMarker(roomDestinationMarker);
            roomDestinationMarker = null;
        }
    }

    public void setRoomEndLocation(LocationInfo info, String roomId) {
        if (info == null || info.point == null) return;
        // Prefers the POI name and falls back to the address when the name is empty.
        String name = !TextUtils.isEmpty(info.poiName) ? info.poiName : info.address;
        changeDestination(roomId, info.point, name, info.district);
    }

    public void setRoomEndLocation(SearchAddress address, String roomId) {
        if (address == null || address.getLatLng() == null) return;
        changeDestination(roomId, address.getLatLng(), address.getName(), address.getDistrict());
    }

    private void changeDestination(String roomId, LatLng point, String name, String district) {
        String id = roomId;
        // An empty roomId means the current room. If neither gives an id, the user sees a "not in
        // room" toast and nothing is sent.
        if (TextUtils.isEmpty(id)) {
            IRoom room = getCurrentRoom();
            id = room != null ? room.getId() : null;
        }
        if (TextUtils.isEmpty(id)) {
            CToast.show(R.string.current_not_in_room);
            return;
        }
        // The point is sent as a geohash. The outcome comes back through
        // onChangeRoomDestinationFinish as success or failure on the current scene.
        ImDispatcher.get().changeDestination(id, GeoHash.getGeoHash(point.latitude, point.longitude), name, district);
    }

    public void gMute(boolean mute, boolean isSetting, boolean night) {
        // Only the mute flag chooses the request. The answer returns through onGMuteResp or
        // onGUnmuteResp, which tell the scene the new mute state.
        if (mute) {
            ImDispatcher.get().gMute();
        } else {
            ImDispatcher.get().gUnmute();
        }
    }

    public void joinRoom(String roomId, boolean night) {
        // Without a network the join is not attempted. Only a toast is shown.
        if (!NetUtils.isOpenNetWork(getContext())) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        ImDispatcher.get().joinRoom(roomId);
    }

    public void onOfflineClick() {
        IRoom room = getCurrentRoom();
        if (room != null) ImDispatcher.get().offline(room.getId());
    }

    public void share() {
        TalkieShareDialog dialog = VirtualDialogFactory.create(TalkieShareDialog.class);
        if (dialog != null) dialog.show();
    }

    public void onAddGroupClick(String from) {
        ActivityBridge.getImpl().toTalkieMainFragment();
    }

    public void onDriver2GroupListPage(String from) {
        ActivityBridge.getImpl().toTalkieMainFragment();
    }

    public void onDriver2LoginPage(String from) {
        ActivityBridge.getImpl().toLoginFragment(from);
    }

    public void onGroupSettingClick(String from) {
        IRoom room = getCurrentRoom();
        if (room != null) ActivityBridge.getImpl().toTalkieSettingFragment(room.getId(), room.getName());
    }

    /** Microphone tap (voice: said by voice; a wheel key is a voice action too). */
    public void onDriverMicrophoneClick(boolean voice, Page page, boolean fromMap) {
        // The checks run in order: not logged in opens the login page; logged in but offline opens
        // the group list, and only when the tap came from the map. Otherwise a speak request is
        // sent with way 1 for voice and 0 for a tap.
        if (!SpUtil.isOnLogin(getContext())) {
            onDriver2LoginPage(page != null ? page.value : "");
            return;
        }
        if (!isSelfOnline()) {
            if (fromMap) onDriver2GroupListPage(page != null ? page.value : "");
            return;
        }
        ImDispatcher.get().reqSpeak(voice ? 1 : 0);
    }

    public void onDriverMicrophoneLongClick(boolean voice, Page page, boolean fromMap) {
        IRoom room = getCurrentRoom();
        Permission permission = room != null ? room.getPermission() : null;
        // The owner speak request is used only when the room permission allows advanced speaking
        // and we are online. Every other case falls back to the plain tap path with the same
        // arguments.
        if (permission != null && permission.allowAdvancedSpeak() && isSelfOnline()) {
            ImDispatcher.get().reqOwnerSpeak(voice ? 1 : 0);
        } else {
            onDriverMicrophoneClick(voice, page, fromMap);
        }
    }

    /** Asks for the member's details; the scene shows the card with the answer. */
    public void showUserDialog(IUser user, String from) {
        IRoom room = getCurrentRoom();
        if (user == null || room == null) return;
        // The flag must be set before the request, or onUserInfoResp would drop the answer.
        waitingUserInfo = true;
        ImDispatcher.get().userInfo(user.getId(), room.getId());
    }

    public void showUserResultDialog(IUser user, String from) {
        if (user != null && getContext() instanceof BaseActivity) {
            new UserInfoCardshower((BaseActivity) getContext()).showUserDialog(user);
        }
    }

    public void showUsersDialog(List<IUser> users, String from) {
        TalkieMultiUserDialog dialog = VirtualDialogFactory.create(TalkieMultiUserDialog.class);
        if (dialog == null) return;
        dialog.setOnActionListener(new TalkieMultiUserDialog.OnActionListener() {
            @Override
            public void onItemClick(IUser user) {
                // Tapping a member in the list starts the same info request as tapping a single
                // pin.
                showUserDialog(user, from);
            }
        });
        dialog.show();
        dialog.setUsers(users);
    }

    public void onHomeActivityPause() {
        paused = true;
    }

    public void onHomeActivityResume() {
        paused = false;
        // Redraws with refresh true, so pins that went stale while paused are replaced from the
        // room's current online users.
        onDriverGetShareLocationUserIcon2Callback(true);
    }

    /** The scene went away: its pins go too. */
    public void onDriverRemove() {
        // Removes both kinds of pin: the member pins and the room destination marker.
        removeUserMarkers();
        clearRoomDestinationMarker();
    }

    public void onDestroy() {
        // Unregistering comes first, so no new IM events are posted. Scene actions that were
        // already queued find currentDriver null and are dropped.
        ImDispatcher.get().unRegisteImCallback(imCallback);
        onDriverRemove();
        currentDriver = null;
    }
}
