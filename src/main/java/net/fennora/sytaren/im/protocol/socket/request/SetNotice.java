/*
 * Builds the "setNotice" socket request from a room id, content and an int type. getRequestJson
 * checks and serializes these three fields. emit calls fillResponse before it registers the
 * listener, and fillResponse copies the same values onto that listener so the response handler
 * holds what was sent.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.SetNoticeResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNotice extends SocketRequest {

    private String roomId;
    private String content;
    private int type;

    public SetNotice(ISocketRequestAction action) {
        super(action);
    }

    @Override
    protected String getRequestEvent() {
        return "setNotice";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // Only the room id is required; null or empty content and a type of 0 still pass this
        // check.
        if (TextUtils.isEmpty(roomId)) {
            throw new NoEmitException("roomId is null");
        }
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("roomId", roomId);
            json.put("content", content);
            json.put("type", type);
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return json;
    }

    @Override
    protected void fillResponse(ResponseEmitterListener listener) {
        // The listener passed to emit must be a SetNoticeResp; any other type makes this cast
        // throw ClassCastException before the listener is registered.
        SetNoticeResp resp = (SetNoticeResp) listener;
        resp.setRoomId(roomId);
        resp.setContent(content);
        resp.setType(type);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setType(int type) {
        this.type = type;
    }
}
