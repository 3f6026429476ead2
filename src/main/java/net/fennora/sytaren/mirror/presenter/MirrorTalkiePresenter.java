/*
 * Keeps a talkback view in step with the IM room state held by ImDispatcher. The presenter
 * registers itself as an IM callback on construction and fills the view once. Join, leave, online,
 * offline and create events rebuild the whole view through resetTalkie, while room-info and rename
 * events update only the name and member count. onDestroy must be called to unregister it from the
 * dispatcher.
 */
package net.fennora.sytaren.mirror.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.im.IStore;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IChannel;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.view.i.IHomeTalkBackView;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.speech.tts.IMVoicePlayer;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class MirrorTalkiePresenter extends SafeImCallback {

    private Context context;
    private IHomeTalkBackView talkieView;

    /**
     * 更新对讲相关信息
     */
    public void resetTalkie() {
        // Without a view there is nothing to update.
        if (talkieView == null) return;
        if (SpUtil.isOnLogin(context)) {
            IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            if (currentRoom != null) {
                talkieView.onJoinRoom();
                String roomName = currentRoom.getName();
                String roomId = currentRoom.getId();
                // Falls back to the room id when the name is empty.
                String nameOrId = TextUtils.isEmpty(roomName) ? roomId : roomName;
                talkieView.onUpdateRoomName(nameOrId);
                talkieView.onUpdateRoomMember(currentRoom.getFormatMemberSize());
                IStore store = ImDispatcher.get().getStore();
                if (store == null) {
                    // Treated as muted when no store is available.
                    talkieView.onUpdateGMute(true);
                } else {
                    talkieView.onUpdateGMute(store.isGMute());
                }
                // The voice player's current speaker id is resolved to a user; a match shows that
                // member as speaking, and otherwise the speaking message is cleared.
                final IUser speakingUser = ImDispatcher.get().getSpeakingUser(IMVoicePlayer.getInstance(context).getSpeakingUserId());
                L.d(MirrorTalkiePresenter.class.getSimpleName(), "speakingUser = " + speakingUser);
                if (speakingUser != null) {
                    talkieView.onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAKING, speakingUser));
                } else {
                    talkieView.onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH));
                }
                return;
            }
        }
        // Reached both when logged out and when not in a room, so both cases show the same
        // not-joined state.
        talkieView.onNoJoinRoom();
    }

    public MirrorTalkiePresenter(Context context, IHomeTalkBackView talkieView) {
        this.context = context;
        this.talkieView = talkieView;
        new Handler(Looper.getMainLooper());
        // Registers before the first resetTalkie; the registration lasts until onDestroy.
        ImDispatcher.get().registeImCallback(this);
        resetTalkie();
    }

    public void offline() {
        // When logged out, a login prompt is shown; when logged in but outside a room, the
        // not-in-group message is shown; only with both present is the room asked to go offline.
        if (SpUtil.isOnLogin(context)) {
            IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            if (currentRoom == null) {
                MToast.show(context.getString(R.string.not_in_group));
                return;
            }
            ImDispatcher.get().offline(currentRoom.getId());
        } else {
            MToast.show(net.fennora.sytaren.ec.R.string.please_disconnect_and_login);
        }
    }

    @Override
    public void onCreateRoom(IResult result, IRoom room) {
        if (result.isOk()) {
            // A failed result, a null room or an empty id leaves the view unchanged.
            String roomId = room == null ? "" : room.getId();
            if (!TextUtils.isEmpty(roomId)) {
                resetTalkie();
            }
        }
    }

    public void onDestroy() {
        ImDispatcher.get().unRegisteImCallback(this);
    }


    @Override
    public void onJoinChannelResp(IResult result, IChannel channel, int capacity) {
        resetTalkie();
    }

    @Override
    public void onLeaveRoom(IResult result, String roomId, String userId) {
        resetTalkie();
    }

    @Override
    public void onRefreshRoomInfoResp(IResult result, IRoom room) {
        IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
        // Only a public-type current room is refreshed here, and only when the response is for
        // that same room id.
        if (currentRoom != null && currentRoom.isPublicType() && result.isOk() && room != null) {
            if (!currentRoom.getId().equals(room.getId()))
                return;
            if (talkieView != null) {
                String roomName = room.getName();
                talkieView.onUpdateRoomName(roomName);
                talkieView.onUpdateRoomMember(room.getFormatMemberSize());
            }
        }
    }

    @Override
    public void onRoomInfo(IResult result, IRoom room, boolean join) {
        if (result.isOk()) {
            IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            // Unlike onRefreshRoomInfoResp, this applies to a current room of any type, still
            // matched by id.
            if (currentRoom != null && room != null) {
                if (!currentRoom.getId().equals(room.getId()))
                    return;
                if (talkieView != null) {
                    String roomName = room.getName();
                    talkieView.onUpdateRoomName(roomName);
                    talkieView.onUpdateRoomMember(room.getFormatMemberSize());
                }
            }
        }
    }

    @Override
    public void onRoomNameChanged(IResult result, IRoom room, String roomName, IUser user) {
        // Uses the name from the event directly, with no id check against the current room.
        if (talkieView != null)
            talkieView.onUpdateRoomName(roomName);
    }

    @Override
    public void onSelfOffline(IResult result, boolean callFromLogout) {
        L.d(MirrorTalkiePresenter.class.getSimpleName(), "onSelfOffline");
        resetTalkie();
    }

    @Override
    public void onSelfOnline(IResult result, IRoom room, int state) {
        resetTalkie();
    }
}
