/*
 * Runs the HTTP API classes against a local MakerServer whose URL is written into DebugManager's
 * server setting before each test, and checks each outcome through a listener that records its
 * callback and counts down a latch. Routes are reset and the server restarted around every test,
 * so published versions and switches don't carry over between tests. Unreachable hosts are made by
 * binding a free port and closing it again. The cache test relies on HttpCache keeping one answer
 * per API name across separate API instances.
 */
package net.fennora.sytaren.common.httpapi;

import net.fennora.server.MakerServer;
import net.fennora.server.routes.BasehttpRoutes;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.httpapi.api.CheckUpdate;
import net.fennora.sytaren.common.httpapi.api.CustomMadeHttp;
import net.fennora.sytaren.common.httpapi.api.FennoraActiveHttp;
import net.fennora.sytaren.common.httpapi.model.FennoraActiveModel;
import net.fennora.sytaren.common.httpapi.request.CustomMadeRequest;
import net.fennora.sytaren.common.httpapi.request.FennoraActiveRequest;
import net.fennora.sytaren.common.httpapi.response.CheckUpdateResponse;
import net.fennora.sytaren.common.httpapi.response.CustomMadeResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The API layer reaches the maker's server (its loopback stand-in) through the server-address
 * setting, and HttpApiBase's answer rules: code 0 parses "context", other codes and transport
 * failures come back as failures, a cached answer is served without a request.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpApiBaseTest {
    /**
     * Started fresh in setUp and stopped in tearDown; its url() becomes the server address the API
     * layer is pointed at.
     */
    private MakerServer server;

    /** What the listener received. */
    private static class Answer<T> implements HttpApiBase.JsonHttpResponseListener<T> {
        /**
         * A count of one means the first callback of either kind releases await(); a later
         * callback would not be waited for.
         */
        final CountDownLatch done = new CountDownLatch(1);
        T value;
        Throwable error;
        /**
         * The raw body given to either callback; the failure tests look for the error code in it.
         */
        String raw;

        @Override
        public void onSuccess(T jsonObj, String rawString) {
            value = jsonObj;
            raw = rawString;
            done.countDown();
        }

        @Override
        public void onFailure(Throwable e, String rawString) {
            error = e;
            raw = rawString;
            done.countDown();
        }

        Answer<T> await() throws InterruptedException {
            // The ten-second bound makes a missing callback fail the test instead of hanging it.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // Reset before the server starts so each test publishes only its own versions and
        // switches.
        BasehttpRoutes.reset();
        server = MakerServer.start();
        // Later tests that need an unreachable host overwrite this setting after setUp.
        DebugManager.get().setServerUrl(server.url());
    }

    @After
    public void tearDown() {
        MakerServer.stop();
    }

    /**
     * The listener is set before post() so an answer delivered synchronously, as from the cache,
     * is not missed; then the call blocks until some callback arrives.
     */
    private static <T> Answer<T> post(HttpApiBase<?, T> api) throws InterruptedException {
        Answer<T> answer = new Answer<>();
        api.setOnJsonHttpResponseListener(answer);
        api.post();
        return answer.await();
    }

    @Test
    public void checkUpdateReachesTheServerSetInTheSetting() throws Exception {
        // Integer.MAX_VALUE as the version code is read back unchanged, showing the answer came
        // from this server's published version.
        BasehttpRoutes.publishAppVersion(Integer.MAX_VALUE, "9.9.9", server.url() + "/app.apk", "abc");

        Answer<CheckUpdateResponse> answer = post(new CheckUpdate());

        assertNull(answer.error);
        assertEquals(Integer.MAX_VALUE, answer.value.getClient_version().getVersion_code());
        assertEquals("9.9.9", answer.value.getClient_version().getVersion_name());
    }

    @Test
    public void serverCodeComesBackAsFailureWithItsCode() throws Exception {
        FennoraActiveHttp api = new FennoraActiveHttp();
        FennoraActiveRequest request = new FennoraActiveRequest();
        request.action = "login";
        request.data = new FennoraActiveModel();
        request.data.phone_num = "13800000000";
        api.setBody(request);

        Answer<Object> answer = post(api);

        // The refused code from the login route must reach onFailure as a
        // JsonHttpResponseException carrying that code, not onSuccess.
        assertTrue(answer.error instanceof HttpApiBase.JsonHttpResponseException);
        assertEquals(BasehttpRoutes.CODE_REFUSED, ((HttpApiBase.JsonHttpResponseException) answer.error).getCode());
    }

    @Test
    public void unreachableServerGivesTheTransportFailureCode() throws Exception {
        int closedPort;
        // Port 0 asks the OS for a free port; closing the socket at the end of the try leaves
        // nothing listening there, so connects are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DebugManager.get().setServerUrl("http://127.0.0.1:" + closedPort);

        Answer<CheckUpdateResponse> answer = post(new CheckUpdate());

        // Whichever callback runs, its raw string must carry -20002 when the connection fails.
        assertTrue(answer.raw.contains("-20002"));
    }

    @Test
    public void blockingPostToAnUnreachableServerStillAnswers() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DebugManager.get().setServerUrl("http://127.0.0.1:" + closedPort);
        CheckUpdate api = new CheckUpdate();
        Answer<CheckUpdateResponse> answer = new Answer<>();
        api.setOnJsonHttpResponseListener(answer);

        // This call, too, must report a refused connection to the listener within await's ten
        // seconds.
        api.asyncPost();

        assertTrue(answer.await().raw.contains("-20002"));
    }

    @Test
    public void cachedAnswerIsServedWithoutAskingTheServer() throws Exception {
        // Switches are keyed by project, so the value this API sends is read from a fresh
        // instance.
        String project = new CustomMadeHttp().getXProject();
        BasehttpRoutes.putCustomSwitch(project, CustomMadeResponse.KEY_SUPPORT_MODE, "1");
        CustomMadeHttp first = new CustomMadeHttp();
        first.setBody(new CustomMadeRequest());
        // Drops any answer stored earlier for this API name so the first post really reaches the
        // server.
        HttpCache.getInstance().clearByApiName(first);
        // A 60 s expiry lets the second post, moments later, still find the first answer valid.
        first.setCacheExpire(60_000);
        Answer<CustomMadeResponse> live = post(first);
        assertTrue(live.value.supportMode());

        // With the switch now 0, a live request would report no support mode, so reading true
        // proves the cache answered.
        BasehttpRoutes.putCustomSwitch(project, CustomMadeResponse.KEY_SUPPORT_MODE, "0");
        CustomMadeHttp second = new CustomMadeHttp();
        second.setBody(new CustomMadeRequest());
        second.setCacheExpire(60_000);
        Answer<CustomMadeResponse> cached = new Answer<>();
        second.setOnJsonHttpResponseListener(cached);
        second.post();

        // answered inside post(), from the cache, with the first answer and its context string
        assertEquals(0, cached.done.getCount());
        assertTrue(((CustomMadeResponse) cached.value).supportMode());
        // Equal raw text shows the stored body is replayed as it was, not rebuilt.
        assertEquals(live.raw, cached.raw);
        // Clears the stored answer again so later tests asking this API are not served from the
        // cache.
        HttpCache.getInstance().clearByApiName(second);
    }
}
