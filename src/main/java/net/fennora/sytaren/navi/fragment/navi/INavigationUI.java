/*
 * Callbacks that tell the guidance screen about talkie changes: joining a room, or having no room
 * or no login, member list and info replies, member map markers added, updated or removed, kicks,
 * location sharing, online and offline state, mute, and the room's id, name, member count and
 * messages. It declares methods only, so the callers set the order and timing of calls.
 */
package net.fennora.sytaren.navi.fragment.navi;

import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.helper.bean.ImMessage;

/**
 * The phone's guidance screen as its talkie presenter (NavigationMapPresenter) sees it: room
 * state, members' pins and notes, mute.
 */
public interface INavigationUI {

    void onJoinRoom();

    void onNoInRoom();

    void onNoLogin();

    void onUserListResp();

    void onUserInfoResp(IUser user);

    void onAddRoomUserMarker(IUser user);

    void onUpdateRoomUserMarker(IUser user);

    void onRemoveRoomUserMarker(IUser user);

    /**
     * Paired with onRoomAroundRespError below, one for a result and one when that request fails.
     */
    void onRoomAroundResp(IRoomAroundInfo info);

    void onRoomAroundRespError();

    void onSelfKickedNtf();

    void onSelfLocationShareChanged(String roomId);

    void onSelfOffline(boolean isGMute);

    void onSelfOnline(int type);

    void onUpdateGMute(boolean isGMute, boolean isShowToast);

    void onUpdateRoomId(String id);

    void onUpdateRoomMember(String member);

    void onUpdateRoomMessage(ImMessage message);

    void onUpdateRoomName(String name);
}
