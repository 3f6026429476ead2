/*
 * Builds the payload for the "canInviteRoomList" socket event from two user ids, and both must be
 * non-empty. The invited user id is then copied onto the CanInviteRoomListResp, so the response
 * records which user the check concerned.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.CanInviteRoomListResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class CanInviteRoomList extends SocketRequest {

    private String inviteUserId;
    private String invitedUserId;

    public CanInviteRoomList(ISocketRequestAction requestAction) {
        super(requestAction);
    }

    @Override
    protected String getRequestEvent() {
        return "canInviteRoomList";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // If either id is null or empty, NoEmitException is thrown, and its message includes both
        // values for the log.
        if (TextUtils.isEmpty(inviteUserId) || TextUtils.isEmpty(invitedUserId)) {
            throw new NoEmitException("inviteUserId:" + inviteUserId + " -> invitedUserId:" + invitedUserId);
        }
        JSONObject content = null;
        try {
            // Both ids are sent as strings, exactly as given to their setters.
            content = new JSONObject();
            content.put("inviteUserId", inviteUserId);
            content.put("invitedUserId", invitedUserId);
        } catch (JSONException e) {
            // On a JSON failure the exception is logged, and the object built up to that point is
            // returned.
            L.e("IM-SocketRequest", e);
        }
        return content;
    }

    /**
     * The cast assumes the response paired with this request is a CanInviteRoomListResp; any other
     * type throws ClassCastException.
     */
    @Override
    protected void fillResponse(ResponseEmitterListener responseEmitterListener) {
        ((CanInviteRoomListResp) responseEmitterListener).setInvitedUserId(invitedUserId);
    }

    public void setInviteUserId(String inviteUserId) {
        this.inviteUserId = inviteUserId;
    }

    public void setInvitedUserId(String invitedUserId) {
        this.invitedUserId = invitedUserId;
    }
}
