/*
 * Connects the phone to a car head unit from a scanned QR code through one shared instance.
 * connectDevice checks the preconditions (no existing connection, permissions, Bluetooth and
 * location switches, a 10 s call limit), parses the QR into urlParams and starts a BLE scan.
 * BleDispatcher and BleNetHelper callbacks then move connectState through the BLE, interaction and
 * mDNS stages. Each stage posts a timeout on stateHandler that reports a failure if the stage has
 * not moved on. The head unit's UUID or HUID is matched against the QR's "sn" or "huid" to report
 * success once. Saved "ble_connected_info" and "is_last_connect_by_ble" entries let later sessions
 * recognise earlier devices and schedule reconnect checks; init registers the listeners and
 * destroy removes the net-event and activity listeners.
 */
package net.fennora.sytaren.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble.controller.BleDataController;
import net.fennora.sytaren.ble.listener.OnHudConnectListener;
import net.fennora.sytaren.ble_net.BleNetHelper;
import net.fennora.sytaren.ble_net.bean.NotifyCarNetInfo;
import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.bridge.BleBridge;
import net.fennora.sytaren.bridge.BleRespBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.base.WifiDirectUtil;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnHudConnectListener so that, once init registers it with BleDispatcher, scan,
 * connect, disconnect and error events for the head unit arrive here.
 */
public class BleConnectHelper implements OnHudConnectListener {


    private static final String TAG = "BleConnectHelper";
    /**
     * 不支持ios扫码
     */
    public static final int SCAN_ERROR_HINT_IOS = 100001;
    /**
     * Error codes passed to onFail. Most lie in 100001–100021, but
     * CONNECT_ERROR_BLUETOOTH_CONNECT_FAIL is 5, so a listener cannot tell these codes apart by
     * range alone.
     */
    public static final int SCAN_ERROR_WRONG_QR = 100002;
    public static final int SCAN_ERROR_HINT_5G = 100003;
    public static final int SCAN_ERROR_HINT_AP = 100004;
    public static final int SCAN_ERROR_LOCATION = 100005;
    public static final int SCAN_ERROR_GPS = 100006;
    public static final int SCAN_ERROR_RESTART = 100007;
    public static final int SCAN_ERROR_QR_RESULT_CONNECTED = 100008;
    public static final int QR_CONNECT_FAIL = 100009;
    public static final int CONNECT_ERROR_OTHER = 100010;
    public static final int CONNECT_ERROR_CONNECTING = 100011;
    public static final int SCAN_ERROR_WLAN_CLOSED = 100012;
    public static final int CONNECT_ERROR_BLUETOOTH_CLOSED = 100013;
    public static final int CONNECT_ERROR_BLUETOOTH_PERMISSION = 100014;
    public static final int CONNECT_ERROR_NEAR_BY_DEVICES_PERMISSION = 100015;
    public static final int CONNECT_TOO_FAST = 100016;

    /**
     * 蓝牙连接失败
     */
    public static final int CONNECT_ERROR_BLUETOOTH_CONNECT_FAIL = 5;
    /**
     * Reported from onCreateApp(false), with a message that depends on whether WifiDirectUtil
     * reports 5G support.
     */
    public static final int CREATE_AP_FAIL = 100017;
    //连接手机后组网失败
    public static final int CONNECT_ERROR_GROUP_FAIL = 100018;
    //进行ble连接前没有获取到ble设备
    public static final int CONNECT_ERROR_NOT_SCAN_BLUETOOTH_DEVICE = 100019;
    /**
     * 互联失败
     */
    public static final int CONNECT_ERROR_CONNECT_FAIL = 100020;
    /**
     * wifi 开关状态不满足
     */
    public static final int CONNECT_ERROR_WIFI_STATE = 100021;


    /**
     * Codes delivered to onMessage. Retention is SOURCE only, so nothing checks them at runtime.
     * The same constants are also the what-values of stateHandler's timeouts, where they mean
     * something different.
     */
    @IntDef({MESSAGE_FAST_CLICK, MESSAGE_START_SCAN, MESSAGE_START_CONNECT_BLUETOOTH,
            MESSAGE_BLUETOOTH_CONNECT, MESSAGE_CREATE_AP_SUCCESS, MESSAGE_RECONNECT_BLUETOOTH_DEVICE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
    }

    /**
     * Sent through onMessage when connectDevice refuses a call made within 10 s of the last
     * accepted one.
     */
    public static final int MESSAGE_FAST_CLICK = 0;
    /**
     * 开始扫描蓝牙
     */
    public static final int MESSAGE_START_SCAN = 1;
    /**
     * 开始蓝牙互联
     */
    public static final int MESSAGE_START_CONNECT_BLUETOOTH = 2;
    /**
     * 蓝牙互联成功
     */
    public static final int MESSAGE_BLUETOOTH_CONNECT = 3;
    /**
     * 创建热点成功
     */
    public static final int MESSAGE_CREATE_AP_SUCCESS = 4;
    /**
     * 重连上一个蓝牙设备
     */
    public static final int MESSAGE_RECONNECT_BLUETOOTH_DEVICE = 6;


    /**
     * Listener for the current attempt, set by connectDevice and set to null after onSuccess. A
     * failure does not clear it.
     */
    private OnConnectResultListener connectListener;
    /**
     * Long-lived listener from listenAutoConnectState. It also receives every message, failure and
     * success, whichever attempt caused it.
     */
    private OnConnectResultListener autoConnectListener;
    /**
     * 快速调用校验
     */
    private long lastConnectTime;

    /**
     * Set by the QrScanUtils.calculationType callback: 0 marks an invalid QR and 7 selects BLE-net
     * mode (see isNetBleType).
     */
    public int currentConnectType = 0;
    /**
     * QR text of the current attempt, reused by reconnect. It may gain a "&huid=<HUID>" suffix,
     * and clearPairInfo sets it to null rather than empty.
     */
    public String currentUrl = "";
    /**
     * Parameters parsed from the QR. This class reads the "bm", "sn" and "huid" keys. The
     * calculation callback replaces the whole map, and isScanBefore can fill it from a saved entry
     * when it is empty.
     */
    private Map<String, String> urlParams = new HashMap<>();
    /**
     * volatile so the double-checked locking in get() never hands out a partly built instance.
     */
    private static volatile BleConnectHelper instance;
    /**
     * Device from the last onDeviceConnected. add2RefuseList reads its connectMac.
     */
    private BleConnectDevice currentDevice;

    /**
     * 默认未进行连接,等待连接, 发送蓝牙校验中，mdns开始搜索，ble连接校验通过
     */
    @IntDef({STATE_DEFAULT, STATE_CONNECT_BLE, STATE_BLE_INTERACT, STATE_CONNECT_MDNS, STATE_CONNECTED, STATE_FAIL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BleConnectState {
    }

    /**
     * Stage values of connectState. Only the private setConnectState writes them, but
     * BleAutoConnectStateListener reads connectState directly.
     */
    private static final int STATE_DEFAULT = -1;
    private static final int STATE_CONNECT_BLE = 1;
    private static final int STATE_BLE_INTERACT = 2;
    private static final int STATE_CONNECT_MDNS = 3;
    private static final int STATE_CONNECTED = 4;
    private static final int STATE_FAIL = 5;
    /**
     * Begins at STATE_DEFAULT. Once it is STATE_FAIL, setConnectState refuses the intermediate
     * stages.
     */
    private int connectState = STATE_DEFAULT;
    /**
     * Set to true only by init when the last connection was BLE. onReceiveClientInfoEnd checks it
     * before it subscribes activityLifeListener.
     */
    private boolean initialized = false;

    /**
     * Lazily creates the single instance under the class lock, checking null twice so calls made
     * after creation skip the lock.
     */
    public static BleConnectHelper get() {
        if (instance == null) {
            synchronized (BleConnectHelper.class) {
                if (instance == null) {
                    instance = new BleConnectHelper();
                }
            }
        }
        return instance;
    }

    private BleConnectHelper() {
    }

    /**
     * connectMac values that onScanDevice must ignore. add2RefuseList fills it, and connectDevice,
     * clearPairInfo and clearRefuseList empty it.
     */
    private final List<String> refuseMacList = new ArrayList<>();
    /**
     * Marks the current connection as BLE-established. isLastConnectByBle reads it, and
     * onReceiveClientInfoEnd saves it as "is_last_connect_by_ble".
     */
    private boolean connectedByBle = false;

    /**
     * Each activity resume calls onAppResume, which schedules a reconnect check 2 s later when in
     * BLE mode.
     */
    private final ActivityStackManager.OnActivityLifeListener activityLifeListener = new ActivityStackManager.OnActivityLifeListener() {
        @Override
        public void onActivityResume(Activity activity) {
            onAppResume();
        }
    };

    /**
     * Receives BleNetHelper events once init registers it. destroy unregisters it.
     */
    private final BleNetHelper.OnEventListener netEventListener = new BleNetHelper.OnEventListener() {
        @Override
        public void notifyCarNetIpAddress(NotifyCarNetInfo.Data data) {
            L.d(TAG, "notifyCarNetInfo data = " + data);
            // Any non-null network info marks the connection as BLE. get() is the same instance as
            // this.
            if (data != null) {
                get().connectedByBle = true;
            }
        }

        @Override
        public void onCloseWifi() {
            L.d(TAG, "need close wifi");
            // Whether the top activity is a BaseActivity decides the response. If it is not, the
            // listener is asked to close Wi-Fi. If it is, the attempt fails with
            // CONNECT_ERROR_WIFI_STATE. Nothing happens without a connectListener.
            Activity activity = ActivityStackManager.getInstance().getTopActivity();
            boolean isInBaseActivity = activity instanceof BaseActivity;
            if (connectListener != null) {
                if (!isInBaseActivity) {
                    connectListener.actionNeedCloseWifi();
                } else {
                    notifyConnectError(connectListener, CONNECT_ERROR_WIFI_STATE, "互联失败");
                }
            }
        }

        @Override
        public void onCreateApp(boolean success) {
            // A failure picks its message by 5G support. On success, listeners get
            // MESSAGE_CREATE_AP_SUCCESS and mDNS discovery starts. The matching timeout is posted
            // only by onCreateGroupSuccess.
            if (!success) {
                if (!WifiDirectUtil.support5G()) {
                    notifyConnectError(connectListener, CREATE_AP_FAIL, "不支持5G");
                } else {
                    notifyConnectError(connectListener, CREATE_AP_FAIL, "热点创建失败, 请重启wifi");
                }
            } else {
                notifyMessage(MESSAGE_CREATE_AP_SUCCESS, "create ap true");
                MDNSClient.getInstance().startDiscovery();
            }
        }

        @Override
        public void onOpenWifi() {
            L.d(TAG, "need open wifi");
            // Same branching as onCloseWifi, but it asks the listener to open Wi-Fi instead.
            Activity activity = ActivityStackManager.getInstance().getTopActivity();
            boolean isInBaseActivity = activity instanceof BaseActivity;
            if (connectListener != null) {
                if (!isInBaseActivity) {
                    connectListener.actionNeedOpenWifi();
                } else {
                    notifyConnectError(connectListener, CONNECT_ERROR_WIFI_STATE, "互联失败");
                }
            }
        }
    };

    /**
     * Refuses to leave STATE_FAIL except for STATE_CONNECT_BLE, STATE_DEFAULT or STATE_CONNECTED.
     * For example, onDeviceConnected arriving after a timeout failure cannot move the state to
     * STATE_BLE_INTERACT; only an error is logged.
     */
    private void setConnectState(@BleConnectState int modifyState) {
        if (this.connectState == STATE_FAIL && modifyState != STATE_CONNECT_BLE
                && modifyState != STATE_DEFAULT && modifyState != STATE_CONNECTED) {
            L.e(TAG, "error change fail state modifyState = " + modifyState);
            return;
        }
        this.connectState = modifyState;
        String state = "";
        switch (modifyState) {
            case STATE_DEFAULT:
                state = "STATE_DEFAULT";
                break;
            case STATE_CONNECT_BLE:
                state = "STATE_CONNECT_BLE";
                break;
            case STATE_BLE_INTERACT:
                state = "STATE_BLE_INTERACT";
                break;
            case STATE_CONNECT_MDNS:
                state = "STATE_CONNECT_MDNS";
                break;
            case STATE_CONNECTED:
                state = "STATE_CONNECTED";
                break;
            case STATE_FAIL:
                state = "STATE_FAIL";
                break;
            // An unknown value has already been stored in connectState by this point; it is only
            // left unlogged.
            default:
                return;
        }
        L.d(TAG, state);
    }

    /**
     * Makes handleConnectSuccess notify once per attempt. connectDevice and onPxcDisConnect reset
     * it.
     */
    private boolean successNotified = false;
    /**
     * Two-byte prefix that a device's manufacturer data must start with before getMidetoDeviceName
     * reads a name from it. The value itself is never interpreted.
     */
    private static final byte[] manufacturerHeader = {(byte) 0xff, 0x00};
    /**
     * Runs on the main looper, and each message acts as a stage timeout. When one fires, the
     * handler checks whether the stage has moved on; if not, it sets STATE_FAIL and reports a
     * stage-specific error to connectListener.
     */
    private final Handler stateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Posted 15 s after onScanDevice starts connecting. A HUD connected with the QR's
                // "bm" address counts as progress; otherwise the BLE connection fails.
                case MESSAGE_START_SCAN:
                    if (compareDevice()) {
                        return;
                    }
                    setConnectState(STATE_FAIL);
                    notifyConnectError(connectListener, CONNECT_ERROR_BLUETOOTH_CONNECT_FAIL, "蓝牙连接失败");
                    break;
                // Posted 20 s after connectDevice starts scanning. onScanDevice removes it when a
                // matching device is found, so firing means no device was found unless PXC is
                // already connecting.
                case MESSAGE_START_CONNECT_BLUETOOTH:
                    if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
                        setConnectState(STATE_FAIL);
                        notifyConnectError(connectListener, CONNECT_ERROR_NOT_SCAN_BLUETOOTH_DEVICE, "未扫到蓝牙设备");
                    }
                    break;
                // Posted 15 s after onCreateGroupSuccess. It fails with CONNECT_ERROR_CONNECT_FAIL
                // unless PXC is connecting by then.
                case MESSAGE_CREATE_AP_SUCCESS:
                    if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
                        return;
                    }
                    setConnectState(STATE_FAIL);
                    notifyConnectError(connectListener, CONNECT_ERROR_CONNECT_FAIL, "互联失败");
                    break;
                // Posted 30 s after onDeviceConnected. It fails with CONNECT_ERROR_GROUP_FAIL
                // unless PXC is connecting.
                case MESSAGE_BLUETOOTH_CONNECT:
                    if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
                        setConnectState(STATE_FAIL);
                        notifyConnectError(connectListener, CONNECT_ERROR_GROUP_FAIL, "组网失败");
                    }
                    break;
            }
        }
    };

    /**
     * 判断设备和二维码的mac地址是否一致
     *
     * @param bytes 发送包的厂商数据段
     * @return 设备信息
     */
    public static String getMidetoDeviceName(byte[] bytes) {
        // Returns the bytes after the two-byte header, decoded with the platform default charset.
        // It returns null when the data is null, shorter than 2 bytes, carries another header, or
        // an exception occurs. For example, manufacturerHeader followed by 'A','B' gives "AB".
        try {
            if (bytes == null || bytes.length < 2) {
                return null;
            }
            byte[] headerBytes = new byte[2];
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            byteBuffer.get(headerBytes);
            // The length test is always true for the two-byte array declared above.
            boolean isMidetoEquipment = manufacturerHeader.length == 2 && manufacturerHeader[0] == headerBytes[0] && manufacturerHeader[1] == headerBytes[1];
            if (isMidetoEquipment) {
                // capacity is the full array length, so this takes every byte after the header.
                // Exactly 2 header bytes yield an empty string.
                byte[] deviceNameBytes = new byte[byteBuffer.capacity() - 2];
                byteBuffer.get(deviceNameBytes);
                return new String(deviceNameBytes);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;
    }

    /**
     * 扫码连接和解码后连接的入口.
     *
     * @param qrResult 二维码数据, 且二维码必须有字符串.
     * @param listener 连接回调
     * @return 是否进行了执行.
     */
    public boolean connectDevice(String qrResult, OnConnectResultListener listener) {
        L.d(TAG, "checkMac  str = 1" + qrResult);
        // An empty QR is rejected before connectListener is replaced, so the earlier listener
        // stays in place.
        if (TextUtils.isEmpty(qrResult)) {
            notifyConnectError(listener, SCAN_ERROR_WRONG_QR, "不是有效的二维码");
            return false;
        }
        this.connectListener = listener;
        Application context = MainApplication.getInstance();
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        boolean passConditionCheck = true;
        // The attempt is refused when PXC is already connecting, or when client info exists while
        // Wi-Fi Direct is connected.
        if (pxcForCar.isConnecting() || (pxcForCar.getClientInfo() != null && WifiDirectService.mWifiDirectConnected)) {
            passConditionCheck = false;
            L.d(TAG, "verifyConnectCondition isConnecting = " + pxcForCar.isConnecting() + ", client_info = "
                    + pxcForCar.getClientInfo() + ", mWifiDirectConnected = " + WifiDirectService.mWifiDirectConnected);
            notifyConnectError(listener, CONNECT_ERROR_CONNECTING, "设备已经连接");
        }
        // 权限检查
        if (passConditionCheck) {
            // These checks form one else-if chain, so only the first failure is reported. On
            // Android 13+ with a 13+ target SDK, only NEARBY_WIFI_DEVICES is checked after the
            // Bluetooth permissions, and location permission is not checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && (PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    != PermissionChecker.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    != PermissionChecker.PERMISSION_GRANTED)) {
                passConditionCheck = false;
                notifyConnectError(listener, CONNECT_ERROR_BLUETOOTH_PERMISSION, "缺少蓝牙连接或者扫描权限");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && MainApplication.getInstance().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                if (PermissionChecker.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES)
                        != PermissionChecker.PERMISSION_GRANTED) {
                    passConditionCheck = false;
                    notifyConnectError(listener, CONNECT_ERROR_NEAR_BY_DEVICES_PERMISSION, "缺少nearby devices 权限");
                }
            } else if (!LocationUtils.hasLocationPermission(context)) {
                passConditionCheck = false;
                notifyConnectError(listener, SCAN_ERROR_LOCATION, "需要开启定位权限");
            }
        }
        // 蓝牙及定位开关检查
        if (passConditionCheck) {
            // A device with no Bluetooth adapter (null) passes this check and goes straight to the
            // location-service check.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && !adapter.isEnabled()) {
                passConditionCheck = false;
                notifyConnectError(listener, CONNECT_ERROR_BLUETOOTH_CLOSED, "蓝牙已关闭");
            } else if (!LocationUtils.isLocationEnabled(context)) {
                passConditionCheck = false;
                notifyConnectError(listener, SCAN_ERROR_GPS, "需要开启GPS");
            }
        }
        if (!passConditionCheck) {
            L.e(TAG, "connectDevice fail");
            return false;
        }
        //防止快速调用进行校验
        long curTime = System.currentTimeMillis();
        // Attempts within 10 s of the last accepted one are refused. Every other notifyConnectError
        // and every success resets lastConnectTime to 0, so a finished attempt does not block the
        // next one.
        if ((curTime - lastConnectTime) < 10000) {
            // notifyConnectError sets lastConnectTime to 0. Saving and restoring it keeps the
            // rejection from opening the window. Example: accepted at 0 s, calls at 4 s and 9 s
            // are refused, and a call at 10 s is accepted.
            long acceptedTime = lastConnectTime;
            notifyConnectError(listener, CONNECT_TOO_FAST, "调用太快");
            lastConnectTime = acceptedTime;
            notifyMessage(MESSAGE_FAST_CLICK, "fast click");
            return false;
        } else {
            lastConnectTime = System.currentTimeMillis();
        }
        // The callback replaces urlParams with the parsed map and empties currentUrl when the type
        // is 0.
        urlParams.clear();
        QrScanUtils.calculationType(qrResult, (map, type) -> {
            currentUrl = (type == 0) ? "" : qrResult;
            urlParams = map;
            currentConnectType = type;
            L.d(TAG, "connectDevice currentUrl =" + currentUrl);
        });
        // An unrecognised QR ends here. notifyConnectError also clears the call-rate timestamp, so
        // a valid QR can be tried at once.
        if (currentConnectType == 0) {
            notifyConnectError(listener, SCAN_ERROR_WRONG_QR, "不是有效的二维码");
            return false;
        }
        //各种准备
        if (isNetBleType()) {
            BleNetHelper.get().setBleNet(true);
        } else {
            BleNetHelper.get().setBleNet(false);
            BleBridge.getImpl().setNeedScanWhenDisconnectEC(true);
        }
        // Every refuse list is emptied so that devices refused in earlier attempts can be matched
        // by this one.
        MDNSClient.getInstance().clearRefuseList();
        MDNSClient.getInstance().clearCarExitRefuseList();
        ClientVerify.clearRefuseList();
        clearRefuseList();
        L.d(TAG, "connectDevice mapUrl = " + GsonUtils.toJson(urlParams));
        // "sn" becomes ClientVerify's car UUID, and verifyClientInfo later compares the head
        // unit's UUID against the same value.
        if (urlParams != null) {
            //设置车机的sn
            String carsn = urlParams.get("sn");
            if (carsn != null && carsn.length() > 0) {
                L.d(TAG, "set  car sn = " + carsn);
                ClientVerify.setCarUUID(carsn);
            }
            applyPairingConfig(urlParams);
        }
        //开始处理蓝牙连接问题
        stateHandler.removeCallbacksAndMessages(null);
        // A HUD already connected to the QR's "bm" address is reported as a reconnect. It is still
        // disconnected below and found again by the new scan.
        if (compareDevice()) {
            notifyMessage(MESSAGE_RECONNECT_BLUETOOTH_DEVICE, "reconnect device : " + urlParams.get("bm"));
        }
        // BLE verification is switched off for the new attempt, any HUD link is dropped, and a UI
        // scan is started. onScanDevice then picks the matching device.
        BleBridge.getImpl().setNeedVerifyBle(false);
        BleDispatcher.get().disconnectHudDevice(true);
        BleDispatcher.get().startUIScan();
        successNotified = false;
        stateHandler.removeMessages(MESSAGE_START_SCAN);
        stateHandler.removeMessages(MESSAGE_BLUETOOTH_CONNECT);
        stateHandler.removeMessages(MESSAGE_START_CONNECT_BLUETOOTH);
        stateHandler.removeMessages(MESSAGE_CREATE_AP_SUCCESS);
        // 20 s scan timeout, cancelled by onScanDevice once it starts connecting to a matching
        // device.
        stateHandler.sendEmptyMessageDelayed(MESSAGE_START_CONNECT_BLUETOOTH, 20000);
        return true;
    }

    /**
     * Decides whether the finished handshake counts as a BLE connection, saves that decision, and
     * verifies the client when it does.
     */
    public void onReceiveClientInfoEnd(@NonNull ECP_C2P_CLIENT_INFO client_info) {
        Application context = MainApplication.getInstance();
        String clientHuID = client_info.getHUID();
        if (isLastConnectByBle()) {
            // In BLE mode, a transport other than Wi-Fi ends the BLE marking. A Wi-Fi transport
            // saves the QR for this head unit, or recovers it from storage when currentUrl is
            // empty.
            if (!client_info.isWifiTransportType()) {
                connectedByBle = false;
                L.d(TAG, "clear connectType by ble");
            } else {
                // 更新 connectedInfo
                L.d(TAG, "save connectType by ble");
                if (!TextUtils.isEmpty(currentUrl)) {
                    // The HUID is appended only once. For example, "x?bm=AA" with HUID "H1"
                    // becomes "x?bm=AA&huid=H1", and a second call leaves it unchanged.
                    String key = "&huid=" + clientHuID;
                    if (!currentUrl.contains(key)) {
                        currentUrl = currentUrl + key;
                    }
                    urlParams.put("huid", clientHuID);
                    String url = currentUrl;
                    String deviceId = client_info.getHUID();
                    JSONObject deviceInfo;
                    String deviceInfoString = SpUtil.getString(context, "ble_connected_info", "");
                    ArrayList<JSONObject> deviceInfos = new ArrayList<>();
                    boolean alreadySaved = false;
                    try {
                        if (!deviceInfoString.isEmpty()) {
                            JSONArray jsonArray = new JSONArray(deviceInfoString);
                            int deviceNum = jsonArray.length();
                            // The saved array is copied in reverse order into deviceInfos.
                            for (int j = deviceNum - 1; j >= 0; j--) {
                                JSONObject JSonObject = jsonArray.getJSONObject(j);
                                if (!deviceInfos.contains(JSonObject)) {
                                    deviceInfos.add(JSonObject);
                                }
                            }
                        }
                        if (deviceInfos.size() > 0) { // check if the device is already in the list
                            for (int j = deviceInfos.size() - 1; j >= 0; j--) {
                                deviceInfo = deviceInfos.get(j);
                                // Entries match by HUID without regard to case.
                                if (client_info.getHUID().equalsIgnoreCase(deviceInfo.optString("HUID"))) {
                                    alreadySaved = true;
                                    break;
                                }
                            }
                        }
                        // A new HUID replaces the whole list. For example, saved [A] with new head
                        // unit B becomes [B], so at most one entry remains after a new device is
                        // saved.
                        if (!alreadySaved) {
                            if (deviceInfos.size() > 0) {
                                deviceInfos.clear();
                            }
                            deviceInfo = new JSONObject();
                            deviceInfo.put("HUID", deviceId);
                            deviceInfo.put("url", url);
                            deviceInfos.add(deviceInfo);
                        }
                    } catch (JSONException e) {
                        L.e(TAG, e);
                    }
                    // Storage is written only for a new head unit. An existing entry keeps the url
                    // it was saved with.
                    if (!alreadySaved) {
                        L.d(TAG, "addBleInfo");
                        SpUtil.put(context, "ble_connected_info", deviceInfos.toString());
                    }
                    connectedByBle = true;
                } else {
                    restoreConnectedInfo(context, clientHuID);
                }
            }
        } else {
            restoreConnectedInfo(context, clientHuID);
        }
        // Only BLE-marked connections are verified here. The resume listener is added when init
        // did not add it.
        if (connectedByBle) {
            verifyClientInfo(client_info);
            if (!initialized) {
                ActivityStackManager.getInstance().addActivityLifeListener(activityLifeListener);
            }
        }
        // Saved so that isLastConnectByBle and init can recognise BLE mode in later sessions.
        SpUtil.put(context, "is_last_connect_by_ble", connectedByBle);
        L.d(TAG, "onReceiveClientInfoEnd connectByBle = " + connectedByBle);
    }

    @Override
    public void onScanDevice(IDevice device, boolean eof) {
        BleConnectDevice curScanDevice = parseBleDevice(device, true);
        // Only a device matched to the QR or to saved info is acted on, and only when it is not
        // refused here and mDNS reports no refused device.
        if (curScanDevice.isScanBefore && !isInRefuseList(curScanDevice) && !MDNSClient.getInstance().hasRefuseDevice()) {
            // 是否已经连接设备
            IDevice connectedDevice = BleDispatcher.get().getHudConnectedDevice();
            // A HUD already connected is dropped before connecting to the scanned one.
            if (connectedDevice != null) {
                L.e(TAG, "already connect device " + connectedDevice.address);
                BleDispatcher.get().disconnectHudDevice(true);
            }
            IDevice connectingDevice = BleDispatcher.get().getHudConnectingDevice();
            // A device already being connected only updates the state. No second connect and no
            // new timeout is started.
            if (connectingDevice != null && connectingDevice.equals(device)) {
                L.e(TAG, "already connecting device " + connectingDevice.address);
                setConnectState(STATE_CONNECT_BLE);
            } else {
                // Starts the BLE connection and swaps the 20 s scan timeout for a 15 s connect
                // timeout (MESSAGE_START_SCAN).
                setConnectState(STATE_CONNECT_BLE);
                notifyMessage(MESSAGE_START_CONNECT_BLUETOOTH, "start connect");
                applyPairingConfig(urlParams);
                BleDispatcher.get().connectHudDevice(device);
                stateHandler.removeMessages(MESSAGE_START_CONNECT_BLUETOOTH);
                stateHandler.sendEmptyMessageDelayed(MESSAGE_START_SCAN, 15000);
            }
        }
    }

    /**
     * connectListener is single-use and cleared after success; autoConnectListener keeps receiving
     * later results.
     */
    private void notifySuccess() {
        if (connectListener != null) {
            connectListener.onSuccess();
            connectListener = null;
        }
        if (autoConnectListener != null) {
            autoConnectListener.onSuccess();
        }
    }

    /**
     * Refuses the current device only in BLE mode, keyed by connectMac, which may be a MAC or a
     * "Mideto-" name.
     */
    public void add2RefuseList() {
        if (isLastConnectByBle()) {
            if (currentDevice != null) {
                refuseMacList.add(currentDevice.connectMac);
            }
        }
    }

    /**
     * Forgets every saved pairing and resets the QR state. currentUrl becomes null, which the null
     * and TextUtils.isEmpty checks in this class accept.
     */
    public void clearPairInfo() {
        L.d(TAG, "clearPairInfo");
        Application context = MainApplication.getInstance();
        SpUtil.remove(context, "ble_connected_info");
        SpUtil.put(context, "is_last_connect_by_ble", Boolean.FALSE);
        if (currentDevice != null) {
            // The current device no longer counts as matched.
            currentDevice.isScanBefore = false;
        }
        currentConnectType = 0;
        connectedByBle = false;
        currentUrl = null;
        refuseMacList.clear();
        if (urlParams != null) {
            urlParams.clear();
        }
    }

    public void clearRefuseList() {
        refuseMacList.clear();
    }

    /**
     * True only when a HUD is connected and its address equals "bm". The comparison is
     * case-sensitive, unlike the equalsIgnoreCase in parseBleDevice.
     */
    public boolean compareDevice() {
        String mac = urlParams.get("bm");
        IDevice bean = BleDispatcher.get().getHudConnectedDevice();
        if (bean != null) {
            return TextUtils.equals(bean.address, mac);
        }
        return false;
    }

    /**
     * 析构方法，需要在模块结束调用此方法.
     */
    public void destroy() {
        BleNetHelper.get().unRegisterEventListener(netEventListener);
        ActivityStackManager.getInstance().removeActivityLifeListener(activityLifeListener);
    }

    public BleConnectDevice getCurrentConnectDevice() {
        return currentDevice;
    }

    /**
     * BleDispatcher callbacks reach this class only after this call sets it as the HUD listener.
     * In BLE mode it also turns BLE-net back on, runs a reconnect check if the app has already
     * started, and subscribes to resume events.
     */
    public void init(Context context) {
        BleBridge.getImpl().initByBleNet(context);
        BleDispatcher.get().setHudConnectListener(this);
        BleNetHelper.get().registerEventListener(netEventListener);
        if (isLastConnectByBle()) {
            BleNetHelper.get().setBleNet(true);
            if (ActivityStackManager.getInstance().isAppStarted()) {
                onAppResume();
            }
            ActivityStackManager.getInstance().addActivityLifeListener(activityLifeListener);
            initialized = true;
        }
    }

    public boolean isFtUrl() {
        if (TextUtils.isEmpty(currentUrl)) return false;
        // currentUrl is parsed again here. It is an ft URL when "bm" contains "_ftpair", whereas
        // applyPairingConfig tests only for "ftpair".
        String bm = QrScanUtils.parseResult(currentUrl).get("bm");
        return !TextUtils.isEmpty(bm) && bm.contains("_ftpair");
    }

    public boolean isInAutoConnectingState() {
        // True during STATE_CONNECT_BLE, STATE_BLE_INTERACT and STATE_CONNECT_MDNS.
        return connectState != STATE_DEFAULT && connectState != STATE_CONNECTED && connectState != STATE_FAIL;
    }

    public boolean isInRefuseList(BleConnectDevice device) {
        // A null device is never refused.
        if (device == null) return false;
        L.d(TAG, "mRefuseMacList = " + refuseMacList);
        return refuseMacList.contains(device.connectMac);
    }

    public boolean isLastConnectByBle() {
        // Any one of three sources selects BLE mode: a type 7 QR, the saved flag, or the in-memory
        // flag.
        return isNetBleType() || SpUtil.getBoolean(MainApplication.getInstance(), "is_last_connect_by_ble", false) || connectedByBle;
    }

    public boolean isNetBleType() {
        return currentConnectType == 7;
    }

    /**
     * Matches in order against currentUrl, then urlParams, then saved entries, and returns at the
     * first match.
     */
    public boolean isScanBefore(String mac, boolean isDebug) {
        // This is a plain substring test. For example, mac "AA:BB" matches any currentUrl that
        // contains that text.
        if (currentUrl != null && mac != null && currentUrl.contains(mac)) {
            if (isDebug) {
                L.d(TAG, "isScanBefore bm = " + mac + ", currentUrl = " + currentUrl);
            }
            return true;
        }
        if (containMacInMap(urlParams, mac, isDebug)) {
            if (isDebug) {
                L.d(TAG, "isScanBefore bm = " + mac + ", mapUrl = " + urlParams);
            }
            return true;
        }
        String connectedInfo = SpUtil.getString(MainApplication.getInstance(), "ble_connected_info", "");
        if (!connectedInfo.isEmpty()) {
            if (isDebug) {
                L.d(TAG, "isScanBefore bm = " + mac + ", connectedInfo = " + connectedInfo);
            }
            try {
                JSONArray jsonArray = new JSONArray(connectedInfo);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getString throws when "url" is missing, and the catch then ends the search
                    // over the remaining entries.
                    String url = jsonObject.getString("url");
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    Map<String, String> map = QrScanUtils.parseResult(url);
                    if (containMacInMap(map, mac, isDebug)) {
                        // A saved entry fills urlParams only when it is empty, so the parameters
                        // of an active QR are never overwritten. Later steps such as compareDevice
                        // and verifyClientInfo then have data.
                        if (urlParams.size() == 0) {
                            urlParams.putAll(map);
                        }
                        if (isDebug) {
                            L.d(TAG, "isScanBefore map = " + map);
                        }
                        return true;
                    }
                }
            } catch (Throwable e) {
                L.e(TAG, e);
            }
        }
        if (isDebug) {
            L.e(TAG, "isScanBefore not match");
        }
        return false;
    }


    /**
     * Registers the auto listener, or clears it when null is passed. A late subscriber is told to
     * startBleConnect at once if an attempt is under way, PXC is not connecting, BLE mode is on
     * and no inner-scan listener is active.
     */
    public void listenAutoConnectState(BleAutoConnectStateListener listener) {
        this.autoConnectListener = listener;
        OnConnectResultListener connectResultListener = this.connectListener;
        if (connectResultListener == null || !connectResultListener.isInnerScan()) {
            if (listener != null && isInAutoConnectingState()
                    && !PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting() && isLastConnectByBle()) {
                listener.startBleConnect();
            }
        }
    }


    public void onAppResume() {
        // Waits 2 s after a resume before the reconnect check.
        scheduleReconnectCheck(2000);
    }

    /**
     * Moves to the mDNS stage and replaces the earlier timeouts with a 15 s
     * MESSAGE_CREATE_AP_SUCCESS timeout.
     */
    public void onCreateGroupSuccess() {
        setConnectState(STATE_CONNECT_MDNS);
        stateHandler.removeMessages(MESSAGE_START_SCAN);
        stateHandler.removeMessages(MESSAGE_BLUETOOTH_CONNECT);
        stateHandler.removeMessages(MESSAGE_START_CONNECT_BLUETOOTH);
        stateHandler.sendEmptyMessageDelayed(MESSAGE_CREATE_AP_SUCCESS, 15000);
    }


    @Override
    public void onDeviceConnected(IDevice device) {
        L.d(TAG, "onDeviceConnected()  device == " + device);
        if (urlParams != null) {
            String bm = urlParams.get("bm");
            if (bm != null) {
                //设置数据包的最大长度
                BleRespBridge.getImpl().setProtocolMtu(bm.contains("ftpair") ? 200 : 23);
            }
        }
        // Scanning stops once connected, and the device is kept for add2RefuseList.
        BleDispatcher.get().stopScan();
        currentDevice = parseBleDevice(device, false);
        stateHandler.removeMessages(MESSAGE_START_SCAN);
        stateHandler.removeMessages(MESSAGE_START_CONNECT_BLUETOOTH);
        //默认30秒后如果没有操作则进行回调失败;
        stateHandler.sendEmptyMessageDelayed(MESSAGE_BLUETOOTH_CONNECT, 30000);
        setConnectState(STATE_BLE_INTERACT);
        notifyMessage(MESSAGE_BLUETOOTH_CONNECT, "device connected");
        // connectListener is read on the main thread, so a listener cleared before the post runs
        // gets no call.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (connectListener != null) {
                connectListener.onBlueToothConnect(device.address, device.name);
            }
        });
    }

    @Override
    public void onDeviceDisconnected(IDevice device, int code) {
        L.d(TAG, "onDeviceDisconnected() code ==  " + code + ", device = " + device);
        // Code 10 during the BLE connect stage, with PXC not connecting, triggers a toast asking
        // the user to turn Bluetooth off and on.
        if (code == 10 && connectState == STATE_CONNECT_BLE
                && !PXCService.getInstance(MainApplication.getInstance())
                .getPXCForCar().isConnecting()) {
            CToast.show("蓝牙连接失败，请开关蓝牙后重试");
        }
        // Saved hotspot info is cleared only when PXC is not connecting and the mode is BLE.
        if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()
                && isLastConnectByBle()) {
            WifiHotspotUtils.clearApInfo();
        }
        // Scanning starts again with a 60000 ms argument, and the data controller is released.
        BleDispatcher.get().startUIScan(60000L);
        BleDataController.get().release();

    }

    @Override
    public void onError(IErrorEvent event) {
        L.d(TAG, "onError() message = " + event.message + ", code  = " + event.code);
    }

    /**
     * 当pxc连接断开时触发该操作
     */
    public void onPxcDisConnect() {
        // Permits a new success notification and returns to STATE_DEFAULT before a reconnect check
        // 5 s later.
        successNotified = false;
        setConnectState(STATE_DEFAULT);
        scheduleReconnectCheck(5000);
    }


    @Override
    public void onReadDeviceInfo(IDevice device) {
    }

    /**
     * 用于监测wifi方式的连接.
     *
     * @param client_info 车机发送的信息.
     */
    public void onReceiveClientInfo(ECP_C2P_CLIENT_INFO client_info) {
        // STATE_CONNECTED is set even for null or non-Wi-Fi info. Only Wi-Fi transports are
        // verified here; onReceiveClientInfoEnd verifies BLE ones.
        setConnectState(STATE_CONNECTED);
        if (client_info == null || !client_info.isWifiTransportType()) return;
        verifyClientInfo(client_info);
    }

    @Override
    public void onScanError(String errorMessage) {
        L.d(TAG, "onScanError() " + errorMessage);
        // Sets STATE_DEFAULT rather than STATE_FAIL and passes the dispatcher's message on with
        // code 5.
        setConnectState(STATE_DEFAULT);
        notifyConnectError(connectListener, CONNECT_ERROR_BLUETOOTH_CONNECT_FAIL, errorMessage);
    }

    @Override
    public void onStartScan() {
        // Only informs listeners. It does not post the stateHandler timeout with the same id.
        notifyMessage(MESSAGE_START_SCAN, "start scan");
    }

    @Override
    public void onStopScan() {
        L.d(TAG, "onStopScan()");
    }


    /**
     * device.address must be non-null, because equalsIgnoreCase is called on it. A missing "bm"
     * never matches that first test.
     */
    public BleConnectDevice parseBleDevice(IDevice device, boolean isDebug) {
        BleConnectDevice bean = new BleConnectDevice();
        bean.mac = device.address;
        boolean isScanBefore;
        // A direct address match with "bm" is tried first. Next comes a "Mideto-" name in the
        // manufacturer data, then a 6-byte MAC in that data. Devices matching none of these are
        // returned with connectMac null and isScanBefore false.
        if (bean.mac.equalsIgnoreCase(urlParams.get("bm"))) {
            bean.connectMac = device.address;
            isScanBefore = true;
        } else {
            //两种比较方式
            String curMidetoName = BleConnectHelper.getMidetoDeviceName(device.manufacturerData);
            if (!TextUtils.isEmpty(curMidetoName) && isDebug) {
                L.d(TAG, "isDeviceScan() midetoDeviceName:" + curMidetoName);
            }
            if (curMidetoName != null && curMidetoName.startsWith("Mideto-")) {
                bean.connectMac = curMidetoName;
                // Whether the name counts as seen before is decided against the QR and the saved
                // entries.
                isScanBefore = isScanBefore(bean.connectMac, isDebug);
            } else {
                String curManuMac = BleConnectHelper.manufacturerDataConvertMac(device.manufacturerData);
                if (!TextUtils.isEmpty(curManuMac) && isDebug) {
                    L.d(TAG, "isDeviceScan() manufacturer mac :" + curManuMac);
                }
                if (TextUtils.isEmpty(curManuMac)) {
                    // With no usable manufacturer MAC, the result keeps connectMac null and
                    // isScanBefore false.
                    return bean;
                }
                bean.connectMac = curManuMac;
                isScanBefore = isScanBefore(bean.connectMac, isDebug);
            }
        }
        bean.isScanBefore = isScanBefore;
        return bean;
    }

    public void reconnect() {
        L.d(TAG, "reconnect currentUrl = " + currentUrl);
        // Runs connectDevice on a pool thread with the saved QR and a null listener, so only
        // autoConnectListener hears the outcome. The 10 s limit still applies.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            if (!TextUtils.isEmpty(currentUrl)) connectDevice(currentUrl, null);
        });
    }

    public void stopListenAutoConnectState() {
        autoConnectListener = null;
    }

    public boolean supportBleNet() {
        return BleRespBridge.getImpl().supportBleNet();
    }

    /**
     * Exactly 6 bytes give upper-case, colon-separated hex; any other length gives null. For
     * example, 0A 1B 2C 3D 4E 5F becomes "0A:1B:2C:3D:4E:5F".
     */
    public static String manufacturerDataConvertMac(byte[] manufacturerData) {
        if (null != manufacturerData && manufacturerData.length == 6) {
            StringBuilder sb = new StringBuilder();
            for (byte b1 : manufacturerData) {
                // Masking with 0xFF stops sign extension, so (byte)0xC3 gives "c3" rather than
                // "ffffffc3", and a single digit is padded with 0.
                String hex = Integer.toHexString(b1 & 0xFF);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex.toUpperCase());
                sb.append(":");
            }
            // Removes the trailing colon left by the loop.
            sb.delete(sb.length() - 1, sb.length());
            return sb.toString();
        }
        return null;
    }

    /**
     * Only in BLE mode. After the delay, and only if PXC is not connecting, it scans if no HUD is
     * connected and clears AP info. It rebuilds the net when auto-build is on, no mDNS device is
     * refused and no attempt is in progress.
     */
    private void scheduleReconnectCheck(final long delay) {
        if (isLastConnectByBle()) {
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
                if (!PXCService.getInstance(MainApplication.getInstance())
                        .getPXCForCar().isConnecting()) {
                    if (!BleDispatcher.get().isHudConnected()) {
                        BleDispatcher.get().startUIScan();
                    }
                    WifiHotspotUtils.clearApInfo();
                    boolean hasRefuse = MDNSClient.getInstance().hasRefuseDevice();
                    L.d(TAG, "hasRefuse = " + hasRefuse);
                    if (BleBridge.getImpl().isAutoSendBuildNetByBle() && !hasRefuse && !isInAutoConnectingState()) {
                        BleNetHelper.get().reBuildNet();
                    }
                }
            }, (int) delay);
        }
    }


    /**
     * Finds the first saved entry with this HUID, ignoring case, and stops there. It adopts that
     * url, with the HUID appended once, only when currentUrl is empty.
     */
    private void restoreConnectedInfo(Context context, String clientHuID) {
        String connectedInfo = SpUtil.getString(context, "ble_connected_info", "");
        if (!connectedInfo.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(connectedInfo);
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);
                    L.d(TAG, "connectedInfo   = " + jsonObject.toString());
                    if (clientHuID.equalsIgnoreCase(jsonObject.optString("HUID"))) {
                        if (TextUtils.isEmpty(currentUrl)) {
                            currentUrl = jsonObject.optString("url");
                            String key = "&huid=" + clientHuID;
                            if (!currentUrl.contains(key)) {
                                currentUrl = currentUrl + key;
                            }
                            urlParams.put("huid", clientHuID);
                            connectedByBle = true;
                            L.d(TAG, "set currentUrl = " + currentUrl);
                        }
                        break;
                    }
                }
            } catch (Throwable e) {
                L.e(TAG, e);
            }
        }
    }

    /**
     * BleDispatcher is told to require pairing when "bm" contains "ftpair". A missing "bm" leaves
     * the setting unchanged.
     */
    private void applyPairingConfig(Map<String, String> mapUrl) {
        L.d(TAG, "setPairingConfig mapUrl = " + mapUrl);
        if (mapUrl == null) {
            L.e(TAG, "setPairingConfig: [mapUrl = null]");
            return;
        }
        String macUrl = mapUrl.get("bm");
        if (macUrl != null) {
            boolean isFineTuningPair = macUrl.contains("ftpair");
            BleDispatcher.get().setBleNeedPairing(isFineTuningPair);
        }
    }

    /**
     * Succeeds when the head unit's UUID equals "sn" or its HUID equals "huid", ignoring case.
     * Empty urlParams means no decision at all.
     */
    private void verifyClientInfo(ECP_C2P_CLIENT_INFO client_info) {
        String carUUID = client_info.getUUID();
        String clientHUID = client_info.getHUID();
        L.d(TAG, "callBackSuccess  mapUrl = " + urlParams);
        if (urlParams == null || urlParams.isEmpty()) {
            return;
        }
        String car_sn = urlParams.get("sn");
        String car_huid = urlParams.get("huid");
        L.d(TAG, "onReceiveClientInfo  car sn = " + car_sn + ", uuid = " + carUUID +
                ", huid = " + clientHUID + ", huidForUrl = " + car_huid);
        if (!TextUtils.isEmpty(carUUID) && carUUID.equalsIgnoreCase(car_sn)) {
            handleConnectSuccess();
        } else if (!TextUtils.isEmpty(clientHUID) && clientHUID.equalsIgnoreCase(car_huid)) {
            handleConnectSuccess();
        }
    }

    /**
     * When "bm" contains "_" it is matched by substring; otherwise it must equal mac exactly. Then
     * any map value equal to mac also matches. For example, "AA:BB_ftpair" matches "AA:BB".
     */
    private boolean containMacInMap(Map<String, String> urlMap, String mac, boolean isDebug) {
        if (isDebug) {
            L.d(TAG, "containMacInMap mapUrl = " + GsonUtils.toJson(urlMap) + " bm = " + mac);
        }
        String macUrl = urlMap.get("bm");
        if (macUrl != null && (macUrl.contains("_") ? macUrl.contains(mac) : TextUtils.equals(macUrl, mac))) {
            if (isDebug) {
                L.d(TAG, "containMacInMap macUrl   = " + macUrl);
            }
            return true;
        }
        for (String value : urlMap.values()) {
            if (value != null && value.equals(mac)) {
                if (isDebug) {
                    L.d(TAG, "containMacInMap value   = " + value);
                }
                return true;
            }
        }
        return false;
    }


    private void notifyMessage(int what, String message) {
        L.d(TAG, "code = " + what + "message = " + message);
        // Both listeners are read on the main thread when the post runs, not at call time.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (connectListener != null) {
                connectListener.onMessage(what, message);
            }
            if (autoConnectListener != null) {
                autoConnectListener.onMessage(what, message);
            }
        });
    }

    /**
     * Resets the call-rate timestamp so that the next connectDevice is accepted at once. The
     * listener is passed in because connectDevice may fail before connectListener is assigned.
     */
    private void notifyConnectError(OnConnectResultListener listener, int code, String message) {
        L.d(TAG, "onConnectError code = " + code + ", message = " + message);
        lastConnectTime = 0;
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (listener != null) {
                listener.onFail(code, message);
            }
            if (autoConnectListener != null) {
                autoConnectListener.onFail(code, message);
            }
        });
    }

    /**
     * The timestamp is reset even on a repeated success. Only the first success cancels every
     * stage timeout and notifies, on the main thread.
     */
    private void handleConnectSuccess() {
        L.d(TAG, "onSuccess");
        lastConnectTime = 0;
        if (successNotified) return;
        successNotified = true;
        stateHandler.removeCallbacksAndMessages(null);
        CBThreadPoolExecutor.runOnMainThread(this::notifySuccess);
    }

    /**
     * onSuccess, onFail, onMessage and onBlueToothConnect are posted via
     * CBThreadPoolExecutor.runOnMainThread, while the Wi-Fi actions are called directly from
     * BleNetHelper events.
     */
    public interface OnConnectResultListener {
        void onSuccess();

        void onFail(int errorCode, String message);

        void onBlueToothConnect(String mac, String name);

        void actionNeedOpenWifi();

        void actionNeedCloseWifi();

        /**
         * The default only logs.
         */
        default void onMessage(@MessageType int what, String message) {
            L.d(TAG, "code = " + what + ",message = " + message);
        }

        /**
         * Returning true stops the auto-connect listener from calling startBleConnect while this
         * listener is active.
         */
        default boolean isInnerScan() {
            return false;
        }
    }

    /**
     * Turns connection events into startBleConnect and stopBleConnect calls for subclasses. Both
     * are empty here.
     */
    public abstract static class BleAutoConnectStateListener implements OnConnectResultListener {

        @Override
        public void onBlueToothConnect(String mac, String name) {
        }

        @Override
        public void onFail(int errorCode, String message) {
            // Any failure, including an invalid QR or a call made too fast, stops the BLE connect.
            stopBleConnect();
        }

        @Override
        public void onMessage(@MessageType int what, String message) {
            BleConnectHelper connectHelper = BleConnectHelper.get();
            OnConnectResultListener listener = connectHelper.connectListener;
            L.d(TAG, " ble connect state = "
                    + connectHelper.connectState + " listener = "
                    + (listener == null ? "null" : listener.isInnerScan()));
            if (listener == null || !listener.isInnerScan()) {
                if (connectHelper.isInAutoConnectingState()
                        && !PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()
                        && connectHelper.isLastConnectByBle()) {
                    startBleConnect();
                }
            }
        }

        @Override
        public void onSuccess() {
            // Success stops the BLE connect.
            stopBleConnect();
        }

        @Override
        public void actionNeedCloseWifi() {

        }

        @Override
        public void actionNeedOpenWifi() {

        }


        /**
         * 说明ble的连接失败了, 可以重新尝试连接.
         */
        public void startBleConnect() {

        }

        /**
         * 说明ble的连接成功了, 可以停止ble的连接动作.
         */
        public void stopBleConnect() {

        }
    }


    /**
     * mac is the scanned address. connectMac is the key used for matching and the refuse list: the
     * "bm" address, a "Mideto-" name or a manufacturer MAC. isScanBefore records a match with the
     * QR or a saved entry.
     */
    public static class BleConnectDevice {
        @Override
        public String toString() {
            return "BleConnectDevice{" +
                    "mac='" + mac + '\'' +
                    ", connectMac='" + connectMac + '\'' +
                    ", isScanBefore=" + isScanBefore +
                    '}';
        }

        public String mac;
        public String connectMac;
        public boolean isScanBefore = false;
    }
}
