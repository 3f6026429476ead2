/*
 * Builds the payload for the "inviteUsers" socket event from a caller-set array of user ids and an
 * optional room id. The setters must run before the request is built, because getRequestJson reads
 * the fields at that moment and refuses to build without users.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteUsers extends SocketRequest {
    private String roomId;


    /**
     * Numeric ids, sent in array order as the "users" field; a null or empty array aborts the
     * request.
     */
    private long[] users;

    public InviteUsers(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    protected String getRequestEvent() {
        return "inviteUsers";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // Throwing instead of returning null keeps an empty invite from being sent; the emit paths
        // shown in this package catch and log such an exception and send nothing.
        if (null == users || users.length <= 0) {
            throw new NoEmitException("invite users is null");
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (long user : users) {
                jsonArray.put(user);
            }
            obj.put("users", jsonArray);

            // The room id is optional and is left out when empty, so users {7, 9} with no room
            // gives {"users":[7,9]}.
            if (!TextUtils.isEmpty(roomId)) {
                obj.put("roomId", roomId);
            }
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    public void setUsers(long[] users) {
        this.users = users;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
