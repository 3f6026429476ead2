/*
 * Saved place record: a storage type, coordinates, name, address, city, timestamp and an isStick
 * value, with helpers that check and compare coordinates and build a LatLng. The type is meant to
 * be one of the TYPE_ codes described by the field comment, but nothing here checks its range.
 * String key constants are declared alongside.
 */
package net.sytaren.baidumap.model;

import com.baidu.mapapi.model.LatLng;

public class StoragePoiInfo {
    public static final String BAIDU_KEY_HOME = "baiduMap_home";
    public static final String BAIDU_KEY_COMPANY = "baiduMap_company";
    public static final String BAIDU_KEY_FAVORITE = "baiduMap_favorite";
    public static final String BAIDU_KEY_HISTORY = "baiduMap_history";

    public static final String SP_KEY_NAVI_SETTING = "sp_key_navi_setting";


    /**
     * Type codes stored in storageType; TYPE_HISTORY equals the int default 0.
     */
    public static final int TYPE_HISTORY = 0;
    //收藏夹
    public static final int TYPE_FAVORITE = 1;
    //家
    public static final int TYPE_HOME = 2;
    //公司
    public static final int TYPE_COMPANY = 3;

    // type（0历史 1收藏夹 2家 3公司）
    private int storageType;
    private double latitude;
    private double longitude;
    private String name;
    private String address;
    private String cityName;
    private long timeStamp;
    /**
     * Left at 0 by every constructor; only setIsStick changes it.
     */
    private int isStick;


    /**
     * cityName stays null and timeStamp 0 with this constructor.
     */
    public StoragePoiInfo(int type, double latitude, double longitude, String name, String address) {
        this.storageType = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.address = address;
    }

    /**
     * storageType is left at 0, which equals TYPE_HISTORY, so records built here count as history
     * unless the type is set later.
     */
    public StoragePoiInfo(double latitude, double longitude, String name, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.address = address;
    }

    /**
     * The only constructor that fills cityName and timeStamp; isStick still starts at 0.
     */
    public StoragePoiInfo(int storageType, double latitude, double longitude, String name, String address, String cityName, long timeStamp) {
        this.storageType = storageType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.address = address;
        this.cityName = cityName;
        this.timeStamp = timeStamp;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getIsStick() {
        return isStick;
    }

    public void setIsStick(int isStick) {
        this.isStick = isStick;
    }

    @Override
    public String toString() {
        return "StoragePoiInfo{" +
                "storageType=" + storageType +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", cityName='" + cityName + '\'' +
                ", timeStamp=" + timeStamp +
                ", isStick=" + isStick +
                '}';
    }

    /**
     * Both coordinates must be non-zero, so any point with exactly 0 latitude or 0 longitude
     * counts as invalid, e.g. (0, 116.4) returns false.
     */
    public boolean isLatLngValid() {
        return latitude != 0d && longitude != 0d;
    }

    /**
     * Exact double equality on both coordinates; null gives false, and points differing only by
     * rounding, like 39.9 and 39.900000001, are not the same.
     */
    public boolean isLatLngSame(StoragePoiInfo toCompany) {
        if (toCompany == null) {
            return false;
        }
        return latitude == toCompany.getLatitude() && longitude == toCompany.getLongitude();
    }

    /**
     * Creates a new LatLng on every call, so changing the fields later does not move a position
     * already returned.
     */
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }


}
