/*
 * Holds one trip's planned values, its recorded totals and, once setRealAllGeoHashPoints has run,
 * its decoded track. The track list supplies the start and end points, the map polyline and the
 * camera bounds. The start and end times give the duration behind the minute, hour and
 * average-speed texts. The decimal texts use Locale.US, so they print with a dot whatever the
 * device locale.
 */
package net.fennora.sytaren.amap3d.database.model;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.amap3d.util.UserFootMarkUtil;

/**
 * One navigation trip of the "foot_mark" table. Distances are in metres, speeds in km/h and times
 * in milliseconds. The track, when loaded, is a comma separated list of geohash points.
 */
public class FootMarkModel {

    private float est_distance;
    private int est_toll_cost;
    private float est_time;
    private String route_type;
    private int re_plan_count;
    /**
     * Defaults to -1 instead of Java's 0 until a value is set.
     */
    private int strategy = -1;
    private String uuid;
    private String user_id;
    private int order_id;
    private String complete_type;
    private String navigation_code;
    private String origin_name;
    private String destination_name;
    private float distance;
    private float max_speed;
    private long navigation_start_time;
    private long navigation_end_time;
    /**
     * Never null: it starts empty, and each setRealAllGeoHashPoints call swaps in a new list, so
     * an empty or null argument clears an earlier track.
     */
    private List<LatLng> realPoints = new ArrayList<>();

    public float getEst_distance() {
        return est_distance;
    }

    public void setEst_distance(float est_distance) {
        this.est_distance = est_distance;
    }

    public int getEst_toll_cost() {
        return est_toll_cost;
    }

    public void setEst_toll_cost(int est_toll_cost) {
        this.est_toll_cost = est_toll_cost;
    }

    public float getEst_time() {
        return est_time;
    }

    public void setEst_time(float est_time) {
        this.est_time = est_time;
    }

    public String getRoute_type() {
        return route_type;
    }

    public void setRoute_type(String route_type) {
        this.route_type = route_type;
    }

    public int getRe_plan_count() {
        return re_plan_count;
    }

    public void setRe_plan_count(int re_plan_count) {
        this.re_plan_count = re_plan_count;
    }

    public int getStrategy() {
        return strategy;
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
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

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public String getComplete_type() {
        return complete_type;
    }

    public void setComplete_type(String complete_type) {
        this.complete_type = complete_type;
    }

    public String getNavigation_code() {
        return navigation_code;
    }

    public void setNavigation_code(String navigation_code) {
        this.navigation_code = navigation_code;
    }

    public String getOrigin_name() {
        return origin_name;
    }

    public void setOrigin_name(String origin_name) {
        this.origin_name = origin_name;
    }

    public String getDestination_name() {
        return destination_name;
    }

    public void setDestination_name(String destination_name) {
        this.destination_name = destination_name;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getMax_speed() {
        return max_speed;
    }

    public void setMax_speed(float max_speed) {
        this.max_speed = max_speed;
    }

    public long getNavigation_start_time() {
        return navigation_start_time;
    }

    public void setNavigation_start_time(long navigation_start_time) {
        this.navigation_start_time = navigation_start_time;
    }

    public long getNavigation_end_time() {
        return navigation_end_time;
    }

    public void setNavigation_end_time(long navigation_end_time) {
        this.navigation_end_time = navigation_end_time;
    }

    /**
     * Decodes the track; unreadable points are skipped.
     */
    public void setRealAllGeoHashPoints(String points) {
        realPoints = new ArrayList<>();
        if (TextUtils.isEmpty(points)) {
            return;
        }
        // Each piece holds no comma, so getLatLngPoint decodes it through its geohash branch.
        // Pieces that give null, such as the blank one from ",,", are dropped instead of failing
        // the whole track.
        for (String hash : points.split(",")) {
            LatLng point = UserFootMarkUtil.getLatLngPoint(hash.trim());
            if (point != null) {
                realPoints.add(point);
            }
        }
    }

    /**
     * Null until a track is loaded.
     */
    public LatLng getRealStartPoint() {
        return realPoints.isEmpty() ? null : realPoints.get(0);
    }

    public LatLng getRealEndPoint() {
        return realPoints.isEmpty() ? null : realPoints.get(realPoints.size() - 1);
    }

    public PolylineOptions getPolylineOptions(Context context) {
        // Converts six density-independent pixels to screen pixels, e.g. density 2.0 gives a 12 px
        // line; the colour is fixed.
        float width = 6 * context.getResources().getDisplayMetrics().density;
        return new PolylineOptions().addAll(realPoints).width(width).color(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public LatLngBounds getLatLngBounds() {
        // Encloses every decoded track point; an empty track adds nothing to the builder.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng point : realPoints) {
            builder.include(point);
        }
        return builder.build();
    }

    private long useMillis() {
        // Clamped at 0, so an unset or earlier end time, e.g. end 0 with a real start, gives no
        // duration instead of a negative one.
        return Math.max(0, navigation_end_time - navigation_start_time);
    }

    /**
     * Kilometres with one decimal, e.g. 12345 m gives "12.3".
     */
    public String getFormatDistance() {
        return String.format(Locale.US, "%.1f", distance / 1000f);
    }

    /**
     * Whole minutes driven, at least 1 once the trip has any duration.
     */
    public String getFormatUseMinute() {
        long millis = useMillis();
        // Integer division drops the remainder: 125 000 ms gives 2, and 59 999 ms gives 0, which
        // is raised to 1 below; exactly 0 ms stays "0".
        long minutes = millis / 60000L;
        if (minutes == 0 && millis > 0) {
            minutes = 1;
        }
        return Long.toString(minutes);
    }

    /**
     * "1小时5分" style, or only the minutes under an hour.
     */
    public String getFormatEndNavigationUseTime() {
        // Reuses the rounded-up minute text, so a 30 s trip shows "1分". 125 minutes gives "2小时5分",
        // and exactly 60 gives "1小时0分".
        long minutes = Long.parseLong(getFormatUseMinute());
        if (minutes >= 60) {
            return (minutes / 60) + "小时" + (minutes % 60) + "分";
        }
        return minutes + "分";
    }

    /**
     * Distance over driving time in km/h with one decimal; "0.0" for an empty trip.
     */
    public String getFormatAverageHourSpeed() {
        long millis = useMillis();
        // Guards the division below, because with no duration the hours would be 0.
        if (millis <= 0) {
            return "0.0";
        }
        // E.g. 30 000 m over 1 800 000 ms gives hours 0.5, and 30 / 0.5 prints "60.0".
        double hours = millis / 3600000d;
        return String.format(Locale.US, "%.1f", distance / 1000f / hours);
    }

    public String getFormatMaxHourSpeed() {
        // max_speed is already in km/h, so only rounding is applied.
        return String.format(Locale.US, "%.1f", max_speed);
    }
}
