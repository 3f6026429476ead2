/*
 * Builds the "openLocationSharing" request with an optional room id. fillResponse passes the same
 * id to the OpenLocationSharingResp listener, so the response object knows which room the request
 * named.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.OpenLocationSharingResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenLocationSharing extends SocketRequest {

    public OpenLocationSharing(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    private String roomId;

    @Override
    protected String getRequestEvent() {
        return "openLocationSharing";
    }

    @Override
    protected void fillResponse(ResponseEmitterListener listener) {
        // Requires an OpenLocationSharingResp listener; a null roomId is copied as it is.
        OpenLocationSharingResp resp = (OpenLocationSharingResp) listener;
        resp.setRoomId(roomId);
    }


    @Override
    protected JSONObject getRequestJson() {
        JSONObject obj = null;
        try {
            // With no room id the method returns null instead of throwing NoEmitException as
            // RoomList does.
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
