/*
 * Registers EcDebugReceiver and sends the debug broadcast through
 * EcDebugActivity.startSelfByBroadcast. It checks that the receiver started EcDebugActivity from
 * the last activity known to ActivityStackManager. It then builds that activity from the started
 * intent and clicks the Bluetooth-log row, checking that the checkbox matches DebugManager before
 * the click and that the setting flips after it. The receiver is unregistered after each test so
 * registrations do not pile up.
 */
package net.fennora.sytaren.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.system.view.debug.DebugCheckedItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Debug tools: the debug-page broadcast, which the about page sends after its hidden
 * taps, opens the debug activity over the app's last activity; its rows switch the debug settings
 * (here the Bluetooth log).
 */
@RunWith(RobolectricTestRunner.class)
public class EcDebugReceiverTest {

    @After
    public void tearDown() {
        EcDebugReceiver.unRegisterReceiver();
    }

    @Test
    public void debugBroadcastOpensTheDebugPageWhoseRowsSwitchSettings() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // Clearing the singleton's static field gives a fresh stack that knows only the activity
        // built below.
        ReflectionHelpers.setStaticField(ActivityStackManager.class, "sInstance", null);
        ActivityStackManager.getInstance().onCreate(RuntimeEnvironment.getApplication());
        EcDebugReceiver.registerReceiver();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        EcDebugActivity.startSelfByBroadcast();
        // The broadcast is delivered on the main looper, so the looper must be idled before
        // looking for the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        // The start is expected on home, the last activity, and not on the application.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull("debug page not opened", started);
        assertEquals(EcDebugActivity.class.getName(), started.getComponent().getClassName());

        // Built from the started intent so the page sees the extras the receiver sent.
        EcDebugActivity debug = Robolectric.buildActivity(EcDebugActivity.class, started).setup().get();
        boolean before = DebugManager.get().isWriteBleLog();
        DebugCheckedItem bleLog = debug.findViewById(R.id.item_ble_log);
        CheckBox box = bleLog.findViewById(R.id.v_checked);
        assertEquals(before, box.isChecked());
        box.performClick();
        // Comparing with the negated starting value keeps the test independent of the stored
        // default.
        assertEquals(!before, DebugManager.get().isWriteBleLog());
    }
}
