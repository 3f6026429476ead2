/*
 * Binds three switch views and two optional text views to one car device taken from the
 * phone-control manager's device list. registerListener subscribes this helper to action replies
 * and notifications, then asks for the device list. onRequestDeviceList keeps the first device
 * whose name contains "空调" and repaints. A click sends the opposite of the button's selected state
 * to the matching property. The buttons change only when refreshViews runs, after a successful
 * reply or a notification for that device. Properties are matched by a substring of their name,
 * and views set after the device arrives are filled on the next refresh.
 */
package net.fennora.sytaren.view;

import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.common.control.CarDevice;
import net.fennora.sytaren.common.control.CarDeviceControlCallback;
import net.fennora.sytaren.common.control.PhoneControlCarManager;
import net.fennora.sytaren.common.control.RequestDeviceCallback;
import net.fennora.sytaren.common.control.bean.Property;
import net.fennora.sytaren.common.control.bean.RespMessage;
import net.fennora.sytaren.sdk_communication.EcSdkManager;
import net.fennora.sytaren.utils.L;

/**
 * Drives the air-conditioner widgets from the car's air-conditioner device (phone controls the
 * car): the A/C, inner-loop and power buttons switch the device's properties of those names and
 * show their state (selected = on); wind speed and temperature are shown when the widget has text
 * views for them. The state comes from the car's answers and notifications.
 */
public class AirConditionerViewHelper implements CarDeviceControlCallback, RequestDeviceCallback {
    private static final String TAG = "AirConditionerViewHelper";

    /**
     * Set directly by the owner; either may stay null, and refreshViews then skips it.
     */
    public TextView wind_speed_text;
    public TextView temperature_text;

    private View acButton;
    private View inLoopButton;
    private View powerButton;
    private CarDevice device;
    /**
     * Keeps the manager from getting this callback twice; registerListener and unRegisterListener
     * flip it.
     */
    private boolean registered;

    /**
     * Any of the three views may be null and is then left unbound; the stored views are the ones
     * refreshViews later marks selected.
     */
    public void setSwitchButton(View acButton, View inLoopButton, View powerButton) {
        this.acButton = acButton;
        this.inLoopButton = inLoopButton;
        this.powerButton = powerButton;
        bindSwitch(acButton, "A/C");
        bindSwitch(inLoopButton, "循环");
        bindSwitch(powerButton, "电源");
    }

    private void bindSwitch(View button, String keyword) {
        if (button == null) {
            return;
        }
        // The property is looked up at click time, not at bind time, so a click works once a
        // device list has arrived even if the buttons were bound first.
        button.setOnClickListener(v -> {
            Property property = findProperty(keyword);
            if (device == null || property == null) {
                L.w(TAG, "no air conditioner property " + keyword);
                return;
            }
            // Sends 0 when the button already shows on and 1 when it shows off; the button's
            // selection is not changed here and follows only the next refreshViews.
            device.invokeAction(property.getSiid(), Collections.singletonList(v.isSelected() ? 0 : 1));
        });
    }

    public void registerListener() {
        if (registered) {
            return;
        }
        registered = true;
        // The callback is registered before the list is requested; the list comes back through
        // onRequestDeviceList.
        PhoneControlCarManager manager = EcSdkManager.getPhoneControlCarManager();
        manager.registerCarDeviceControlCallback(this);
        manager.requestDevices(this);
    }

    public void unRegisterListener() {
        if (!registered) {
            return;
        }
        registered = false;
        // The chosen device and the shown state are kept; a later registerListener asks for the
        // list again.
        EcSdkManager.getPhoneControlCarManager().unRegisterCarDeviceControlCallback(this);
    }

    /**
     * The air conditioner is the device whose name holds "空调".
     */
    @Override
    public void onRequestDeviceList(Map<String, CarDevice> devices) {
        // Cleared first so a list without a matching device turns the buttons off and the texts to
        // "--"; the map's iteration order decides which device wins when several names match.
        device = null;
        for (CarDevice carDevice : devices.values()) {
            if (carDevice.getName() != null && carDevice.getName().contains("空调")) {
                device = carDevice;
                break;
            }
        }
        refreshViews();
    }

    @Override
    public void onInvokeActionResp(CarDevice device, Property property, RespMessage message) {
        // Only a reply with status 0 for the chosen device (same instance) repaints; after a
        // failed reply the buttons stay as they were, so the click shows no change.
        if (device == this.device && message != null && message.getStatus() == 0) {
            refreshViews();
        }
    }

    @Override
    public void onInvokeActionNotify(CarDevice device, Property property, List input) {
        // Notifications carry no status check; any one for the chosen device repaints all views.
        if (device == this.device) {
            refreshViews();
        }
    }

    /**
     * Returns the first property, in the device's list order, whose name contains the keyword; a
     * name holding the keyword inside a longer word also matches.
     */
    private Property findProperty(String keyword) {
        if (device == null) {
            return null;
        }
        for (Property property : device.getProperties()) {
            if (property.getName() != null && property.getName().contains(keyword)) {
                return property;
            }
        }
        return null;
    }

    /**
     * First value of a property, null when there is none.
     */
    private Object value(String keyword) {
        Property property = findProperty(keyword);
        if (property == null || property.getData() == null || property.getData().isEmpty()) {
            return null;
        }
        return property.getData().get(0);
    }

    /**
     * Examples: Boolean.TRUE, 1, 2.7 (intValue 2) and the strings "1" or "TRUE" count as on; null,
     * 0, 0.9 (intValue 0), "0" and "yes" count as off.
     */
    static boolean isOn(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    private void refreshViews() {
        // A missing property gives null from value, which isOn turns into off.
        if (acButton != null) acButton.setSelected(isOn(value("A/C")));
        if (inLoopButton != null) inLoopButton.setSelected(isOn(value("循环")));
        if (powerButton != null) powerButton.setSelected(isOn(value("电源")));
        Object wind = value("风速");
        // A missing wind value shows "--"; otherwise the first data value is shown through
        // toString.
        if (wind_speed_text != null) wind_speed_text.setText(wind == null ? "--" : wind.toString());
        Object temperature = value("温度");
        // Example: a first data value of 24 gives "24°C"; the unit is appended whatever the
        // value's type.
        if (temperature_text != null) temperature_text.setText(temperature == null ? "--" : temperature + "°C");
    }
}
