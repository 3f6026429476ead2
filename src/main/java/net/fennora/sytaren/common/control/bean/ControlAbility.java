/*
 * One selectable value of a property, read from and written to the car's JSON.
 */
package net.fennora.sytaren.common.control.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One value a property can be set to, with its name (for example "开" = 1).
 */
public class ControlAbility {
    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject object = new JSONObject();
            object.put("name", name);
            // org.json drops a key that is put with null, so a null value is left out of the
            // object.
            object.put("value", value);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ControlAbility parseJson(JSONObject json) {
        ControlAbility ability = new ControlAbility();
        // Never fails: a missing name becomes "" and a missing value becomes null.
        ability.name = json.optString("name");
        ability.value = json.opt("value");
        return ability;
    }
}
