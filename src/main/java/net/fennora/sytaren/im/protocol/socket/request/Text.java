/*
 * Sends a chat message as the "text" socket event. getRequestJson serializes the message's type
 * and data, and fillResponse hands the same message object to the TextResp listener, so the
 * response handler holds the message that was sent.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.TextResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class Text extends SocketRequest {

    private ITalkieMessage message;

    public Text(ISocketRequestAction action) {
        super(action);
    }


    @Override
    protected String getRequestEvent() {
        return "text";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // A null message, or one whose data is empty, is rejected. By this point emit has already
        // registered the listener, but nothing is emitted.
        if (message == null || TextUtils.isEmpty(message.getData())) {
            throw new NoEmitException("text is null");
        }
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("type", message.getType());
            json.put("data", message.getData());
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return json;
    }

    @Override
    protected void fillResponse(ResponseEmitterListener listener) {
        // emit must be given a TextResp listener, or this cast throws ClassCastException.
        TextResp resp = (TextResp) listener;
        resp.setMessage(message);
    }

    public void setMessage(ITalkieMessage message) {
        this.message = message;
    }
}
