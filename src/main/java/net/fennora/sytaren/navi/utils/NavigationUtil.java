package net.fennora.sytaren.navi.utils;

import android.content.Context;
import android.util.Pair;

import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.NaviPoi;

import java.util.List;

import net.fennora.sytaren.navi.presenter.NaviDataManager;

/**
 * Small helpers of the navigation pages.
 */
public class NavigationUtil {

    private NavigationUtil() {
    }

    /**
     * Whether the navigation voice is switched off.
     */
    public static boolean isTTSMute(Context context) {
        return NaviDataManager.setting().isBroadcastMute();
    }

    /**
     * "name(lat,lng)" for the log.
     */
    public static String formatNaviPoi(NaviPoi poi) {
        if (poi == null) {
            return "null";
        }
        // Name then coordinates, e.g. "Gate(31.2,121.5)". A POI without a coordinate prints only
        // its name, and a null name prints as "null".
        return poi.getName() + (poi.getCoordinate() == null ? "" : "(" + poi.getCoordinate().latitude + "," + poi.getCoordinate().longitude + ")");
    }

    public static String formatNaviPoi(List<NaviPoi> pois) {
        if (pois == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("[");
        for (NaviPoi poi : pois) {
            // A length above 1 means an entry already follows the bracket, so the separator goes
            // before every entry but the first. Null entries print as "null".
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(formatNaviPoi(poi));
        }
        return builder.append("]").toString();
    }

    /**
     * Both accessors are synchronized, so a pair set on one thread is seen by readers on others.
     */
    private static Pair<NaviLatLng, NaviLatLng> testCoordinate;

    /**
     * A start and end for testing routes that replace the planned ones; null (the default) plans
     * the real ones.
     */
    public static synchronized void setTestCoordinate(Pair<NaviLatLng, NaviLatLng> coordinate) {
        testCoordinate = coordinate;
    }

    public static synchronized Pair<NaviLatLng, NaviLatLng> getTestCoordinate() {
        return testCoordinate;
    }
}
