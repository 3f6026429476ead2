/*
 * Checks the debug entry path under Robolectric: EcDebugReceiver is registered,
 * EcDebugActivity.startSelfByBroadcast sends the broadcast, and the next started activity must be
 * EcDebugActivity. setUp points MainApplication at the Robolectric application and rebuilds the
 * ActivityStackManager singleton, so each test starts with an empty activity stack. tearDown
 * unregisters the receiver, so no registration carries over into the next test. One test builds
 * the debug page from the captured intent and toggles its BLE-log row. The other fakes SDK_INT as
 * S_V2 and checks the permission the receiver was registered with.
 */
package net.fennora.sytaren.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.CheckBox;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.system.view.debug.DebugCheckedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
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

    @Before
    public void setUp() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // Clearing sInstance by reflection makes getInstance build a new manager, so activities
        // recorded in an earlier test are gone; the new manager is then handed the current
        // application.
        ReflectionHelpers.setStaticField(ActivityStackManager.class, "sInstance", null);
        ActivityStackManager.getInstance().onCreate(RuntimeEnvironment.getApplication());
    }

    /** The app's debug broadcast opens the debug page over the app's activity. */
    private static Intent broadcastOpensTheDebugPage() {
        // A plain activity is built and resumed first, so the stack has an activity for the debug
        // page to open over.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        EcDebugActivity.startSelfByBroadcast();
        // Idling the main looper delivers the queued broadcast; without it the receiver has not
        // run and no start is recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull("debug page not opened", started);
        assertEquals(EcDebugActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @After
    public void tearDown() {
        // Runs after every test, so the receiver is unregistered even when the test fails midway.
        EcDebugReceiver.unRegisterReceiver();
    }

    @Test
    public void debugBroadcastOpensTheDebugPageWhoseRowsSwitchSettings() {
        EcDebugReceiver.registerReceiver();

        Intent started = broadcastOpensTheDebugPage();

        EcDebugActivity debug = Robolectric.buildActivity(EcDebugActivity.class, started).setup().get();
        // The flag is read first and the checkbox must match it, so the test holds whichever
        // BLE-log value an earlier run left stored.
        boolean before = DebugManager.get().isWriteBleLog();
        DebugCheckedItem bleLog = debug.findViewById(R.id.item_ble_log);
        CheckBox box = bleLog.findViewById(R.id.v_checked);
        assertEquals(before, box.isChecked());
        // A click must flip the stored flag itself, not only the checkbox.
        box.performClick();
        assertEquals(!before, DebugManager.get().isWriteBleLog());
    }

    @Test
    public void belowApi33OnlyTheAppItselfCanReachTheReceiver() {
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is API 32, one level below 33, so the receiver is registered as on an older device;
        // finally restores the real level so later tests do not run with a faked version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            // the app's own signature permission, granted at install as the manifest asks
            String permission = RuntimeEnvironment.getApplication().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            // The permission is granted before registering, so the app holds the permission its
            // receiver is registered with.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            EcDebugReceiver.registerReceiver();
            String registered = null;
            // Keeps the permission of the last EcDebugReceiver among all receivers on the
            // application; if none is found, registered stays null and the assertion fails.
            for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (wrapper.broadcastReceiver instanceof EcDebugReceiver) registered = wrapper.broadcastPermission;
            }
            assertEquals(permission, registered);

            // With the receiver registered under that permission, the debug broadcast must still
            // open the page.
            broadcastOpensTheDebugPage();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
