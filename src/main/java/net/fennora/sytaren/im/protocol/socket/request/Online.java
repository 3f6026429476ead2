/*
 * Sends the "online" event for a required room id. The separate hand flag is never put into the
 * payload; fillResponse hands it to the OnlineResp listener instead.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.OnlineResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class Online extends SocketRequest {

    /**
     * This flag stays on the client side: getRequestJson ignores it and fillResponse copies it to
     * the response.
     */
    private boolean hand;

    private String roomId;

    public Online(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected String getRequestEvent() {
        return "online";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // An empty room id aborts the request with NoEmitException.
        if (TextUtils.isEmpty(roomId)) {
            throw new NoEmitException("roomId is null");
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("roomId", roomId);
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    @Override
    protected void fillResponse(ResponseEmitterListener listener) {
        // The listener must be an OnlineResp, or the cast throws ClassCastException.
        OnlineResp resp = (OnlineResp) listener;
        resp.setHand(hand);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setHand(boolean hand) {
        this.hand = hand;
    }
}
