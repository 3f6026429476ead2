/*
 * Builds the payload for the "changeRoomName" socket event from a new room name and an optional
 * room id. Both values are copied back onto the ChangeRoomNameResp. setName must supply a
 * non-empty name first, or getRequestJson throws NoEmitException.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.ChangeRoomNameResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeRoomName extends SocketRequest {

    private String name;
    private String roomId;

    public ChangeRoomName(ISocketRequestAction requestAction) {
        super(requestAction);
    }

    @Override
    protected String getRequestEvent() {
        return "changeRoomName";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        if (TextUtils.isEmpty(name)) {
            throw new NoEmitException("room name is null");
        }
        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("name", name);
            // Example: a null or "" room id sends only the name, while "r3" also adds
            // "roomId":"r3".
            if (!TextUtils.isEmpty(roomId)) {
                content.put("roomId", roomId);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged, and the object built so far is returned.
            L.e("IM-SocketRequest", e);
        }
        return content;
    }

    @Override
    protected void fillResponse(ResponseEmitterListener responseEmitterListener) {
        // The cast assumes the paired response is a ChangeRoomNameResp; the copied room id may be
        // null when none was set.
        ChangeRoomNameResp resp = (ChangeRoomNameResp) responseEmitterListener;
        resp.setRoomId(roomId);
        resp.setName(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
