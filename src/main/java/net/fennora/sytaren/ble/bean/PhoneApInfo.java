package net.fennora.sytaren.ble.bean;

/**
 * The phone's hotspot, sent to the car so that it joins it.
 */
public class PhoneApInfo {
    private String ssid;
    private String pwd;
    private String auth;
    private String ip;

    /**
     * Fields are set only here and have no setters, so an instance never changes once built.
     */
    public PhoneApInfo(String ssid, String pwd, String auth, String ip) {
        this.ssid = ssid;
        this.pwd = pwd;
        this.auth = auth;
        this.ip = ip;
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

    public String getIp() {
        return ip;
    }
}
