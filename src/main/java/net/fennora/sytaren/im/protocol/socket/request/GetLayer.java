/*
 * Builds the payload for the "getLayer" socket event, which asks which layer a user is in. The
 * request takes a user id that must be positive, plus an optional room id. A user id of zero or
 * below throws NoEmitException, and an empty room id is left out of the payload.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 获取某人处于的层级
 */
public class GetLayer extends SocketRequest {

    private long userId;
    private String roomId;

    public GetLayer(ISocketRequestAction requestAction) {
        super(requestAction);
    }


    @Override
    protected String getRequestEvent() {
        return "getLayer";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // The default user id of 0, left when setUserId is never called, fails this check just
        // like a negative value.
        if (userId <= 0) {
            throw new NoEmitException("userId is :" + userId);
        }
        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("userId", userId);
            // Example: roomId "r9" adds "roomId":"r9", while null or "" sends only the user id.
            if (!TextUtils.isEmpty(roomId)) {
                content.put("roomId", roomId);
            }
        } catch (JSONException e) {
            // A JSON failure is logged, and the object built so far is still returned.
            L.e("IM-SocketRequest", e);
        }
        return content;
    }



    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
