/*
 * Requests the "joinRoom" event for one room id and, through onReady, tells the ready callback
 * that a join is under way. Unlike the leave and detail requests, the room id is mandatory here,
 * so it must be set before the request is built.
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

public class JoinRoom extends SocketRequest {

    private String roomId;

    public JoinRoom(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected String getRequestEvent() {
        return "joinRoom";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // A null or empty id aborts the request with NoEmitException instead of producing an empty
        // payload.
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

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    protected void onReady(IReadyImActionCallback callback) throws RemoteException {
        // A null callback means nothing is signalled; a RemoteException thrown by the callback
        // propagates to the caller.
        if (null != callback)
            callback.onReadyJoinRoom();
    }
}
