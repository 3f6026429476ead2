/*
 * Sends "removeRoomManager" naming a numeric user id and, optionally, the room. The user id must
 * be positive, and the room id is added only when it is non-empty.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveRoomManager extends SocketRequest {



    private String roomId;

    /**
     * Defaults to 0, which getRequestJson rejects, so setUserId must be called with a positive id
     * first.
     */
    private long userId;

    public RemoveRoomManager(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected String getRequestEvent() {
        return "removeRoomManager";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        if (userId <= 0) {
            // Negative ids fail too; for example, -5 yields the message "userId is :-5".
            throw new NoEmitException("userId is :" + userId);
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("userId", userId);
            // The key is left out when empty, so the payload can be just {"userId":42}.
            if (!TextUtils.isEmpty(roomId)) {
                obj.put("roomId", roomId);
            }
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
