/*
 * Holds what the route choice starts from as plain mutable fields with getters and setters. It has
 * no logic or checks, so any field may be null except the way point list, which starts empty.
 */
package net.fennora.sytaren.navi.driver.bean;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.navi.database.model.SearchAddress;

/**
 * Input of the route choice: start, end, the end's address text, the favorite it came from and
 * the way points.
 */
public class RouteSelectDriverData {
    private NaviLatLng start;
    private NaviLatLng end;
    private String address;
    private SearchAddress favorite;
    /**
     * Starts as an empty list, so callers can add way points without a null check. setWaysList
     * swaps in the caller's own list object, and later changes to that list show up here.
     */
    private List<NaviLatLng> waysList = new ArrayList<>();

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

    public SearchAddress getFavorite() {
        return favorite;
    }

    public void setFavorite(SearchAddress favorite) {
        this.favorite = favorite;
    }

    public List<NaviLatLng> getWaysList() {
        return waysList;
    }

    public void setWaysList(List<NaviLatLng> waysList) {
        // Stores the reference as given, with no copy and no null check.
        this.waysList = waysList;
    }
}
