/*
 * Builds the payload for the "closeLocationSharing" socket event, whose only field is the room id.
 * That room id is copied onto the CloseLocationSharingResp. No input is required here: a missing
 * room id throws nothing.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.CloseLocationSharingResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseLocationSharing extends SocketRequest {

    private String roomId;

    public CloseLocationSharing(ISocketRequestAction requestAction) {
        super(requestAction);
    }

    @Override
    protected String getRequestEvent() {
        return "closeLocationSharing";
    }

    @Override
    protected JSONObject getRequestJson() {
        JSONObject content = null;
        try {
            // With an empty or null room id no JSONObject is created at all, so null is returned
            // rather than an empty object.
            if (!TextUtils.isEmpty(roomId)) {
                content = new JSONObject();
                content.put("roomId", roomId);
            }
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return content;
    }

    /**
     * The cast assumes the paired response is a CloseLocationSharingResp; the room id copied onto
     * it may be null.
     */
    @Override
    protected void fillResponse(ResponseEmitterListener responseEmitterListener) {
        ((CloseLocationSharingResp) responseEmitterListener).setRoomId(roomId);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
