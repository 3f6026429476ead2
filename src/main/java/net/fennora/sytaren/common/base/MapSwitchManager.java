package net.fennora.sytaren.common.base;

import android.os.Bundle;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;

import net.fennora.sytaren.amap3d.database.model.FootMarkModel;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.utils.L;

/**
 * Opens the map on a given page (follow, route choice, search results, picking a point) through
 * ActivityBridge.toMapFragment, which shows the map layer (the navigation layer while navigating).
 * "TO" 2 stacks the map on the current page; other values replace the pages.
 */
public class MapSwitchManager {
    private static final String TAG = "MapSwitchManager";
    public static final String KEY_TO = "TO";
    public static final String KEY_INDEX = "INDEX";
    public static final String KEY_ORDER_ID = "ORDER_ID";
    public static final String KEY_SEARCH_KEYWORD = "SEARCH_KEYWORD";
    public static final String KEY_SEARCH_LIST = "SEARCH_LIST";
    public static final String KEY_SELECT_TYPE = "SELECT_TYPE";
    public static final String KEY_ROOM_ID = "ROOM_ID";
    public static final String KEY_DEST_NAME = "DEST_NAME";
    public static final String KEY_DEST_LOCATION = "DEST_LOCATION";

    /**
     * Built eagerly, so get() needs no locking.
     */
    private static final MapSwitchManager instance = new MapSwitchManager();
    /**
     * Written only by toMapNavigationEnd; null until the first trip end, then kept until the next.
     */
    private FootMarkModel lastNavigationEnd;

    private MapSwitchManager() {
    }

    public static MapSwitchManager get() {
        return instance;
    }

    /**
     * The map following the car (or the guidance while navigating).
     */
    public void toMap() {
        Bundle bundle = new Bundle();
        // 0 replaces the pages with the follow map.
        bundle.putInt(KEY_TO, 0);
        bundle.putInt(AMapLayer.KEY_TYPE, AMapLayer.TYPE_FOLLOW);
        ActivityBridge.getImpl().toMapFragment(bundle);
    }

    /**
     * The map stacked on the current page (to 2) or replacing it, opened on a shortcut page
     * (index: the destination shortcut).
     */
    public void toMap(int to, int index) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TO, to);
        bundle.putInt(KEY_INDEX, index);
        bundle.putInt(AMapLayer.KEY_TYPE, AMapLayer.TYPE_SEARCH_SHORTCUT);
        // The shortcut index also goes under the follow key of the map layer.
        bundle.putInt(AMapLayer.KEY_TYPE_FOLLOW, index);
        ActivityBridge.getImpl().toMapFragment(bundle);
    }

    /**
     * The phone navigation page.
     */
    public void toNaviMap() {
        // Opens with an empty bundle: no target page is picked.
        ActivityBridge.getImpl().toNaviMapFragment(new Bundle());
    }

    /**
     * Route choice from start to end, stacked on the current page.
     */
    public void toMapRouteSelect(int orderId, double startLat, double startLng, double endLat, double endLng, String address, String classFrom) {
        Bundle bundle = new Bundle();
        // 2 stacks the route page on the current one.
        bundle.putInt(KEY_TO, 2);
        bundle.putInt(KEY_ORDER_ID, orderId);
        bundle.putInt(AMapLayer.KEY_TYPE, AMapLayer.TYPE_ROUTE);
        // Start and end go as NaviLatLng parcelables under the route driver's keys.
        bundle.putParcelable(MirrorRouteDriver.KEY_START, new NaviLatLng(startLat, startLng));
        bundle.putParcelable(MirrorRouteDriver.KEY_END, new NaviLatLng(endLat, endLng));
        bundle.putString(MirrorRouteDriver.KEY_ADDRESS, address);
        bundle.putString(MirrorRouteDriver.KEY_FROM, classFrom);
        ActivityBridge.getImpl().toMapFragment(bundle);
    }

    /**
     * The results of a search (e.g. the nearby gas stations), stacked on the current page.
     */
    public void toMapSearchResult(String keyword, ArrayList<SearchAddress> addresses) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TO, 2);
        bundle.putInt(AMapLayer.KEY_TYPE, AMapLayer.TYPE_SEARCH_RESULT);
        bundle.putString(KEY_SEARCH_KEYWORD, keyword);
        // The list is parcelled into the bundle, so its items must stay Parcelable.
        bundle.putParcelableArrayList(KEY_SEARCH_LIST, addresses);
        ActivityBridge.getImpl().toMapFragment(bundle);
    }

    /**
     * Picking a point on the map, e.g. the destination of a talkie room (type 8).
     */
    public void toMapClickSelect(int type, String roomId, String destName, String destLocation) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TO, 2);
        bundle.putInt(AMapLayer.KEY_TYPE, AMapLayer.TYPE_SEARCH);
        // Room id and the current destination name and location go along for a talkie room pick
        // (type 8).
        bundle.putInt(KEY_SELECT_TYPE, type);
        bundle.putString(KEY_ROOM_ID, roomId);
        bundle.putString(KEY_DEST_NAME, destName);
        bundle.putString(KEY_DEST_LOCATION, destLocation);
        ActivityBridge.getImpl().toMapFragment(bundle);
    }

    /**
     * After a navigation ended with a trip record: back to the map; the record is kept for the
     * trip pages (getLastNavigationEnd).
     */
    public void toMapNavigationEnd(FootMarkModel model) {
        L.d(TAG, "toMapNavigationEnd " + model);
        // Stored before toMap, so pages opened from the map can already read it.
        lastNavigationEnd = model;
        toMap();
    }

    public FootMarkModel getLastNavigationEnd() {
        return lastNavigationEnd;
    }
}
