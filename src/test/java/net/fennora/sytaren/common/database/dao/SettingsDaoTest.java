package net.fennora.sytaren.common.database.dao;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's switches in settings.db: a switch never written reads as its default, a written one
 * as stored (also under a key with quotes: values go as parameters), and a change calls the
 * callbacks registered for that key only, until they are removed.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDaoTest {

    @Test
    public void switchesKeepDefaultsUntilWrittenAndNotifyTheirListeners() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsDao dao = SettingsDao.getInstance(context);
        // Never written: traffic defaults to true, car desktop to false, and query finds no row.
        assertTrue(dao.queryCurrentTraffic(context));
        assertFalse(dao.queryCarDeskTop(context));
        assertNull(dao.query(context, SettingsDao.KEY_CURRENT_TRAFFIC));

        List<String> calls = new ArrayList<>();
        Callable<Void> trafficListener = () -> {
            calls.add("traffic");
            return null;
        };
        dao.addValueChangeCallBack(SettingsDao.KEY_CURRENT_TRAFFIC, trafficListener);

        // update returns 0 for each of these writes.
        assertEquals(0, dao.update(context, SettingsDao.KEY_CURRENT_TRAFFIC, false));
        assertEquals(0, dao.update(context, SettingsDao.KEY_CAR_DESKTOP, true));
        assertEquals(0, dao.update(context, "it's \"odd\"", 7));

        assertFalse(dao.queryCurrentTraffic(context));
        assertTrue(dao.queryCarDeskTop(context));
        assertEquals(7, dao.query(context, "it's \"odd\"").getSetting_value());
        // Only the traffic write calls its listener; the car desktop and quoted-key writes do not.
        assertEquals(1, calls.size());

        dao.removeValueChangeCallBack(SettingsDao.KEY_CURRENT_TRAFFIC, trafficListener);
        // After removal the value is still stored, but the listener is not called.
        dao.update(context, SettingsDao.KEY_CURRENT_TRAFFIC, true);
        assertEquals(1, calls.size());
        assertTrue(dao.queryCurrentTraffic(context));
    }
}
