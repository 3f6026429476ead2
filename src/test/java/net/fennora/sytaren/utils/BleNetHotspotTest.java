/*
 * Plays a whole BLE build-net exchange between the app's BleConnectHelper and CarHeadUnit. The
 * test delivers scan results for the car's address until the app opens a GATT, gives that GATT a
 * notify and a write characteristic, and starts CarHeadUnit.serveBluetooth with canned answers.
 * CarGatt copies each characteristic the app writes into the toCar pipe that CarHeadUnit reads;
 * Notifier splits each frame CarHeadUnit writes into 20-byte notifications posted on the main
 * looper; Radio makes Wi-Fi P2P succeed at once. The test then waits for the AP info frame and
 * checks its place and content.
 */
package net.fennora.sytaren.utils;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.bridge.BleRespBridge;
import net.fennora.sytaren.common.base.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BLE connection and car network from the phone hotspot: the car's BLE-net QR code names
 * its BLE address; the phone scans, finds the car's advertisement, links its GATT service and
 * talks EBT_* frames over it: the car's handshake offers the build-net, the phone asks, the car
 * answers "use the phone's AP", and the phone creates its 5 GHz group and writes its name and
 * key to the car's characteristic. CarHeadUnit plays the car behind Robolectric's GATT.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleNetHotspotTest.CarGatt.class, BleNetHotspotTest.Radio.class})
public class BleNetHotspotTest {
    // Used both in the QR text and for getRemoteDevice, so the scanned device is the one the QR
    // names.
    static final String CAR = "00:11:22:33:44:99";
    // Static because the CarGatt shadow has no reference to the test; the app's writes go in here
    // and CarHeadUnit reads them from the PipedInputStream joined to it.
    static final PipedOutputStream toCar = new PipedOutputStream();

    @Test
    public void carAsksForThePhoneHotspotOverBle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Wi-Fi is on and the 5 GHz band reported as supported before supportBleNet is asserted.
        shadowOf(wifi).setIs5GHzBandSupported(true);
        // as EcManager.init does
        assertTrue(BleConnectHelper.get().supportBleNet());
        BleRespBridge.getImpl().init(app);
        BleConnectHelper.get().init(app);
        assertTrue(BleConnectHelper.get().connectDevice("https://link.example/c?action=128&bm=" + CAR,
                new BleConnectHelper.BleAutoConnectStateListener() {
                }));

        // the car advertises as a HUD
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAR);
        // Raw advertisement bytes, turned into a ScanRecord by parseFromBytes.
        byte[] adv = {7, 0x09, 'H', 'U', 'D', '-', 'C', 'r'};
        // Each round hands the same result to every registered scan callback and advances 200 ms,
        // up to 100 rounds, until the app has opened a GATT to the car.
        for (int i = 0; i < 100 && shadowOf(car).getBluetoothGatts().isEmpty(); i++) {
            for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(car, ScanRecord.parseFromBytes(adv), -50, 0));
            }
            idle(200);
        }
        // The first GATT the app opened to the car; if none opened, get(0) throws and the test
        // fails here.
        BluetoothGatt gatt = shadowOf(car).getBluetoothGatts().get(0);

        // the car's GATT service: one characteristic it notifies on, one the phone writes to
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Keyed by frame name, the JSON body CarHeadUnit answers that frame with.
        Map<String, String> answers = new HashMap<>();
        answers.put("EBT_CONN_TYPE_P2C", "{\"supportFunction\":2,\"channel\":\"1001\"}");
        answers.put("EBT_P2C_REQUEST_BUILD_NET", "{\"status\":2}");
        // The pipe reader gets a 4096-byte buffer; the returned list fills with frames as the
        // exchange runs and is polled below.
        List<CarHeadUnit.Frame> frames = CarHeadUnit.serveBluetooth(new PipedInputStream(toCar, 4096), new Notifier(gatt, notify), answers);
        // Reports the connection only after the service is registered and CarHeadUnit is
        // listening, so the first exchange finds both in place.
        shadowOf(gatt).notifyConnection(CAR);

        // Turns a frame name into the numeric type recorded frames carry.
        int apInfo = CarHeadUnit.code("EBT_P2C_NOTIFY_AP_INFO");
        // Polls up to 100 rounds of 200 ms for the AP info frame.
        for (int i = 0; i < 100 && frames.stream().noneMatch(f -> f.type == apInfo); i++) {
            idle(200);
        }
        CarHeadUnit.Frame ap = frames.stream().filter(f -> f.type == apInfo).findFirst().orElseThrow(AssertionError::new);
        // The frame recorded just before AP info must be the build-net request: the app asks
        // before sending its AP.
        assertEquals(CarHeadUnit.code("EBT_P2C_REQUEST_BUILD_NET"), frames.get(frames.indexOf(ap) - 1).type);
        // The password must be non-empty, and ssid and pwd must appear as JSON fields exactly as
        // WifiHotspotUtils reports them; the frame's text is the failure message.
        assertTrue(ap.text(), !WifiHotspotUtils.getWifiHotspotPwd().isEmpty()
                && ap.text().contains("\"ssid\":\"" + WifiHotspotUtils.getWifiHotspotSsid() + "\"")
                && ap.text().contains("\"pwd\":\"" + WifiHotspotUtils.getWifiHotspotPwd() + "\""));
    }

    // Advances main-looper time by ms, then sleeps 20 ms of real time so other threads, such as
    // the pipe's reader, can proceed.
    private static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(20);
    }

    /** The car's notifications: each frame it writes reaches the phone in 20-byte pieces. */
    static final class Notifier extends OutputStream {
        /**
         * Bytes of the frame being written, held until flush.
         */
        private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        private final BluetoothGatt gatt;
        private final BluetoothGattCharacteristic notify;

        Notifier(BluetoothGatt gatt, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.notify = notify;
        }

        @Override
        public void write(int b) {
            // Writing only buffers; nothing reaches the app before flush.
            frame.write(b);
        }

        @Override
        public void flush() {
            // flush ends one frame: a 45-byte frame goes out as pieces of 20, 20 and 5 bytes, each
            // posted in order, and the buffer is reset for the next frame.
            byte[] bytes = frame.toByteArray();
            frame.reset();
            for (int i = 0; i < bytes.length; i += 20) {
                byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The value is set and the change reported inside one posted task, so each
                    // callback sees its own piece although notify is shared.
                    notify.setValue(piece);
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
                });
            }
        }
    }

    /** The car's GATT server: what the phone writes to the characteristic goes to the car. */
    @Implements(BluetoothGatt.class)
    public static class CarGatt extends ShadowBluetoothGatt {
        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            try {
                // Each write is pushed into the pipe and flushed before the shadow's own handling;
                // an IOException fails the test as an AssertionError.
                toCar.write(characteristic.getValue());
                toCar.flush();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // The return value is the one the shadow's own writeCharacteristic gives.
            return super.writeCharacteristic(characteristic);
        }
    }

    /** The phone's Wi-Fi P2P radio: discovery stops at once, a created group is formed and owned. */
    @Implements(WifiP2pManager.class)
    public static class Radio extends ShadowWifiP2pManager {
        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // Reports success at once, with no discovery to stop.
            listener.onSuccess();
        }

        @Implementation
        @Override
        protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
            // Every request reports a formed group with the app's side as owner.
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            info.isGroupOwner = true;
            listener.onConnectionInfoAvailable(info);
        }
    }
}
