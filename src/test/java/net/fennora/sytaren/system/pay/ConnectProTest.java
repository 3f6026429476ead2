/*
 * Checks CustomChargeManger's paid-function check against a local server. setUp starts MakerServer
 * and points DebugManager's server URL at it. check() builds a CheckProEntity, calls checkPro,
 * then pumps the main looper until the listener has recorded an answer. Each listener callback
 * appends a string to results, so tests assert on which callbacks came and in what order. tearDown
 * clears SystemRoutes' paid flag and stops the server, so one test's paid state does not reach the
 * next.
 */
package net.fennora.sytaren.system.pay;

import android.app.Activity;
import android.os.Looper;

import net.fennora.server.MakerServer;
import net.fennora.server.routes.SystemRoutes;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.inter.ProActionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paid functions: the car's "connect pro" check asks the charge server (its loopback
 * stand-in, which answers unpaid): an unpaid car gets the pay dialog (cause 0) and may not use
 * the function; only when the test itself marks the car as paid does the check let it be used.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectProTest {
    /**
     * Callbacks in arrival order, e.g. ["dialog 0", "refused 1"]; JUnit makes a new test instance
     * per test, so each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();
    private final ProActionListener.OnCheckResultListener listener = new ProActionListener.OnCheckResultListener() {
        @Override
        public void onShowDialog(int cause) {
            results.add("dialog " + cause);
        }

        @Override
        public void onSupportUse() {
            results.add("use");
        }

        @Override
        public void onDismiss() {
            results.add("dismiss");
        }

        @Override
        public void onNotSupportUse(int reasonCode) {
            results.add("refused " + reasonCode);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        // Set first so code reached through MainApplication has an application when the check
        // runs.
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // Each test starts a new server and takes its URL, so checkPro's request goes to that
        // server.
        DebugManager.get().setServerUrl(MakerServer.start().url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SystemRoutes.setPaid(false);
        MakerServer.stop();
    }

    private void check() throws InterruptedException {
        ProActionListener.CheckProEntity entity = new ProActionListener.CheckProEntity(listener);
        entity.setType(4);
        entity.setChannel("stand");
        entity.setmHuid("stand.HU0001");
        entity.setSource(1);
        ProActionListener pro = CustomChargeManger.getInstance();
        pro.checkPro(activity, entity);
        // The answer arrives asynchronously: up to 10 s, the loop runs queued main-looper work and
        // sleeps 20 ms so other threads can proceed.
        long end = System.currentTimeMillis() + 10_000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // With no callback after 10 s the test fails here with this message, before the later
        // asserts that would only report a missing entry.
        assertTrue("no answer from the charge server", !results.isEmpty());
    }

    @Test
    public void unpaidCarGetsThePayDialogAndMayNotUseTheFunction() throws Exception {
        check();
        // no car screen carries the pay dialog here, so the check ends as not usable at once
        assertTrue(results.toString(), results.contains("dialog 0"));
        assertTrue(results.toString(), results.contains("refused 1"));
        assertFalse(results.contains("use"));
        // The manager keeps the outcome after the callbacks; unpaid leaves isPayed false.
        assertFalse(CustomChargeManger.getInstance().getConnectPro().isPayed());
    }

    @Test
    public void paidCarMayUseTheFunction() throws Exception {
        // Set before check() so the server answers paid for this request; tearDown clears it
        // again.
        SystemRoutes.setPaid(true);
        check();
        // "use" must be the first callback, not merely present.
        assertEquals("use", results.get(0));
        assertEquals(true, CustomChargeManger.getInstance().getConnectPro().isPayed());
    }
}
