/*
 * Asserts the exact strings MapUtil returns for distances, durations and friend-list error
 * replies, plus the metre result of its two-point distance. Unit texts come from the Robolectric
 * application's resources, so the expected strings include the units and separators those
 * resources supply.
 */
package net.fennora.sytaren.navi.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Route choice and guidance figures: distances and times of a route or of what is
 * left of it, as the route cards and the guidance panel show them; the distance between two
 * points; the friend-list error texts.
 */
@RunWith(RobolectricTestRunner.class)
public class MapUtilTest {
    /**
     * Robolectric's application supplies the resources the unit texts are built from; one instance
     * serves every test in the class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void distancesInMetresThenKilometres() {
        assertEquals("850米", MapUtil.getFormatDistance(context, 850));
        // 12345 m moves into kilometres and keeps one decimal (12.345 becomes 12.3), while 1234567
        // m on the next line is shown with no decimal at all.
        assertEquals("12.3公里", MapUtil.getFormatDistance(context, 12345));
        assertEquals("1235公里", MapUtil.getFormatDistance(context, 1234567));
        // With true the navi variant puts a slash between value and unit, so 2500 m becomes 2.5, a
        // slash, then the kilometre unit.
        assertEquals("2.5/公里", MapUtil.getNaviFormatDistance(context, 2500, true));
        // the guidance panel drops a trailing ".0"
        assertEquals("2/公里", MapUtil.getFormatNaviDistance(context, 2000));
        assertEquals("999/米", MapUtil.getFormatNaviDistance(context, 999));
    }

    @Test
    public void timesInHoursAndMinutes() {
        // 3900 s is one hour (3600 s) plus 300 s, i.e. five minutes. The overload taking true
        // joins each value to its unit with a slash and the two parts with a dash.
        assertEquals("1小时5分钟", MapUtil.getPhoneNaviFormatTime(context, 3900));
        assertEquals("1/小时-5/分钟", MapUtil.getPhoneNaviFormatTime(context, 3900, true));
        assertEquals("25分钟", MapUtil.getPhoneNaviFormatTime(context, 25 * 60));
        // less than a minute still shows one minute
        assertEquals("1分钟", MapUtil.getPhoneNaviFormatTime(context, 20));
        // 7200 s is exactly two hours, so only an hour part appears in the text.
        assertEquals("2/小时", MapUtil.getFormatSurplusTime(context, 150000, 7200));
    }

    @Test
    public void aWholeHourOnTheCycleCardShowsOneHour() {
        // 3600 s gives the short cycle-card form with an h suffix and no minute part.
        assertEquals("1h", MapUtil.getPhoneNaviFormatTimeByCycle(context, 3600));
    }

    @Test
    public void distanceBetweenTwoPoints() {
        // Tian'anmen to Beijing West railway station, about 6.6 km
        float metres = MapUtil.calculateTowPointDistance(39.9087, 116.3975, 39.8949, 116.3220);
        assertEquals(6600, metres, 300);
        // Identical points must give zero metres within a 0.01 tolerance.
        assertEquals(0, MapUtil.calculateTowPointDistance(30.0, 120.0, 30.0, 120.0), 0.01);
    }

    @Test
    public void friendListErrorTexts() {
        // The argument is the raw JSON reply. Code 6004 has its own text, an unknown code gives an
        // empty string, and an empty reply gives null instead.
        assertEquals("好友数量已达上限", MapUtil.getFriendListFailureMessage(context, "{\"code\":6004}"));
        assertEquals("", MapUtil.getFriendListFailureMessage(context, "{\"code\":1}"));
        assertNull(MapUtil.getFriendListFailureMessage(context, ""));
    }
}
