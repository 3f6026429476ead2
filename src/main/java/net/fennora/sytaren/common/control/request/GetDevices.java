package net.fennora.sytaren.common.control.request;

/**
 * Asks the car for its controllable devices.
 */
public class GetDevices extends ControlRequest {
    public GetDevices(String requestId) {
        // Carries only requestId and intent; no fields are added.
        super(requestId, "get-devices");
    }
}
