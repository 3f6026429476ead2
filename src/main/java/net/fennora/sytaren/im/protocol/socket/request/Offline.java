/*
 * Sends the "offline" event for a required room id, taken from the field set through setRoomId;
 * the payload carries nothing else.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class Offline extends SocketRequest {


    private String roomId;

    public Offline(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected String getRequestEvent() {
        return "offline";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // A null or empty roomId aborts with NoEmitException, so this method never builds an
        // offline payload without a room.
        if (TextUtils.isEmpty(roomId)) {
            throw new NoEmitException("roomId is null");
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("roomId", roomId);
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
