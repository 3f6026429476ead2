/*
 * Runs the group-ride client end to end against GroupRideServer, which is fetched once per class.
 * Tests call init and, where needed, log in. They then create a room, connect, report a position
 * and read it back; join a missing room; or connect to a socket that drops every connection. Two
 * further tests check coordinate conversion with LonlatConver. GroupManager.INSTANCE is shared
 * across the tests.
 */
package com.mideto.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import com.mideto.group.bean.ErrorResponse;
import com.mideto.group.bean.GroupUser;
import com.mideto.group.bean.WsConnParams;
import com.mideto.group.bean.http.GroupCreateRequest;
import com.mideto.group.bean.http.GroupCreateResponse;
import com.mideto.group.bean.http.GroupJoinRequest;
import com.mideto.group.bean.http.GroupJoinResponse;
import com.mideto.group.bean.http.LoginRequest;
import com.mideto.group.bean.http.LoginResponse;
import com.mideto.group.bean.http.LoginUser;
import com.mideto.group.bean.socket.GroupConnectResponse;
import com.mideto.group.bean.socket.OnlineMembersResponse;
import com.mideto.group.callback.ResponseCallback;
import com.mideto.group.geohash.util.LonlatConver;

import net.fennora.server.group.GroupRideServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Group ride location sharing through the group-ride library and its server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupRideTest {

    /** What a callback got: the response, or the error. */
    static class Result<T> extends ResponseCallback<T> {
        /**
         * Stays null until a callback fires, so await can tell "no answer yet" apart from any
         * answer.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onResponse(T response) {
            // A null response is stored as the string "null", so a reply with no body still ends
            // the wait.
            value.set(response == null ? "null" : response);
        }

        @Override
        public void onFailure(ErrorResponse error) {
            value.set(error);
        }

        /**
         * Polls for up to 10 seconds, idling the main looper every 20 ms so that callbacks posted
         * to it run; if no answer has come by then, the assertion fails with "no answer".
         */
        Object await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (value.get() == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertNotNull("no answer", value.get());
            return value.get();
        }
    }

    @BeforeClass
    public static void startServer() {
        // Calls GroupRideServer.get() once, before any test in the class runs.
        GroupRideServer.get();
    }

    private static void init() {
        Application app = RuntimeEnvironment.getApplication();
        GroupManager.init(new GroupOption(app, System.getProperty(GroupRideServer.SETTING), 0));
    }

    private static LoginResponse login(String account) throws InterruptedException {
        Result<LoginResponse> login = new Result<>();
        GroupManager.INSTANCE.login(new LoginRequest(new LoginUser(account, "pw", null), "test"), login);
        Object answer = login.await();
        // A failure arrives as an ErrorResponse and fails here, with the error in the message.
        assertTrue("login: " + answer, answer instanceof LoginResponse);
        // as EcGroups hands the signed-in user to the library
        GroupManager.INSTANCE.setLoginResponse((LoginResponse) answer);
        return (LoginResponse) answer;
    }

    @Test
    public void createConnectReportAndSeeOwnPosition() throws Exception {
        init();
        LoginResponse me = login("rider-a");

        Result<GroupCreateResponse> create = new Result<>();
        GroupManager.INSTANCE.roomCreate(new GroupCreateRequest("周末骑行", null), create);
        Object answer = create.await();
        assertTrue("create: " + answer, answer instanceof GroupCreateResponse);
        GroupCreateResponse created = (GroupCreateResponse) answer;
        long roomId = created.getRoom().getRoomId();
        // The server hands back a positive room id; that id and the returned connection parameters
        // are what groupConnect needs next.
        assertTrue(roomId > 0);

        Result<GroupConnectResponse> connect = new Result<>();
        GroupManager.INSTANCE.groupConnect(roomId, created.getWsConnParams(), connect);
        Object connected = connect.await();
        assertTrue("connect: " + connected, connected instanceof GroupConnectResponse);
        // The manager must report itself connected once the connect callback has answered, before
        // any location is reported.
        assertTrue(GroupManager.INSTANCE.isGroupConnected());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.137);
        here.setLongitude(11.575);
        here.setBearing(90f);
        here.setSpeed(5f);
        Result<Object> report = new Result<>();
        GroupManager.INSTANCE.reportLocation(here, (ResponseCallback) report);
        // Waiting for the report's answer makes sure the report has completed before the member
        // list is asked for.
        report.await();

        Result<OnlineMembersResponse> online = new Result<>();
        GroupManager.INSTANCE.getOnlineMembers(roomId, online);
        OnlineMembersResponse members = (OnlineMembersResponse) online.await();
        GroupUser self = null;
        // Finds this rider by comparing user ids with the login answer; if several entries match,
        // the last one wins.
        for (GroupUser user : members.getOnlineList()) {
            if (user.getUserId() == me.user.getUserId()) self = user;
        }
        assertNotNull("self online", self);
        assertNotNull("position shared", self.getLocation());
        // A tolerance of 0.01 degrees allows small differences between the reported and the shared
        // coordinates.
        assertEquals(48.137, self.getLocation().getLatitude(), 0.01);
        assertEquals(11.575, self.getLocation().getLongitude(), 0.01);
        GroupManager.INSTANCE.groupDisconnect();
    }

    @Test
    public void joiningAMissingGroupFails() throws Exception {
        init();
        login("rider-b");
        Result<GroupJoinResponse> join = new Result<>();
        // Room 987654321 is taken to be one the server does not have, so the join must fail with a
        // non-zero error code.
        GroupManager.INSTANCE.roomJoin(987654321L, new GroupJoinRequest(null), join);
        Object answer = join.await();
        assertTrue("join answer: " + answer, answer instanceof ErrorResponse);
        assertTrue(((ErrorResponse) answer).getCode() != 0);
    }

    @Test
    public void aFailedConnectLeavesNoSocketRetrying() throws Exception {
        init();
        // Port 0 lets the system pick a free port on loopback. Try-with-resources closes the
        // socket at the end, which makes accept throw and ends the thread below.
        try (ServerSocket dead = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            AtomicInteger tries = new AtomicInteger();
            new Thread(() -> {
                try {
                    while (true) {
                        // Each connection is closed at once and counted, so every connect attempt
                        // by the client shows up in tries.
                        dead.accept().close();
                        tries.incrementAndGet();
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            }).start();
            Result<GroupConnectResponse> connect = new Result<>();
            GroupManager.INSTANCE.groupConnect(1L, new WsConnParams("t", Collections.singletonList("127.0.0.1:" + dead.getLocalPort())), connect);
            assertTrue(connect.await() instanceof ErrorResponse);
            int tried = tries.get();
            // Any reconnect within 3 seconds after the failure would raise the count and fail the
            // assertion.
            Thread.sleep(3000);
            assertEquals("connect attempts after the failure", tried, tries.get());
        }
    }

    @Test
    public void baiduPositionsConvertToMapCoordinates() {
        // the usual BD09 -> GCJ02 pair: (116.404, 39.915) -> (116.397627, 39.908657)
        double[] gcj = LonlatConver.conver(116.404, 39.915, 1, 2);
        assertEquals(116.397627, gcj[0], 1e-6);
        assertEquals(39.908657, gcj[1], 1e-6);
    }

    @Test
    public void gpsPositionsOutsideChinaKeepTheirPlaceOnTheMap() {
        // Paris has no map offset: WGS84 and GCJ02 are the same point there
        double[] gcj = LonlatConver.conver(2.3522, 48.8566, 0, 2);
        // The output must equal the input, checked to 1e-9 degrees.
        assertEquals(2.3522, gcj[0], 1e-9);
        assertEquals(48.8566, gcj[1], 1e-9);
    }
}
