/*
 * Builds the payload for the "createRoomWithUsers" socket event from the invited users' ids and an
 * optional room name. The payload has the same shape as the one for createOfflineRoomWithUsers and
 * differs only in the event name.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRoomWithUsers extends SocketRequest {

    private long[] users;
    private String name;

    public CreateRoomWithUsers(ISocketRequestAction requestAction) {
        super(requestAction);
    }

    @Override
    protected String getRequestEvent() {
        return "createRoomWithUsers";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // A null or zero-length array throws NoEmitException, so at least one user id must be set.
        if (users == null || users.length <= 0) {
            throw new NoEmitException("invite users is null");
        }
        JSONObject content = null;
        try {
            content = new JSONObject();
            JSONArray userIds = new JSONArray();
            // The ids keep their order and any duplicates; for example, {3, 3, 8} becomes
            // "invitedUsers":[3,3,8].
            for (long uu : users) {
                userIds.put(uu);
            }
            content.put("invitedUsers", userIds);
            // The name key is sent only when a non-empty name was set.
            if (!TextUtils.isEmpty(name)) {
                content.put("name", name);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged, and the partly built object is returned.
            L.e("IM-SocketRequest", e);
        }
        return content;
    }

    public void setUsers(long[] users) {
        this.users = users;
    }

    public void setName(String name) {
        this.name = name;
    }
}
