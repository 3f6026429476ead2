/*
 * The settings presenter pushes the room's state through the setters: id, names, type, notice,
 * destination, location sharing, exit type, and members together with the current user. It reports
 * each action's outcome through the on-callbacks: loading the room detail, name changes, request
 * handling, kicks and leaving.
 */
package net.fennora.sytaren.im.view.i;

import java.util.List;
import net.fennora.sytaren.im.bean.IUser;

/** The room settings screen, as ImSettingPresenter drives it. */
public interface ImSettingView {
    /** What ImSettingEditView edits (by position: 0 the room's name, 1 the user's name in it). */
    enum Type {
        /**
         * Reordering these constants changes their ordinals, and so changes which name the edit
         * view works on.
         */
        ROOM_NAME, NICK_NAME
    }

    void onAgreeSuccess(IUser requestUser);

    void onChangeNickNameFinish(String result);

    void onChangeRoomNameFinish(String newName);

    void onDeleteSuccess(IUser user);

    void onGetRoomDetailFailure();

    void onGetRoomDetailSuccess(String status);

    void onLeaveRoomFinish();

    void onMemberKicked(IUser user);

    void onRefuseSuccess(IUser requestUser);

    void onRequestAddSuccess(IUser requestUser);

    void onSelfKick();

    void onStartGetRoomDetail();

    void setDestination(String destination);

    void setDestinationEnabled(boolean enabled);

    void setExitType(boolean offline);

    void setLocationShare(boolean open);

    void setNickName(String nickName);

    void setNoticeContent(String notice);

    void setNoticeRemindStatus(boolean isVisible);

    void setRoomId(String roomId);

    void setRoomName(String roomName);

    void setRoomNameEnabled(boolean enabled);

    void setRoomType(int groupType);

    void setSettingType(boolean isCommonRoom);

    void onKickUserSuccess(String kickedUserId);

    void setRoomMember(List<IUser> memberList, IUser selfUser);
}
