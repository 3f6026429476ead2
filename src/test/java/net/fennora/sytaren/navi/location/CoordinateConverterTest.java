/*
 * Plain JUnit checks of CoordinateConverter's WGS-84 to GCJ-02 conversion: one known point, the
 * size of the shift at another point, and the pass-through outside China. The first argument is
 * null in every call, so the conversion must work without it.
 */
package net.fennora.sytaren.navi.location;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Location: a GPS fix (WGS-84) is moved onto AMap's map datum (GCJ-02) before it is
 * drawn; outside China it stays as it is.
 */
public class CoordinateConverterTest {

    @Test
    public void beijingIsShiftedOntoTheMapDatum() {
        // Tian'anmen: WGS-84 39.90750, 116.39130 lies at about 39.90890, 116.39754 on AMap
        double[] gcj = CoordinateConverter.androidGpsConvertAMap(null, 39.90750, 116.39130);
        // A tolerance of 0.0005 degrees is about 55 m of latitude.
        assertEquals(39.90890, gcj[0], 0.0005);
        assertEquals(116.39754, gcj[1], 0.0005);
    }

    @Test
    public void theShiftIsAFewHundredMetres() {
        double[] gcj = CoordinateConverter.androidGpsConvertAMap(null, 22.54286, 113.94571);
        // Turns degree differences into metres at about 111 km per degree, scaling longitude by
        // the cosine of the latitude; the distance must lie between 200 and 800 m.
        double dLat = (gcj[0] - 22.54286) * 111000;
        double dLng = (gcj[1] - 113.94571) * 111000 * Math.cos(Math.toRadians(22.54));
        double metres = Math.sqrt(dLat * dLat + dLng * dLng);
        assertTrue("shift " + metres, metres > 200 && metres < 800);
    }

    @Test
    public void pointsOutsideChinaStayUnchanged() {
        assertTrue(CoordinateConverter.outOfChina(48.8566, 2.3522));
        assertFalse(CoordinateConverter.outOfChina(31.2304, 121.4737));
        // Zero tolerance: outside China the input comes back exactly.
        assertArrayEquals(new double[]{48.8566, 2.3522},
                CoordinateConverter.androidGpsConvertAMap(null, 48.8566, 2.3522), 0.0);
    }
}
