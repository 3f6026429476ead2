/*
 * Builds the payload for the "cancelKickUserSideEffect" socket event, made of a user id and an
 * optional room id. A user id of zero or below, including the default when setUserId was never
 * called, makes getRequestJson throw NoEmitException so nothing is built. An empty room id leaves
 * its key out of the payload.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 主动取消踢出群聊状态
 */
public class CancelKickUserSideEffect extends SocketRequest {

    private long userId;
    private String roomId;

    public CancelKickUserSideEffect(ISocketRequestAction requestAction) {
        super(requestAction);
    }


    @Override
    protected String getRequestEvent() {
        return "cancelKickUserSideEffect";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {

        if (userId <= 0) {
            throw new NoEmitException("userId is :" + userId);
        }

        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("userId", userId);
            if (!TextUtils.isEmpty(roomId)) {
                content.put("roomId", roomId);
            }
        } catch (JSONException e) {
            // A JSONException is logged, and the object built up to that point is still returned.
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
