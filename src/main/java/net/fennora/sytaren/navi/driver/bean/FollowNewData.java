/*
 * Plain holder for a place picked on the follow map. It stores the display name, coordinate, city
 * code and district, each set and read through its own accessor with no checks. All four fields
 * start null.
 */
package net.fennora.sytaren.navi.driver.bean;

import com.amap.api.maps.model.LatLng;

/**
 * A place picked on the follow map, as the favorite button saves it.
 */
public class FollowNewData {
    private String addressName;
    /**
     * The coordinate uses the AMap map LatLng type and is handed out as the same reference that
     * was set.
     */
    private LatLng endPoint;
    private String cityCode;
    private String district;

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public LatLng getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(LatLng endPoint) {
        this.endPoint = endPoint;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }
}
