/*
 * Sends position updates as the "location" event, using the compact keys l, d and s for the
 * location string, direction and speed fields. The class overrides the log level and has its own
 * parameterless emit. Unlike the listener-based requests, this emit registers no response listener
 * and returns quietly when the socket is missing or disconnected.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import io.socket.client.Socket;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends SocketRequest {

    private String location;

    private double direction;

    private float speed;

    public Location(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected int logLevel() {
        // This value is the level argument of each LOG call made in emit.
        return 2;
    }

    @Override
    protected String getRequestEvent() {
        return "location";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        if (TextUtils.isEmpty(location)) {
            throw new NoEmitException("location is null");
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("l", location);
            // JSONObject rejects NaN or infinite doubles, so such a direction throws here. The
            // exception is only logged, and the returned object has "l" but lacks "d" and "s".
            obj.put("d", direction);
            obj.put("s", speed);
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public synchronized void emit() {
        Socket socket = mAction.getSocket();
        // A missing or disconnected socket ends the call with no log entry and no notification.
        if (null == socket || !socket.connected()) {
            return;
        }
        try {
            JSONObject json = getRequestJson();
            LOG(logLevel(), getRequestEvent(), json);
            if (json == null) {
                socket.emit(getRequestEvent());
            } else {
                socket.emit(getRequestEvent(), json);
            }
        } catch (NoEmitException e) {
            // A missing location ends here: the reason goes to both the error log and LOG, and
            // nothing is emitted.
            L.e("IM-SocketRequest", e);
            LOG(logLevel(), getRequestEvent(), e.getMessage());
        }
    }

}
