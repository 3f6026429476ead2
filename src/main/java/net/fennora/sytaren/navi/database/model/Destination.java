/*
 * Holds one destination row with plain getters and setters for each column. Coordinates are kept
 * as text and converted to numbers only when read. getLatitude and getLongitude turn missing or
 * malformed text into 0. getLocation and getPoint wrap the pair in the navigation and map point
 * types, and return null while either text is empty.
 */
package net.fennora.sytaren.navi.database.model;

import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;

/**
 * A row of "common_destination": the user's home (order id 0) or company (order id 1). The
 * coordinates are stored as text, as the table keeps them.
 */
public class Destination {

    private int _id;
    private String uuid;
    private String user_id;
    private long time;
    private int order_id;
    private String dest_name;
    private String dest_address;
    private int sync_service;
    private String service_id;
    private String key_points;
    /**
     * Defaults to -1 rather than 0 until a strategy is set.
     */
    private int strategy = -1;
    /**
     * Raw text as stored. It may be null, empty or not a number. Both getters below tolerate all
     * three cases.
     */
    private String latitude;
    private String longitude;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public String getDest_name() {
        return dest_name;
    }

    public void setDest_name(String dest_name) {
        this.dest_name = dest_name;
    }

    public String getDest_address() {
        return dest_address;
    }

    public void setDest_address(String dest_address) {
        this.dest_address = dest_address;
    }

    public int getSync_service() {
        return sync_service;
    }

    public void setSync_service(int sync_service) {
        this.sync_service = sync_service;
    }

    public String getService_id() {
        return service_id;
    }

    public void setService_id(String service_id) {
        this.service_id = service_id;
    }

    public String getKey_points() {
        return key_points;
    }

    public void setKey_points(String key_points) {
        this.key_points = key_points;
    }

    public int getStrategy() {
        return strategy;
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }

    /**
     * Replaces both texts at once, using Double.toString, so 39.9042 is stored as "39.9042".
     */
    public void setLocation(double latitude, double longitude) {
        this.latitude = Double.toString(latitude);
        this.longitude = Double.toString(longitude);
    }

    /**
     * 0 when no latitude is stored or it is not a number.
     */
    public double getLatitude() {
        return parse(latitude);
    }

    /**
     * Follows the same rules as getLatitude: 0 for empty or non-numeric text.
     */
    public double getLongitude() {
        return parse(longitude);
    }

    public String getLatitudeText() {
        return latitude;
    }

    public String getLongitudeText() {
        return longitude;
    }

    public void setLatitudeText(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitudeText(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Null while the coordinates are missing.
     */
    public NaviLatLng getLocation() {
        // Only emptiness is checked. Non-numeric text passes this check and parse turns it into 0,
        // so "abc" and "116.4" give NaviLatLng(0, 116.4).
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
            return null;
        }
        return new NaviLatLng(getLatitude(), getLongitude());
    }

    public LatLng getPoint() {
        // Uses the same emptiness rule as getLocation, but returns the map's LatLng type.
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
            return null;
        }
        return new LatLng(getLatitude(), getLongitude());
    }

    /**
     * Null or empty text gives 0, and so does text that Double.parseDouble rejects. "39.9" gives
     * 39.9.
     */
    private static double parse(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        // Only the order, names and coordinate text are printed. The ids, user, time, sync fields
        // and strategy are left out.
        return "Destination{order_id=" + order_id + ", dest_name=" + dest_name + ", dest_address=" + dest_address
                + ", latitude=" + latitude + ", longitude=" + longitude + "}";
    }
}
