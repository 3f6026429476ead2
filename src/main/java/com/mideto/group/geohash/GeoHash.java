/*
 * Converts between coordinates and geohash text. Each step halves either the longitude or the
 * latitude interval, longitude first, and each character carries five bits. encode narrows both
 * intervals around a point. getCoordinate replays the bits of a hash to rebuild the cell,
 * accepting upper case, and returns the cell's centre.
 */
package com.mideto.group.geohash;

/**
 * Geohash text (base 32) to and from a coordinate.
 */
public class GeoHash {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    /** The centre of a geohash cell. */
    public static class Coordinate {
        public final double latitude;
        public final double longitude;

        public Coordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            return "(" + latitude + "," + longitude + ")";
        }
    }

    /** The centre of the cell, or null for empty or non-geohash text. */
    public static Coordinate getCoordinate(String hash) {
        if (hash == null || hash.isEmpty()) return null;
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        boolean even = true;
        for (char c : hash.toLowerCase().toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) return null;
            // Bits are read from the highest of the five down, the order in which encode writes
            // them; a 1 keeps the upper half.
            for (int bit = 4; bit >= 0; bit--) {
                double[] range = even ? lon : lat;
                double mid = (range[0] + range[1]) / 2;
                if (((value >> bit) & 1) == 1) range[0] = mid;
                else range[1] = mid;
                even = !even;
            }
        }
        return new Coordinate((lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2);
    }

    public static String encode(double latitude, double longitude, int precision) {
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        StringBuilder out = new StringBuilder();
        boolean even = true;
        int bit = 0;
        int value = 0;
        while (out.length() < precision) {
            double[] range = even ? lon : lat;
            double coord = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            value <<= 1;
            // A coordinate exactly on the midpoint goes to the upper half. Example: longitude 0
            // against [-180,180] has mid 0, so it gives bit 1 and range [0,180].
            if (coord >= mid) {
                value |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            // After five bits the value lies in 0..31 and indexes BASE32. Example: bits 11000 give
            // 24, which is 's'.
            if (++bit == 5) {
                out.append(BASE32.charAt(value));
                bit = 0;
                value = 0;
            }
        }
        return out.toString();
    }
}
