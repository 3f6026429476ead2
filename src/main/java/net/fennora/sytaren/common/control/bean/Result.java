/*
 * Parsed form of the car's reply to an action, naming the device, property and action it answers.
 */
package net.fennora.sytaren.common.control.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car's answer to an action: status 0 is success, description says why otherwise.
 */
public class Result {
    private String did;
    private int siid;
    private int aiid;
    private int status;
    private String description;

    public String getDid() {
        return did;
    }

    public int getSiid() {
        return siid;
    }

    public int getAiid() {
        return aiid;
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public static Result parseJson(JSONObject json) {
        try {
            Result result = new Result();
            // did, siid and aiid are required; if any is missing, parseJson returns null.
            result.did = json.getString("did");
            result.siid = json.getInt("siid");
            result.aiid = json.getInt("aiid");
            // optInt yields 0 when status is absent, which counts as success; a missing
            // description becomes "".
            result.status = json.optInt("status");
            result.description = json.optString("description");
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
