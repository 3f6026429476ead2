/*
 * Builds the "roomList" request, which requires a room id and sends it as the only field.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomList extends SocketRequest {

    private String roomId;

    public RoomList(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected String getRequestEvent() {
        return "roomList";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // An empty or null roomId throws NoEmitException, for example when setRoomId was never
        // called.
        if (TextUtils.isEmpty(roomId)) {
            throw new NoEmitException("roomId is null");
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("roomId", roomId);
        } catch (JSONException e) {
            // The JSONException is only logged; the object created above is still returned.
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
