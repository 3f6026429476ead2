/*
 * Tracking body wrapping one Data with the car's hardware id, client id and client IP, each a
 * string filled through its setter.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Reports that the twin space was opened on a car.
 */
public class VmTrackRequest extends BaseRequest {
    private Data data;

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String hardwareId;
        private String clientId;
        /**
         * The IP is held as plain text; nothing here checks its format.
         */
        private String clientIp;

        public void setHardwareId(String hardwareId) {
            this.hardwareId = hardwareId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setClientIp(String clientIp) {
            this.clientIp = clientIp;
        }
    }
}
