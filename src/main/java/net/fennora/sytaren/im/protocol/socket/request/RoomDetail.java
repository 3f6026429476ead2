/*
 * Builds the "roomDetail" request with an optional room id as its only field.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomDetail extends SocketRequest {

    /**
     * The only parameter, set through setRoomId before the request is built.
     */
    private String roomId;

    public RoomDetail(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected String getRequestEvent() {
        return "roomDetail";
    }

    @Override
    protected JSONObject getRequestJson() {
        JSONObject obj = null;
        try {
            // A null or empty roomId yields a null payload instead of NoEmitException, so unlike
            // RoomList this request is never refused when it is built.
            if (!TextUtils.isEmpty(roomId)) {
                obj = new JSONObject();
                obj.put("roomId", roomId);
            }
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
