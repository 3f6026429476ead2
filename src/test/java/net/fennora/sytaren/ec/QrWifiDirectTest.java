/*
 * Takes WifiDirectConnectHelper through a whole connection by sending it, one step at a time, the
 * Wi-Fi P2P broadcasts the system would send: discovery started, the peer list, then a formed
 * group. ShadowRadio replaces WifiP2pManager, so discovery always succeeds and each connect
 * request's device address is kept in connects, which the test polls while idling the main looper.
 * At the end a CarHeadUnit waits for the phone, a group owned at loopback is announced, and the
 * test waits for the car to link back, which leaves PXCForCar connecting.
 */
package net.fennora.sytaren.ec;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.ecsdk.LinkPort;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wi-Fi Direct from a QR code: the car's QR code names its Wi-Fi Direct device; the phone
 * scans for peers, finds the car by that name and asks the radio to connect to it; once the radio
 * has joined the car's group, the phone reports to the car (group owner, here on loopback) and the
 * car links to the app's link port. The test starts behind EcManager.connectDevice's SDK key
 * check (no key ships): it calls the connect helper as connectDevice does after that check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QrWifiDirectTest.ShadowRadio.class)
public class QrWifiDirectTest {
    /**
     * Static because Robolectric, not the test, creates the shadow; copy-on-write so the polling
     * loop can read the list while the shadow adds to it.
     */
    static final List<String> connects = new CopyOnWriteArrayList<>();

    @Test
    public void qrCodeFindsTheCarAndConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        ThemeManager.get().init(app, null); // as EcManager.preInit does after its licence check
        // The app must already be listening on the link port when the car links back at the end.
        LinkPort.listen();
        // Grants both the newer nearby-devices permission and fine location, which Wi-Fi Direct
        // discovery requires on different Android levels.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);
        ((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setWifiEnabled(true);
        List<String> results = new ArrayList<>();
        // The name=CAR-01 value in the QR text is what later picks the car out of the peer list.
        WifiDirectConnectHelper.getInstance(app).connectDevice("https://link.example/c?name=CAR-01&sn=SN0001",
                new WifiDirectConnectHelper.OnConnectResultListener() {
                    @Override public void onStart() { results.add("start"); }
                    @Override public void onError(int code, String message) { results.add("error " + code); }
                    @Override public void onConnectSuccess() { results.add("success"); }
                }, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, only start may have been reported: no error, and no success until the car
        // has linked.
        assertEquals(Collections.singletonList("start"), results);

        // the radio reports its discovery and the peers it sees
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
        ArrayList<WifiP2pDevice> peers = new ArrayList<>();
        // A decoy peer is listed first, so the match must be made by name and not by position.
        peers.add(peer("TV-Living", "02:00:00:00:00:09"));
        peers.add(peer("CAR-01", "02:00:00:00:00:01"));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(peers)));
        // Up to 50 rounds, each idling 100 ms of looper time and sleeping 50 ms, give the helper's
        // posted and delayed work time to reach connect.
        for (int i = 0; i < 50 && connects.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Exactly one connect, to CAR-01's address and never to the decoy's.
        assertEquals(Collections.singletonList("02:00:00:00:00:01"), connects);

        // the radio has joined the car's group: the car owns it at 127.0.0.1
        CompletableFuture<CarHeadUnit> car = CarHeadUnit.acceptPhone(10930);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        // Setting the group owner to loopback makes the phone's report reach the CarHeadUnit
        // running in this process.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        WifiP2pGroup group = new WifiP2pGroup();
        // The owner is the CAR-01 peer, the same device the helper asked to connect to.
        group.setOwner(peers.get(1));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
        // Up to 100 rounds until the car has accepted the phone; car.get then fails the test if
        // the link does not arrive within 5 s more.
        for (int i = 0; i < 100 && !car.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        CarHeadUnit linked = car.get(5, TimeUnit.SECONDS);
        assertTrue(PXCService.getInstance(app).getPXCForCar().isConnecting());
        // Closing the car and stopping PXCService's listener free the link port for later tests in
        // the run.
        linked.close();
        PXCService.getInstance(app).stopListen();
    }

    private static WifiP2pDevice peer(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    /** The phone's Wi-Fi P2P radio: discovery calls succeed, connect requests are kept. */
    @Implements(WifiP2pManager.class)
    public static class ShadowRadio extends ShadowWifiP2pManager {
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }

        @Implementation
        protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            connects.add(config.deviceAddress);
            listener.onSuccess();
        }
    }
}
