/*
 * Plain holder for a talkie room's shared destination (name, district and point) together with the
 * user's current point. All four fields start null and are set independently through their own
 * setters, with no checks.
 */
package net.fennora.sytaren.navi.driver.bean;

import com.amap.api.maps.model.LatLng;

/**
 * The shared destination of a talkie room, and where the user is now.
 */
public class RoomDestination {
    private String name;
    private String district;
    private LatLng point;
    private LatLng currentPoint;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public LatLng getPoint() {
        return point;
    }

    public void setPoint(LatLng point) {
        this.point = point;
    }

    public LatLng getCurrentPoint() {
        return currentPoint;
    }

    public void setCurrentPoint(LatLng currentPoint) {
        this.currentPoint = currentPoint;
    }
}
