/*
 * Handles the reply to leaving a room by dropping the room from the store; if it was the online
 * room, speaking stops first. It then reports the leave and, on a plain success, the user going
 * offline.
 */
package net.fennora.sytaren.im.protocol.socket.response;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;

import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;

import org.json.JSONObject;

/**
 * Reply to "leaveRoom": the room leaves the user's list (also for -8, not in the room), and the user goes offline when it was the online room.
 */
public class LeaveRoomResp extends ResponseEmitterListener {
    private String roomId;

    public LeaveRoomResp(ImStore store) {
        super(store, "leaveRoomResp");
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        // Worked out before any change to the store, so it reflects whether the user was online in
        // this room when the reply came.
        final boolean wasOnline = roomId != null && roomId.equals(store.getCurrentRoomId());
        if (result.isOk() || result.errCode == -8) {
            if (wasOnline) store.stopSpeak(false);
            store.removeRoom(roomId);
        }
        final String rid = roomId;
        final String uid = store.getSelfId();
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onLeaveRoom(result, rid, uid);
                // With code -8 the room is removed and speaking stops, yet no offline callback
                // fires.
                if (wasOnline && result.isOk()) callback.onSelfOffline(result, true);
            }
        });
    }
}
