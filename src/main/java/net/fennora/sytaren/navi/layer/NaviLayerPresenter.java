/*
 * Keeps one guidance-screen layer in step with the IM service: the constructor registers
 * imCallback with ImDispatcher, and each IM event is turned into an Action posted to the main
 * looper, where it is applied to whatever layer is set at that moment. refreshTalkie() is the
 * synchronous path: it runs on the caller's thread, checks login first and then the cached room
 * and self-online state. release() undoes the registration, drops queued actions and clears the
 * layer, so nothing reaches the layer after it.
 */
package net.fennora.sytaren.navi.layer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Pagination;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.utils.SpUtil;

import java.util.List;

/**
 * Talkie for the car's guidance screen: turns the IM events into the layer's calls (member pins,
 * room state, member notes) on the main thread, and tells the layer the current room state on
 * refreshTalkie().
 */
public class NaviLayerPresenter {
    private final Context context;
    /**
     * Not final because release() sets it to null; every reader copies it into a local first, so
     * the null check and the call see the same layer.
     */
    private INaviLayer layer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NaviLayerPresenter(Context context, INaviLayer layer) {
        this.context = context;
        this.layer = layer;
        // imCallback is already set here, because field initializers run before the constructor
        // body.
        ImDispatcher.get().registeImCallback(imCallback);
    }

    /** Tells the layer whether we are in a room (then it shows the talkie and the members). */
    public void refreshTalkie() {
        INaviLayer target = layer;
        if (target == null) return;
        // Login is checked before the room, so a logged-out user gets onNoLogin even while a room
        // is still cached.
        if (!SpUtil.isOnLogin(context)) {
            target.onNoLogin();
            return;
        }
        IRoom room = ImDispatcher.get().getCurrentRoom();
        // A cached room alone is not enough: if the user is not online, the layer gets onNoInRoom.
        if (room != null && ImDispatcher.get().isSelfOnline()) {
            target.onJoinRoom(room);
        } else {
            target.onNoInRoom();
        }
    }

    private interface Action {
        void apply(INaviLayer layer);
    }

    private void run(Action action) {
        mainHandler.post(() -> {
            // The layer is read when the post runs, not when the event arrived, so an action
            // queued before release() does nothing once the layer is null.
            INaviLayer target = layer;
            if (target != null) action.apply(target);
        });
    }

    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onRoomUserListResp(IResult result, List<IUser> users, Pagination pagination) {
            // The result, users and pagination are not passed on; the layer only learns that a
            // list answer arrived.
            run(INaviLayer::onUserListResp);
        }

        @Override
        public void onMemberOnline(IUser user, int state, int role, IRoom room) {
            run(l -> {
                l.onAddUserMarker(user);
                l.onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_ONLINE, user));
            });
        }

        @Override
        public void onMemberJoined(IUser user, int state, int role, IRoom room) {
            run(l -> {
                l.onAddUserMarker(user);
                l.onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_JOIN, user));
            });
        }

        @Override
        public void onMemberOpenLocationShare(IUser user) {
            run(l -> l.onAddUserMarker(user));
        }

        @Override
        public void onLocation(IUser user, String address, double latitude, double longitude) {
            run(l -> l.onUpdateUserMarker(user));
        }

        // Going offline removes the pin without a note, while leaving (onMemberLeft) also adds a
        // leave note.
        @Override
        public void onMemberOffline(IUser user, int state, int role, IRoom room) {
            run(l -> l.onRemoveUserMarker(user));
        }

        @Override
        public void onMemberLeft(IUser user, int state, int role, IRoom room) {
            run(l -> {
                l.onRemoveUserMarker(user);
                l.onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_LEAVE, user));
            });
        }

        @Override
        public void onMemberCloseLocationShare(IUser user) {
            run(l -> l.onRemoveUserMarker(user));
        }

        @Override
        public void onRoomAroundResp(IResult result, IRoomAroundInfo info) {
            run(l -> {
                // A null result counts as a failure, as does any result that is not ok.
                if (result != null && result.isOk()) {
                    l.onRoomAroundResp(info);
                } else {
                    l.onRoomAroundRespError();
                }
            });
        }

        @Override
        public void onSelfOnline(IResult result, IRoom room, int code) {
            // Only a successful self-online reaches the layer; a failed one is dropped, while
            // self-offline is passed on for any result or abnormal flag.
            if (result != null && result.isOk()) {
                run(l -> l.onSelfOnline(true));
            }
        }

        @Override
        public void onSelfOffline(IResult result, boolean abnormal) {
            run(l -> l.onSelfOffline(true));
        }

        @Override
        public void onSelfKickedNtf() {
            run(INaviLayer::onSelfKickedNtf);
        }

        @Override
        public void onSelfOpenLocationShare(IResult result, String roomId) {
            // Opening and closing location sharing end in the same layer call with the room id; a
            // failed result is not passed on.
            if (result != null && result.isOk()) run(l -> l.onSelfLocationSharingChanged(roomId));
        }

        @Override
        public void onSelfCloseLocationShare(IResult result, String roomId) {
            if (result != null && result.isOk()) run(l -> l.onSelfLocationSharingChanged(roomId));
        }
    };

    public void release() {
        // Unregistering first stops new posts, then the queue is emptied, then the layer is
        // cleared.
        ImDispatcher.get().unRegisteImCallback(imCallback);
        mainHandler.removeCallbacksAndMessages(null);
        layer = null;
    }
}
