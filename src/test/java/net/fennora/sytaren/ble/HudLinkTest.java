/*
 * Runs the HUD link on shadowed Bluetooth. The first test connects through BleDispatcher to a fake
 * GATT server, feeds HUD frames into the GATT callback and reads back what the phone wrote. The
 * second test feeds raw byte chunks to BleParser directly. Both watch HudInfoCallback, which
 * records start and stop of the information push, so a frame counts as parsed only if it reaches
 * that callback. frame builds well-formed frames, and the tests corrupt them afterwards by
 * flipping bits.
 */
package net.fennora.sytaren.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import net.fennora.sytaren.bluetooth.SupportType;
import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.ble.listener.HudInfoCallback;
import net.fennora.sytaren.ble.listener.OnHudConnectListener;
import net.fennora.sytaren.common.base.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HUD BLE protocol: the phone links the HUD over GATT; a frame of the HUD that arrives in
 * two notifications is put back together and its "start sending" command (0x14) starts the HUD
 * information push, a frame with a wrong checksum is dropped, and the phone's handshake frame
 * ('$', 0x30, length, JSON, XOR, '\n') goes out to the HUD.
 */
@RunWith(RobolectricTestRunner.class)
public class HudLinkTest {
    private static final String ADDRESS = "00:11:22:33:44:66";
    /**
     * The 16-bit service ffe0 in the Bluetooth base UUID; its characteristics ffe1 and ffe2 below
     * carry the notifications and the writes.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /** A frame of the HUD: '$', command, length (all before '\n'), payload, XOR, '\n'. */
    private static byte[] frame(int command, byte... payload) {
        // Five bytes of framing: '$', command and length before the payload, then the XOR and '\n'
        // after it.
        byte[] bytes = new byte[payload.length + 5];
        bytes[0] = 0x24;
        bytes[1] = (byte) command;
        // The length counts every byte before '\n', so an empty payload gives 3 + 1 = 4.
        bytes[2] = (byte) (payload.length + 4);
        System.arraycopy(payload, 0, bytes, 3, payload.length);
        // The checksum starts from '$' (0x24) and XORs in the command, length and payload; for
        // frame(0x14) it is 0x24 ^ 0x14 ^ 0x04 = 0x34.
        byte crc = 0x24;
        for (int i = 1; i < bytes.length - 2; i++) crc ^= bytes[i];
        bytes[bytes.length - 2] = crc;
        bytes[bytes.length - 1] = 0x0A;
        return bytes;
    }

    @Test
    public void handshakeGoesOutAndASplitStartFrameStartsThePush() {
        // The application singleton and an enabled adapter are prepared before the dispatcher is
        // initialised for HUD devices.
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<IDevice> connected = new ArrayList<>();
        List<String> push = new ArrayList<>();
        BleDispatcher dispatcher = BleDispatcher.get();
        dispatcher.init(RuntimeEnvironment.getApplication(), SupportType.Type.HUD);
        dispatcher.setHudConnectListener(new OnHudConnectListener() {
            @Override public void onStartScan() { }
            @Override public void onScanDevice(IDevice device, boolean eof) { }
            @Override public void onStopScan() { }
            @Override public void onScanError(String error) { }
            @Override public void onDeviceConnected(IDevice device) { connected.add(device); }
            @Override public void onDeviceDisconnected(IDevice device, int code) { }
            @Override public void onReadDeviceInfo(IDevice device) { }
            @Override public void onError(IErrorEvent event) { }
        });
        dispatcher.getParser().setHudInfoCallback(new HudInfoCallback() {
            @Override public void startSendHudInfo() { push.add("start"); }
            @Override public void stopSendHudInfo() { push.add("stop"); }
        });

        IDevice hud = new IDevice(IDevice.Type.HUD, null, "HUD", ADDRESS, null, null);
        dispatcher.connectHudDevice(hud);
        // connectHudDevice created exactly one GATT client for the address, and the test takes it
        // from the shadow device.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The fake server exposes one primary service with a notify and a write characteristic,
        // and allows notifications on the first.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        // Connecting and idling the main looper runs the connection, discovery and notification
        // callbacks, after which exactly one connected event must have arrived.
        gatt.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, connected.size());
        assertTrue(dispatcher.isHudConnected());

        // The start frame is five bytes. The first notification carries '$', command, length and
        // XOR, and the second only the '\n', so the parser must keep the partial frame between
        // notifications.
        byte[] start = frame(0x14);
        notify.setValue(new byte[]{start[0], start[1], start[2], start[3]});
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify);
        assertEquals("half a frame does nothing yet", 0, push.size());
        notify.setValue(new byte[]{start[4]});
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify);
        assertEquals(1, push.size());
        assertEquals("start", push.get(0));

        byte[] broken = frame(0x14);
        // With an empty payload, index 3 is the XOR byte, so this breaks only the checksum and
        // leaves the framing intact.
        broken[3] ^= 0x55;
        notify.setValue(broken);
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify);
        assertEquals("a broken frame is dropped", 1, push.size());

        // verifyValid writes the phone's handshake frame through the write characteristic, and the
        // shadow keeps the last bytes written.
        dispatcher.verifyValid(dispatcher.getHudConnectedDevice());
        byte[] handshake = shadowGatt.getLatestWrittenBytes();
        assertNotNull("no handshake written", handshake);
        assertEquals(0x24, handshake[0]);
        assertEquals(0x30, handshake[1]);
        // Same length rule as the HUD's frames: all bytes except the trailing '\n'.
        assertEquals(handshake.length - 1, handshake[2] & 0xff);
        assertEquals(0x0A, handshake[handshake.length - 1]);
        // The JSON sits between the 3-byte header and the XOR plus '\n', hence offset 3 and length
        // − 5.
        String json = new String(handshake, 3, handshake.length - 5, StandardCharsets.UTF_8);
        assertTrue(json, json.startsWith("{") && json.endsWith("}"));
    }

    @Test
    public void aFrameStartedAfterAnotherInOneNotificationIsKept() {
        List<String> push = new ArrayList<>();
        // A bare parser with no GATT link, fed byte chunks the way notifications would deliver
        // them.
        BleParser parser = new BleParser();
        parser.setHudInfoCallback(new HudInfoCallback() {
            @Override public void startSendHudInfo() { push.add("start"); }
            @Override public void stopSendHudInfo() { push.add("stop"); }
        });
        byte[] other = frame(0x99);
        byte[] start = frame(0x14);
        // The first chunk is a complete frame with command 0x99 followed by the first three bytes
        // of the start frame; the second chunk brings the start frame's XOR and '\n'.
        byte[] first = Arrays.copyOf(other, other.length + 3);
        System.arraycopy(start, 0, first, other.length, 3);
        parser.onReadData(first, first.length);
        parser.onReadData(new byte[]{start[3], start[4]}, 2);
        // Only the start command reaches the callback. 0x99 causes no push event, and the head of
        // the start frame must survive the end of the frame before it.
        assertEquals(Collections.singletonList("start"), push);
    }
}
