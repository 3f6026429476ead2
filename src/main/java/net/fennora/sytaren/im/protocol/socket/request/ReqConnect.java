/*
 * Sends the "reqConnect" event carrying the user id and token through its own emitNoCheckSocket,
 * which registers the response listener and emits directly. Missing credentials do not stop the
 * emission: getRequestJson returns null and the event goes out without a payload.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import io.socket.client.Socket;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqConnect extends SocketRequest {

    private long userId;

    private String token;

    public ReqConnect(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected String getRequestEvent() {
        return "reqConnect";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // A body needs both credentials. For example, userId 0 with any token, or a null or empty
        // token with any id, returns null instead of throwing.
        if (0 == userId || TextUtils.isEmpty(token)) {
            return null;
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("userId", userId);
            obj.put("token", token);
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public synchronized void emitNoCheckSocket(ResponseEmitterListener listener) {
        Socket socket = mAction.getSocket();
        if (null == socket || !socket.connected()) {
            return;
        }
        // Removing this exact listener before adding it keeps it registered only once, however
        // often the method runs, while other listeners for the same event stay in place.
        socket.off(listener.getResponseEvent(), listener);
        socket.on(listener.getResponseEvent(), listener);
        try {
            JSONObject json = getRequestJson();
            LOG(logLevel(), getRequestEvent(), json);
            if (json == null) {
                socket.emit(getRequestEvent());
            } else {
                socket.emit(getRequestEvent(), json);
            }
        } catch (NoEmitException e) {
            L.e("IM-SocketRequest", e);
            LOG(logLevel(), getRequestEvent(), e.getMessage());
        }
    }
}
