package net.fennora.sytaren.common.control;

import java.util.List;

import net.fennora.sytaren.common.control.bean.Property;
import net.fennora.sytaren.common.control.bean.RespMessage;

/**
 * Told, on the main thread, of the car's answer to a control and of changes the car reports.
 */
public interface CarDeviceControlCallback {
    /**
     * The answer to a control sent through CarDevice.invokeAction; message holds the car's result.
     */
    void onInvokeActionResp(CarDevice device, Property property, RespMessage message);

    /**
     * A change the car reported on its own; input holds the new values.
     */
    void onInvokeActionNotify(CarDevice device, Property property, List input);
}
