package net.fennora.sytaren.navi.layer.driver;

import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.navi.helper.bean.ImMessage;

/**
 * Talkie events the car map helper (MirrorImHelper) passes to the driver on top.
 */
public interface ITalkieAction {

    void onSelfOnline(boolean notify);

    void onSelfOffline(boolean notify);

    void onSelfKickedNtf();

    void onJoinRoom(IRoom room);

    void onNoJoinRoom();

    void onLeaveRoom();

    void onUserListResp();

    void onError(IResult result);

    void onUpdateGMute(boolean gMute);

    void onUpdateLocationShareState(boolean locationShareState);

    /**
     * Both the old and the new name are given, so a receiver can show the change without keeping
     * the old name itself.
     */
    void onUpdateRoomName(String oldName, String name);

    void onUpdateRoomDestination(IRoom room);

    void onChangeRoomDestinationResp(boolean success);

    void onUpdateRoomMessage(ImMessage message);

    /**
     * Whether this driver shows the room members on the map.
     */
    boolean needDrawUserMarker();
}
