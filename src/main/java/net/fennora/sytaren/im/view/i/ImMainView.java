package net.fennora.sytaren.im.view.i;

import java.util.List;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;

/** The phone's room list screen, as ImMainPresenter drives it. */
public interface ImMainView {
    /** What a progress dialog waits for. */
    enum ProgressType {
        /**
         * Which request the dialog shown by onShowProgressDialog is waiting on.
         */
        LEAVE, ONLINE
    }

    void onDismissProgressDialog();

    void onLeaveRoomResp(String roomId);

    void onLoadRoomsFailure();

    void onLoadRoomsNull();

    /**
     * selectRoomId is the room to select; isNewCreateRoom is true when the reload follows a room
     * just created.
     */
    void onLoadRoomsSuccess(List<IRoomSnapshot> roomSnapshots, String selectRoomId, boolean isNewCreateRoom);

    void onRoomMemberChanged(IRoom room);

    void onShowProgressDialog(ProgressType progressType);

    void onStartLoadRooms();

    void onUpdateOnlineState(IRoom room);
}
