/*
 * Builds the payload for the "createRoom" socket event, which holds only the room name. Readiness
 * is signalled through onReadyCreateRoom on the callback passed to onReady.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.os.RemoteException;
import android.text.TextUtils;

import net.fennora.sytaren.im.IReadyImActionCallback;
import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateRoom extends SocketRequest {

    private String name;

    public CreateRoom(ISocketRequestAction requestAction) {
        super(requestAction);
    }

    @Override
    protected String getRequestEvent() {
        return "createRoom";
    }

    @Override
    protected JSONObject getRequestJson() {
        JSONObject content = null;
        try {
            // A null name is replaced by "" and written back to the field, so the "name" key is
            // present even when setName was never called.
            name = TextUtils.isEmpty(name) ? "" : name;
            content = new JSONObject();
            content.put("name", name);
        } catch (JSONException e) {
            // A JSON failure is logged, and the object built so far is returned.
            L.e("IM-SocketRequest", e);
        }
        return content;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected void onReady(IReadyImActionCallback readyCallback) throws RemoteException {
        readyCallback.onReadyCreateRoom();
    }
}
