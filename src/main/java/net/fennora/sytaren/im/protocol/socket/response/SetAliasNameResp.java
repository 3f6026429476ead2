/*
 * On success, stores the alias given with the request on the user's own member entry of that room.
 * It then passes the result, the user's own id and the alias to the callbacks.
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
 * Reply to "setAliasName": on success the user's own member entry takes the alias.
 */
public class SetAliasNameResp extends ResponseEmitterListener {
    private String roomId;
    private String name;

    public SetAliasNameResp(ImStore store) {
        super(store, "setAliasNameResp");
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        IRoom room = store.findRoom(roomId);
        // Each step of the chain is checked, so a missing room or a missing entry for the user
        // just skips the update.
        if (result.isOk() && room != null && room.getSelf() != null) room.getSelf().setAliasName(name);
        final String uid = store.getSelfId();
        // The alias is reported even when the request failed; the result tells listeners which
        // case applies.
        final String alias = name;
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onSetAliasNameResp(result, uid, alias);
            }
        });
    }
}
