/*
 * Drives the settings pages through LayerManager on a Robolectric activity: a test builds a
 * CarScreen, pushes a SettingsLayer, idles the main looper so the layer is on top, then taps rows
 * with tap() and reads LayerManager.get().getTop() to see which page opened. The first test flips
 * the tips checkbox and reads SettingsDao after each click, the second types digits on the login
 * page, and the third round-trips the home card order through PageSetting. The LayerManager phone
 * implementation is released after every test so the next test's CarScreen starts without it.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import net.fennora.sytaren.system.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.utils.PageSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: the settings page on the car screen opens the connection settings, whose
 * switches are stored in the settings table (here the "projection tips" switch, both ways).
 * Login: its member row opens the login page, whose number keys type the phone number.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsLayerTest {

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so no test leaves the phone implementation
        // in place for the next.
        LayerManager.get().releasePhoneImpl();
    }

    @Test
    public void connectionSettingsSwitchIsStored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets the application that code reached through MainApplication will use, before the
        // CarScreen and SettingsDao calls below.
        MainApplication.setInstance(activity.getApplication());
        // Built before any layer is added and not kept; the test reaches the pages only through
        // LayerManager.
        new CarScreen(activity);
        // network sharing stays off: switched on, the page would start the phone's SOCKS service
        SettingsDao.getInstance(activity).update(activity, SettingsDao.KEY_NET_SHARE, false);

        LayerManager.get().add(new SettingsLayer());
        // The added layer is on top only after the queued main-looper work runs.
        shadowOf(Looper.getMainLooper()).idle();
        Layer settings = LayerManager.get().getTop();
        assertTrue(settings instanceof SettingsLayer);

        tap(settings.getView().findViewById(R.id.item_conn));
        Layer top = LayerManager.get().getTop();
        // The top layer's string is the failure message, so a wrong page shows which layer opened.
        assertTrue(String.valueOf(top), top instanceof ConnectSettingsLayer);

        CheckBox tips = top.getView().findViewById(R.id.switch_set_touping_tips);
        // The checkbox must start from the stored value, and each click must write the toggled
        // value at once: stored false gives true after the first click and false again after the
        // second, so the table ends as it began.
        boolean before = SettingsDao.getInstance(activity).queryInnerProjectTipsEnable(activity);
        assertEquals(before, tips.isChecked());
        tips.performClick();
        assertEquals(!before, SettingsDao.getInstance(activity).queryInnerProjectTipsEnable(activity));
        tips.performClick();
        assertEquals(before, SettingsDao.getInstance(activity).queryInnerProjectTipsEnable(activity));
    }

    @Test
    public void memberRowOpensLoginWhoseKeysTypeThePhoneNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CarScreen(activity);
        LayerManager.get().add(new SettingsLayer());
        shadowOf(Looper.getMainLooper()).idle();

        // The item_vip row opens the login page, whose view is read only after the tap has
        // settled.
        tap(LayerManager.get().getTop().getView().findViewById(R.id.item_vip));
        View login = LayerManager.get().getTop().getView();
        // Keys 1, 3 and 8 are tapped in that order and each must append its digit, giving "138";
        // every key goes through tap() so no press falls inside the click interval.
        for (int key : new int[]{R.id.tv_number1, R.id.tv_number3, R.id.tv_number8}) {
            tap(login.findViewById(key));
        }
        assertEquals("138", ((EditText) login.findViewById(R.id.et_phone)).getText().toString());
    }

    /** Card order: the order the user saved is the order the home cards read back. */
    @Test
    public void savedCardOrderIsReadBack() {
        // PageSetting reads and writes its stored order through the application set here.
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        List<IHomeType> order = PageSetting.getHomeArray();
        // The list from getHomeArray is reversed in place and saved; the next read must match it
        // element by element, so cards A, B, C are saved and read back as C, B, A.
        Collections.reverse(order);
        PageSetting.getInstance().updatePosition(order);
        assertEquals(order, PageSetting.getHomeArray());
    }

    /** A tap: the app drops taps closer than its click interval to the last one. */
    private static void tap(View view) {
        // Clearing gLastClickTime and advancing the looper clock 1 s puts this tap far from the
        // recorded last click, so back-to-back taps in a test are not dropped.
        ReflectionHelpers.setStaticField(OnSingleClickListener.class, "gLastClickTime", 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        // Idles after the click so the layer it opens is on top before the caller reads getTop().
        shadowOf(Looper.getMainLooper()).idle();
    }
}
