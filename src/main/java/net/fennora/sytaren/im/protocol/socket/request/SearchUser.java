/*
 * Builds the "searchUser" request from a required keyword and an optional room id, both set
 * through setters before the request is built.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchUser extends SocketRequest {

    public SearchUser(ISocketRequestAction hostAction) {
        super(hostAction);
    }


    private String keyword;


    private String roomId;

    @Override
    protected String getRequestEvent() {
        return "searchUser";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // An empty keyword aborts the request with NoEmitException, so this builder never produces
        // a blank search.
        if (TextUtils.isEmpty(keyword)) {
            throw new NoEmitException("keyword is null");
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("keyword", keyword);
            // The room id key appears only when set; the keyword "ann" alone gives
            // {"keyword":"ann"}.
            if (!TextUtils.isEmpty(roomId)) {
                obj.put("roomId", roomId);
            }
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
