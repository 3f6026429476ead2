// Stand-in for the Baidu location SDK (not served): one fix. The stand-in client fills it from the
// device's own location providers (WGS84 coordinates; the SDK's coordinate conversion is not done).
package com.baidu.location;

/**
 * Holds one location fix as plain fields with getters and setters, and derives a GPS accuracy
 * grade from the fix type and satellite count.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private double latitude;
    private double longitude;
    private float radius;
    private String coorType;
    private int locType = TypeCriteriaException;
    private String province;
    private String city;
    private String adCode;
    private int satelliteNumber;
    private long time;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getCoorType() {
        return coorType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getAdCode() {
        return adCode;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public void setSatelliteNumber(int satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * 1 good, 3 bad, 0 unknown: from the satellites seen.
     */
    public int getGpsAccuracyStatus() {
        // The SDK also grades a middling signal as 2; this stub never does: a GPS fix with four or
        // more satellites gives 1, so 3 satellites gives 3.
        if (locType != TypeGpsLocation) {
            return 0;
        }
        return satelliteNumber >= 4 ? 1 : 3;
    }

    public int getGnssAccuracyStatus() {
        return getGpsAccuracyStatus();
    }
}
