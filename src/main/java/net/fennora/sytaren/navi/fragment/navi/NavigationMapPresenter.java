/*
 * Connects IM events to the navigation map screen. The constructor registers one IM callback with
 * the shared dispatcher. Each callback turns a server response or room notification into calls on
 * INavigationUI: member markers, member count, room name, group-mute state or room messages.
 * resetTalkie reads the current login, room and store state on demand and rebuilds the same UI
 * from nothing. showMultiUserDialog and detailUserInfo send a user-info request, and its answer
 * comes back through onUserInfoResp. The activity field is shared by both paths and cleared in
 * onDestroy, which also unregisters the callback, so the owner must call onDestroy when the screen
 * goes away.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.app.Activity;
import android.text.TextUtils;

import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.im.IStore;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Pagination;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.dialog.TalkieMultiUserDialog;
import net.fennora.sytaren.navi.fragment.NavigationMapFragment;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;

public class NavigationMapPresenter {


    /**
     * Receives every UI update from both the callbacks and resetTalkie; it is set once in the
     * constructor and never replaced.
     */
    private INavigationUI navigationUi;

    public NavigationMapPresenter(Activity activity, INavigationUI navigationUi) {
        this.activity = activity;
        this.navigationUi = navigationUi;

        // Callbacks can arrive as soon as construction returns; the registration stays until
        // onDestroy removes it.
        ImDispatcher.get().registeImCallback(imCallback);
    }

    /**
     * Supplies string resources and the login and network checks; it becomes null after onDestroy,
     * which is why several methods return early when it is null.
     */
    private Activity activity;
    /**
     * One listener for all IM events. Response handlers such as the mute, location-share,
     * leave-room and user-info ones act only when result.isOk(), so a failed response leaves the
     * UI as it was.
     */
    private SafeImCallback imCallback = new SafeImCallback() {


        @Override
        public void onGMuteResp(IResult result) {
            // The progress dialog is dismissed before the result check, so it also closes when
            // muting fails.
            SytarenDialogUtil.dismiss();
            if (result.isOk()) {
                // The first argument is the new mute state; here the second is true, while
                // resetTalkie passes false when it restores the state.
                navigationUi.onUpdateGMute(true, true);
            }
        }

        @Override
        public void onGUnmuteResp(IResult result) {
            SytarenDialogUtil.dismiss();
            if (result.isOk()) {
                navigationUi.onUpdateGMute(false, true);
                // The activity is needed below for getString, so nothing more is announced once
                // onDestroy has cleared it.
                if(activity == null) {
                    return;
                }

                IStore store = ImDispatcher.get().getStore();
                if(store == null) {
                    return;
                }

                // The current speaker is announced again after unmute only when the microphone
                // state equals 0; any other state ends the handler without a message.
                if(store.getMicrophoneState() == 0) {
                    IUser speakingUser = store.getSpeakingUser();
                    if(speakingUser == null) {
                        return;
                    }
                    // Shows the alias when it is non-empty, otherwise the user id; an empty alias
                    // and id "u42" yields "u42" in the formatted string.
                    String id = !TextUtils.isEmpty(speakingUser.getAliasName()) ? speakingUser.getAliasName() : speakingUser.getId();
                    ImMessage message = new ImMessage(ImMessage.Type.MEMBER_SPEAKING, speakingUser, String.format(activity.getString(R.string.on_user_start_speak), id));
                    navigationUi.onUpdateRoomMessage(message);
                }
            }
        }

        @Override
        public void onLeaveRoom(IResult result, String userId, String roomId) {
            if (result.isOk()) {
                if (userId.equals(roomId)) {
                    navigationUi.onSelfOffline(true);
                }
            }
        }

        @Override
        public void onLocation(IUser user, String roomId, double latitude, double longitude) {
            // A null user is ignored; only the user object is handed to the marker update.
            if (user != null) {
                navigationUi.onUpdateRoomUserMarker(user);
            }
        }

        @Override
        public void onMemberCloseLocationShare(IUser user) {
            navigationUi.onRemoveRoomUserMarker(user);
        }

        @Override
        public void onMemberJoined(IUser user, int state, int role, IRoom room) {
            // The count is updated before the null check, so the member total changes even when no
            // user object came with the event.
            updateRoomMemberCount(room);
            if (user != null) {
                String id = !TextUtils.isEmpty(user.getAliasName()) ? user.getAliasName() : user.getId();
                ImMessage message = new ImMessage(ImMessage.Type.MEMBER_ONLINE, user, String.format(activity.getString(R.string.member_online), id));
                navigationUi.onUpdateRoomMessage(message);
                navigationUi.onAddRoomUserMarker(user);
            }
        }

        @Override
        public void onMemberLeft(IUser user, int state, int role, IRoom room) {
            // Leaving and going offline are treated the same: the count is refreshed and the
            // marker removed.
            updateRoomMemberCount(room);
            navigationUi.onRemoveRoomUserMarker(user);
        }

        @Override
        public void onMemberOffline(IUser user, int state, int role, IRoom room) {
            updateRoomMemberCount(room);
            navigationUi.onRemoveRoomUserMarker(user);
        }

        @Override
        public void onMemberOnline(IUser user, int state, int role, IRoom room) {
            // Same steps as onMemberJoined: count first, then the message and the marker for a
            // non-null user.
            updateRoomMemberCount(room);
            if (user != null) {
                String id = !TextUtils.isEmpty(user.getAliasName()) ? user.getAliasName() : user.getId();
                ImMessage message = new ImMessage(ImMessage.Type.MEMBER_ONLINE, user, String.format(activity.getString(R.string.member_online), id));
                navigationUi.onUpdateRoomMessage(message);
                navigationUi.onAddRoomUserMarker(user);
            }
        }

        @Override
        public void onMemberOpenLocationShare(IUser user) {
            navigationUi.onAddRoomUserMarker(user);
        }

        @Override
        public void onRoomAroundResp(IResult result, IRoomAroundInfo info) {
            if (result.isOk()) {
                navigationUi.onRoomAroundResp(info);
            } else {
                navigationUi.onRoomAroundRespError();
            }
        }

        @Override
        public void onRoomNameChanged(IResult result, IRoom room, String roomName, IUser user) {
            navigationUi.onUpdateRoomName(roomName);
        }

        @Override
        public void onRoomUserListResp(IResult result, List<IUser> items, Pagination pagination) {
            // The base handling runs first; on success the UI is told only that the list is ready,
            // and the items are not passed on.
            super.onRoomUserListResp(result, items, pagination);
            if (result.isOk()) {
                navigationUi.onUserListResp();
            }
        }

        @Override
        public void onSelfCloseLocationShare(IResult result, String userId) {
            if (result.isOk()) {
                navigationUi.onSelfLocationShareChanged(userId);
            }
        }

        @Override
        public void onSelfKickedNtf() {
            navigationUi.onSelfKickedNtf();
        }

        @Override
        public void onSelfOffline(IResult result, boolean online) {
            navigationUi.onSelfOffline(online);
        }

        @Override
        public void onSelfOnline(IResult result, IRoom room, int code) {
            navigationUi.onSelfOnline(code);
        }

        @Override
        public void onSelfOpenLocationShare(IResult result, String userId) {
            if (result.isOk()) {
                navigationUi.onSelfLocationShareChanged(userId);
            }
        }


        @Override
        public void onUserInfoResp(IResult result, IUser user) {
            // A successful response is dropped unless NavigationMapFragment is the top fragment,
            // so user details are not opened over another screen.
            if (result.isOk() && ActivityBridge.getImpl().getTopFragment() instanceof NavigationMapFragment) {
                navigationUi.onUserInfoResp(user);
            }
        }

    };

    /**
     * A null room leaves the displayed count unchanged; the UI gets the room's formatted size, not
     * a raw number.
     */
    private void updateRoomMemberCount(IRoom newRoom) {
        if (newRoom == null) {
            return;
        }
        navigationUi.onUpdateRoomMember(newRoom.getFormatMemberSize());
    }

    /**
     * Rebuilds the talkie UI from current state with three outcomes. If not logged in, it calls
     * onNoLogin. If logged in but with no room, or the room is a music room, it calls onNoInRoom.
     * Otherwise it pushes the room name, member count, id, mute state and current speaker.
     */
    public void resetTalkie() {
        if (activity == null) {
            return;
        }
        if (SpUtil.isOnLogin(activity)) {
            // 在群里
            IRoom room = ImDispatcher.get().getCurrentRoom();
            if (room != null && !room.isMusic()) {
                navigationUi.onJoinRoom();
                // When the name is empty, the room id is shown in its place.
                String name = room.getName();
                String id = room.getId();
                // 更新房间UI
                navigationUi.onUpdateRoomName(!TextUtils.isEmpty(name) ? name : id);
                // 更新房间人数
                navigationUi.onUpdateRoomMember(room.getFormatMemberSize());
                // 房间ID
                navigationUi.onUpdateRoomId(room.getId());

                IStore store = ImDispatcher.get().getStore();

                if (store != null) {
                    // 是否是全员禁言
                    navigationUi.onUpdateGMute(store.isGMute(), false);
                    // 正在说话的人。
                    IUser user = store.getSpeakingUser();
                    // No message is shown when nobody is speaking or the speaker is the local
                    // user; this is the last step, so the early return ends the whole method.
                    if(user == null || user.isSelf()) {
                        return;
                    }
                    L.e("IUser", "user:" + user.toString());
                    // Unlike the callback path, this message is built without formatted text.
                    ImMessage message = new ImMessage(ImMessage.Type.MEMBER_SPEAKING, user);
                    navigationUi.onUpdateRoomMessage(message);
                }
            } else {
                // 不在群里
                navigationUi.onNoInRoom();
            }
        } else {
            // 没登录
            navigationUi.onNoLogin();
        }
    }

    /**
     * The list must be non-null. Exactly one user goes straight to the detail request, while an
     * empty or longer list opens the dialog; if the factory returns null, nothing is shown.
     */
    public void showMultiUserDialog(List<IUser> users) {
        if (users.size() == 1) {
            detailUserInfo(users.get(0));
        } else {
            TalkieMultiUserDialog dialog = VirtualDialogFactory.createMapDialog(TalkieMultiUserDialog.class);
            if (dialog != null) {
                dialog.setUsers(users);
                dialog.setOnActionListener(new TalkieMultiUserDialog.OnActionListener() {
                    @Override
                    public void onItemClick(IUser user) {
                        // A tap in the dialog takes the same path as the single-user case.
                        detailUserInfo(user);
                    }
                });
                dialog.show();
            }
        }
    }

    public void detailUserInfo(IUser user) {
        // Returns without a request when the presenter is destroyed or the network check fails.
        if (activity == null || !GeneralUtil.isNetworkConnectToast(activity)) return;
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room == null || user == null) {
            // A missing room and a null user both show the same not-in-room toast.
            CToast.show(R.string.im_not_in_the_room);
            return;
        }
        // The answer arrives asynchronously in onUserInfoResp, which forwards it only on success.
        ImDispatcher.get().userInfo(user.getId(), room.getId());
    }

    public void showTalkieUserDialog(IUser user) {
        // Posts the user on the default EventBus with event code 1001; whatever subscribes for
        // that code decides what is shown.
        EventCenter eventCenter = new EventCenter<>(1001, user);
        EventBus.getDefault().post(eventCenter);
    }

    /**
     * Unregisters first, so no callback reaches a presenter whose activity has already been
     * cleared.
     */
    public void onDestroy() {
        ImDispatcher.get().unRegisteImCallback(imCallback);
        this.activity = null;
    }
}
