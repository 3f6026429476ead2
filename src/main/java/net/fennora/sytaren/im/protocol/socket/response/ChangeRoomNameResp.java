/*
 * On success, renames the store's copy of the room to the name given with the request. It then
 * passes the result, the room id and that name to the callbacks.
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
 * Reply to "changeRoomName": on success the room takes the new name.
 */
public class ChangeRoomNameResp extends ResponseEmitterListener {
    private String roomId;
    private String name;

    public ChangeRoomNameResp(ImStore store) {
        super(store, "changeRoomNameResp");
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        // A room no longer in the store is skipped, and the callback still fires.
        IRoom room = store.findRoom(roomId);
        if (result.isOk() && room != null) room.setName(name);
        // Copied so the callback carries the values held at reply time. The name is passed even
        // when the change failed.
        final String id = roomId;
        final String newName = name;
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onChangeRoomNameResp(result, id, newName);
            }
        });
    }
}
