/*
 * Builds the payload for the room-dismissal socket event, whose only field is the room id. That id
 * must be non-empty: an empty or unset id makes getRequestJson throw NoEmitException, so nothing
 * is built.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class DismissRoom extends SocketRequest {

    private String roomId;

    public DismissRoom(ISocketRequestAction requestAction) {
        super(requestAction);
    }

    @Override
    protected String getRequestEvent() {
        return "dissmissRoom";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        if (TextUtils.isEmpty(roomId)) {
            throw new NoEmitException("roomId is null");
        }
        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("roomId", roomId);
        } catch (JSONException e) {
            // A JSON failure is logged, and the object built so far is returned.
            L.e("IM-SocketRequest", e);
        }
        return content;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
