/*
 * A lazily created singleton wraps one ImStore made with the application context and forwards
 * nearly every call to it. Most calls go through store(), which calls connect() first, so any
 * request also opens the connection. Unregistering, stopping a talk, lookups and state queries use
 * the field directly and never connect. Joining, silencing and picture upload are built as HTTP
 * request objects whose response handlers receive the store. Sign-in is read from Accounts on
 * every query, and talkieEnabled remembers the last state reported to TalkieEnableListeners so
 * they only hear changes.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.IReadyImActionCallback;
import net.fennora.sytaren.im.IStore;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.protocol.http.request.room.Join;
import net.fennora.sytaren.im.protocol.http.request.room_management.Silenced;
import net.fennora.sytaren.im.protocol.http.request.user_messsage.PicUpLoad;
import net.fennora.sytaren.im.protocol.http.response.room.JoinResp;
import net.fennora.sytaren.im.protocol.http.response.room_management.SilencedResp;
import net.fennora.sytaren.im.protocol.http.response.user_message.PicUploadResp;
import net.fennora.sytaren.utils.Accounts;

/**
 * The app's entry to the talkie (IM): screens register their IImCallback here and ask for rooms,
 * members, messages, positions and the microphone. The work is done by ImStore over the IM
 * server's socket, and by the IM HTTP requests.
 */
public class ImDispatcher {
    /**
     * Volatile for double-checked locking in get().
     */
    private static volatile ImDispatcher sInstance;

    private final ImStore store;
    /**
     * A copy-on-write list lets notifyTalkieEnabled iterate while listeners register or unregister
     * from other threads.
     */
    private final List<TalkieEnableListener> talkieListeners = new CopyOnWriteArrayList<>();
    /**
     * Last sign-in state sent to listeners. It starts as the state at creation, so the first
     * notification fires only if that state has changed since.
     */
    private boolean talkieEnabled;

    public static ImDispatcher get() {
        if (sInstance == null) {
            synchronized (ImDispatcher.class) {
                if (sInstance == null) {
                    sInstance = new ImDispatcher(MainApplication.getInstance());
                }
            }
        }
        return sInstance;
    }

    private ImDispatcher(Context context) {
        store = new ImStore(context);
        talkieEnabled = isLogin();
    }

    private boolean isLogin() {
        // Read fresh on each call: a null or empty user id means signed out.
        return !TextUtils.isEmpty(Accounts.getUserId(store.getContext()));
    }

    /** The store, connected to the IM server when a user is signed in. */
    private ImStore store() {
        store.connect();
        return store;
    }

    // ------------------------------------------------------------ callbacks and state

    public void registeImCallback(IImCallback callback) {
        // Registering goes through store(), so it also connects. Unregistering uses the field, so
        // a screen that leaves does not reconnect the store.
        store().register(callback);
    }

    public void unRegisteImCallback(IImCallback callback) {
        store.unregister(callback);
    }

    public void registerTalkieEnabledListener(TalkieEnableListener listener) {
        // Null and already-registered listeners are ignored, so each listener is called at most
        // once per change.
        if (listener != null && !talkieListeners.contains(listener)) talkieListeners.add(listener);
    }

    public void unregisterTalkieEnableListener(TalkieEnableListener listener) {
        talkieListeners.remove(listener);
    }

    /**
     * Example: talkieEnabled is false and the user has signed in. isLogin() returns true, which
     * differs, so the field becomes true and each listener gets true; a second call finds no
     * change and calls no one.
     */
    private void notifyTalkieEnabled() {
        boolean enabled = isLogin();
        if (enabled == talkieEnabled) return;
        talkieEnabled = enabled;
        for (TalkieEnableListener listener : talkieListeners) {
            listener.onTalkieEnabled(enabled);
        }
    }

    /** The talkie works for a signed-in user. */
    public boolean isTalkieEnabled() {
        // Reads the live state rather than talkieEnabled, so it can differ from what listeners
        // last heard until notifyTalkieEnabled runs.
        return isLogin();
    }

    /** In the SDK build the talkie also needs the host app's talkie project. */
    public boolean isTalkieEnabledOnSdk() {
        return isTalkieEnabled() && !TextUtils.isEmpty(KeyConfig.sdkConfig().getTalkieProject());
    }

    /** The user's rooms have been loaded from the IM server. */
    public boolean isTalkieLoaded() {
        return store.isLoaded();
    }

    /** Null until a user is signed in. */
    public IStore getStore() {
        // When signed out, this returns null without connecting; when signed in, it connects
        // before returning the store.
        return isLogin() ? store() : null;
    }

    public IRoom getCurrentRoom() {
        return store.getCurrentRoom();
    }

    public boolean isSelfOnline() {
        // Needs both an open socket and a current room, whereas isJoinGroup checks only the room.
        return store.isConnected() && store.getCurrentRoom() != null;
    }

    /** The user is online in a room (a talkie group). */
    public boolean isJoinGroup() {
        return store.getCurrentRoom() != null;
    }

    public List<IRoomSnapshot> getAllRooms() {
        return store.getAllRooms();
    }

    public IUser getSpeakingUser(String userId) {
        return store.findUser(userId);
    }

    /** The car linked (client info came): the talkie state may have changed with it. */
    public void onReceiveClientInfo() {
        notifyTalkieEnabled();
        // Listeners are told first; the store is then connected only for a signed-in user.
        if (isLogin()) store();
    }

    public void onLogout() {
        // The talk is stopped with false (the same flag stopSpeak passes as notify) while the
        // connection still exists, then the store disconnects. Listeners hear false only if
        // Accounts already has no user id at this point.
        store.stopSpeak(false);
        store.disconnect();
        notifyTalkieEnabled();
    }

    // ------------------------------------------------------------ rooms

    public void timerRefreshRoomList(boolean start) {
        store().timerRefreshRoomList(start);
    }

    public void roomList() {
        store().roomList();
    }

    public void roomListNew() {
        store().roomList();
    }

    public void roomDetail(String roomId) {
        // Zero size and page with false ask for the room itself; roomUserList passes a page size,
        // page and true for its members.
        store().roomDetail(roomId, 0, 0, false);
    }

    public void roomUserList(String roomId, int size, int page) {
        store().roomDetail(roomId, size, page, true);
    }

    public void roomLatestActiveUserList(String roomId) {
        store().roomLatestActiveUserList(roomId);
    }

    public void createRoom(String name) {
        store().createRoom(name, null);
    }

    public void createOfflineRoomWithUsers(String name, String[] userIds) {
        store().createOfflineRoomWithUsers(name, userIds);
    }

    public void joinRoom(String roomId) {
        store().joinRoom(roomId, null);
    }

    public void joinRoom(String roomId, int joinType) {
        // Passes a null callback.
        _joinRoom(roomId, joinType, null);
    }

    /**
     * Joins over HTTP (the join type says how the user came: by hand, by the room id, from the
     * car); on success the user goes online in the room.
     */
    public void _joinRoom(String roomId, int joinType, IReadyImActionCallback callback) {
        Join join = new Join();
        join.setRoomId(roomId);
        join.setJoinType(joinType);
        // JoinResp is given store(), so the connection is opened before the request is posted.
        join.post(new JoinResp(store()), callback);
    }

    public void online(String roomId, int type) {
        store().online(roomId, type);
    }

    public void offline(String roomId) {
        store().offline(roomId);
    }

    public void leaveRoom(String roomId) {
        store().leaveRoom(roomId);
    }

    public void inviteUsers(String roomId, long[] userIds) {
        store().inviteUsers(roomId, userIds);
    }

    public void kickUser(String roomId, String userId) {
        store().kickUser(roomId, userId);
    }

    public void silenceUser(String roomId, String userId, float time) {
        silence(roomId, userId, time, true);
    }

    public void cancelSilenceUser(String roomId, String userId, float time) {
        silence(roomId, userId, time, false);
    }

    /**
     * One Silenced request serves both: add selects setActionAdd, otherwise setActionRemove, and
     * the time is sent either way.
     */
    private void silence(String roomId, String userId, float time, boolean add) {
        Silenced silenced = new Silenced();
        silenced.setRoomId(roomId);
        silenced.setUserId(userId);
        silenced.setTime(time);
        if (add) silenced.setActionAdd();
        else silenced.setActionRemove();
        silenced.post(new SilencedResp(store()));
    }

    public void changeRoomName(String roomId, String name) {
        store().changeRoomName(roomId, name);
    }

    public void changeDestination(String roomId, String location, String name, String district) {
        store().changeDestination(roomId, location, name, district);
    }

    public void setNotice(String roomId, String content, int type) {
        store().setNotice(roomId, content, type);
    }

    public void setAliasName(String roomId, String name) {
        store().setAliasName(roomId, name);
    }

    public void searchUser(String roomId, String keyword) {
        store().searchUser(roomId, keyword);
    }

    public void canInviteRoomList(String inviteUserId, String invitedUserId) {
        store().canInviteRoomList(inviteUserId, invitedUserId);
    }

    public void userCanInviteUserList(String roomId, String targetRoomId) {
        store().userCanInviteUserList(roomId, targetRoomId);
    }

    public void userInfo(String userId, String roomId) {
        store().userInfo(userId, roomId);
    }

    // ------------------------------------------------------------ chat and position

    public void text(ITalkieMessage message) {
        store().text(message);
    }

    /** Uploads the picture, then sends its URL as a picture message. */
    public void picture(ITalkieMessage message) {
        // The message is marked as a picture with progress 1 before the upload is posted;
        // PicUploadResp receives the connected store.
        message.setType(ITalkieMessage.TYPE_PICTURE);
        message.setProgress(1);
        PicUpLoad upload = new PicUpLoad();
        upload.setITalkieMessage(message);
        upload.post(new PicUploadResp(store()));
    }

    public void openLocationSharing(String roomId) {
        store().openLocationSharing(roomId);
    }

    public void closeLocationSharing(String roomId) {
        store().closeLocationSharing(roomId);
    }

    public void location(double latitude, double longitude, String geoHash, int bearing, int speed) {
        store().location(geoHash, bearing, speed);
    }

    public void roomAround(String roomId, float speed, float direction, String[] points, int level) {
        store().roomAround(roomId, false);
    }

    public void roomAllAround(String roomId, float speed, float direction, int level) {
        store().roomAround(roomId, true);
    }

    // ------------------------------------------------------------ push to talk

    public void reqSpeak(int type) {
        // The second argument is 0 for a normal request, while reqOwnerSpeak passes 1.
        store().reqSpeak(type, 0);
    }

    public void reqOwnerSpeak(int type) {
        store().reqSpeak(type, 1);
    }

    /** reason: who stopped (0 the car, 3 the voice assistant); notify tells the screens. */
    public void stopSpeak(int reason, boolean notify) {
        // Uses the field rather than store(), so stopping a talk never opens a connection.
        store.stopSpeak(notify);
    }

    public void sendStopVoice2Car() {
        // Goes to the voice bridge instead of the store, ending the talkie playback on the car
        // side.
        net.fennora.sytaren.bridge.VoiceBridge.getImpl().imEndPlay();
    }

    public void gMute() {
        // A single store call with true mutes and with false (gUnmute) unmutes.
        store().gMute(true);
    }

    public void gUnmute() {
        store().gMute(false);
    }
}
