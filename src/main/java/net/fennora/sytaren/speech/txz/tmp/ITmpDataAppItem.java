package net.fennora.sytaren.speech.txz.tmp;

import org.json.JSONObject;

/**
 * A phone app as JSON (name, pkg).
 */
public class ITmpDataAppItem {
    /**
     * The JSON is kept as passed in, so later changes by the caller show here.
     */
    private final JSONObject json;

    public ITmpDataAppItem(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
