/*
 * Builds the payload for the "changeDestination" socket event. It carries a location, name,
 * district and an optional room id. The same four values are copied onto the ChangeDestinationResp
 * when the response is filled. Location is the only required field: an empty one throws
 * NoEmitException before any JSON is built.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.text.TextUtils;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.ChangeDestinationResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDestination extends SocketRequest {

    private String location;
    private String name;
    private String district;
    private String roomId;

    public ChangeDestination(ISocketRequestAction requestAction) {
        super(requestAction);
    }

    @Override
    protected String getRequestEvent() {
        return "changeDestination";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        if (TextUtils.isEmpty(location)) {
            throw new NoEmitException("location is null");
        }
        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("location", location);
            // name and district are put unchecked. With org.json, putting a null value removes the
            // key, so a null name or district is absent from the payload rather than sent as null.
            content.put("name", name);
            content.put("district", district);
            // An empty room id is left out of the payload, but fillResponse still copies it onto
            // the response as it stands.
            if (!TextUtils.isEmpty(roomId)) {
                content.put("roomId", roomId);
            }
        } catch (JSONException e) {
            // A JSON failure is logged, and the partly built object is returned.
            L.e("IM-SocketRequest", e);
        }
        return content;
    }

    @Override
    protected void fillResponse(ResponseEmitterListener responseEmitterListener) {
        // The cast assumes the paired response is a ChangeDestinationResp; any other type throws
        // ClassCastException.
        ChangeDestinationResp resp = (ChangeDestinationResp) responseEmitterListener;
        resp.setRoomId(roomId);
        resp.setLocation(location);
        resp.setName(name);
        resp.setDistrict(district);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
