/*
 * Builds the user search request, posted to the fixed path "user/search". Its JSON body holds the
 * keyword, search type, optional room id and paging values. A non-empty keyword is required, a
 * missing room id is sent as an empty string, and a non-positive size falls back to 10. The
 * response is marked with struct 0, the same value fixed in the request body.
 */
package net.fennora.sytaren.im.protocol.http.request.user;

import android.text.TextUtils;

import lombok.SneakyThrows;

import net.fennora.sytaren.im.protocol.http.request.HttpRequest;
import net.fennora.sytaren.im.protocol.http.response.HttpResponse;
import net.fennora.sytaren.im.protocol.http.response.user.SearchResp;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class Search extends HttpRequest {

    private String keyword;

    private String roomId;

    /**
     * No setter changes type, so every request sends 1.
     */
    private int type = 1;

    /**
     * page starts at 0 unless setPage is called.
     */
    private int page;

    private int size = 10;

    @SneakyThrows
    @Override
    protected JSONObject getRequestJson() {
        // A null or empty keyword throws RequestParamsErrorException through SneakyThrows before
        // any JSON is built.
        if (TextUtils.isEmpty(keyword)) {
            throw new RequestParamsErrorException(String.format("request error keyword:%s", keyword));
        }
        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("keyword", TextUtils.isEmpty(keyword) ? "" : keyword);
            content.put("type", type);
            content.put("roomId", TextUtils.isEmpty(roomId) ? "" : roomId);
            // struct and showRoomInfo are fixed here; fillResponse records the same struct value
            // of 0 on the SearchResp.
            content.put("struct", 0);
            content.put("showRoomInfo", false);
            content.put("page", page);
            // Example: setSize(0) or setSize(-5) sends 10, while setSize(20) sends 20.
            content.put("size", size > 0 ? size : 10);
        } catch (JSONException e) {
            // A JSON failure is logged, and null is returned instead of a partly filled body.
            L.e("IM-HttpRequest", e);
            return null;
        }
        return content;
    }

    @Override
    protected String getParams() {
        return "user/search";
    }

    @Override
    protected void fillResponse(HttpResponse response) {
        ((SearchResp) response).setStruct(0);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
