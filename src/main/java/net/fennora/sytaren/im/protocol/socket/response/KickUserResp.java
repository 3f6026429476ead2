/*
 * On success, drops the kicked member from the store's copy of the room. It then reports the
 * result, both ids and the room object to the callbacks.
 */
package net.fennora.sytaren.im.protocol.socket.response;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;

import org.json.JSONObject;

/**
 * Reply to "kickUser": on success the member leaves the room's member list.
 */
public class KickUserResp extends ResponseEmitterListener {
    private String roomId;
    private String userId;

    public KickUserResp(ImStore store) {
        super(store, "kickUserResp");
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        // Final because the callback passes it on. It is null when the room is no longer in the
        // store, and the callbacks get that null too.
        final IRoom room = store.findRoom(roomId);
        if (result.isOk() && room != null) room.removeMember(userId);
        // Copied so later setter calls do not change what the callback reports.
        final String rid = roomId;
        final String uid = userId;
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onKickUserResp(result, rid, uid, room);
            }
        });
    }
}
