package net.fennora.sytaren.im.view.i;

import net.fennora.sytaren.music.widget.CppRelativeLayout;
import net.fennora.sytaren.im.bean.IChannel;
import java.util.List;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;

/** The car screen's room list, as ImMirrorRoomListPresenter drives it. */
public interface ImMainMirrorView {
    void onDismissProgressDialog();

    /**
     * roomId is the room that was left.
     */
    void onLeaveRoomResp(String roomId);

    void onLoadRoomsFailure();

    void onLoadRoomsNull();

    /**
     * roomId names the room to select among the loaded snapshots.
     */
    void onLoadRoomsSuccess(List<IRoomSnapshot> roomSnapshots, String roomId);

    /**
     * currentRoom carries the member list as it now stands.
     */
    void onRoomMemberChanged(IRoom currentRoom);

    void onShowProgressDialog();

    void onStartLoadRooms();

    void onUpdateOnlineState(IRoom room);

    /** A view in edit mode that a tap elsewhere brings back. */
    void onAddEditStateView(CppRelativeLayout.EditRecoverView editView);

    void onChangeRoom(IRoom room);

    void onChannelDetail(IChannel channel);

    /**
     * isYucai is passed on as the presenter gives it.
     */
    void onLoadChannel(List<IChannel> channels, boolean isYucai);
}
