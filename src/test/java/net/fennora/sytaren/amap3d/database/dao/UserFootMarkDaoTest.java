/*
 * Runs whole trips through UserFootMarkDao against a real SQLite database and checks the listing.
 * Both singletons, the database helper and the DAO, are cleared by reflection before and after
 * each test, so every test starts from a fresh helper. drive walks one trip through plan, progress
 * and arrival, asserting along the way that the trip in progress is hidden and the completed
 * distance is right.
 */
package net.fennora.sytaren.amap3d.database.dao;

import android.content.Context;

import net.fennora.sytaren.amap3d.database.YoungSQLiteOpenHelper;
import net.fennora.sytaren.amap3d.database.model.FootMarkModel;
import net.fennora.sytaren.amap3d.database.model.FootMarkResult;
import net.fennora.sytaren.common.base.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/**
 * Trip footmarks and mileage: a planned trip is stored when guidance starts, hidden while
 * it runs, completed with its distance when it ends; the list shows finished trips newest first
 * with their summed mileage, and drops trips too short to count.
 */
@RunWith(RobolectricTestRunner.class)
public class UserFootMarkDaoTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        reset(YoungSQLiteOpenHelper.class);
        reset(UserFootMarkDao.class);
        context = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // The helper is closed before its singleton is cleared, so this test's database connection
        // is not left open.
        YoungSQLiteOpenHelper.getInstance(context).close();
        reset(YoungSQLiteOpenHelper.class);
        reset(UserFootMarkDao.class);
    }

    /**
     * Sets the static field named instance to null; if a class declares no such field,
     * getDeclaredField throws NoSuchFieldException.
     */
    private static void reset(Class<?> type) throws Exception {
        Field f = type.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * The plan records the distance and start time. The move update, keyed by the same navigation
     * code, adds the top speed, the destination and an end 600 000 ms (ten minutes) after the
     * start.
     */
    private void drive(String code, String origin, long start, float distance) {
        UserFootMarkDao dao = UserFootMarkDao.get();
        FootMarkModel planned = new FootMarkModel();
        planned.setNavigation_code(code);
        planned.setOrigin_name(origin);
        planned.setEst_distance(distance);
        planned.setNavigation_start_time(start);
        dao.addRoutePlanInfo(context, planned);

        FootMarkModel moving = new FootMarkModel();
        moving.setNavigation_code(code);
        moving.setMax_speed(62.5f);
        moving.setNavigation_end_time(start + 600_000);
        moving.setDestination_name("深圳北站");
        dao.updateOnLocationMove(context, moving);
        // the trip in progress is not listed
        assertEquals(0, dao.queryAllFromFootMark(context).getNativeData().stream()
                .filter(m -> code.equals(m.getNavigation_code())).count());

        // Arriving completes the trip; the returned row carries the planned distance and the
        // destination given by the move update.
        FootMarkModel done = dao.queryItem(context, "arrive", 0, distance, code);
        assertEquals(distance, done.getDistance(), 0.01f);
        assertEquals("深圳北站", done.getDestination_name());
    }

    @Test
    public void finishedTripsAreListedWithTheirMileage() {
        // The start times rise with each trip, so N3 is newest, then N2, then N1; N3's 120 m is
        // under the 500 m floor.
        drive("N1", "", 1_000_000L, 812.7f);
        drive("N2", "宝安机场", 2_000_000L, 640.9f);
        drive("N3", "南山", 3_000_000L, 120f);
        UserFootMarkDao dao = UserFootMarkDao.get();
        assertEquals(3, dao.queryNativeCount(context));

        FootMarkResult result = dao.queryAllFromFootMark(context);
        // N3 was dropped, so the newest listed trip is N2.
        assertEquals(2, result.getNativeData().size());
        assertEquals("宝安机场", result.getNativeData().get(0).getOrigin_name());
        // an empty start is shown as a nameless road
        assertEquals("无名道路", result.getNativeData().get(1).getOrigin_name());
        // 812.7 m and 640.9 m count as 812 + 640 = 1452, the whole metres of the two kept trips.
        assertEquals(1452, result.getDistance());
        // the trip under 500 m was deleted while listing
        assertEquals(2, dao.queryNativeCount(context));
    }
}
