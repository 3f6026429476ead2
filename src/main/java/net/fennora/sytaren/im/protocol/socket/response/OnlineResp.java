package net.fennora.sytaren.im.protocol.socket.response;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;

import org.json.JSONObject;

/**
 * Reply to "online": on success the room becomes the user's online room.
 */
public class OnlineResp extends ResponseEmitterListener {
    /**
     * Not read by onResponse; callers read it through isHand.
     */
    private boolean hand;
    private int type;

    public OnlineResp(ImStore store) {
        super(store, "onlineResp");
    }

    /** Whether the user chose the room by hand; the server's reply does not carry it. */
    public void setHand(boolean hand) {
        this.hand = hand;
    }

    /** How the online was asked for (1 from the room list, 2 after a join, 3 from the car). */
    public void setType(int type) {
        this.type = type;
    }

    public boolean isHand() {
        return hand;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        final IRoom room = IRoom.fromJson(json.optJSONObject("room"), store.getSelfId());
        if (result.isOk() && room != null) {
            // The room is stored before it becomes the current room.
            store.putRoom(room);
            store.setCurrentRoom(room);
        }
        final int how = type;
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                // The room is passed only on success; failures pass null with the online type.
                callback.onSelfOnline(result, result.isOk() ? room : null, how);
            }
        });
    }
}
