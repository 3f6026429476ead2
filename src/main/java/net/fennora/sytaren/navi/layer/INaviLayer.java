package net.fennora.sytaren.navi.layer;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.helper.bean.ImMessage;

/**
 * A map that shows the talkie room: its member markers follow the room events below. Each event
 * has an empty default.
 */
public interface INaviLayer {

    default void onJoinRoom(IRoom room) {
    }

    default void onNoInRoom() {
    }

    default void onNoLogin() {
    }

    /**
     * The room's member list has been answered.
     */
    default void onUserListResp() {
    }

    default void onAddUserMarker(IUser user) {
    }

    default void onUpdateUserMarker(IUser user) {
    }

    default void onRemoveUserMarker(IUser user) {
    }

    default void onRoomAroundResp(IRoomAroundInfo info) {
    }

    default void onRoomAroundRespError() {
    }

    /**
     * roomId names the room whose own sharing changed; MirrorNaviMap acts only when it is the
     * current room.
     */
    default void onSelfLocationSharingChanged(String roomId) {
    }

    default void onSelfOnline(boolean online) {
    }

    /**
     * MirrorNaviMap clears the member markers only when the flag is true.
     */
    default void onSelfOffline(boolean kicked) {
    }

    default void onSelfKickedNtf() {
    }

    default void onUpdateRoomMessage(ImMessage message) {
    }
}
