/*
 * Describes one controllable property of a car device, identified by siid, with a control type,
 * optional abilities, an optional numeric range and data, and converts it to and from JSON.
 * parseJson rejects entries lacking siid or name by returning null, and toJSONObject leaves out
 * empty abilities and an absent range. Equality and hashing use siid alone.
 */
package net.fennora.sytaren.common.control.bean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Property {
    private int siid;
    private String name;
    private int controlType;
    private List<ControlAbility> controlAbility;
    private ControlRange controlRange;
    private List<Object> data;

    /**
     * A siid of -1 marks a property whose siid was never set; parseJson always overwrites it.
     */
    public Property() {
        this.siid = -1;
    }

    public int getSiid() {
        return this.siid;
    }

    public void setSiid(int siid) {
        this.siid = siid;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getControlType() {
        return this.controlType;
    }

    public void setControlType(int controlType) {
        this.controlType = controlType;
    }

    public List<ControlAbility> getControlAbility() {
        return this.controlAbility;
    }

    public void setControlAbility(List<ControlAbility> controlAbility) {
        this.controlAbility = controlAbility;
    }

    public ControlRange getControlRange() {
        return this.controlRange;
    }

    public void setControlRange(ControlRange controlRange) {
        this.controlRange = controlRange;
    }

    public List<Object> getData() {
        return this.data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal;
        if (this == o) {
            equal = true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Property property = (Property) o;
            // Name, type, range and data are ignored, so two properties with the same siid compare
            // equal and lookups by list or set match on siid only.
            equal = this.siid == property.siid;
        } else {
            equal = false;
        }

        return equal;
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.siid});
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject object = new JSONObject();
            object.put("siid", this.siid);
            object.put("name", this.name);
            object.put("controlType", this.controlType);
            // A null or empty ability list leaves the controlAbility key out entirely, and
            // abilities whose own JSON comes back null are skipped.
            if (this.controlAbility != null && this.controlAbility.size() > 0) {
                JSONArray array = new JSONArray();
                Iterator iterator = this.controlAbility.iterator();

                while (iterator.hasNext()) {
                    ControlAbility ability = (ControlAbility) iterator.next();
                    JSONObject abilityJson = ability.toJSONObject();
                    if (abilityJson != null) {
                        array.put(abilityJson);
                    }
                }

                object.put("controlAbility", array);
            }

            if (this.controlRange != null) {
                JSONObject json = new JSONObject();
                // A range parsed without max, min or step holds NaN from optDouble. JSONObject.put
                // rejects NaN with JSONException, so such a property serializes to null.
                json.put("max", this.controlRange.getMax());
                json.put("min", this.controlRange.getMin());
                json.put("step", this.controlRange.getStep());
                object.put("controlRange", json);
            }

            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON failure returns null rather than a partial object, so callers have to check
            // for null.
            return null;
        }
    }

    public static Property parseJson(JSONObject json) {
        try {
            // getInt and getString throw when siid or name is missing, so the whole parse returns
            // null. A missing controlType becomes 0 through optInt.
            int siid = json.getInt("siid");
            String name = json.getString("name");
            int controlType = json.optInt("controlType");
            JSONArray controlAbilities = json.optJSONArray("controlAbility");
            JSONObject controlRange = json.optJSONObject("controlRange");
            Property property = new Property();
            property.setSiid(siid);
            property.setName(name);
            property.setControlType(controlType);
            if (controlAbilities != null && controlAbilities.length() > 0) {
                List<ControlAbility> abilities = new ArrayList<>(controlAbilities.length());

                for (int i = 0; i < controlAbilities.length(); ++i) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    JSONObject abilityJson = controlAbilities.optJSONObject(i);
                    if (abilityJson != null) {
                        abilities.add(ControlAbility.parseJson(abilityJson));
                    }
                }

                property.setControlAbility(abilities);
            }

            if (controlRange != null) {
                ControlRange range = new ControlRange();
                // Missing range fields become NaN rather than 0.
                range.setMax(controlRange.optDouble("max"));
                range.setMin(controlRange.optDouble("min"));
                range.setStep(controlRange.optDouble("step"));
                property.setControlRange(range);
            }

            return property;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
