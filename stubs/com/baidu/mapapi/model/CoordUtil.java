// Stand-in for the Baidu map SDK (not served): conversions between points and projected coordinates.
package com.baidu.mapapi.model;

import com.baidu.platform.comapi.basestruct.Point;

/**
 * Projects with spherical Web Mercator and clamps latitude to ±85.0511°, unlike Baidu's SDK, which
 * works in its own BD-09 Mercator, so the values differ.
 */
public class CoordUtil {
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * Web Mercator metres of the point.
     */
    public static Point ll2point(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        double x = Math.toRadians(latLng.longitude) * EARTH_RADIUS;
        double lat = Math.max(-85.0511, Math.min(85.0511, latLng.latitude));
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH_RADIUS;
        return new Point(x, y);
    }

    public static LatLng point2ll(Point point) {
        double lng = Math.toDegrees(point.x / EARTH_RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(point.y / EARTH_RADIUS)) - Math.PI / 2);
        return new LatLng(lat, lng);
    }

    /**
     * Great-circle distance in metres; -1 when a point is missing.
     */
    public static double getDistance(Point p1, Point p2) {
        if (p1 == null || p2 == null) {
            return -1;
        }
        LatLng a = point2ll(p1);
        LatLng b = point2ll(p2);
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
