/*
 * Sends "setAliasName" with a required name and an optional room id. fillResponse copies both
 * values into the SetAliasNameResp listener, so the response object holds exactly what was
 * requested.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.SetAliasNameResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAliasName extends SocketRequest {
	public SetAliasName(ISocketRequestAction hostAction) {
		super(hostAction);
	}


	private String name;

    private String roomId;

	@Override
	protected String getRequestEvent() {
		return "setAliasName";
	}

	@Override
	protected JSONObject getRequestJson() throws NoEmitException {
		// An empty name aborts with NoEmitException, so this request cannot send an empty alias.
		if (TextUtils.isEmpty(name)){
            throw new NoEmitException("name is null");
		}
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("name", name);
            if (!TextUtils.isEmpty(roomId)) {
                obj.put("roomId", roomId);
            }
		} catch (JSONException e) {
			L.e("IM-SocketRequest", e);
		}
		return obj;
	}

	@Override
	protected void fillResponse(ResponseEmitterListener listener) {
		// Requires a SetAliasNameResp listener; roomId is copied even when null, although the JSON
		// leaves it out in that case.
		SetAliasNameResp resp = (SetAliasNameResp) listener;
        resp.setRoomId(roomId);
		resp.setName(name);
	}

	public void setName(String name) {
		this.name = name;
	}

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
