package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records that an app was opened in the twin space.
 */
public class VMRecordHttp extends HttpApiBase<Object, Object> {

    @Override
    public String getApiName() {
        return "vm-app-record";
    }

    @Override
    protected Class<Object> getClazz() {
        return null;
    }

    /**
     * Body that records one opening of an app in the twin space.
     */
    public JSONObject getBody(String packageName) {
        JSONObject body = new JSONObject();
        try {
            // Shape sent: {"action_name":"record","data":{"package_name":...}}.
            body.put("action_name", "record");
            JSONObject data = new JSONObject();
            data.put("package_name", packageName);
            body.put("data", data);
        } catch (JSONException e) {
            // Only printed: with fixed non-null keys put should not throw, so the body is normally
            // complete.
            e.printStackTrace();
        }
        return body;
    }
}
