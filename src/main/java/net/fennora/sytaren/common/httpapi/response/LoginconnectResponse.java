package net.fennora.sytaren.common.httpapi.response;

/**
 * PSN login: the token and the device id the server keeps for this device.
 */
public class LoginconnectResponse {
    private String token;
    /**
     * Null when the answer has no device_id key.
     */
    private String device_id;

    public String getToken() {
        return token;
    }

    public String getDevice_id() {
        return device_id;
    }
}
