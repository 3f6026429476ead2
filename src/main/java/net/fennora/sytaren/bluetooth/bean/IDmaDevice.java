/*
 * A voice-record accessory, copied field by field from a scanned IDevice.
 */
package net.fennora.sytaren.bluetooth.bean;

/**
 * A voice-record accessory.
 */
public class IDmaDevice extends IDevice {

    public IDmaDevice(IDevice device) {
        super(device);
    }
}
