/*
 * Turns the reply into room snapshots and hands them, with the invited user's id, to the store's
 * callbacks. The id comes from the setter, not from the reply, so it must be set before the reply
 * arrives.
 */
package net.fennora.sytaren.im.protocol.socket.response;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;

import org.json.JSONObject;

/**
 * Reply to "canInviteRoomList": the user's rooms into which the invited user can still be invited.
 */
public class CanInviteRoomListResp extends ResponseEmitterListener {
    private String invitedUserId;

    public CanInviteRoomListResp(ImStore store) {
        super(store, "canInviteRoomListResp");
    }

    public void setInvitedUserId(String invitedUserId) {
        this.invitedUserId = invitedUserId;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        final List<IRoomSnapshot> rooms = new ArrayList<>();
        // A missing or non-array "rooms" field gives null, so the loop is skipped and an empty
        // list goes out. A locally answered no-connection reply has empty JSON, so it also gives
        // an empty list.
        JSONArray array = json.optJSONArray("rooms");
        for (int i = 0; array != null && i < array.length(); i++) {
            IRoom room = IRoom.fromJson(array.optJSONObject(i), store.getSelfId());
            // Entries that fromJson cannot build are left out; the rest of the list is still read.
            if (room != null) rooms.add(room.toSnapshot());
        }
        // Copied to a final local so the callback gets the id held now, whatever a later setter
        // call stores.
        final String userId = invitedUserId;
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onCanInviteRoomListResp(result, userId, rooms);
            }
        });
    }
}
