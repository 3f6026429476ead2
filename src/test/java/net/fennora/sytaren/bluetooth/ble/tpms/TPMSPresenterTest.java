/*
 * Drives TPMSPresenter against a shadowed GATT box. The @Before step connects, serves the box's
 * notify and write services, and waits for the link and the tyre-id query. Each test then plays
 * box frames into the GATT callback and reads the tyre states the presenter reports. The presenter
 * writes from its own thread on timers of the shadowed clock, so writes are awaited by advancing
 * that clock while real time passes. The result lists are copy-on-write, so the presenter's thread
 * can add to them while the test reads.
 */
package net.fennora.sytaren.bluetooth.ble.tpms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;
import net.fennora.sytaren.bluetooth.bean.ITyre;
import net.fennora.sytaren.bluetooth.callback.SafeCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tyre pressure: the phone links the TPMS box over GATT, asks it for the tyre ids, and
 * turns the box's tyre frames into tyre pressure, temperature and alarm states; a frame with a
 * wrong checksum makes the phone send its last instruct again.
 */
@RunWith(RobolectricTestRunner.class)
public class TPMSPresenterTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final CopyOnWriteArrayList<ITPMSDevice> changes = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IDevice> connected = new CopyOnWriteArrayList<>();
    /**
     * SafeCallback hands out the TPMS callback through tpms(). Only connection and tyre-change
     * events are recorded; the other events are left as InnerTPMSCallback provides them.
     */
    private final SafeCallback callback = new SafeCallback() {
        private final InnerTPMSCallback tpms = new InnerTPMSCallback() {
            @Override
            public void onDeviceConnected(IDevice device) {
                connected.add(device);
            }

            @Override
            public void onTyreDataChanged(ITPMSDevice device) {
                changes.add(device);
            }
        };

        @Override
        public InnerTPMSCallback tpms() {
            return tpms;
        }
    };

    private TPMSPresenter presenter;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadowGatt;
    private BluetoothGattCharacteristic notify;

    @Before
    public void connect() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        presenter = new TPMSPresenter();
        presenter.init(RuntimeEnvironment.getApplication(), callback);
        // Connecting and idling starts the GATT client, which the test then finds on the shadow
        // device.
        presenter.connectDevice(new ITPMSDevice(IDevice.Type.TPMS, null, "TPMS", ADDRESS, null, null));
        shadowOf(Looper.getMainLooper()).idle();

        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        shadowGatt = shadowOf(gatt);
        // The notify characteristic gets its descriptor from TPMSConstants, and the write
        // characteristic sits in a separate service of its own.
        notify = new BluetoothGattCharacteristic(TPMSConstants.CHARACTERISTIC_UUID_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(TPMSConstants.DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService notifyService = new BluetoothGattService(TPMSConstants.SERVICE_UUID_NOTIFY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyService.addCharacteristic(notify);
        BluetoothGattService writeService = new BluetoothGattService(TPMSConstants.SERVICE_UUID_WRITE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeService.addCharacteristic(new BluetoothGattCharacteristic(TPMSConstants.CHARACTERISTIC_UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(notifyService);
        shadowGatt.addDiscoverableService(writeService);
        shadowGatt.allowCharacteristicNotification(notify);

        // the box answers the link (connection state "connected"), then discovery runs 600 ms later
        gatt.connect();
        // 700 ms covers the 600 ms wait before discovery, with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(1, connected.size());
        // the tyre-id query goes out 600 ms after the link is up
        byte[] queryId = {(byte) 0xFC, 0x02, 0x02, (byte) (0xFC ^ 0x02 ^ 0x02)};
        assertTrue("no id query", waitWritten(queryId));
    }

    private boolean waitWritten(byte[] expected) throws InterruptedException {
        // Runs up to 50 rounds, each moving the shadow clock 100 ms and letting 20 ms of real time
        // pass, which is about 5 s of shadow time. Returns true on the first round whose latest
        // write equals expected.
        for (int i = 0; i < 50; i++) {
            if (Arrays.equals(expected, shadowGatt.getLatestWrittenBytes())) return true;
            // the presenter's own thread waits on the (shadowed) clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return false;
    }

    /** A frame of the box: FC, length, action, data, XOR of all before. */
    private static byte[] frame(int action, int... data) {
        // Four bytes of framing surround the data. The length byte, data.length + 2, equals action
        // plus data plus checksum.
        byte[] bytes = new byte[data.length + 4];
        bytes[0] = (byte) 0xFC;
        bytes[1] = (byte) (data.length + 2);
        bytes[2] = (byte) action;
        for (int i = 0; i < data.length; i++) bytes[3 + i] = (byte) data[i];
        // The last byte starts at zero, so XORing every earlier byte into it leaves their combined
        // XOR.
        for (int i = 0; i < bytes.length - 1; i++) bytes[bytes.length - 1] ^= bytes[i];
        return bytes;
    }

    private void boxSends(byte[] bytes) {
        // Delivers the bytes as one notification, straight into the presenter's GATT callback.
        notify.setValue(bytes);
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    @Test
    public void tyreFramesBecomeTyreStates() {
        // left front: 250 kPa, 30 °C (sent as +50), no flags
        boxSends(frame(0x01, 0, 250 >> 8, 250 & 0xff, 80, 0));
        // The latest reported device holds the state after this frame.
        ITPMSDevice device = changes.get(changes.size() - 1);
        ITyre leftFront = device.getTyre(ITyre.Orientation.LEFT_FRONT);
        assertEquals(250, leftFront.pressure);
        assertEquals(30, leftFront.temperature);
        assertEquals(ITyre.PressureState.NORMAL, leftFront.pressureState);
        assertEquals(ITyre.TemperatureState.NORMAL, leftFront.temperatureState);

        // right behind: 150 kPa is under the low threshold (2.0 bar), 80 °C over the high one,
        // battery low flag set
        boxSends(frame(0x01, 3, 0, 150, 130, 0x01));
        ITyre rightBehind = changes.get(changes.size() - 1).getTyre(ITyre.Orientation.RIGHT_BEHIND);
        assertEquals(ITyre.PressureState.LOW_ALARM, rightBehind.pressureState);
        assertEquals(ITyre.TemperatureState.HIGH, rightBehind.temperatureState);
        assertEquals(ITyre.BatteryState.LOW, rightBehind.batteryState);

        // a sensor without signal stays "no signal" whatever its numbers
        boxSends(frame(0x01, 1, 0, 10, 50, 0x04));
        assertEquals(ITyre.PressureState.NO_SIGNAL,
                changes.get(changes.size() - 1).getTyre(ITyre.Orientation.RIGHT_FRONT).pressureState);
    }

    @Test
    public void settingsAnswerSetsThresholdsAndABadChecksumResendsTheInstruct() throws Exception {
        // the id answer releases the settings query
        boxSends(frame(0x02, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
        // Same shape as the id query, with action 03.
        byte[] querySetting = {(byte) 0xFC, 0x02, 0x03, (byte) (0xFC ^ 0x02 ^ 0x03)};
        assertTrue(waitWritten(querySetting));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, changes.get(changes.size() - 1).getTyre(ITyre.Orientation.LEFT_FRONT).id);

        // high 3.2 bar, low 2.2 bar, 75 °C
        boxSends(frame(0x03, 32, 22, 75, 1));
        ITPMSDevice.Settings settings = changes.get(changes.size() - 1).getSettings();
        assertEquals(32, settings.highPressure);
        assertEquals(22, settings.lowPressure);
        assertEquals(75, settings.highTemperature);

        // now 210 kPa is under the new low threshold
        boxSends(frame(0x01, 0, 0, 210, 70, 0));
        assertEquals(ITyre.PressureState.LOW_ALARM,
                changes.get(changes.size() - 1).getTyre(ITyre.Orientation.LEFT_FRONT).pressureState);

        int before = changes.size();
        // Clearing the shadow's record of writes makes sure the bytes read below come from the
        // resend and not from the earlier identical settings query.
        ReflectionHelpers.setField(shadowGatt, "writtenBytes", null);
        byte[] broken = frame(0x04, 30);
        // Flipping the last byte breaks only the XOR check.
        broken[broken.length - 1] ^= 0x55;
        boxSends(broken);
        assertEquals("a broken frame is not parsed", before, changes.size());
        // The resend is checked right after the notification, without idling, so it must happen
        // within the callback call itself.
        assertArrayEquals("the last instruct goes out again", querySetting, shadowGatt.getLatestWrittenBytes());
    }
}
