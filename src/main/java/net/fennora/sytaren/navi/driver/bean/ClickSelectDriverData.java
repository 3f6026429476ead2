package net.fennora.sytaren.navi.driver.bean;

import com.amap.api.maps.model.LatLng;

/**
 * Start of the pick-on-map scene: the point and address to show first, and the talkie room whose
 * destination is being picked, if any.
 */
public class ClickSelectDriverData {
    private LatLng point;
    private String address;
    /**
     * roomId is null when the pick is not for a talkie room; point and address are only the first
     * thing shown.
     */
    private String roomId;

    public LatLng getPoint() {
        return point;
    }

    public void setPoint(LatLng point) {
        this.point = point;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
