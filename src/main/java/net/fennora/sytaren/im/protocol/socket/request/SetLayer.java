/*
 * Builds the "setLayer" socket request from a user id and an optional room id, which callers set
 * before the inherited emit calls getRequestJson. A non-positive user id stops the request before
 * anything is sent.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLayer extends SocketRequest {

    private String roomId;
    private long userId;

    public SetLayer(ISocketRequestAction action) {
        super(action);
    }

    @Override
    protected String getRequestEvent() {
        return "setLayer";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // Zero is also the unset default of the long field, so a request whose setUserId was never
        // called is rejected here and only logged by SocketRequest.emit.
        if (userId <= 0) {
            throw new NoEmitException("userId is :" + userId);
        }
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("userId", userId);
            // An empty or null room id is left out of the payload rather than sent as an empty
            // value.
            if (!TextUtils.isEmpty(roomId)) {
                json.put("roomId", roomId);
            }
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return json;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
