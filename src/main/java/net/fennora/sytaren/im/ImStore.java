/*
 * Keeps a talkie session over a socket.io connection. connect opens the socket for the signed-in
 * user, the connect event sends the handshake, and a good handshake loads the room list and goes
 * back online in the last stored room. Requests are built from request objects, and their replies
 * are handled by response listeners; server broadcasts are moved to the main thread and applied to
 * the shared room list and online room before the registered callbacks are told. Push-to-talk runs
 * reqSpeak, then onReqSpeakReplied, then startRecord, whose recorder callback streams audio
 * packets until stopSpeak, while the speaking processor tracks who holds the microphone.
 */
package net.fennora.sytaren.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mideto.group.geohash.GeoHash;

import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.RecordCallBack;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.im.bean.IFailureGroup;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.dao.ReqSpeakErrorReport;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundData;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Pagination;
import net.fennora.sytaren.im.constants.BeInvitedStatus;
import net.fennora.sytaren.im.protocol.socket.request.CanInviteRoomList;
import net.fennora.sytaren.im.protocol.socket.request.ChangeDestination;
import net.fennora.sytaren.im.protocol.socket.request.ChangeRoomName;
import net.fennora.sytaren.im.protocol.socket.request.CloseLocationSharing;
import net.fennora.sytaren.im.protocol.socket.request.CreateOfflineRoomWithUsers;
import net.fennora.sytaren.im.protocol.socket.request.CreateRoom;
import net.fennora.sytaren.im.protocol.socket.request.InviteUsers;
import net.fennora.sytaren.im.protocol.socket.request.JoinRoom;
import net.fennora.sytaren.im.protocol.socket.request.KickUser;
import net.fennora.sytaren.im.protocol.socket.request.LeaveRoom;
import net.fennora.sytaren.im.protocol.socket.request.Location;
import net.fennora.sytaren.im.protocol.socket.request.Offline;
import net.fennora.sytaren.im.protocol.socket.request.Online;
import net.fennora.sytaren.im.protocol.socket.request.OpenLocationSharing;
import net.fennora.sytaren.im.protocol.socket.request.ReqConnect;
import net.fennora.sytaren.im.protocol.socket.request.ReqSpeak;
import net.fennora.sytaren.im.protocol.socket.request.RoomDetail;
import net.fennora.sytaren.im.protocol.socket.request.RoomList;
import net.fennora.sytaren.im.protocol.socket.request.SearchUser;
import net.fennora.sytaren.im.protocol.socket.request.SetAliasName;
import net.fennora.sytaren.im.protocol.socket.request.SetNotice;
import net.fennora.sytaren.im.protocol.socket.request.Speaking;
import net.fennora.sytaren.im.protocol.socket.request.Text;
import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.response.CanInviteRoomListResp;
import net.fennora.sytaren.im.protocol.socket.response.ChangeDestinationResp;
import net.fennora.sytaren.im.protocol.socket.response.ChangeRoomNameResp;
import net.fennora.sytaren.im.protocol.socket.response.CloseLocationSharingResp;
import net.fennora.sytaren.im.protocol.socket.response.KickUserResp;
import net.fennora.sytaren.im.protocol.socket.response.LeaveRoomResp;
import net.fennora.sytaren.im.protocol.socket.response.OnlineResp;
import net.fennora.sytaren.im.protocol.socket.response.OpenLocationSharingResp;
import net.fennora.sytaren.im.protocol.socket.response.ReqSpeakResp;
import net.fennora.sytaren.im.protocol.socket.response.SetAliasNameResp;
import net.fennora.sytaren.im.protocol.socket.response.SetNoticeResp;
import net.fennora.sytaren.im.protocol.socket.response.TextResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The talkie client: holds the socket.io connection to the IM server, the user's rooms and the
 * room the user is online in, turns requests into socket events and the server's replies and
 * broadcasts into IImCallback calls. ImDispatcher is its front.
 * <p>
 * The server address is the setting {@link #SETTING_SOCKET_URL} (a system property).
 */
public class ImStore implements IStore, ISocketRequestAction, ISpeakingProcessorCallback {
    private static final String TAG = "IM-Store";
    public static final String SETTING_SOCKET_URL = "talkie.socket.url";
    /**
     * Period of the timed room list reload started by timerRefreshRoomList.
     */
    private static final long ROOM_LIST_REFRESH_MS = 10_000L;

    /**
     * One call on one callback, run by dispatch for every registered callback; RemoteException is
     * allowed so callbacks in another process can be called the same way.
     */
    public interface Call {
        void call(IImCallback callback) throws RemoteException;
    }

    private final Context context;
    /**
     * Main-thread handler: broadcast handlers, dispatchLater and the refresh task all run on it
     * when triggered from other threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IImCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Known rooms, replaced whole by a good room list reply and patched by replies and broadcasts
     * through putRoom and removeRoom; copy-on-write so lookups iterate a stable snapshot.
     */
    private final List<IRoom> rooms = new CopyOnWriteArrayList<>();
    private Socket socket;
    private String userId;
    /**
     * The room the user is online in; setCurrentRoom stores its id, and that id is read back after
     * each handshake to rejoin it.
     */
    private IRoom currentRoom;
    /**
     * True once a room list reply has succeeded; cleared by disconnect.
     */
    private boolean loaded;
    /**
     * Global mute: only suppresses playback of other members' audio, not the user's own sending or
     * the callbacks.
     */
    private boolean gMute;
    private boolean refreshing;
    /**
     * Packet id of the outgoing audio, raised by one per packet and not reset in this class.
     */
    private int speakingSeq;
    /**
     * Kept between requests so onReqSpeakReplied can clear the pending message of the last request
     * sent.
     */
    private ReqSpeak reqSpeak;
    /**
     * Reused for every audio packet and guarded by its own lock in startRecord, because packets
     * are built on the recorder's thread.
     */
    private final Speaking speaking = new Speaking(this);
    private final Location location = new Location(this);

    /**
     * Turns the speaker changes it tracks into playback and callbacks: another member's start
     * opens playback unless muted, while the user's own start is not played back.
     */
    private final ISpeakingProcessor speakingProcessor = new ISpeakingProcessor(this) {
        @Override
        void onStartSpeaking(final String userId) {
            final IUser user = getSpeakingUser(userId);
            if (!isSelf(userId) && !gMute) VoiceBridge.getImpl().imStartPlay();
            dispatch(new Call() {
                @Override
                public void call(IImCallback callback) throws RemoteException {
                    callback.onMemberStartSpeak(user);
                }
            });
        }

        @Override
        void onSpeakingStop(String userId) {
            // Playback is ended for any other member's stop, whether or not mute is on.
            if (!isSelf(userId)) VoiceBridge.getImpl().imEndPlay();
            dispatch(new Call() {
                @Override
                public void call(IImCallback callback) throws RemoteException {
                    callback.onMemberStopSpeak();
                }
            });
        }

        @Override
        protected IUser getSpeakingUser(String speakingUserId) {
            return findUser(speakingUserId);
        }
    };

    /**
     * Reloads the room list, then schedules itself again only while refreshing is true, so
     * clearing the flag stops the chain after the run in progress.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            roomList();
            if (refreshing) handler.postDelayed(this, ROOM_LIST_REFRESH_MS);
        }
    };

    public ImStore(Context context) {
        // Falls back to the given context when no application context is returned.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    // ---------------------------------------------------------------- connection

    /**
     * Opens the connection for the signed-in user; does nothing without a user, without the
     * server setting, or when already connected as that user.
     */
    public synchronized void connect() {
        String uid = Accounts.getUserId(context);
        String url = System.getProperty(SETTING_SOCKET_URL);
        // Without a signed-in user or a configured server address nothing is opened and an
        // existing connection is kept.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(url)) return;
        // An existing socket for the same user is kept as is, whether or not it is connected at
        // the moment.
        if (socket != null && uid.equals(userId)) return;
        // When switching users, the old session's speaking, socket, rooms and refresh are torn
        // down first so no state of the previous user remains.
        disconnect();
        userId = uid;
        try {
            IO.Options options = new IO.Options();
            // forceNew makes socket.io open a fresh manager instead of sharing one for the same
            // address; timeout is the connect timeout in milliseconds.
            options.forceNew = true;
            options.timeout = 5000;
            socket = IO.socket(url, options);
        } catch (Exception e) {
            L.e(TAG, e);
            // On a bad address the socket stays null, so the next connect tries again; userId
            // already holds the new user.
            socket = null;
            return;
        }
        // Runs on every connect, reconnects included, so the server session is set up again after
        // each drop.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                reqConnect();
            }
        });
        // A drop is reported as network state 0 on the main thread; rooms and the online room stay
        // as they were.
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                dispatchLater(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onNetworkState(0);
                    }
                });
            }
        });
        // Broadcast listeners are attached before connect so no early event is missed.
        listenBroadcasts();
        socket.connect();
    }

    public synchronized void disconnect() {
        // Own speaking is stopped first, while the socket still exists, so the stop can still be
        // sent; no callback is fired.
        stopSpeak(false);
        if (socket != null) {
            // off removes every listener, so late events of the old socket cannot touch the state
            // reset below.
            socket.off();
            socket.disconnect();
            socket = null;
        }
        handler.removeCallbacks(refreshTask);
        refreshing = false;
        rooms.clear();
        currentRoom = null;
        loaded = false;
        userId = null;
        // The speaker is cleared too, so the next session does not start with a stale one.
        speakingProcessor.resetSpeakingUser();
    }

    private void reqConnect() {
        ReqConnect req = new ReqConnect(this);
        try {
            // A non-numeric user id is only logged, and the request goes out without the id set.
            req.setUserId(Long.parseLong(userId));
        } catch (NumberFormatException e) {
            L.e(TAG, e);
        }
        req.setToken(Accounts.getToken(context));
        req.emitNoCheckSocket(new ResponseEmitterListener(this, "reqConnectResp") {
            @Override
            protected void onResponse(final IResult result, JSONObject json) {
                // The address from the reply is handed on unchanged together with the result.
                final String address = json.optString("address");
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onReqConnect(result, address);
                        // Network state follows the handshake: 1 on success, 0 on failure.
                        callback.onNetworkState(result.isOk() ? 1 : 0);
                    }
                });
                if (result.isOk()) {
                    // push-to-talk errors that could not be sent before go out now
                    ReqSpeakErrorReport.get().sync(context);
                    // After a good handshake the room list is reloaded and, when setCurrentRoom
                    // stored an id, the user goes back online there with type 0; a failed
                    // handshake only reports state 0.
                    roomList();
                    String lastRoom = SpUtil.getString(context, "current_room_id", "");
                    if (!TextUtils.isEmpty(lastRoom)) online(lastRoom, 0);
                }
            }
        });
    }

    // ---------------------------------------------------------------- state

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getCurrentRoomId() {
        // An empty string, not null, when the user is online in no room.
        return currentRoom == null ? "" : currentRoom.getId();
    }

    public String getSelfId() {
        return userId;
    }

    public boolean isSelf(String id) {
        // A null id is never self; before connect or after disconnect userId is null, so no id
        // counts as self.
        return id != null && id.equals(userId);
    }

    public boolean isConnected() {
        // Needs both a socket and a live connection; a socket still connecting counts as not
        // connected.
        return socket != null && socket.connected();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public IRoom getCurrentRoom() {
        return currentRoom;
    }

    public void setCurrentRoom(IRoom room) {
        currentRoom = room;
        // The id is stored so reqConnect can rejoin after a reconnect or restart; null stores an
        // empty string, which turns the rejoin off.
        SpUtil.put(context, "current_room_id", room == null ? "" : room.getId());
    }

    public IRoom findRoom(String roomId) {
        for (IRoom room : rooms) {
            // Matches by id; a null or unknown id gives null.
            if (room.getId().equals(roomId)) return room;
        }
        return null;
    }

    /** Adds or replaces a room; the online room is replaced by the newer copy too. */
    public void putRoom(IRoom room) {
        // Null rooms and rooms without an id are ignored.
        if (room == null || TextUtils.isEmpty(room.getId())) return;
        IRoom old = findRoom(room.getId());
        // A known room is replaced in place, keeping the list order; a new one is appended.
        if (old != null) rooms.set(rooms.indexOf(old), room);
        else rooms.add(room);
        // The online room is rebound to the newer object without storing its id again, since the
        // id is unchanged.
        if (currentRoom != null && currentRoom.getId().equals(room.getId())) currentRoom = room;
    }

    public void removeRoom(String roomId) {
        IRoom room = findRoom(roomId);
        if (room != null) rooms.remove(room);
        // Removing the online room also clears the stored id, so that room is not rejoined.
        if (currentRoom != null && currentRoom.getId().equals(roomId)) setCurrentRoom(null);
    }

    public List<IRoomSnapshot> getAllRooms() {
        ArrayList<IRoomSnapshot> list = new ArrayList<>();
        for (IRoom room : rooms) list.add(room.toSnapshot());
        return list;
    }

    public IUser findUser(String id) {
        if (currentRoom != null) {
            // The online room is searched first, so a member present in several rooms comes from
            // the online room's copy.
            IUser user = currentRoom.findMember(id);
            if (user != null) return user;
        }
        for (IRoom room : rooms) {
            IUser user = room.findMember(id);
            if (user != null) return user;
        }
        return null;
    }

    @Override
    public boolean isGMute() {
        return gMute;
    }

    @Override
    public boolean isReportLocation() {
        // Position is reported only while connected and online in a room with location sharing on.
        return isConnected() && currentRoom != null && currentRoom.isLocationSharing();
    }

    @Override
    public int getMicrophoneState() {
        return speakingProcessor.getSpeakingStatus();
    }

    @Override
    public IUser getSpeakingUser() {
        return speakingProcessor.getCurrentSpeakingUser();
    }

    // ---------------------------------------------------------------- callbacks

    public void register(IImCallback callback) {
        // Null and duplicates are refused, so each callback is called once per dispatch.
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregister(IImCallback callback) {
        callbacks.remove(callback);
    }

    public void post(Runnable runnable) {
        // Runs at once on the main thread and is queued there otherwise, so dispatchLater called
        // from the main thread is not deferred.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else handler.post(runnable);
    }

    /** Calls every registered callback; one that throws does not stop the others. */
    public void dispatch(Call call) {
        // Runs on the calling thread; each callback is wrapped, so a RemoteException or other
        // failure from one is logged and the rest still run.
        for (IImCallback callback : callbacks) {
            try {
                call.call(callback);
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    }

    private void dispatchLater(final Call call) {
        post(new Runnable() {
            @Override
            public void run() {
                dispatch(call);
            }
        });
    }

    private static IResult ok() {
        return new IResult(0);
    }

    private List<IRoomSnapshot> snapshots(JSONArray array) {
        ArrayList<IRoomSnapshot> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            IRoom room = IRoom.fromJson(array.optJSONObject(i), userId);
            if (room != null) list.add(room.toSnapshot());
        }
        return list;
    }

    // ---------------------------------------------------------------- rooms

    public void timerRefreshRoomList(boolean start) {
        // Any pending run is removed first, so repeated starts never build two chains; a start
        // posts a first run right away.
        handler.removeCallbacks(refreshTask);
        refreshing = start;
        if (start) handler.post(refreshTask);
    }

    public void roomList() {
        new RoomList(this).emit(new ResponseEmitterListener(this, "roomListResp") {
            @Override
            protected void onResponse(final IResult result, JSONObject json) {
                final List<IRoom> list = new ArrayList<>();
                JSONArray array = json.optJSONArray("rooms");
                // Entries that do not parse are skipped.
                for (int i = 0; array != null && i < array.length(); i++) {
                    IRoom room = IRoom.fromJson(array.optJSONObject(i), userId);
                    if (room != null) list.add(room);
                }
                // Only a good reply replaces the rooms; the online room is rebound to its fresh
                // copy, or kept as it was when the new list lacks it.
                if (result.isOk()) {
                    rooms.clear();
                    rooms.addAll(list);
                    if (currentRoom != null) {
                        IRoom fresh = findRoom(currentRoom.getId());
                        if (fresh != null) currentRoom = fresh;
                    }
                    loaded = true;
                }
                // Callbacks get the result either way: the stored rooms as snapshots and the
                // parsed list, which after a failure may differ from the stored rooms.
                final List<IRoomSnapshot> snapshots = getAllRooms();
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onRoomListInfo(result, snapshots);
                        callback.onRoomListNewResp(result, list);
                    }
                });
            }
        });
    }

    public void roomDetail(final String roomId, final int size, final int page, final boolean userList) {
        RoomDetail req = new RoomDetail(this);
        req.setRoomId(roomId);
        req.emit(new ResponseEmitterListener(this, "roomDetailResp") {
            @Override
            protected void onResponse(final IResult result, JSONObject json) {
                final IRoom room = IRoom.fromJson(json.optJSONObject("room"), userId);
                // A good reply also updates the stored room, which rebinds the online room when it
                // is the same one.
                if (result.isOk() && room != null) putRoom(room);
                final List<IUser> members = room == null ? new ArrayList<IUser>() : room.getAllMember();
                // Members are paged locally: with 25 members, size 10 and page 2, from = min(25,
                // 20) = 20 and the page holds members 20..24. A page past the end is empty, and a
                // size below 1 slices as 1 while the Pagination keeps the size asked.
                int from = Math.min(members.size(), page * Math.max(size, 1));
                final List<IUser> pageUsers = new ArrayList<>(members.subList(from, Math.min(members.size(), from + Math.max(size, 1))));
                final Pagination pagination = new Pagination(page, size, members.size());
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        // userList picks the reply form: a member page, or the room together with
                        // its notice.
                        if (userList) {
                            callback.onRoomUserListResp(result, pageUsers, pagination);
                        } else {
                            callback.onRoomInfo(result, room, true);
                            callback.onParseNoticeFromRoomDetail(result, room);
                        }
                    }
                });
            }
        });
    }

    public void createRoom(String name, final IReadyImActionCallback ready) {
        CreateRoom req = new CreateRoom(this);
        req.setName(name);
        req.emit(new ResponseEmitterListener(this, "createRoomResp") {
            @Override
            protected void onResponse(final IResult result, JSONObject json) {
                final IRoom room = IRoom.fromJson(json.optJSONObject("room"), userId);
                // putRoom ignores a null room, so a good reply without a room object stores
                // nothing.
                if (result.isOk()) putRoom(room);
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onCreateRoom(result, room);
                    }
                });
            }
        }, ready);
    }

    public void createOfflineRoomWithUsers(String name, String[] userIds) {
        CreateOfflineRoomWithUsers req = new CreateOfflineRoomWithUsers(this);
        req.setName(name);
        // Ids that are not numbers are sent as 0.
        req.setUsers(toLongs(userIds));
        req.emit(new ResponseEmitterListener(this, "createOfflineRoomWithUsersResp") {
            @Override
            protected void onResponse(final IResult result, JSONObject json) {
                final IRoom room = IRoom.fromJson(json.optJSONObject("room"), userId);
                if (result.isOk()) putRoom(room);
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onCreateOfflineRoomWithUsersResp(result, room);
                    }
                });
            }
        });
    }

    /** Joins a room by its id and, on success, goes online in it (type 2: joined by id). */
    public void joinRoom(final String roomId, IReadyImActionCallback ready) {
        JoinRoom req = new JoinRoom(this);
        req.setRoomId(roomId);
        req.emit(new ResponseEmitterListener(this, "joinRoomResp") {
            @Override
            protected void onResponse(final IResult result, JSONObject json) {
                if (result.isOk()) {
                    // On success the room is stored and the user goes online in it; that second
                    // step is answered through OnlineResp, not here.
                    putRoom(IRoom.fromJson(json.optJSONObject("room"), userId));
                    online(roomId, 2);
                } else {
                    dispatch(new Call() {
                        @Override
                        public void call(IImCallback callback) throws RemoteException {
                            // A failed join is reported as a failed online of type 2 with no room.
                            callback.onSelfOnline(result, null, 2);
                        }
                    });
                }
            }
        }, ready);
    }

    public void online(String roomId, int type) {
        Online req = new Online(this);
        req.setRoomId(roomId);
        // The hand flag is set only for type 1, and the type is also given to the response
        // listener.
        req.setHand(type == 1);
        OnlineResp resp = new OnlineResp(this);
        resp.setType(type);
        req.emit(resp);
    }

    public void offline(String roomId) {
        Offline req = new Offline(this);
        req.setRoomId(roomId);
        req.emit(new ResponseEmitterListener(this, "offlineResp") {
            @Override
            protected void onResponse(final IResult result, JSONObject json) {
                if (result.isOk()) {
                    // On a good reply own speaking stops with callbacks and the online room is
                    // cleared, which also turns off the rejoin on the next handshake.
                    stopSpeak(true);
                    setCurrentRoom(null);
                }
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        // The second argument is always false on this path.
                        callback.onSelfOffline(result, false);
                    }
                });
            }
        });
    }

    public void leaveRoom(String roomId) {
        LeaveRoom req = new LeaveRoom(this);
        req.setRoomId(roomId);
        req.emit(new LeaveRoomResp(this));
    }

    public void inviteUsers(final String roomId, final long[] users) {
        InviteUsers req = new InviteUsers(this);
        req.setRoomId(roomId);
        req.setUsers(users);
        req.emit(new ResponseEmitterListener(this, "inviteUsersResp") {
            @Override
            protected void onResponse(final IResult result, JSONObject json) {
                // The invited ids are turned back into strings for the callback; a null array
                // gives none.
                final String[] ids = new String[users == null ? 0 : users.length];
                for (int i = 0; i < ids.length; i++) ids[i] = String.valueOf(users[i]);
                final List<String> failed = new ArrayList<>();
                JSONArray array = json.optJSONArray("failed");
                // failed holds the ids the server lists as not invited, in its order.
                for (int i = 0; array != null && i < array.length(); i++) failed.add(array.optString(i));
                if (result.isOk()) putRoom(IRoom.fromJson(json.optJSONObject("room"), userId));
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onInviteUsersResp(result, roomId, ids, failed, new IFailureGroup(failed));
                    }
                });
            }
        });
    }

    /**
     * The userId parameter is the member to kick and hides the field of the same name.
     */
    public void kickUser(String roomId, String userId) {
        KickUser req = new KickUser(this);
        req.setRoomId(roomId);
        req.setUserId(userId);
        req.emit(new KickUserResp(this));
    }

    public void changeRoomName(String roomId, String name) {
        ChangeRoomName req = new ChangeRoomName(this);
        req.setRoomId(roomId);
        req.setName(name);
        req.emit(new ChangeRoomNameResp(this));
    }

    public void changeDestination(String roomId, String location, String name, String district) {
        ChangeDestination req = new ChangeDestination(this);
        req.setRoomId(roomId);
        req.setLocation(location);
        req.setName(name);
        req.setDistrict(district);
        req.emit(new ChangeDestinationResp(this));
    }

    public void setNotice(String roomId, String content, int type) {
        SetNotice req = new SetNotice(this);
        req.setRoomId(roomId);
        req.setContent(content);
        req.setType(type);
        req.emit(new SetNoticeResp(this));
    }

    public void setAliasName(String roomId, String name) {
        SetAliasName req = new SetAliasName(this);
        req.setRoomId(roomId);
        req.setName(name);
        req.emit(new SetAliasNameResp(this));
    }

    public void openLocationSharing(String roomId) {
        OpenLocationSharing req = new OpenLocationSharing(this);
        req.setRoomId(roomId);
        req.emit(new OpenLocationSharingResp(this));
    }

    public void closeLocationSharing(String roomId) {
        CloseLocationSharing req = new CloseLocationSharing(this);
        req.setRoomId(roomId);
        req.emit(new CloseLocationSharingResp(this));
    }

    public void searchUser(String roomId, String keyword) {
        SearchUser req = new SearchUser(this);
        req.setRoomId(roomId);
        req.setKeyword(keyword);
        req.emit(new ResponseEmitterListener(this, "searchUserResp") {
            @Override
            protected void onResponse(final IResult result, JSONObject json) {
                final List<IUser> users = new ArrayList<>();
                JSONArray array = json.optJSONArray("users");
                for (int i = 0; array != null && i < array.length(); i++) {
                    IUser user = IUser.fromJson(array.optJSONObject(i), userId);
                    if (user != null) users.add(user);
                }
                // All results form a single page.
                final Pagination paging = new Pagination(0, users.size(), users.size());
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onSearchUserResp(result, paging, users);
                    }
                });
            }
        });
    }

    public void canInviteRoomList(String inviteUserId, String invitedUserId) {
        CanInviteRoomList req = new CanInviteRoomList(this);
        req.setInviteUserId(inviteUserId);
        req.setInvitedUserId(invitedUserId);
        req.emit(new CanInviteRoomListResp(this));
    }

    /**
     * Members of room {@code roomId} as candidates for an invite into {@code targetRoomId}: each
     * gets its invite status (already in the target room, the user self, or invitable).
     */
    public void userCanInviteUserList(String roomId, String targetRoomId) {
        // Answered from the stored rooms, with no server request.
        IRoom source = findRoom(roomId);
        IRoom target = findRoom(targetRoomId);
        // Statuses are set on members of the clone, not of the stored room object.
        final IRoom room = source == null ? null : source.clone();
        if (room != null) {
            for (IUser user : room.getAllMember()) {
                // Self is checked first, then membership of the target; with an unknown target
                // every other member is invitable.
                if (user.isSelf()) user.setBeInvitedStatus(BeInvitedStatus.STATUS_SELF);
                else if (target != null && target.findMember(user.getId()) != null)
                    user.setBeInvitedStatus(BeInvitedStatus.STATUS_IN_ROOM);
                else user.setBeInvitedStatus(BeInvitedStatus.STATUS_CAN_INVITE);
            }
        }
        // -5 with a null room when the source room is unknown.
        final IResult result = new IResult(room == null ? -5 : 0);
        dispatchLater(new Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onCanInviteUserListResp(result, room);
            }
        });
    }

    public void userInfo(String id, String roomId) {
        IRoom room = findRoom(roomId);
        // With an unknown room id all known rooms are searched, the online room first; -8 when no
        // member matches.
        final IUser user = room == null ? findUser(id) : room.findMember(id);
        final IResult result = new IResult(user == null ? -8 : 0);
        dispatchLater(new Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onUserInfoResp(result, user);
            }
        });
    }

    /** Members of the room, the most recently active (online) first. */
    public void roomLatestActiveUserList(final String roomId) {
        IRoom room = findRoom(roomId);
        final List<IUser> users = new ArrayList<>();
        if (room != null) {
            // Online members come before offline ones; the order within each group comes from the
            // room.
            users.addAll(room.onlines());
            users.addAll(room.offlines());
        }
        final IResult result = new IResult(room == null ? -5 : 0);
        dispatchLater(new Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onLatestActiveUserListResp(result, roomId, 7, users);
            }
        });
    }

    /** The members of the online room who share their position, one marker each. */
    public void roomAround(final String roomId, boolean all) {
        final List<IRoomAroundData> data = new ArrayList<>();
        // Only the online room is served; any other id gets an empty list.
        if (currentRoom != null && currentRoom.getId().equals(roomId)) {
            for (IUser user : currentRoom.getAllMember()) {
                // A sharing member still at 0,0 has no position yet and is left out.
                if (user.isLocationSharing() && (user.getLatitude() != 0 || user.getLongitude() != 0)) {
                    data.add(new IRoomAroundData(user.getLatitude(), user.getLongitude(), 1, user));
                }
            }
        }
        // -8 only when there is no online room at all; the id of another room still gets 0 with no
        // markers.
        final IResult result = new IResult(currentRoom == null ? -8 : 0);
        final IRoomAroundInfo info = new IRoomAroundInfo(roomId, all, data);
        dispatchLater(new Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onRoomAroundResp(result, info);
            }
        });
    }

    // ---------------------------------------------------------------- messages and position

    public void text(ITalkieMessage message) {
        // Progress 1 is set before sending; the reply is handled by TextResp.
        message.setProgress(1);
        Text req = new Text(this);
        req.setMessage(message);
        TextResp resp = new TextResp(this);
        req.emit(resp);
    }

    public void location(String geoHash, int bearing, int speed) {
        // The shared location request is filled and sent even when the user is not online in a
        // room.
        location.setLocation(geoHash);
        location.setDirection(bearing);
        location.setSpeed(speed);
        location.emit();
        IUser self = currentRoom == null ? null : currentRoom.getSelf();
        // The user's own member in the online room is moved locally too; a geohash that does not
        // decode leaves it where it was.
        GeoHash.Coordinate point = GeoHash.getCoordinate(geoHash);
        if (self != null && point != null) {
            self.setLocation(point.latitude, point.longitude, bearing, speed);
        }
    }

    // ---------------------------------------------------------------- push to talk

    public void gMute(boolean mute) {
        gMute = mute;
        // Muting cuts playback of another member who is speaking now; unmuting does not call
        // imStartPlay again for that speaker.
        if (mute && speakingProcessor.hasSpeakingUser() && !speakingProcessor.isSpeakingUserSelf()) {
            VoiceBridge.getImpl().imEndPlay();
        }
        final IResult result = ok();
        dispatchLater(new Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                // The flag is read when the callback runs, so two quick changes can both report
                // the later state.
                if (gMute) {
                    callback.onGMuteResp(result);
                    callback.onMute();
                } else {
                    callback.onGUnmuteResp(result);
                    callback.onUnmute();
                }
            }
        });
    }

    /**
     * Asks the server for the microphone; style 1 is the owner's priority request. type: 0 the
     * phone's button, 1 the remote key, 2 the car or voice.
     */
    public void reqSpeak(final int type, int style) {
        // Callbacks hear of the request before it is sent.
        dispatchLater(new Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onPreReqSpeak(type, 0);
            }
        });
        // The request object is created once and reused for every request.
        if (reqSpeak == null) reqSpeak = new ReqSpeak(this);
        reqSpeak.setType(type);
        reqSpeak.setStyle(style);
        ReqSpeakResp resp = new ReqSpeakResp(this);
        reqSpeak.emit(resp);
    }

    /** Called by ReqSpeakResp: the reply came, so the request's timeout is dropped. */
    public void onReqSpeakReplied(boolean granted) {
        // Granted or not, the pending request's message is cleared.
        if (reqSpeak != null) reqSpeak.clearMessage();
        if (granted) {
            // The user is set as speaker before recording starts, because recordBuffer drops every
            // buffer while the user is not the speaker.
            speakingProcessor.setSpeakingUserIdQuietly(userId);
            startRecord();
        }
    }

    public void stopSpeak(boolean notify) {
        // Does nothing unless the user is the current speaker, so a second call after a stop or
        // break has no effect.
        if (!speakingProcessor.isSpeakingUserSelf()) return;
        // Order: recorder off, speaker cleared, then the server told, and callbacks last when
        // notify is set.
        RecordManager.getManager().stopIMRecorder(context);
        speakingProcessor.clearSpeakingUser();
        // Only sent while connected; otherwise the server is not told.
        if (isConnected()) socket.emit("stopSpeak");
        if (notify) {
            final IResult result = ok();
            dispatchLater(new Call() {
                @Override
                public void call(IImCallback callback) throws RemoteException {
                    callback.onPreStopSpeak();
                    callback.onStopSpeak(result);
                }
            });
        }
    }

    private void startRecord() {
        // Replaces any earlier talkie callback, so only the latest speaking session sends audio.
        RecordManager.getManager().setIMCallBack(new RecordCallBack() {
            @Override
            public void OnRecordError(int errorCode) {
                L.e(TAG, "record error " + errorCode);
                // Recorder errors arrive on the recorder's thread; the stop is moved to the main
                // thread and tells callbacks.
                post(new Runnable() {
                    @Override
                    public void run() {
                        stopSpeak(true);
                    }
                });
            }

            @Override
            public void onVolumeChange(int volume) {
            }

            @Override
            public void recordBuffer(byte[] buf, int len, int freq, int ch) {
                // Runs on the capture thread; buffers are dropped once the user stops being the
                // speaker, which also covers those still in flight after stopSpeak.
                if (!speakingProcessor.isSpeakingUserSelf()) return;
                // The one shared request object is filled and sent under its lock, so the fields
                // of each packet belong together.
                synchronized (speaking) {
                    // Only the len bytes read are copied, so later writes into the array do not
                    // change the packet.
                    speaking.setAudio(Arrays.copyOf(buf, len));
                    speaking.setFreq(freq);
                    speaking.setChannel(ch);
                    // Pre-increment, so the first packet after the store is created has id 1.
                    speaking.setId(++speakingSeq);
                    speaking.setTime(System.currentTimeMillis());
                    speaking.emit();
                }
            }
        });
        RecordManager.getManager().startIMRecorder(context, false);
    }

    // ---------------------------------------------------------------- broadcasts

    private void on(String event, final Broadcast broadcast) {
        socket.on(event, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The first argument is used when it is a JSONObject, otherwise an empty object,
                // so handlers never get null.
                final JSONObject json = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
                // Listeners fire on the socket's thread; handlers run on the main thread, so rooms
                // and the online room are changed from one thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        broadcast.on(json);
                    }
                });
            }
        });
    }

    private interface Broadcast {
        void on(JSONObject json);
    }

    /** The room of a broadcast, updated from the "room" object it carries when there is one. */
    private IRoom roomOf(JSONObject json) {
        // A room object in the payload wins and is stored; otherwise the stored room for roomId is
        // returned, or null when it is unknown.
        IRoom room = IRoom.fromJson(json.optJSONObject("room"), userId);
        if (room != null) {
            putRoom(room);
            return room;
        }
        return findRoom(json.optString("roomId"));
    }

    private void listenBroadcasts() {
        // The four member broadcasts share memberChanged and differ only in the kind number
        // passed.
        on("memberJoinedBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                memberChanged(json, 0);
            }
        });
        on("memberLeftBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                memberChanged(json, 1);
            }
        });
        on("memberOnlineBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                memberChanged(json, 2);
            }
        });
        on("memberOfflineBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                memberChanged(json, 3);
            }
        });
        on("textBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                IRoom room = roomOf(json);
                // Messages that do not parse are dropped; the picture type goes to its own
                // callback.
                final ITalkieMessage message = ITalkieMessage.fromJson(json.optJSONObject("message"), room, userId);
                if (message == null) return;
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        if (message.getType() == ITalkieMessage.TYPE_PICTURE) callback.onMemberPicBcst(message);
                        else callback.onMemberTextBcst(message);
                    }
                });
            }
        });
        on("startSpeakBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                // Every start, the user's own included, is handed to the speaking processor.
                speakingProcessor.updateSpeakingUser(json.optString("userId"));
            }
        });
        on("speakingBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                final String id = json.optString("userId");
                Object audio = json.opt("audio");
                // Audio may come as raw bytes or as a Base64 string; anything else counts as
                // missing.
                final byte[] data = audio instanceof byte[] ? (byte[]) audio
                        : audio instanceof String ? Base64.decode((String) audio, Base64.DEFAULT) : null;
                // Packets without audio and echoes of the user's own audio are dropped before the
                // speaker is updated.
                if (data == null || isSelf(id)) return;
                speakingProcessor.updateSpeakingUser(id);
                // Rate and channel default to 8000 Hz mono when the packet lacks f or ch.
                final int freq = json.optInt("f", 8000);
                final int channel = json.optInt("ch", 1);
                // Mute only skips playback; the callbacks still get every packet.
                if (!gMute) VoiceBridge.getImpl().imSpeaking(id, data, freq, channel);
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onMemberSpeaking(id, data, freq, channel);
                    }
                });
            }
        });
        on("stopSpeakBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                // The user's own stop is ignored here, since stopSpeak already handled it locally.
                if (!isSelf(json.optString("userId"))) speakingProcessor.stopSpeaking();
            }
        });
        on("breakSpeakingNtf", new Broadcast() {
            @Override
            public void on(final JSONObject json) {
                // The server ended the user's speaking: recording stops without the stop
                // callbacks, and onBreakSpeakingNtf reports the reason instead.
                stopSpeak(false);
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onBreakSpeakingNtf(json.optInt("reason"), json.optString("roomId"), json.optString("userId"));
                    }
                });
            }
        });
        on("locationBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                // Only members of the online room are moved; l is a geohash, d the direction and s
                // the speed, each 0 when absent.
                final IUser user = currentRoom == null ? null : currentRoom.findMember(json.optString("userId"));
                GeoHash.Coordinate point = GeoHash.getCoordinate(json.optString("l"));
                if (user == null || point == null) return;
                user.setLocation(point.latitude, point.longitude, json.optDouble("d", 0), json.optDouble("s", 0));
                // A position implies sharing, so the flag is set even if the share broadcast was
                // missed.
                user.setLocationSharing(true);
                // The geohash string itself is passed on as the address.
                final String address = json.optString("l");
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onLocation(user, address, user.getLatitude(), user.getLongitude());
                    }
                });
            }
        });
        on("locationShareBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                IRoom room = roomOf(json);
                // The member is looked up in the room from the payload, or in the stored one.
                final IUser user = room == null ? null : room.findMember(json.optString("userId"));
                if (user == null) return;
                final boolean open = json.optBoolean("open");
                user.setLocationSharing(open);
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        if (open) callback.onMemberOpenLocationShare(user);
                        else callback.onMemberCloseLocationShare(user);
                    }
                });
            }
        });
        on("roomNameChangedBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                final IRoom room = roomOf(json);
                if (room == null) return;
                final IUser owner = room.findMember(json.optString("userId"));
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        // The new name is read from the room, which roomOf updated from the
                        // payload.
                        callback.onRoomNameChanged(ok(), room, room.getName(), owner);
                    }
                });
            }
        });
        on("roomDestinationChangedBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                final IRoom room = roomOf(json);
                if (room == null) return;
                final IUser owner = room.findMember(json.optString("userId"));
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        // The destination fields come from the updated room; the first text
                        // argument is always empty.
                        callback.onRoomDestinationChanged(ok(), room, "", room.getDestDistrict(), room.getDestName(), owner);
                    }
                });
            }
        });
        on("noticeBcst", new Broadcast() {
            @Override
            public void on(final JSONObject json) {
                IRoom room = roomOf(json);
                final String roomId = json.optString("roomId");
                final String content = json.optString("content");
                final long time = json.optLong("time");
                // The notice is stored when the room is known, but callbacks are told in any case
                // with the raw fields.
                if (room != null) room.setNotice(content, time);
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onPublishNoticeBcst(roomId, content, json.optInt("type"), time);
                    }
                });
            }
        });
        on("aliasNameChangedBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                IRoom room = roomOf(json);
                final IUser user = room == null ? null : room.findMember(json.optString("userId"));
                // With an unknown room or member nothing is reported.
                if (user == null) return;
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onAliasNameChanged(user);
                    }
                });
            }
        });
        on("memberKickedBcst", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                final IUser user = IUser.fromJson(json.optJSONObject("user"), userId);
                IRoom room = findRoom(json.optString("roomId"));
                // The member is removed from a known room; callbacks are called even when the user
                // did not parse, with layer 0.
                if (room != null && user != null) room.removeMember(user.getId());
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onMemberKickedBcst(user, 0, user == null ? 0 : user.getLayer());
                    }
                });
            }
        });
        on("kickedNtf", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                // Kicked out: own speaking stops without callbacks and the room is dropped, which
                // clears the online room and stored id if it was that room.
                stopSpeak(false);
                removeRoom(json.optString("roomId"));
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onSelfKickedNtf();
                    }
                });
            }
        });
        on("invitedNtf", new Broadcast() {
            @Override
            public void on(JSONObject json) {
                // The invited room is stored from the payload, then the whole list is resent as
                // snapshots.
                roomOf(json);
                final List<IRoomSnapshot> snapshots = getAllRooms();
                dispatch(new Call() {
                    @Override
                    public void call(IImCallback callback) throws RemoteException {
                        callback.onRoomListInfo(ok(), snapshots);
                    }
                });
            }
        });
    }

    /** kind: 0 joined, 1 left, 2 online, 3 offline. */
    private void memberChanged(JSONObject json, final int kind) {
        // A missing room or user drops the broadcast.
        final IRoom room = roomOf(json);
        final IUser user = IUser.fromJson(json.optJSONObject("user"), userId);
        if (room == null || user == null) return;
        // Only a leave removes the member here; joins and online or offline changes rely on the
        // room object in the payload, if there is one.
        if (kind == 1) room.removeMember(user.getId());
        final int role = user.getLayer();
        dispatch(new Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                switch (kind) {
                    case 0:
                        callback.onMemberJoined(user, 0, role, room);
                        break;
                    case 1:
                        callback.onMemberLeft(user, 0, role, room);
                        break;
                    case 2:
                        callback.onMemberOnline(user, 1, role, room);
                        break;
                    default:
                        callback.onMemberOffline(user, 0, role, room);
                        break;
                }
            }
        });
    }

    private static long[] toLongs(String[] ids) {
        // Null gives an empty array, and each id that is not a number becomes 0.
        if (ids == null) return new long[0];
        long[] out = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            try {
                out[i] = Long.parseLong(ids[i]);
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }
        return out;
    }
}
