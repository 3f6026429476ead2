package net.fennora.sytaren.speech.txz.tmp;

import org.json.JSONObject;

/**
 * A place as the TXZ platform and the app exchange it: the app's item as JSON.
 */
public class ITmpDataPoi {
    private final JSONObject json;

    public ITmpDataPoi(JSONObject json) {
        this.json = json;
    }

    /**
     * A place holding its own copy of the JSON.
     */
    public static ITmpDataPoi createCopyJson(JSONObject json) {
        try {
            // The round trip through a string gives a copy that the caller's later changes do not
            // reach.
            return new ITmpDataPoi(json == null ? null : new JSONObject(json.toString()));
        } catch (org.json.JSONException e) {
            // Unparsable JSON gives a place with no JSON rather than an exception.
            return new ITmpDataPoi(null);
        }
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * "lat,lng" of the place, null when unknown.
     */
    public String getLocation() {
        if (json == null || !json.has("lat") || !json.has("lng")) {
            return null;
        }
        // Latitude comes first. A non-numeric value becomes NaN, for example "NaN,116.4".
        return json.optDouble("lat") + "," + json.optDouble("lng");
    }

    @Override
    public String toString() {
        // Gives "null" when there is no JSON.
        return String.valueOf(json);
    }
}
