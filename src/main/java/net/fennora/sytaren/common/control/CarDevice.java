package net.fennora.sytaren.common.control;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.control.bean.Action;
import net.fennora.sytaren.common.control.bean.Property;

/**
 * One device the car reported (windows, trunk, air conditioner ...) with its controllable
 * properties. Controls go out through the manager that received the device list.
 */
public class CarDevice {
    /**
     * Action id of a control request from the phone; the car answers with a result of the same id.
     */
    public static final int AIID_CONTROL = 0x1001;

    private final String did;
    private final String name;
    private final List<Property> properties;
    private final PhoneControlCarManager manager;

    public CarDevice(String did, String name, List<Property> properties, PhoneControlCarManager manager) {
        this.did = did;
        this.name = name;
        // A null property list becomes an empty list, so getProperty and loops over properties do
        // not hit null.
        this.properties = properties == null ? new ArrayList<>() : properties;
        this.manager = manager;
    }

    public String getDid() {
        return did;
    }

    public String getName() {
        return name;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /**
     * This is a linear search. If the car reported a siid twice, the first match wins, and an
     * absent siid gives null.
     */
    public Property getProperty(int siid) {
        for (Property property : properties) {
            if (property.getSiid() == siid) {
                return property;
            }
        }
        return null;
    }

    /**
     * Asks the car to set property siid to the given values; the answer comes back through
     * CarDeviceControlCallback.onInvokeActionResp.
     */
    public void invokeAction(int siid, List<Object> in) {
        Action action = new Action();
        action.setDid(did);
        action.setSiid(siid);
        action.setAiid(AIID_CONTROL);
        action.setIn(in);
        // manager is used without a null check, so a device built with a null manager throws here.
        manager.invokeAction(action);
    }

    /**
     * The car notified a new value for property siid: it is stored in the property, which is
     * returned; null when the device has no such property.
     */
    Property onInvokeAction(int siid, List input) {
        Property property = getProperty(siid);
        if (property != null) {
            // The values are copied, so later changes to input do not alter the stored data. A
            // null input stores null.
            property.setData(input == null ? null : new ArrayList<Object>(input));
        }
        return property;
    }
}
