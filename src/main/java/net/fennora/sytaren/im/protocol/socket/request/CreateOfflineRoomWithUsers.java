/*
 * Builds the payload for the "createOfflineRoomWithUsers" socket event. It carries the ids of the
 * users to invite and an optional room name. At least one user id is required; a null or empty
 * array throws NoEmitException before any JSON is built.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateOfflineRoomWithUsers extends SocketRequest {

    private long[] users;
    private String name;

    public CreateOfflineRoomWithUsers(ISocketRequestAction requestAction) {
        super(requestAction);
    }

    @Override
    protected String getRequestEvent() {
        return "createOfflineRoomWithUsers";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        if (users == null || users.length <= 0) {
            throw new NoEmitException("invite users is null");
        }
        JSONObject content = null;
        try {
            content = new JSONObject();
            JSONArray userIds = new JSONArray();
            // Each id is copied in order into a JSON array; for example, {5, 9} becomes
            // "invitedUsers":[5,9]. Duplicate ids are kept as given.
            for (long uu : users) {
                userIds.put(uu);
            }
            content.put("invitedUsers", userIds);
            // An empty or null name leaves the "name" key out entirely.
            if (!TextUtils.isEmpty(name)) {
                content.put("name", name);
            }
        } catch (JSONException e) {
            // A JSON failure is logged, and the object built so far is returned.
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
