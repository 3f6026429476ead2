package net.fennora.sytaren.common.httpapi.response;

/**
 * Performance level the server gives the phone.
 */
public class RecordValidDeviceResponse {
    /**
     * Defaults to 0 when the answer has no device_level key.
     */
    private int device_level;

    public int getDevice_level() {
        return device_level;
    }
}
