/*
 * Drives the phone side of the car Bluetooth exchange against a scripted CarHeadUnit and checks
 * the frames the phone writes. Each test bonds a Robolectric Bluetooth device and creates its
 * RFCOMM socket. It hands the socket's output sink and input feeder to CarHeadUnit.serveBluetooth,
 * which collects the phone's frames into a list and answers the build-net request with the given
 * canned reply. ShadowHotspot replaces WifiManager's local-only hotspot so that it either starts
 * at once with a fixed SSID and passphrase or fails, chosen by its static fails flag. The @After
 * method clears that flag so the tests can run in any order.
 */
package net.fennora.sytaren.sdk_communication.SDP;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.common.base.MainApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Car network from the phone hotspot, EBT_* commands: over the Bluetooth link to the
 * paired car the phone says who it is (EBT_CONN_TYPE_P2C, EBT_P2C_CLIENT_INFO) and asks how to
 * build the link network; the car answers "use the phone's AP", and the phone opens its
 * local-only hotspot and sends the car its name and key (EBT_P2C_NOTIFY_AP_INFO). The test calls
 * the exchange that SdpBluetoothUtil's runnable runs for a paired car, behind the flavor check
 * of the public entry (BuildConfigBridge has no flavor implementation in this build).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHotspotTest.ShadowHotspot.class)
public class PhoneHotspotTest {

    @Test
    public void carAsksForThePhoneHotspotAndGetsItsKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(car).setBondState(BluetoothDevice.BOND_BONDED);
        // The socket is created with the protocol's EBT_UUID, and its shadow streams join the
        // scripted car to the exchange under test.
        BluetoothSocket socket = car.createRfcommSocketToServiceRecord(SdpBluetoothUtil.EBT_UUID);
        List<CarHeadUnit.Frame> frames = CarHeadUnit.serveBluetooth(shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder(),
                Collections.singletonMap("EBT_P2C_REQUEST_BUILD_NET", "{\"status\":2}"));

        // The exchange runs on the test thread. On the hotspot path it returns no Wi-Fi Direct
        // info, so null is expected.
        assertNull(SdpBluetoothUtil.connectToBtAndGetWifiDirectInfo(app, car, "phone-1", "Pixel", app.getPackageName()));
        // Frames may still reach the car's list after the call returns, so this polls for up to 50
        // × 100 ms = 5 s before counting.
        for (int i = 0; i < 50 && frames.size() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, frames.size());
        // Frame 0 is not checked. Frame 1 must be the client info, and it must carry "Pixel", the
        // name passed as the fourth argument of the call.
        assertEquals(CarHeadUnit.code("EBT_P2C_CLIENT_INFO"), frames.get(1).type);
        assertTrue(frames.get(1).text(), frames.get(1).text().contains("Pixel"));
        // The fourth frame must hold the SSID and passphrase that ShadowHotspot put in its
        // reservation, which shows the phone read them from the started hotspot.
        CarHeadUnit.Frame ap = frames.get(3);
        assertEquals(CarHeadUnit.code("EBT_P2C_NOTIFY_AP_INFO"), ap.type);
        assertTrue(ap.text(), ap.text().contains("AndroidShare_7") && ap.text().contains("k3y-12345"));
    }

    @After
    public void hotspotStartsAgain() {
        ShadowHotspot.fails = false;
    }

    @Test
    public void hotspotThatFailsToStartEndsTheExchangeWithAnError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        // Set before the exchange starts, because startLocalOnlyHotspot reads the flag on every
        // call.
        ShadowHotspot.fails = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:78");
        shadowOf(car).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = car.createRfcommSocketToServiceRecord(SdpBluetoothUtil.EBT_UUID);
        List<CarHeadUnit.Frame> frames = CarHeadUnit.serveBluetooth(shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder(),
                Collections.singletonMap("EBT_P2C_REQUEST_BUILD_NET", "{\"status\":2}"));

        // This exchange runs on its own thread inside a FutureTask, so get can bound it to 20
        // seconds and a hung exchange fails the test instead of blocking the run.
        FutureTask<Object> exchange = new FutureTask<>(() -> SdpBluetoothUtil.connectToBtAndGetWifiDirectInfo(app, car, "phone-1", "Pixel", app.getPackageName()));
        Thread phone = new Thread(exchange, "phone-bluetooth");
        // As a daemon, a stuck exchange thread cannot keep the JVM alive after the test ends.
        phone.setDaemon(true);
        phone.start();
        assertNull(exchange.get(20, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && frames.size() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, frames.size());
        // After the hotspot fails, the fourth frame is the error command instead of the AP info.
        assertEquals(SdpBluetoothUtil.EBT_CMD_ERR, frames.get(3).type);
    }

    /** The phone's Wi-Fi radio: the local-only hotspot starts at once (or fails, if told to). */
    @Implements(WifiManager.class)
    public static class ShadowHotspot extends ShadowWifiManager {
        /**
         * Static so a test can set it before the shadow instance exists.
         */
        static boolean fails;
        /**
         * The real WifiManager is needed as the outer instance to build the inner
         * LocalOnlyHotspotReservation.
         */
        @RealObject
        private WifiManager wifiManager;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            // Failure is reported at once through onFailed with ERROR_GENERIC, and no reservation
            // is made.
            if (fails) {
                callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC);
                return;
            }
            SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("AndroidShare_7")
                    .setPassphrase("k3y-12345", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
            // onStarted is called directly on the caller's thread, not through the handler, so the
            // reservation exists before startLocalOnlyHotspot returns.
            callback.onStarted(wifiManager.new LocalOnlyHotspotReservation(config));
        }
    }
}
