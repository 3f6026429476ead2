package net.fennora.sytaren.common.control;

import java.util.Map;

/**
 * Receives, on the main thread, the devices the car reported, keyed by did.
 */
public interface RequestDeviceCallback {
    /**
     * Keyed by did, so two devices with the same did leave one entry.
     */
    void onRequestDeviceList(Map<String, CarDevice> devices);
}
