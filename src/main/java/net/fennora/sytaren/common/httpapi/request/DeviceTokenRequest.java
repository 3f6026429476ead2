package net.fennora.sytaren.common.httpapi.request;

/**
 * Registers the push token of the logged-in user.
 */
public class DeviceTokenRequest extends BaseRequest {
    private String device_token;
    /**
     * Token and type go together; the user is the logged-in one, not a field.
     */
    private String device_type;

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }
}
