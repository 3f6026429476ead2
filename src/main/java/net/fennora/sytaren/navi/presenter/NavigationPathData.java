/*
 * Keeps the latest route the engine handed over and derives map coordinates of its start and end
 * from it. updatePath ignores null, so a path once set stays until a non-null one replaces it.
 */
package net.fennora.sytaren.navi.presenter;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

/**
 * The path being navigated, refreshed whenever the engine replans or updates traffic.
 */
public class NavigationPathData {
    private final Context context;
    private AMapNaviPath path;

    public NavigationPathData(Context context) {
        this.context = context;
    }

    public synchronized void updatePath(AMapNaviPath path) {
        if (path != null) {
            this.path = path;
        }
    }

    public synchronized AMapNaviPath getPath() {
        return path;
    }

    public LatLng getStartPoint() {
        AMapNaviPath p = getPath();
        // Reads the path once, so the null check and the conversion use the same object even if
        // updatePath runs in between.
        return p == null ? null : toLatLng(p.getStartPoint());
    }

    public LatLng getEndPoint() {
        AMapNaviPath p = getPath();
        return p == null ? null : toLatLng(p.getEndPoint());
    }

    private static LatLng toLatLng(NaviLatLng point) {
        // Null when the path has no such point.
        return point == null ? null : new LatLng(point.getLatitude(), point.getLongitude());
    }
}
