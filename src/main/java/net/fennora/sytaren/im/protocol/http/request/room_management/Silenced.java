/*
 * Builds an HTTP request that adds or removes a user's silenced state in a room. The room id goes
 * in the path, and the action, user id and time go in a JSON body. Either setActionAdd or
 * setActionRemove must be called before the body is built, since any other action value is
 * rejected. The same four field values are then copied onto the SilencedResp, so the response
 * holds exactly what was requested.
 */
package net.fennora.sytaren.im.protocol.http.request.room_management;

import android.text.TextUtils;

import lombok.SneakyThrows;

import net.fennora.sytaren.im.protocol.http.request.HttpRequest;
import net.fennora.sytaren.im.protocol.http.response.HttpResponse;
import net.fennora.sytaren.im.protocol.http.response.room_management.SilencedResp;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房管-群组禁言
 */
public class Silenced extends HttpRequest {
    private String roomId;
    private String actions;
    private String userId;
    /**
     * The time is sent as the float given; it is 0 when setTime was never called.
     */
    private float time;

    @SneakyThrows
    @Override
    protected JSONObject getRequestJson() {
        // An empty or null action also fails this check, so forgetting to pick add or remove
        // throws RequestParamsErrorException through SneakyThrows.
        if (TextUtils.isEmpty(actions) || !("add".equals(actions) || "remove".equals(actions))) {
            throw new RequestParamsErrorException(String.format("%s request error actions:%s", getTag(), actions));
        }
        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("actions", actions);
            content.put("userId", userId);
            content.put("time", time);
        } catch (JSONException e) {
            // A JSON failure is logged and yields a null body rather than a partial one.
            L.e("IM-HttpRequest", e);
            return null;
        }
        return content;
    }

    @SneakyThrows
    @Override
    protected String getParams() {
        checkRequestRoomId(roomId);
        return String.format("roomManagement/silenced/%s", roomId);
    }

    @Override
    protected void fillResponse(HttpResponse response) {
        // The cast assumes the response paired with this request is a SilencedResp; any other type
        // throws ClassCastException.
        SilencedResp resp = (SilencedResp) response;
        resp.setRoomId(roomId);
        resp.setActions(actions);
        resp.setUserId(userId);
        resp.setTime(time);
    }

    public void setActionAdd() {
        this.actions = "add";
    }
    public void setActionRemove() {
        this.actions = "remove";
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setTime(float time) {
        this.time = time;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
