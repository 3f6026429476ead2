package net.fennora.sytaren.speech.txz.tmp;

import org.json.JSONObject;

/**
 * A song, program or episode as JSON.
 */
public class ITmpDataMediaItem {
    /**
     * The JSON is kept as passed in, not copied.
     */
    private final JSONObject json;

    public ITmpDataMediaItem(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
