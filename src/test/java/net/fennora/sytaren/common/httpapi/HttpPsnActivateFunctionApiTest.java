/*
 * Sends a function activation through HttpPsnActivateFunctionApi to a local server that is
 * restarted with reset routes for each test. The callback records the outcome through a latch and
 * an error-code field. The test clears the function's stored flag, requests activation, waits for
 * the error, and then polls the flag until it reads true.
 */
package net.fennora.sytaren.common.httpapi;

import net.fennora.server.MakerServer;
import net.fennora.server.routes.BasehttpRoutes;
import net.fennora.sytaren.common.HttpResponseCallback;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Paid functions: the activation server refuses, so the function stays charged and the
 * caller hears the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpPsnActivateFunctionApiTest {
    private static final String FUNCTION = "mideto_map";

    /**
     * Either callback counts it down, so the wait ends on success as well as on error; errorCode
     * stays 0 on success.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private int errorCode;

    private final HttpResponseCallback callback = new HttpResponseCallback() {
        @Override
        public void onSuccess(String response) {
            done.countDown();
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
            done.countDown();
        }
    };

    @Before
    public void setUp() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        BasehttpRoutes.reset();
        DebugManager.get().setServerUrl(MakerServer.start().url());
    }

    @After
    public void tearDown() {
        MakerServer.stop();
    }

    @Test
    public void refusedActivationKeepsTheFunctionCharged() throws Exception {
        // The flag starts false, so a true reading at the end can only have been written by the
        // activation path.
        SpUtil.put(MainApplication.getInstance(), FUNCTION, false);

        new HttpPsnActivateFunctionApi(callback).activateFunction(new String[]{FUNCTION});

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(BasehttpRoutes.CODE_REFUSED, errorCode);
        // the flag is stored right after the callback, on the same thread
        long end = System.currentTimeMillis() + 5000;
        while (!SpUtil.getBoolean(MainApplication.getInstance(), FUNCTION, false) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(SpUtil.getBoolean(MainApplication.getInstance(), FUNCTION, false));
    }
}
