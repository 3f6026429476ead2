package net.fennora.sytaren.sdk_communication.SDP;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

/**
 * A car found over Bluetooth SDP together with the network it offers for the link.
 */
public class BluetoothP2pDevice {
    private final BluetoothDevice mBluetoothDevice;
    private final CarNetDeviceInfo mCarNetDeviceInfo;

    /**
     * Either argument may be null; toString prints a null device as "null".
     */
    public BluetoothP2pDevice(BluetoothDevice device, CarNetDeviceInfo carNetDeviceInfo) {
        mBluetoothDevice = device;
        mCarNetDeviceInfo = carNetDeviceInfo;
    }

    public BluetoothDevice getPhoneBtDevice() {
        return mBluetoothDevice;
    }

    public CarNetDeviceInfo getCarNetDeviceInfo() {
        return mCarNetDeviceInfo;
    }

    @Override
    public String toString() {
        return "BluetoothP2pDevice{" + (mBluetoothDevice == null ? null : mBluetoothDevice.getAddress()) + ", " + mCarNetDeviceInfo + "}";
    }

    /**
     * The car's network: "mode" (8 Wi-Fi Direct, 1/2 the car's access point), the Wi-Fi Direct
     * "name" and "mac", or the access point's "ssid", "pwd" and "auth".
     */
    public static class CarNetDeviceInfo {
        private int mode;
        private String name;
        private String mac;
        private String ssid;
        private String pwd;
        private String auth;

        /**
         * Null for a null object.
         */
        public static CarNetDeviceInfo convert(JSONObject object) {
            // Keys that are not listed below are ignored.
            if (object == null) {
                return null;
            }
            CarNetDeviceInfo info = new CarNetDeviceInfo();
            // Absent keys give mode 0 and "" for every string, never null. Mode 0 matches none of
            // 8, 1 or 2.
            info.mode = object.optInt("mode");
            info.name = object.optString("name");
            info.mac = object.optString("mac");
            info.ssid = object.optString("ssid");
            info.pwd = object.optString("pwd");
            info.auth = object.optString("auth");
            return info;
        }

        public int getMode() {
            return mode;
        }

        public String getName() {
            return name;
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

        public String getAuth() {
            return auth;
        }

        @Override
        public String toString() {
            // the password is left out
            return "CarNetDeviceInfo{mode=" + mode + ", name=" + name + ", mac=" + mac + ", ssid=" + ssid + ", auth=" + auth + "}";
        }
    }
}
