package net.fennora.sytaren.speech.txz.tmp;

import org.json.JSONObject;

/**
 * One planned route: the app's route as JSON (routeId, strategyText).
 */
public class ITmpDataPathPlan {
    /**
     * The JSON is kept as passed in, not copied.
     */
    private final JSONObject json;

    public ITmpDataPathPlan(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
