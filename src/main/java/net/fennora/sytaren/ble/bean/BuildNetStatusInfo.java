package net.fennora.sytaren.ble.bean;

/**
 * The car's build-net request: status -1 asks again, 0 find the car by mDNS, 1 the car sends its
 * own network (carNetDeviceInfo), 2 the phone opens a hotspot.
 */
public class BuildNetStatusInfo {
    /**
     * One of -1, 0, 1 or 2, as listed above.
     */
    private int status;
    /**
     * Filled for status 1. Check for null before reading it under other statuses.
     */
    private CarNetDeviceInfo carNetDeviceInfo;

    public int getStatus() {
        return status;
    }

    public CarNetDeviceInfo getCarNetDeviceInfo() {
        return carNetDeviceInfo;
    }

    /**
     * The car's network: mode 8 is Wi-Fi Direct with the car's MAC.
     */
    public static class CarNetDeviceInfo {
        private int mode;
        private String mac;
        private String ssid;
        private String pwd;
        private String ip;

        public int getMode() {
            return mode;
        }

        public String getMac() {
            return mac;
        }

        public String getSsid() {
            return ssid;
        }

        public String getPwd() {
            return pwd;
        }

        public String getIp() {
            return ip;
        }

        @Override
        public String toString() {
            // Leaves pwd out, so logging this object never writes the network password.
            return "CarNetDeviceInfo{mode=" + mode + ", mac='" + mac + "', ssid='" + ssid + "', ip='" + ip + "'}";
        }
    }

    @Override
    public String toString() {
        // Prints carNetDeviceInfo through its own toString, so the password stays out here too.
        return "BuildNetStatusInfo{status=" + status + ", carNetDeviceInfo=" + carNetDeviceInfo + "}";
    }
}
