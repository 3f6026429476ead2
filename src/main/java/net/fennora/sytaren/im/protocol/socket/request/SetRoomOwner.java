/*
 * Builds the "setRoomOwner" socket request from a room id and a user id. Nothing is validated, and
 * getRequestJson never throws NoEmitException, so once the socket is connected this request is
 * always sent.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRoomOwner extends SocketRequest {
    private String roomId;
    private long userId;

    public SetRoomOwner(ISocketRequestAction action) {
        super(action);
    }

    @Override
    protected String getRequestEvent() {
        return "setRoomOwner";
    }

    @Override
    protected JSONObject getRequestJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // Each field is included only when set. An empty room id and a user id of 0 are both
            // left out, so with neither set the payload is an empty object, not null.
            if (!TextUtils.isEmpty(roomId)) {
                json.put("roomId", roomId);
            }

            if (userId != 0) {
                json.put("userId", userId);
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
