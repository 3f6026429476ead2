package net.fennora.sytaren.common.httpapi.response;

/**
 * Answer of the WeChat device calls.
 */
public class WeChatDeviceBindResponse {
    /**
     * Null when the answer has no access_token key.
     */
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
