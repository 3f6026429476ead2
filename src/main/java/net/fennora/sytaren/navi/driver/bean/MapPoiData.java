/*
 * Plain holder for a POI tapped on the map. It stores the local favorite id, the map POI id, the
 * name, the coordinate, the city code and the district. Every field is set and read without checks
 * or conversion.
 */
package net.fennora.sytaren.navi.driver.bean;

import com.amap.api.maps.model.LatLng;

/**
 * A POI tapped on the map; _id is its favorite row when it is saved.
 */
public class MapPoiData {
    /**
     * An int, so it reads 0 until set_id is called. The other fields read null until set.
     */
    private int _id;
    private String poiId;
    private String name;
    private LatLng point;
    private String cityCode;
    private String district;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getPoiId() {
        return poiId;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getPoint() {
        return point;
    }

    public void setPoint(LatLng point) {
        this.point = point;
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
