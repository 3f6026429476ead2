/*
 * Carries one device action to and from the car's JSON: toJSONObject builds the did, siid, aiid
 * and in fields for an outgoing request, and parseJson rebuilds an Action from the car's message.
 * Both return null when org.json throws.
 */
package net.fennora.sytaren.common.control.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action on one property (siid) of one device (did): aiid 0x1001 is a control from the phone,
 * 0x2000 a change notified by the car; "in" holds the values.
 */
public class Action {
    private String did;
    private int siid;
    private int aiid;
    private List<Object> in;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getSiid() {
        return siid;
    }

    public void setSiid(int siid) {
        this.siid = siid;
    }

    public int getAiid() {
        return aiid;
    }

    public void setAiid(int aiid) {
        this.aiid = aiid;
    }

    public List<Object> getIn() {
        return in;
    }

    public void setIn(List<Object> in) {
        this.in = in;
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject object = new JSONObject();
            object.put("did", did);
            object.put("siid", siid);
            object.put("aiid", aiid);
            JSONArray array = new JSONArray();
            // A null in list is sent as an empty array, so the field is always present.
            if (in != null) {
                for (Object value : in) {
                    array.put(value);
                }
            }
            object.put("in", array);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Action parseJson(JSONObject json) {
        try {
            Action action = new Action();
            // did, siid and aiid are required; a missing or mistyped one throws, and parseJson
            // returns null.
            action.setDid(json.getString("did"));
            action.setSiid(json.getInt("siid"));
            action.setAiid(json.getInt("aiid"));
            List<Object> in = new ArrayList<>();
            // in is optional: if it is absent or not an array, the result is an empty list, never
            // null.
            JSONArray array = json.optJSONArray("in");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Elements are kept as org.json gives them (numbers, strings, booleans, nested
                    // objects or JSONObject.NULL), not converted.
                    in.add(array.get(i));
                }
            }
            action.setIn(in);
            return action;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
