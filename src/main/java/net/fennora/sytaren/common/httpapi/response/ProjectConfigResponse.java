package net.fennora.sytaren.common.httpapi.response;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.common.httpapi.SDKConfigParams;
import net.fennora.sytaren.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK project configuration as the dispatch answer gives it: a JSON object whose entries are
 * plain values (isValid, supportHUD, talkieProject ...) or lists (channels, flavors, connectType,
 * supportNaviMode ...).
 */
public class ProjectConfigResponse {
    private static final String TAG = "ProjectConfigResponse";

    /**
     * Reads the stored configuration into one SDKConfigParams per key: a list becomes its children
     * (numbers as Integer, text as String); the flavors entry gives its children as text.
     * Returns null for an empty or unreadable text.
     */
    public static HashMap<String, SDKConfigParams> convert2Object(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Text that is not a JSON object, such as "[1]", throws here and ends in the null
            // below.
            JSONObject object = new JSONObject(json);
            HashMap<String, SDKConfigParams> result = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A JSON null arrives as JSONObject.NULL, not as Java null; the else branch maps
                // it.
                Object value = object.get(key);
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    List<Object> children = new ArrayList<>();
                    List<String> texts = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // A nested array or object stays a JSON type in children and becomes its
                        // JSON text in texts.
                        Object child = array.get(i);
                        children.add(child);
                        texts.add(String.valueOf(child));
                    }
                    // flavors are compared as text (isFlavorValid), the other lists keep their types
                    boolean flavors = "flavors".equals(key);
                    // Example: {"flavors":["a",1]} gives children and texts both ["a","1"];
                    // {"channels":[1,2]} gives children [1,2] and texts null. The copy keeps the
                    // two flavor lists separate objects.
                    result.put(key, new SDKConfigParams(null, flavors ? new ArrayList<Object>(texts) : children, flavors ? texts : null));
                } else {
                    // A plain value is stored as parsed, except JSON null, which becomes Java
                    // null.
                    result.put(key, new SDKConfigParams(value == JSONObject.NULL ? null : value, null, null));
                }
            }
            return result;
        } catch (JSONException e) {
            L.e(TAG, e);
            return null;
        }
    }
}
