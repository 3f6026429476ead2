/*
 * Builds the "leaveRoom" request and hands its room id to the LeaveRoomResp listener. Unlike
 * JoinRoom it never refuses to build: with no room id the payload is simply null.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.LeaveRoomResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveRoom extends SocketRequest {


    private String roomId;

    public LeaveRoom(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected String getRequestEvent() {
        return "leaveRoom";
    }

    @Override
    protected void fillResponse(ResponseEmitterListener listener) {
        // The listener must be a LeaveRoomResp; the stored roomId, possibly null, is passed on
        // unchanged.
        LeaveRoomResp resp = (LeaveRoomResp) listener;
        resp.setRoomId(roomId);
    }

    @Override
    protected JSONObject getRequestJson() {
        JSONObject obj = null;
        try {
            // A null or empty roomId skips object creation, so the method returns null; the emit
            // paths shown in this package send a null payload as a bare event.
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
