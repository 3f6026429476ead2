/*
 * Holds the car's reported network addresses as a count plus a list of ip and mac pairs, read only
 * through getters; toString prints each entry through the nested Data's own toString.
 */
package net.fennora.sytaren.ble.bean;

import java.util.List;

/**
 * The car's addresses on the shared network: cnt entries in data.
 */
public class NotifyCarNetInfo {
    /**
     * cnt is kept apart from data, and nothing here ties it to the list's size.
     */
    private int cnt;
    private List<Data> data;

    public int getCnt() {
        return cnt;
    }

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private String ip;
        private String mac;

        public String getIp() {
            return ip;
        }

        public String getMac() {
            return mac;
        }

        @Override
        public String toString() {
            return "Data{ip='" + ip + "', mac='" + mac + "'}";
        }
    }

    @Override
    public String toString() {
        return "NotifyCarNetInfo{cnt=" + cnt + ", data=" + data + "}";
    }
}
