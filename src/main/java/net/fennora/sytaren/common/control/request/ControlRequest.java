package net.fennora.sytaren.common.control.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the car's control channel: the channel id the car gave (requestId) and the intent;
 * the car's answer carries both back.
 */
public abstract class ControlRequest {
    private final String requestId;
    private final String intent;

    protected ControlRequest(String requestId, String intent) {
        this.requestId = requestId;
        this.intent = intent;
    }

    /**
     * Hook for subclasses to add their fields. It runs after requestId and intent are put, so a
     * subclass writing either key overwrites it.
     */
    protected void fill(JSONObject json) throws JSONException {
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("requestId", requestId);
            json.put("intent", intent);
            fill(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
