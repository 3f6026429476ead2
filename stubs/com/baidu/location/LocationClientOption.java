// Stand-in for the Baidu location SDK (not served): the options of a location client.
package com.baidu.location;

/**
 * Holds the options that LocationClient reads when it starts.
 */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy,
        Battery_Saving,
        Device_Sensors
    }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02";
    int scanSpan;
    boolean openGps;
    boolean needAddress;
    boolean autoNotify;
    int autoNotifyMinTime;
    int autoNotifyMinDistance;

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /**
     * Milliseconds between fixes; below 1000 means a single fix.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setOpenGnss(boolean openGnss) {
        this.openGps = openGnss;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /**
     * This and the other empty setters below ignore their argument, while the SDK acts on them.
     */
    public void setIsNeedLocationDescribe(boolean need) {
    }

    public void setNeedDeviceDirect(boolean need) {
    }

    public void setLocationNotify(boolean notify) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void setIsNeedLocationPoiList(boolean need) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setIsNeedAltitude(boolean need) {
    }

    public void setOpenAutoNotifyMode() {
        setOpenAutoNotifyMode(1000, 0, 1);
    }

    /**
     * Fixes are reported when at least minTime ms and minDistance m have passed.
     */
    public void setOpenAutoNotifyMode(int minTime, int minDistance, int sensitivity) {
        // The sensitivity argument is dropped here, unlike in the SDK.
        autoNotify = true;
        autoNotifyMinTime = minTime;
        autoNotifyMinDistance = minDistance;
    }
}
