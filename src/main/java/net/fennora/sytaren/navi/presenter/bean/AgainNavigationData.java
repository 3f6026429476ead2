package net.fennora.sytaren.navi.presenter.bean;

import com.amap.api.navi.model.NaviLatLng;

/**
 * What is needed to plan the same trip again after navigation stopped: both ends, the
 * destination's address, its home/company slot (order_id) and the page it came from.
 */
public class AgainNavigationData {
    private NaviLatLng start;
    private NaviLatLng end;
    private String address;
    /**
     * -1 until set.
     */
    private int order_id = -1;
    /**
     * The originating page, stored as a plain string.
     */
    private String classFrom;

    public NaviLatLng getStart() {
        return start;
    }

    public void setStart(NaviLatLng start) {
        this.start = start;
    }

    public NaviLatLng getEnd() {
        return end;
    }

    public void setEnd(NaviLatLng end) {
        this.end = end;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public String getClassFrom() {
        return classFrom;
    }

    public void setClassFrom(String classFrom) {
        this.classFrom = classFrom;
    }
}
