/*
 * Latitude and longitude in degrees, as GeoHash.getCoordinate returns them; toString prints them
 * unrounded, for example (22.5,22.5).
 */
package net.fennora.sytaren.geohash;

/**
 * WGS84 坐标点
 */
public class WGS84Point {
    private final double latitude;
    private final double longitude;

    public WGS84Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "(" + latitude + "," + longitude + ")";
    }
}
