/*
 * On a successful reply, writes the requested destination into the store's copy of the room, then
 * passes the result to the callbacks. The location, name and district come from the setters called
 * with the request, not from the reply, so they must be set before the reply arrives.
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
 * Reply to "changeDestination": on success the room keeps the new destination.
 */
public class ChangeDestinationResp extends ResponseEmitterListener {
    private String roomId;
    private String location;
    private String name;
    private String district;

    public ChangeDestinationResp(ImStore store) {
        super(store, "changeDestinationResp");
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        // The room may be gone from the store by the time the reply arrives; then nothing is
        // updated, but the callback still runs.
        IRoom room = store.findRoom(roomId);
        if (result.isOk() && room != null) room.setDestination(location, name, district);
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                // Only the result is passed; no room id or destination goes with it.
                callback.onChangeRoomDestinationFinish(result);
            }
        });
    }
}
