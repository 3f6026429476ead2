/*
 * Checks one known coordinate against its expected 11-character hash, then round-trips a point
 * through the default 12-character hash, which decodes back to within 1e-6 degrees.
 */
package net.fennora.sytaren.geohash;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Room positions travel as geohashes (talkie map, footmarks).
 */
public class GeoHashTest {

    @Test
    public void encodesAndDecodes() {
        assertEquals("u4pruydqqvj", GeoHash.withCharacterPrecision(57.64911, 10.40744, 11).toBase32());
        String hash = GeoHash.getGeoHash(31.2304, 121.4737);
        assertEquals(12, hash.length());
        WGS84Point point = GeoHash.getCoordinate(hash);
        assertEquals(31.2304, point.getLatitude(), 1e-6);
        assertEquals(121.4737, point.getLongitude(), 1e-6);
    }
}
