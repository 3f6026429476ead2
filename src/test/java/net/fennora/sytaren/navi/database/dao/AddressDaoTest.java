/*
 * Exercises the favourite, search-history and home/work DAOs against a real SQLite file under
 * Robolectric. Each test starts from a fresh YoungSQLiteOpenHelper. setUp clears its static
 * instance by reflection, and tearDown closes the helper and clears it again, so no open
 * connection carries into the next test. The DAOs are reached through their own get() accessors
 * and are passed the application context. The last test writes a version 9 database file first, so
 * the helper meets an older schema when the DAO first opens it.
 */
package net.fennora.sytaren.navi.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.amap.api.maps.model.LatLng;

import net.fennora.sytaren.amap3d.database.YoungSQLiteOpenHelper;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.helper.model.SpeechModel;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Home/work, favourites and history: the places are kept in the app's SQLite database
 * ("young.db") for the device (no one signed in): favourites are found again by poi id or by name
 * and point, pinned ones come first; the search history keeps one row per place, newest first;
 * home (slot 0) and work (slot 1) hold one place each.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressDaoTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Must run before any DAO call so that getInstance builds a new helper for this test.
        reset(YoungSQLiteOpenHelper.class);
        context = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Closing before the field is cleared releases the database the old helper opened.
        YoungSQLiteOpenHelper.getInstance(context).close();
        reset(YoungSQLiteOpenHelper.class);
    }

    /**
     * Sets the private static field named instance to null; getDeclaredField throws
     * NoSuchFieldException if the class has no such field.
     */
    private static void reset(Class<?> type) throws Exception {
        Field f = type.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Builds an unsaved place; coordinates are stored as strings via Double.toString, e.g. 22.5123
     * becomes "22.5123", and the district is always the same.
     */
    private static SearchAddress place(String poiId, String name, double lat, double lng) {
        SearchAddress a = new SearchAddress();
        a.setPoi_id(poiId);
        a.setName(name);
        a.setDistrict("南山区");
        a.setPoint_latitude(Double.toString(lat));
        a.setPoint_longitude(Double.toString(lng));
        return a;
    }

    @Test
    public void favouritesAreFoundAgainAndPinnedFirst() {
        UserFavoriteDao dao = UserFavoriteDao.get();
        // One favourite with a poi id and one without, which can only be matched by name and
        // point.
        int park = dao.add(context, place("B0FFG1", "深圳湾公园", 22.5123, 113.9456));
        int tower = dao.add(context, place(null, "腾讯大厦", 22.5405, 113.9344));
        assertTrue(park > 0 && tower > 0);
        // the same place again is not stored twice
        assertEquals(park, dao.add(context, place("B0FFG1", "深圳湾公园", 22.5123, 113.9456)));
        assertEquals(2, dao.queryAll(context).size());
        assertNotNull(dao.query(context, place(null, "腾讯大厦", 22.5405, 113.9344)));

        // Looks up by poi id alone: name is null and the point is zero here, so the match rests on
        // the id.
        SearchAddress stored = dao.query(context, place("B0FFG1", null, 0, 0));
        stored.setIsStick(1);
        stored.setStickTime(System.currentTimeMillis());
        stored.setNew_name("公园");
        // update returns the number of rows changed.
        assertEquals(1, dao.update(context, stored));
        List<SearchAddress> all = dao.queryAll(context);
        // The pinned park comes first even though the tower was stored after it.
        assertEquals("深圳湾公园", all.get(0).getName());
        assertEquals("公园", all.get(0).getNew_name());

        assertEquals(1, dao.remove(context, stored));
        assertNull(dao.query(context, place("B0FFG1", null, 0, 0)));
        assertEquals(1, dao.queryAll(context).size());
    }

    @Test
    public void historyKeepsOneRowPerPlaceNewestFirst() throws Exception {
        UserHistoryDao dao = UserHistoryDao.get();
        long first = dao.addHistory(context, place("P1", "深圳北站", 22.6093, 114.0290));
        // The sleeps keep the rows' times apart, so the newest-first order is decided by time and
        // not by a tie.
        Thread.sleep(5);
        dao.addHistory(context, place("P2", "宝安机场", 22.6393, 113.8107));
        Thread.sleep(5);
        // searched again: the same row moves to the top
        assertEquals(first, dao.addHistory(context, place("P1", "深圳北站", 22.6093, 114.0290)));
        List<SearchAddress> all = dao.queryAll(context);
        assertEquals(2, all.size());
        assertEquals("深圳北站", all.get(0).getName());
        assertEquals("宝安机场", all.get(1).getName());

        // Deletes the older entry; one row is removed.
        assertEquals(1, dao.delete(context, all.get(1)));
        assertEquals(1, dao.queryAll(context).size());
        // A null list clears every remaining history row, as the count of 0 below shows.
        dao.deleteList(context, null);
        assertEquals(0, dao.queryAll(context).size());
    }

    @Test
    public void spokenFavouritesAreNumberedNearestFirst() throws Exception {
        UserFavoriteDao dao = UserFavoriteDao.get();
        // The older favourite is near the query point, while the newer one is farther east.
        dao.add(context, place("N1", "深圳湾公园", 22.5123, 113.9456));
        Thread.sleep(5);
        dao.add(context, place("F1", "莲花山公园", 22.5543, 114.0594));
        // the newest favourite comes first from the table; picking "the first" takes the nearest
        List<NaviSpeechItem> items = new SpeechModel().getDestinationByKeyWordSyncFromFavorite(
                context, "公园", new LatLng(22.5100, 113.9400));
        // Ids follow the order after sorting by distance from 22.5100, 113.9400, so the nearer
        // park gets 0 although the table returned it second.
        assertEquals(2, items.size());
        assertEquals("深圳湾公园", items.get(0).getTitle());
        assertEquals(0, items.get(0).getId());
        assertEquals(1, items.get(1).getId());
    }

    @Test
    public void homeAndWorkHoldOnePlaceEach() {
        UserDestinationsDao dao = UserDestinationsDao.get();
        // No home row has been written yet, so getHomeLocation gives null.
        assertNull(dao.getHomeLocation(context));
        // Arguments are slot, latitude, longitude and name.
        dao.update(context, 0, 22.5431, 114.0579, "福田区某小区");
        dao.update(context, 1, 22.5405, 113.9344, "腾讯大厦");
        // a new home replaces the old one
        dao.update(context, 0, 22.5500, 114.1000, "罗湖区新家");
        // The second update for slot 0 replaced the first place rather than adding another.
        Destination home = dao.queryItem(context, 0);
        assertEquals("罗湖区新家", home.getDest_name());
        LatLng h = dao.getHomeLocation(context);
        // Coordinates come back as doubles and are compared within 1e-6.
        assertEquals(22.55, h.latitude, 1e-6);
        assertEquals(114.1, h.longitude, 1e-6);
        assertEquals(22.5405, dao.getCompanyLocation(context).latitude, 1e-6);
        // Removing slot 1 leaves no work place, so getCompanyLocation gives null.
        dao.delete(context, 1);
        assertNull(dao.getCompanyLocation(context));
    }

    @Test
    public void favouritesWorkAfterUpgradeFromVersion9() {
        // young.db as version 9 left it: favorite without new_name / is_sticky / sticky_time
        File file = context.getDatabasePath("young.db");
        // The databases directory may not exist yet in a fresh Robolectric app, so it is created
        // before the file is opened.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE favorite(_id integer primary key autoincrement, id integer, uuid text, user_id text, time long, type integer, sync_service integer DEFAULT 0, ad_code text, edit_status integer, district text, poi_id text, point_latitude text, point_longitude text, name text)");
        old.execSQL("CREATE TABLE common_destination(_id integer primary key autoincrement, uuid text, user_id text, time long, order_id integer, dest_name text, dest_address text, sync_service integer DEFAULT 0, key_points text, strategy integer DEFAULT -1, latitude text, longitude text)");
        // Version 9 with the older favorite columns makes the helper see an outdated schema when
        // the DAO first opens the file.
        old.setVersion(9);
        old.close();

        UserFavoriteDao dao = UserFavoriteDao.get();
        // add succeeds only if the favorite table now has the columns the DAO writes.
        assertTrue(dao.add(context, place("B0FFG1", "深圳湾公园", 22.5123, 113.9456)) > 0);
        assertEquals(1, dao.queryAll(context).size());
    }
}
