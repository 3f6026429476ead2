/*
 * Keeps one link session's state, each part under its own lock: a send queue with an in-flight
 * flag, a receive buffer for split frames, and a table of commands waiting for answers. An
 * outgoing command goes from send into the queue, and writeNext sends one piece per write
 * completion. An incoming notification goes to onCharacteristicChanged, which cuts out complete
 * frames and posts them to onReceive on the main thread. There the answer is matched to its
 * command and dispatched. setConnected must come first, since send drops commands while no link is
 * marked, and every connect or disconnect resets all three structures.
 */
package net.fennora.sytaren.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble_net.BleNetHelper;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.sdk_communication.CmdBaseHead;
import net.fennora.sytaren.sdk_communication.SDP.P2C.EBT_CONN_TYPE_P2C;
import net.fennora.sytaren.sdk_communication.SDP.P2C.EBT_P2C_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.SDP.P2C.EBT_P2C_NOTIFY_AP_INFO;
import net.fennora.sytaren.sdk_communication.SDP.P2C.EBT_P2C_REQUEST_BUILD_NET;
import net.fennora.sytaren.sdk_communication.SDP.SdpBluetoothUtil;
import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.sdk_communication.Status;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's side of the car's BLE link-network talk, loaded by BleRespBridge. It speaks the
 * EBT_* commands of the Bluetooth link (SendCmdProcessor framing: a 16-byte little-endian header,
 * then the payload) over the car's GATT characteristics. A frame is cut into pieces of MTU - 3
 * bytes, written one at a time (the next one after onCharacteristicWrite); the car's notifications
 * are joined into frames again. The car answers a command with its type + 1: the answer to
 * EBT_CONN_TYPE_P2C is the handshake (supportFunction, channel), the answer to
 * EBT_P2C_REQUEST_BUILD_NET the build-net status (SdpBluetoothUtil's EBT_REQUEST_BUILD_NET_*);
 * both go to BleProtocolBridge, which hands them to BleNetHelper.
 */
public class BleRespBridgeImpl implements BleRespBridgeInterface {
    private static final String TAG = "BleRespBridgeImpl";
    /**
     * An ATT write carries MTU - 3 bytes of value.
     */
    private static final int ATT_HEADER_LENGTH = 3;
    /**
     * Header size in bytes. The type sits at offset 0, the total length with the header included
     * at 4, and the XOR of the two at 8; onCharacteristicChanged uses that XOR to tell a frame
     * start from other bytes.
     */
    private static final int HEAD_LENGTH = 16;

    private Context mContext;
    private String mImei;
    /**
     * Default BLE MTU, which gives 20-byte pieces until setProtocolMtu reports the negotiated
     * value.
     */
    private int mMtu = 23;
    /**
     * Gate for send: commands issued while this is false are logged and dropped, not kept for
     * later.
     */
    private boolean mConnected = false;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * Also the lock for mWriting, which is true while a piece is in flight and false once the
     * queue has run dry.
     */
    private final LinkedList<byte[]> mSendQueue = new LinkedList<>();
    private boolean mWriting = false;
    /**
     * Holds the tail of a frame that has not fully arrived, carried over to the next notification.
     */
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    /**
     * The commands waiting for the car's answer, by the answer's type.
     */
    private final Map<Integer, SendCmdProcessor> mPending = new HashMap<>();

    /**
     * Stored as one instance so the delayed handshake can be cancelled on a reconnect or
     * disconnect.
     */
    private final Runnable mHandShakeRunnable = this::sendHandShake;

    /**
     * Checks mWriting again because a reset between the failed write and this run clears both the
     * queue and the flag.
     */
    private final Runnable mWriteRetryRunnable = () -> {
        synchronized (mSendQueue) {
            if (mWriting) {
                writeNext();
            }
        }
    };

    @Override
    public boolean supportBleNet() {
        return true;
    }

    @Override
    public void init(Context context) {
        // The application context is kept when there is one, so the long-lived bridge does not
        // hold on to the caller.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The receiver restarts the phone-AP flow once the user has switched Wi-Fi as asked.
        BleNetHelper.get().registerWifiReceiver();
    }

    @Override
    public void setImei(String imei) {
        mImei = imei;
    }

    @Override
    public void sendBuildNetRequest() {
        L.d(TAG, "sendBuildNetRequest()");
        // The car answers with the request's type + 1, which onReceive routes to onBuildNetStatus.
        send(new EBT_P2C_REQUEST_BUILD_NET(mContext));
    }

    /**
     * The callers pass the hotspot's name, password, auth ("WPA"/"WPA2") and MAC; the car gets the
     * first three (EBT_P2C_NOTIFY_AP_INFO).
     */
    @Override
    public void sendHotspot2Car(String ssid, String pwd, String auth, String mac) {
        L.d(TAG, "sendHotspot2Car ssid = " + ssid + ", auth = " + auth);
        EBT_P2C_NOTIFY_AP_INFO apInfo = new EBT_P2C_NOTIFY_AP_INFO(mContext);
        apInfo.setSSID(ssid);
        apInfo.setPwd(pwd);
        apInfo.setAuth(auth);
        send(apInfo);
    }

    /**
     * The characteristic is not examined: any write completion that comes while a piece is in
     * flight releases the next piece.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        synchronized (mSendQueue) {
            if (mWriting) {
                writeNext();
            }
        }
    }

    /**
     * isNew is not needed here: every frame names its own type.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, boolean isNew) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            return;
        }
        List<CmdBaseHead> frames = new ArrayList<>();
        synchronized (mReceived) {
            // Appended under the lock so that concurrent notifications cannot interleave inside
            // the buffer.
            mReceived.write(value, 0, value.length);
            byte[] data = mReceived.toByteArray();
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int offset = 0;
            // A whole header is needed to read the type and length; fewer bytes wait in the buffer
            // for the next notification.
            while (data.length - offset >= HEAD_LENGTH) {
                int type = buffer.getInt(offset);
                int length = buffer.getInt(offset + 4);
                // Bytes that start no frame of this talk (the HUD's own packets share the
                // characteristic and are read by BleParser) are skipped one at a time.
                if ((type ^ length) != buffer.getInt(offset + 8) || length < HEAD_LENGTH) {
                    offset++;
                    continue;
                }
                // Example: a header that announces 40 bytes with only 30 buffered stops the loop.
                // The 30 bytes stay, and parsing resumes when the rest arrives.
                if (data.length - offset < length) {
                    break;
                }
                CmdBaseHead frame = new CmdBaseHead();
                frame.setInputStream(new ByteArrayInputStream(data, offset, length));
                // A frame that fails to parse is dropped, but offset still moves past its declared
                // length, so parsing goes on with the next frame.
                if (frame.read() == Status.OK) {
                    frames.add(frame);
                }
                offset += length;
            }
            // Consumed bytes are discarded, and the unconsumed tail becomes the new buffer
            // content.
            mReceived.reset();
            mReceived.write(data, offset, data.length - offset);
        }
        for (CmdBaseHead frame : frames) {
            // Dispatched after the lock is released and on the main thread, so onReceive and the
            // bridge callbacks never run on the Bluetooth callback thread.
            CBThreadPoolExecutor.runOnMainThread(() -> onReceive(frame));
        }
    }

    @Override
    public void setProtocolMtu(int mtu) {
        L.d(TAG, "setProtocolMtu " + mtu);
        mMtu = mtu;
    }

    @Override
    public void sendCarInfoType(byte[] model) {
        L.d(TAG, "sendCarInfoType: no EBT command carries it");
    }

    /**
     * A fresh link: what was left of the last one is dropped. In a BLE-net session the phone
     * introduces itself once the car's notifications are switched on (the descriptor write
     * BleDispatcher has just started); a plain HUD only talks its own packets (BleParser).
     */
    @Override
    public void setConnected(BluetoothDevice bluetoothDevice, UUID serviceUUID) {
        L.d(TAG, "setConnected device = " + bluetoothDevice + ", service = " + serviceUUID);
        // State is cleared before the link is marked, so pieces, partial frames and pending
        // commands from an earlier link cannot mix into the new one.
        reset();
        mConnected = true;
        // Covers a link that comes up before init was called.
        if (mContext == null) {
            mContext = MainApplication.getInstance();
        }
        // Cancels a handshake still scheduled from an earlier link. The new handshake runs 300 ms
        // later, and only in a BLE-net session.
        CBThreadPoolExecutor.removeOnMainDelayRunnable(mHandShakeRunnable);
        if (BleNetHelper.get().isBleNet()) {
            CBThreadPoolExecutor.runOnMainThread(mHandShakeRunnable, 300);
        }
    }

    @Override
    public void disConnected() {
        L.d(TAG, "disConnected()");
        mConnected = false;
        CBThreadPoolExecutor.removeOnMainDelayRunnable(mHandShakeRunnable);
        reset();
        // Until onFoundBluetoothGatt reports a characteristic again, writes go through
        // BleDispatcher.
        mGatt = null;
        mWriteCharacteristic = null;
    }

    @Override
    public void sendNaviInfo(int actionCode, int turnDis, String nextRoadName, float scale, int routeRemainDis, int routeRemainTime) {
        L.d(TAG, "sendNaviInfo: no EBT command carries it");
    }

    @Override
    public void sendNaviEnd() {
        L.d(TAG, "sendNaviEnd: no EBT command carries it");
    }

    /**
     * Writes go through this GATT and characteristic when given, else through BleDispatcher's HUD
     * link.
     */
    @Override
    public void onFoundBluetoothGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isSupport22) {
        // isSupport22 is only logged here.
        L.d(TAG, "onFoundBluetoothGatt isSupport22 = " + isSupport22);
        mGatt = gatt;
        mWriteCharacteristic = characteristic;
    }

    @Override
    public void sendTime() {
        L.d(TAG, "sendTime: no EBT command carries it");
    }

    @Override
    public void sendWeather(String city, int weather, int windPower, int windDirection, int temperature, int humidity) {
        L.d(TAG, "sendWeather: no EBT command carries it");
    }

    @Override
    public void sendGPS(double altitude, double longitude, double latitude, String address) {
        L.d(TAG, "sendGPS: no EBT command carries it");
    }

    /**
     * The EBT talk has no verify step; the car's consent comes with the build-net status.
     */
    @Override
    public void needVerifyBle(boolean isNeedVerify) {
        L.d(TAG, "needVerifyBle " + isNeedVerify);
    }

    @Override
    public void sendAppMessage(String type, String address) {
        L.d(TAG, "sendAppMessage: no EBT command carries it");
    }

    @Override
    public void sendWeatherOld(String city, int weather, int windPower, int windDirection, int temperature, int humidity) {
        L.d(TAG, "sendWeatherOld: no EBT command carries it");
    }

    @Override
    public void sendAltitude(int altitude) {
        L.d(TAG, "sendAltitude: no EBT command carries it");
    }

    @Override
    public void sendTimeOld() {
        L.d(TAG, "sendTimeOld: no EBT command carries it");
    }

    @Override
    public void sendSyncTimeOld() {
        L.d(TAG, "sendSyncTimeOld: no EBT command carries it");
    }

    /**
     * As on the Bluetooth link: the phone opens the talk (the answer is the car's handshake) and
     * says who it is.
     */
    private void sendHandShake() {
        // Both commands are queued back to back. Only the answer to EBT_CONN_TYPE_P2C is forwarded
        // by onReceive; the answer to the client info just clears its pending entry.
        send(new EBT_CONN_TYPE_P2C(mContext));
        EBT_P2C_CLIENT_INFO clientInfo = new EBT_P2C_CLIENT_INFO(mContext);
        // The id given through setImei wins; AppUtil supplies one otherwise.
        clientInfo.setPhoneID(TextUtils.isEmpty(mImei) ? AppUtil.getImei(mContext) : mImei);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String name = null;
        try {
            name = adapter == null ? null : adapter.getName();
        } catch (SecurityException e) {
            L.e(TAG, e);
        }
        clientInfo.setPhoneName(TextUtils.isEmpty(name) ? Build.MODEL : name);
        clientInfo.setPackageName(mContext.getPackageName());
        send(clientInfo);
    }

    private void send(SendCmdProcessor cmd) {
        if (!mConnected) {
            L.w(TAG, "send " + cmd + " skipped, no car linked");
            return;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            // The whole frame is built in memory first, so a command that fails to serialise
            // leaves no pending entry and queues nothing.
            cmd.sendCmd(frame);
        } catch (Exception e) {
            L.e(TAG, e);
            return;
        }
        L.d(TAG, String.format(Locale.getDefault(), "send (0x%08X) >>>>>>>>>>>>>>>>>>>>>>>> %s", cmd.getCMD(), cmd));
        synchronized (mPending) {
            // Registered before the first piece is written, so an answer cannot arrive before its
            // entry exists.
            mPending.put(cmd.getResponseCMD(), cmd);
        }
        byte[] bytes = frame.toByteArray();
        // Example: MTU 23 gives 20-byte pieces, so a 45-byte frame goes out as 20, 20 and 5 bytes.
        // Math.max keeps the step at least 1 when the MTU is 3 or less, so the loop always ends.
        int pieceLength = Math.max(1, mMtu - ATT_HEADER_LENGTH);
        synchronized (mSendQueue) {
            for (int i = 0; i < bytes.length; i += pieceLength) {
                mSendQueue.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + pieceLength)));
            }
            // While a write is already in flight, the new pieces wait behind the earlier ones,
            // which keeps frames in order.
            if (!mWriting) {
                writeNext();
            }
        }
    }

    /**
     * Called with mSendQueue held. A GATT client has one write in flight, so the next piece goes
     * out from onCharacteristicWrite.
     */
    private void writeNext() {
        byte[] piece = mSendQueue.poll();
        // Cleared when the queue is empty, so the next send starts a new chain of writes.
        mWriting = piece != null;
        if (piece == null) {
            return;
        }
        if (mGatt != null && mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(piece);
            if (!mGatt.writeCharacteristic(mWriteCharacteristic)) {
                // Another GATT operation is still in flight: the piece is tried again shortly.
                mSendQueue.addFirst(piece);
                // The piece went back to the head of the queue, which keeps its order within the
                // frame. mWriting stays true, so new sends only append while the retry is pending.
                CBThreadPoolExecutor.runOnMainThread(mWriteRetryRunnable, 100);
            }
        } else {
            // mWriting stays true here as well, so the next piece waits for onCharacteristicWrite.
            BleDispatcher.get().sendHudInfo(piece);
        }
    }

    private void reset() {
        synchronized (mSendQueue) {
            mSendQueue.clear();
            mWriting = false;
            // A retry that is still scheduled would otherwise write into the next link.
            CBThreadPoolExecutor.removeOnMainDelayRunnable(mWriteRetryRunnable);
        }
        synchronized (mReceived) {
            mReceived.reset();
        }
        synchronized (mPending) {
            mPending.clear();
        }
    }

    private void onReceive(CmdBaseHead frame) {
        int type = frame.getCmdType();
        // The payload is read as UTF-8 text. A frame without payload gives an empty string, which
        // onBuildNetStatus cannot parse as JSON.
        String body = frame.getByteDataLength() > 0 && frame.getByteData() != null
                ? new String(frame.getByteData(), 0, frame.getByteDataLength(), StandardCharsets.UTF_8) : "";
        L.d(TAG, String.format(Locale.getDefault(), "receive (0x%08X) <<<<<<<<<<<<<<<<<<<<<< %s", type, body));
        SendCmdProcessor cmd;
        synchronized (mPending) {
            // Removed on the first match, so a duplicate answer finds no command and is only
            // logged.
            cmd = mPending.remove(type);
        }
        if (cmd == null) {
            // Unmatched answers change no state; error and unsupported types are logged at error
            // level, all others as warnings.
            if (type == SdpBluetoothUtil.EBT_CMD_ERR || type == SdpBluetoothUtil.EBT_UNSUPPORT) {
                L.e(TAG, String.format(Locale.getDefault(), "car refused (0x%08X) %s", type, body));
            } else {
                L.w(TAG, String.format(Locale.getDefault(), "no command waits for (0x%08X)", type));
            }
            return;
        }
        if (cmd instanceof EBT_CONN_TYPE_P2C) {
            BleProtocolBridge.getImpl().onBleHandShakeResponse(body, true);
        } else if (cmd instanceof EBT_P2C_REQUEST_BUILD_NET) {
            onBuildNetStatus(body);
        }
    }

    private void onBuildNetStatus(String json) {
        int status;
        try {
            // A JSON body without a status field yields -100; text that is not JSON is logged and
            // dropped.
            status = new JSONObject(json).optInt("status", -100);
        } catch (JSONException e) {
            L.e(TAG, "build net answer is no JSON: " + json);
            return;
        }
        switch (status) {
            case SdpBluetoothUtil.EBT_REQUEST_BUILD_NET_AUTH_PENDING:
                // The car still waits for the user's consent: asked again a second later, as on
                // the Bluetooth link.
                CBThreadPoolExecutor.runOnMainThread(() -> BleProtocolBridge.getImpl().onBuildNetAuthPending(json), 1000);
                break;
            case SdpBluetoothUtil.EBT_REQUEST_BUILD_NET_AUTH_FAIL:
                BleProtocolBridge.getImpl().onBuildNetAuthFail(json);
                break;
            case SdpBluetoothUtil.EBT_REQUEST_BUILD_NET_SUCCEED:
                BleProtocolBridge.getImpl().onBuildNetSucceed(json);
                break;
            case SdpBluetoothUtil.EBT_REQUEST_BUILD_NET_NEED_PHONE_BUILD:
                BleProtocolBridge.getImpl().onBuildNetNeedPhoneBuild(json);
                break;
            case SdpBluetoothUtil.EBT_REQUEST_BUILD_NET_USE_PHONE_AP:
                BleProtocolBridge.getImpl().onBuildNetUsePhoneAp();
                break;
            default:
                L.e(TAG, "unknown build net status " + status);
                break;
        }
    }
}
