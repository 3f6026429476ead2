/*
 * Sends "kickUser" with a required string user id and an optional room id. fillResponse copies
 * both ids into the KickUserResp listener, so the response object carries the same user and room
 * that the request named.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.KickUserResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class KickUser extends SocketRequest {

    private String roomId;

    private String userId;

    public KickUser(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected String getRequestEvent() {
        return "kickUser";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // An unset or empty userId aborts with NoEmitException, and the message includes the
        // value, e.g. "userId is :null" when the setter was never called.
        if (TextUtils.isEmpty(userId)) {
            throw new NoEmitException("userId is :" + userId);
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("userId", userId);
            if (!TextUtils.isEmpty(roomId)) {
                obj.put("roomId", roomId);
            }
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    @Override
    protected void fillResponse(ResponseEmitterListener listener) {
        // The cast requires the listener to be a KickUserResp, and any other listener type throws
        // ClassCastException. Both fields are copied even when roomId is empty and was left out of
        // the JSON.
        KickUserResp resp = (KickUserResp) listener;
        resp.setRoomId(roomId);
        resp.setUserId(userId);
    }


    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
