/*
 * Device call body: action_name selects the operation, and a nested Data carries the device token,
 * user id, device type and package name it needs.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * WeChat device call (update_device_token, ...).
 */
public class WeChatDeviceBindRequest extends BaseRequest {
    /**
     * Own copy of the action field, since this class extends BaseRequest rather than
     * PsnFennoraActiveRequest.
     */
    private String action_name;
    private Data data;

    public void setAction_name(String action_name) {
        this.action_name = action_name;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * All four fields start null and stay so unless their setters run.
     */
    public static class Data {
        private String device_token;
        private String user_id;
        private String device_type;
        private String package_name;

        public void setDevice_token(String device_token) {
            this.device_token = device_token;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public void setDevice_type(String device_type) {
            this.device_type = device_type;
        }

        public void setPackage_name(String package_name) {
            this.package_name = package_name;
        }
    }
}
