/*
 * Plays a scripted car session against the app's link service over loopback. startApp sets the
 * application, initializes ThemeManager, opens the link port and connects a CarHeadUnit, whose
 * send writes a named command and returns the app's reply frame. stop closes the car and stops
 * PXCService listening, so the next test can open the port again. The test checks replies by type
 * and idles the main looper wherever the app posts work. ShadowP2pDiscovery is also used by the
 * other link tests.
 */
package net.fennora.sytaren.ecsdk;

import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.NotificationService;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CARINFO_NIGHTMODE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_QUERY_TIME;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_SWITCH_TO_APP_PAGE;
import net.fennora.sytaren.sdk_communication.PXC.ECP_PXC_CMD_ERR;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The link service that EcManager.init creates (DisplayService) listens on the
 * link port (startListen, as EcManager.startPXC does) and PXCService/PXCForCar answer the car
 * stand-in's commands on loopback. The test begins behind the SDK licence check of
 * EcManager.preInit (no licence file ships, so preInit refuses): it sets the application as
 * preInit does before that check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class CarLinkTest {
    /**
     * Set in startApp; null only if connecting failed, which is why stop checks it.
     */
    private CarHeadUnit car;

    @Before
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        ThemeManager.get().init(app, null); // as EcManager.preInit does after the check
        LinkPort.listen();
        car = LinkPort.connect().print(false);
    }

    @After
    public void stop() throws IOException {
        if (car != null) {
            car.close();
        }
        PXCService.getInstance(RuntimeEnvironment.getApplication()).stopListen();
    }

    /**
     * One car session: the car's links come up and its CLIENT_INFO meets the licence check;
     * the car queries the time and reports night mode, which turns the app's theme dark; the
     * car's request to open app page 2 is taken (the page itself opens in the running
     * EcActivity); a phone notification reaches the car.
     */
    @Test
    public void carLinksQueriesOpensPageAndGetsMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the link is up once the car's control and reverse links are accepted
        assertTrue(PXCService.getInstance(RuntimeEnvironment.getApplication()).getPXCForCar().isConnecting());
        // the car's flavor is checked against the SDK key, which the key server stand-in refuses
        // and no licence file backs: the app answers CLIENT_INFO with its error command
        CarHeadUnit.Frame answer = car.send("CLIENT_INFO", CarHeadUnit.clientInfo("HU0001", "1001"));
        assertEquals(ECP_PXC_CMD_ERR.CMD, answer.type);
        // The idle lets the app finish its main-thread handling of CLIENT_INFO before the next
        // command is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        long before = System.currentTimeMillis();
        CarHeadUnit.Frame time = car.send("QUERY_TIME", "");
        // The reply to a car command has the command number plus one as its type, here for
        // QUERY_TIME.
        assertEquals(ECP_C2P_QUERY_TIME.CMD + 1, time.type);
        long phoneTime = new JSONObject(time.text()).getLong("time");
        // The phone's time must fall between the clock read before sending and the clock read
        // after the reply.
        assertTrue(phoneTime >= before && phoneTime <= System.currentTimeMillis());

        CarHeadUnit.Frame day = car.send("CARINFO_NIGHTMODE", "{\"night\":false}");
        // This command's number is read through getCMD on an instance built with null, while the
        // other commands expose a static CMD.
        assertEquals(new ECP_C2P_CARINFO_NIGHTMODE(null).getCMD() + 1, day.type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Day mode is set first, so the later switch to dark is an actual change; each 500 ms idle
        // lets the posted theme change run.
        assertFalse(ThemeManager.get().getTheme().isDark());
        car.send("CARINFO_NIGHTMODE", "{\"night\":true}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ThemeManager.get().getTheme().isDark());

        CarHeadUnit.Frame page = car.send("SWITCH_TO_APP_PAGE", "{\"type\":2}");
        assertEquals(ECP_C2P_SWITCH_TO_APP_PAGE.CMD + 1, page.type);

        // once the car asks for phone messages, a WeChat notification posted on the
        // phone goes to the car as ECP_P2C_PHONE_NOTIFICATION_MESSAGE
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The package is installed under the same name the notification below is posted with.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        car.send("REQUEST_PHONE_SYSTEM_MESSAGE_NOTIFICATION", "{\"enabled\":1}");

        Notification n = new Notification.Builder(app, "chat").setContentTitle("张三")
                .setContentText("晚上见").setTicker("张三: 晚上见").build();
        StatusBarNotification sbn = new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null,
                0, 0, 0, n, Process.myUserHandle(), System.currentTimeMillis());
        // setupService creates NotificationService through its lifecycle, and onNotificationPosted
        // is then called directly, as the system would call it.
        Robolectric.setupService(NotificationService.class).onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // awaitReceived waits up to 5000 ms for a frame the app sends on its own, whereas send
        // returns the reply to a command.
        CarHeadUnit.Frame message = car.awaitReceived("PHONE_NOTIFICATION_MESSAGE", 5000);
        assertTrue(message != null && message.text().contains("晚上见"));
    }

    /** Robolectric's WifiP2pManager hands out channels its own peer-discovery calls cannot use. */
    @Implements(WifiP2pManager.class)
    public static class ShadowP2pDiscovery extends ShadowWifiP2pManager {
        /**
         * Each overridden call reports success at once when a listener is given; a null listener
         * is accepted and nothing is called.
         */
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Implementation
        protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }
}
