/*
 * Builds the socket payload for adding a room manager. It takes a user id that must be positive,
 * plus an optional room id and a layer. A non-positive user id makes getRequestJson throw
 * NoEmitException, and an empty room id is left out of the payload.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 添加房管
 */
public class AddRoomManager extends SocketRequest {

    private long userId;

    private String roomId;

    private int layer;

    public AddRoomManager(ISocketRequestAction requestAction) {
        super(requestAction);
    }


    @Override
    protected String getRequestEvent() {
        return null;
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // A user id of 0, the default when setUserId is never called, or any negative value stops
        // the request with NoEmitException.
        if (userId <= 0) {
            throw new NoEmitException("userid :" + userId);
        }

        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("userId", userId);
            if (!TextUtils.isEmpty(roomId)) {
                content.put("roomId", roomId);
            }
            // Example: layer stays 0 unless set, so it is sent as 0, while a negative layer such
            // as -1 leaves the key out.
            if (layer >= 0) {
                content.put("layer", layer);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged, and the object built so far is still returned.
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

    public void setLayer(int layer) {
        this.layer = layer;
    }
}
