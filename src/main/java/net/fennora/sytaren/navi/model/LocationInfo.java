package net.fennora.sytaren.navi.model;

import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;

/**
 * One located or geocoded point with its address parts. code follows the geocode queries: 0 found,
 * 1 still querying, 404 failed (errorDescription tells why).
 */
public class LocationInfo {

    public double latitude;
    public double longitude;
    public LatLng point;
    public NaviLatLng naviPoint;
    public float angle;
    public float speed;
    public float accuracy;
    public long time;

    public String address;
    public String province;
    public String city;
    public String cityCode;
    public String district;
    public String street;
    public String streetNum;
    public String poiName;

    /**
     * Left at 0 by the plain constructor and by a non-AMap fix, which reads as found.
     */
    public int code;
    public String errorDescription;

    public LocationInfo() {
    }

    public LocationInfo(int code) {
        this.code = code;
    }

    /**
     * Takes position, bearing, speed, accuracy and time of a fix; an AMap fix also brings its
     * address parts and its error code and text.
     */
    public LocationInfo(Location location) {
        // location must not be null. setPoint also fills latitude, longitude and naviPoint.
        setPoint(new LatLng(location.getLatitude(), location.getLongitude()));
        angle = location.getBearing();
        speed = location.getSpeed();
        accuracy = location.getAccuracy();
        time = location.getTime();
        // Address parts, code and errorDescription come only from an AMap fix. For a plain
        // Location they stay null and 0.
        if (location instanceof AMapLocation) {
            AMapLocation aMapLocation = (AMapLocation) location;
            address = aMapLocation.getAddress();
            province = aMapLocation.getProvince();
            city = aMapLocation.getCity();
            cityCode = aMapLocation.getCityCode();
            district = aMapLocation.getDistrict();
            street = aMapLocation.getStreet();
            streetNum = aMapLocation.getStreetNum();
            poiName = aMapLocation.getPoiName();
            code = aMapLocation.getErrorCode();
            errorDescription = aMapLocation.getErrorInfo();
        }
    }

    /**
     * Sets the point and keeps latitude, longitude and naviPoint in step with it.
     */
    public void setPoint(LatLng point) {
        this.point = point;
        if (point != null) {
            latitude = point.latitude;
            longitude = point.longitude;
            naviPoint = new NaviLatLng(point.latitude, point.longitude);
        } else {
            naviPoint = null;
        }
    }

    @Override
    public String toString() {
        // Prints only coordinates, address and code.
        return "LocationInfo{" + latitude + "," + longitude + ", address=" + address + ", code=" + code + "}";
    }
}
