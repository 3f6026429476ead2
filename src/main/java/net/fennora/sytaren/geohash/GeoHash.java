/*
 * Encodes a coordinate by halving the longitude and latitude ranges in turn, longitude first, one
 * bit per halving, and packs each 5 bits into one base32 character. Decoding replays the same
 * halvings from the characters and returns the middle of the last ranges. An instance only wraps
 * the encoded string.
 */
package net.fennora.sytaren.geohash;

/**
 * GeoHash 编码：经纬度与 base32 字符串互转（经度位在前，交替二分）
 */
public final class GeoHash {
    private static final char[] BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz".toCharArray();
    private static final int DEFAULT_PRECISION = 12;
    private final String hash;

    private GeoHash(String hash) {
        this.hash = hash;
    }

    /**
     * @param characters 字符数（每个字符 5 位）
     */
    public static GeoHash withCharacterPrecision(double latitude, double longitude, int characters) {
        // Bounds are inclusive; latitude 90 or longitude 180 always lands in the upper half, since
        // the test is value >= mid.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("invalid coordinate " + latitude + "," + longitude);
        }
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        StringBuilder builder = new StringBuilder(characters);
        boolean evenBit = true;
        int bit = 0;
        int index = 0;
        // Zero characters give an empty hash; 12 characters are 60 bits, 30 per axis.
        while (builder.length() < characters) {
            double[] range = evenBit ? lon : lat;
            double value = evenBit ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            index <<= 1;
            if (value >= mid) {
                index |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            evenBit = !evenBit;
            if (++bit == 5) {
                // Example (0, 0): longitude 0 >= 0 gives 1, latitude 0 >= 0 gives 1, then 0 < 90,
                // 0 < 45 and 0 < 45 give 0. The index is 11000 = 24, so the character is s.
                builder.append(BASE32[index]);
                bit = 0;
                index = 0;
            }
        }
        return new GeoHash(builder.toString());
    }

    /**
     * 12 位精度的 GeoHash 字符串
     */
    public static String getGeoHash(double latitude, double longitude) {
        return withCharacterPrecision(latitude, longitude, DEFAULT_PRECISION).toBase32();
    }

    /**
     * Centre of the cell the hash names; characters outside the alphabet throw.
     */
    public static WGS84Point getCoordinate(String geoHash) {
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        boolean evenBit = true;
        // Letters are matched case-insensitively; a null string throws NullPointerException.
        for (char c : geoHash.toCharArray()) {
            int value = indexOf(c);
            for (int mask = 16; mask > 0; mask >>= 1) {
                double[] range = evenBit ? lon : lat;
                double mid = (range[0] + range[1]) / 2;
                if ((value & mask) != 0) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                evenBit = !evenBit;
            }
        }
        // An empty hash gives (0, 0); the hash s narrows both axes to [0, 45] and gives (22.5,
        // 22.5).
        return new WGS84Point((lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2);
    }

    private static int indexOf(char c) {
        char lower = Character.toLowerCase(c);
        for (int i = 0; i < BASE32.length; i++) {
            if (BASE32[i] == lower) {
                return i;
            }
        }
        throw new IllegalArgumentException("invalid geohash character " + c);
    }

    public String toBase32() {
        return hash;
    }

    @Override
    public String toString() {
        return hash;
    }
}
