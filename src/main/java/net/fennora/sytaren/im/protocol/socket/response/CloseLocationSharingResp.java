/*
 * On success, clears the location-sharing flag on the user's own member entry in the room set with
 * the request. It then reports the result with the user's own id.
 */
package net.fennora.sytaren.im.protocol.socket.response;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;

import org.json.JSONObject;

/**
 * Reply to "closeLocationSharing": on success the user's own member entry of the room says so.
 */
public class CloseLocationSharingResp extends ResponseEmitterListener {
    private String roomId;

    public CloseLocationSharingResp(ImStore store) {
        super(store, "closeLocationSharingResp");
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        IRoom room = store.findRoom(roomId);
        // If the room is missing, or has no entry for the user, the update is skipped; the
        // callback still runs.
        IUser self = room == null ? null : room.getSelf();
        if (result.isOk() && self != null) self.setLocationSharing(false);
        // Read from the store at reply time, not from the reply.
        final String who = store.getSelfId();
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onSelfCloseLocationShare(result, who);
            }
        });
    }
}
