/*
 * Decides whether the phone must still pair Bluetooth with the car during a PXC connection, shows
 * a pairing cover or mirror dialog until it pairs or the user skips, and answers queries about the
 * car Bluetooth link. onEasyConnect, onOldEasyConnect and onProjectionDataStart lead to
 * checkConnectOnCustomSwitch, which fetches the custom config and either reports success at once
 * or shows the cover and starts checkConnect polling. AutoPairHandler runs that polling on its own
 * HandlerThread: a counted check every two seconds, then a timeout, then uncounted
 * checkConnectAlways polling until a pass. The flag bits, retry counter, skipCheck and the cached
 * car device are shared by all these paths.
 */
package net.fennora.sytaren.common.bluetoothpair;

import android.Manifest;
import android.app.Activity;
import android.app.Presentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.ActivityStackListener;
import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.EngineBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.AutoLaunchManager;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.httpapi.response.CustomMadeResponse;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.FloatWindowOnBackgroudManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WeakReferenceHandler;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothAutoLinkHelper {

    private static final String TAG = "BluetoothAutoLinkHelper";
    /**
     * Guarded by its own monitor wherever it is changed or iterated, so notifyConnected can remove
     * entries while walking it without racing addConnectListener.
     */
    private final List<OnAutoPairConnectListener> connectListeners = Collections.synchronizedList(new ArrayList<>());
    private static BluetoothAutoLinkHelper instance;
    private final AutoPairHandler handler;
    private final Handler mainHandler;
    /**
     * Counted checks made by checkConnect since the last reset; it rises only when the car
     * supports auto pairing, and reaching MAX_TRY_TIMES triggers the timeout.
     */
    private int checkTimes = 0;
    /**
     * Gate so openBluetoothSetting opens the settings screen once; set back to true when the
     * result for request code 10008 arrives.
     */
    private boolean requestBlueToothSetting = true;
    /**
     * Stays false while the enable-Bluetooth request (code 10001) is outstanding, which blocks a
     * second request; onActivityResult sets it true again.
     */
    private boolean showOpenBtDialogFlag = true;
    /**
     * Set by notifyTimeOut while still connecting; a cover or mirror dialog shown afterwards goes
     * straight to its timeout state. Cleared on success or disconnect.
     */
    private boolean btConnectFinalStatusFlag = false;
    /**
     * Bit set of FLAG_DIALOG_SHOWN, FLAG_CONNECTED and FLAG_JUMP. Bits are only ORed in by
     * setShowBluetoothDialogFlag and no code in this class clears them.
     */
    private int showBluetoothDialogFlag = 0;
    /**
     * True between a successful onOldEasyConnect and the matching disconnect; in that mode
     * isShowBluetoothCover ignores isConnecting and uses only the client link.
     */
    private boolean oldEasyConnect = false;
    /**
     * Last value passed to onPxcStatusChange; tryAutoLaunch does nothing while it is false.
     */
    private boolean pxcStatus = false;
    /**
     * Car Bluetooth identity reported by the client; replaced with an empty instance on
     * disconnect, so getBlueToothMac is empty until new info arrives.
     */
    private EcBlueToothDevice ecBlueToothDevice = new EcBlueToothDevice();
    /**
     * When true every check path passes at once; set from the custom config or when the SDK build
     * has no Bluetooth shade.
     */
    private boolean skipCheck = false;
    /**
     * -1 means no state reported yet; getCarBlueToothConnectState then falls back to querying the
     * adapter.
     */
    private int blueToothState = -1;
    /**
     * Time of the last spoken prompt, used by showTTS to keep prompts at least 4 seconds apart.
     */
    private long lastTtsTime = 0;
    private boolean portUsedDialogShowing = false;
    private boolean jumpDialogShowing = false;
    /**
     * Single mirror pairing dialog; set back to null by its dismiss listener and by the dialog
     * callback so the next show creates a fresh one.
     */
    private MirrorAutoPairDialog autoPairDialog;
    public boolean isStartDiscoverable = false;
    private BluetoothPairCoverDismissListener pairCoverDismissListener;
    /**
     * Set when onEasyConnect finds no client info yet; onReceiveClientInfo clears it and resumes
     * the check. Atomic because the two callbacks can arrive on different threads.
     */
    private final AtomicBoolean waitingClientInfo = new AtomicBoolean(false);

    /**
     * Callback used by getCarBlueToothConnectState; it can be called from the profile service
     * callback rather than the caller's thread.
     */
    public interface CarBlueToothConnectStateListener {
        int STATE_UNKNOWN = -1;
        int STATE_CONNECTED = 1;
        int STATE_DISCONNECT = 2;

        /**
         * @param state 连接状态 STATE_UNKNOWN:未知，STATE_CONNECTED:已连接，STATE_DISCONNECT:已断开
         */
        void connect(int state);
    }

    /**
     * One instance receives both the A2DP and the HEADSET proxy callbacks for a single query, and
     * uses pendingProfiles to report DISCONNECT only after both profiles have been searched
     * without finding the MAC.
     */
    private static class BluetoothProfileServiceListener implements BluetoothProfile.ServiceListener {

        private final String mac;

        private final CarBlueToothConnectStateListener listener;

        /**
         * Starts at 2, one per requested profile; each profile that lacks the MAC takes one off,
         * so DISCONNECT fires when the second such profile reports.
         */
        private int pendingProfiles = 2;

        public BluetoothProfileServiceListener(String mac, CarBlueToothConnectStateListener listener) {
            this.mac = mac;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                // The MAC match uses exact equals, so the stored MAC must use the same letter case
                // as BluetoothDevice.getAddress.
                if (profile == BluetoothProfile.HEADSET || profile == BluetoothProfile.A2DP) {
                    List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                    if (mDevices != null) {
                        for (BluetoothDevice device : mDevices) {
                            L.d(TAG, String.format("onServiceConnected() profile:%s, device:%s", profile, BluetoothUtil.toStr(device)));
                            if (device.getAddress().equals(mac)) {
                                listener.connect(CarBlueToothConnectStateListener.STATE_CONNECTED);
                                return;
                            }
                        }
                    }
                    L.d(TAG, "not find connect mac = " + mac);
                    if (--pendingProfiles <= 0) {
                        listener.connect(CarBlueToothConnectStateListener.STATE_DISCONNECT);
                    }
                } else {
                    listener.connect(CarBlueToothConnectStateListener.STATE_UNKNOWN);
                }
            } finally {
                // Runs on every path, including an early return after a match, so each proxy is
                // closed once it has been used.
                BluetoothAdapter defaultAdapter = BluetoothUtil.getDefaultBluetoothAdapter();
                if (defaultAdapter != null) {
                    defaultAdapter.closeProfileProxy(profile, proxy);
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {

        }
    }

    /**
     * Empty adapter to extend. Because onConnected returns false, a subclass that does not
     * override it stays registered after notifyConnected.
     */
    public static class OnBlueToothSafeConnectListener implements OnAutoPairConnectListener {

        @Override
        public boolean onConnected() {
            return false;
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onStateChange() {

        }

        @Override
        public void onTimeOut() {

        }
    }

    public interface OnAutoPairConnectListener {

        /**
         * Returning true makes notifyConnected remove this listener, so it acts as a one-shot;
         * returning false keeps it for later connections.
         */
        boolean onConnected();

        void onDisconnected();

        void onStateChange();

        void onTimeOut();

    }

    /**
     * The jump dialog opens only if none is already showing. Its enter button calls toJumpOver,
     * and both buttons and dismissal clear jumpDialogShowing.
     */
    private final MirrorAutoPairDialog.IDialogCallBack dialogCallBack = new MirrorAutoPairDialog.IDialogCallBack() {
        @Override
        public void JumpOver() {
            if (isShowJumpDialog()) {
                L.d(TAG, "jump dialog is already show on mirror");
                return;
            }
            ActivityBridge.getImpl().showOwnActivityIfHidden();
            MirrorStandardDialog jumpDialog = DialogFactory.createDialog(MirrorStandardDialog.class);
            if (jumpDialog != null) {
                jumpDialog.setTitle(R.string.are_you_sure_skip_bluetooth_connect);
                jumpDialog.setContent(R.string.skip_bluetooth_connect_content);
                jumpDialog.setEnterText(R.string.enter_skip);
                jumpDialog.setCancelText(R.string.cancel_skip);
                jumpDialog.onThemeChanged(ThemeManager.get().forceGetDarkTheme());
                jumpDialog.setOnDismissListener(dialog -> setShowJumpDialog(false));
                jumpDialog.setActionListener(new StandardOnActionListener() {
                    @Override
                    public void onCancelClick() {
                        super.onCancelClick();
                        setShowJumpDialog(false);
                    }

                    @Override
                    public void onEnterClick() {
                        super.onEnterClick();
                        setShowJumpDialog(false);
                        toJumpOver();
                    }
                });
                jumpDialog.show();
                setShowJumpDialog(true);
            }
        }

        @Override
        public void onDismiss() {
            // Dropping the reference makes showMirrorAutoPairDialog build a new dialog the next
            // time instead of reusing a dismissed one.
            autoPairDialog = null;
        }
    };
    /**
     * Written from the callback thread in getCarBlueToothConnectStateSync and read after the latch
     * wait.
     */
    private int syncConnectState;

    /**
     * Does nothing while a previous enable request is outstanding. If Bluetooth is already on, it
     * skips the request and goes straight to the dismiss handling.
     */
    public void enableBlueTooth(Activity ac) {
        L.d(TAG, "enableBlueTooth : " + showOpenBtDialogFlag + ", isOPPO = " + ("oppo".equalsIgnoreCase(Build.BRAND)));
        if (showOpenBtDialogFlag) {
            if (BlueToothPhoneTools.isBlueToothOpen()) {
                showOpenBtDialogFlag = true;
                handleDialogDismiss();
                return;
            } else {
                showOpenBtDialogFlag = false;
            }
            try {
                Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 10001 is the one onActivityResult matches to re-run checkConnect
                // and restore showOpenBtDialogFlag.
                ac.startActivityForResult(enable, 10001);
                L.d(TAG, "enableBlueTooth by adapter ");
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    }

    private void handleDialogDismiss() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        L.d(TAG, "doBlueToothDialogDismissAction : showOpenBtDialogFlag = " + showOpenBtDialogFlag);
        // Discovery starts only when both hold: PXC is connecting and the car supports Bluetooth
        // auto pairing.
        if (pxcForCar.isConnecting() && pxcForCar.isSupportBtAutoPair()) {
            RecordManager.startBluetoothDiscoverIfNeed();
        }
    }

    private boolean isConnectingOrEcConnected() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        return pxcForCar.isConnecting() || oldEasyConnect;
    }

    /**
     * 是否需要显示蓝牙配对遮罩
     */
    public boolean isShowBluetoothCover() {
        // Example: a fresh PXC connection with no client link, no skip and no virtual map, mirror
        // or audio download gives isShow true. The cover is then returned only if
        // BLUETOOTH_CONNECT is granted (API 31+) and neither FLAG_JUMP nor FLAG_CONNECTED is set.
        boolean isShow = false;
        if(ChannelUtil.isGWM05Channel()){
            return isShow;
        }
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        boolean isConnecting = pxcForCar.isConnecting();
        boolean isVirtualMap = pxcForCar.isVirtualMap();
        boolean isMirrorMode = pxcForCar.isMirrorMode();
        boolean isPhoneMusicAudioDownload2Car = pxcForCar.isPhoneMusicAudioDownload2Car();
        boolean isClientConnected = BlueToothPhoneTools.isClientConnected();

        boolean isBlueToothHeadsetConnected = BluetoothUtil.isBlueToothHeadsetConnected();
        boolean isBlueToothA2DPConnected = BluetoothUtil.isBlueToothA2DPConnected();
        boolean isCloseBluetoothPair = DebugManager.get().isCloseBlueToothPair();
        boolean isShow22 = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isShow22 = PermissionCheck.checkPermissionGrant(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            isShow22 = true;
        }

        // The old easy-connect mode does not look at isConnecting or the virtual map, mirror or
        // audio-download modes, and the LHU override does not apply to it.
        if (oldEasyConnect) {
            if (isClientConnected || skipCheck || isCloseBluetoothPair) {
                //EasyConnect通过和车机的连接来判断蓝牙状态
                isShow = false;
            } else {
                isShow = true;
            }
        } else {
            boolean checkBluetooth = !isClientConnected && !skipCheck && !isCloseBluetoothPair && !isVirtualMap && !isMirrorMode
                    && !isPhoneMusicAudioDownload2Car;
            isShow = isConnecting && checkBluetooth;
            if (Config.isLHU()) {
                isShow = false;
            }
        }

        // The JSON object is built only to pass to L.d; a JSONException just prints a stack trace
        // and does not change the result.
        try {
            JSONObject object = new JSONObject();
            object.put("isOldECConnect", oldEasyConnect);
            object.put("isClientConnected", isClientConnected);
            object.put("isBlueToothHeadsetConnected", isBlueToothHeadsetConnected);
            object.put("isBlueToothA2DPConnected", isBlueToothA2DPConnected);
            object.put("skipCheck", skipCheck);
            object.put("isCloseBluetoothPair", isCloseBluetoothPair);
            object.put("isVirtualMap", isVirtualMap);
            object.put("isMirrorMode", isMirrorMode);
            object.put("isPhoneMusicAudioDownload2Car", isPhoneMusicAudioDownload2Car);
            object.put("isPxcConnecting", isConnecting);
            object.put("isShow", isShow);
            object.put("isPermissionGrantForAndroid12", isShow22);
            L.d(TAG, "isShowBluetoothCover() " + object.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isShow) {//蓝牙连接中 && 还没有选择跳过或已连接
            if (!isShow22) {
                return false;
            }
            if (!getEqualShowBluetoothDialogFlag(FLAG_JUMP) && !getEqualShowBluetoothDialogFlag(FLAG_CONNECTED)) {
                return true;
            } else {
                L.d(TAG, "isShowBluetoothCover showBluetoothDialogFlag:" + showBluetoothDialogFlag);
            }
        }
        return false;
    }

    /**
     * Resets per-connection state so the next connection starts with zero retries, no timeout
     * state and no cached car device. It leaves the dialog flag bits and skipCheck as they are.
     */
    public void onEcDisconnected() {
        L.d(TAG, "onEcDisconnected");
        checkTimes = 0;
        btConnectFinalStatusFlag = false;
        oldEasyConnect = false;
        if (ActivityStackManager.getInstance().isAppStarted()) {
            isStartDiscoverable = false;
        } else {
            // If the app is not started yet, the reset waits until the app goes to the background.
            // The listener removes itself, so it runs once.
            ActivityStackManager.getInstance().addActivityLifeListener(new ActivityStackListener() {
                @Override
                public void onAppBackGround() {
                    super.onAppBackGround();
                    ActivityStackManager.getInstance().removeActivityLifeListener(this);
                    isStartDiscoverable = false;
                }
            });
        }

        blueToothState = -1;
        ecBlueToothDevice = new EcBlueToothDevice();
        MirrorBasePresentation.resetLaunchBluetoothDialogPage();
        // Drops every queued check, timeout and state message, which ends whichever polling chain
        // was running.
        handler.removeCallbacksAndMessages(null);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (autoPairDialog != null && autoPairDialog.isShowing()) {
                autoPairDialog.dismiss();
            }
        });
    }


    /**
     * Each instance owns a HandlerThread that runs the polling messages; onExit quits its looper.
     */
    private BluetoothAutoLinkHelper() {
        HandlerThread thread = new HandlerThread("connect thread");
        thread.start();
        handler = new AutoPairHandler(this, thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }


    public static synchronized BluetoothAutoLinkHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothAutoLinkHelper();
        }
        return instance;
    }

    /**
     * Auto-launch is recorded only when the car MAC is known, the cover is not needed, PXC reports
     * connected and the transport type is 6. The final decision waits for the asynchronous custom
     * config fetch.
     */
    private synchronized void tryAutoLaunch() {
        if (!AutoLaunchManager.isCanLaunchSelf()) {
            L.d(TAG, "setAutoLaunchStatus can't launch self, stop continue");
            return;
        }
        String blueToothMac = ecBlueToothDevice.getMac();
        boolean showBluetoothCover = isShowBluetoothCover();
        if (TextUtils.isEmpty(blueToothMac) || showBluetoothCover || !pxcStatus) {
            L.d(TAG, "setAutoLaunchStatus no pending, mac:" + blueToothMac + " bluetooth isconnected:" + !showBluetoothCover
                    + " ECConnected:" + pxcStatus);
            return;
        }
        L.d(TAG, "setAutoLaunchStatus connect bluetooth device mac address:" + blueToothMac);
        if (PXCForCar.getTransportType() != 6) {
            L.d(TAG, "setAutoLaunchStatus transport error:" + PXCForCar.getTransportType());
            return;
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothUtil.getDefaultBluetoothAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        boolean sameDevice = false;
        // The bonded-device match ignores case, unlike the exact match in
        // BluetoothProfileServiceListener.
        if (devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                L.d(TAG, "setAutoLaunchStatus connected all bluetooth device mac address:" + device.getAddress());
                if (device.getAddress().equalsIgnoreCase(blueToothMac)) {
                    sameDevice = true;
                    break;
                }
            }
        }
        final boolean sameDevice2 = sameDevice;
        CustomMadeManager.get().getCustomMade(response -> result(sameDevice2, response));
    }

    /**
     * Writes the auto-launch settings only when is_open_auto_launch is true: the car MAC and a
     * true setting if the car is bonded, otherwise a false setting. EventCenter 1501 is posted in
     * both cases.
     */
    private void result(boolean sameDevice, CustomMadeResponse mResponse) {
        boolean isOpen = SpUtil.getBoolean(MainApplication.getInstance(), "is_open_auto_launch", false);
        L.d(TAG, "setAutoLaunchStatus CustomMadeManager isopen:" + isOpen);
        if (isOpen) {
            if (!sameDevice) {
                L.d(TAG, "setAutoLaunchStatus not same bluetooth device");
                SpUtil.put(MainApplication.getInstance(), "is_open_auto_launch_setting", Boolean.FALSE);
            } else {
                L.d(TAG, "setAutoLaunchStatus connected same bluetooth device mac address:" + ecBlueToothDevice.getMac());
                SpUtil.put(MainApplication.getInstance(), "ec_bluetooth_connected_mac_address", ecBlueToothDevice.getMac());
                SpUtil.put(MainApplication.getInstance(), "is_open_auto_launch_setting", Boolean.TRUE);
            }
        }
        EventBus.getDefault().post(new EventCenter<>(1501));
    }

    /**
     * One step of the counted poll. Example with auto pairing supported and the cover still
     * needed: calls with checkTimes 0 to 7 each reschedule after 2000 ms, and the ninth call sees
     * 8 >= 8 and sends NOTIFY_TIMEOUT. Without auto pair support the counter never rises and
     * polling continues until a pass or a stop.
     */
    void checkConnect() {
        L.d(TAG, "checkConnect : checkTimes = " + checkTimes);
        // Removing the pending check first stops a direct call from running a second polling chain
        // alongside the queued one.
        if (handler.hasMessages(AutoPairHandler.CHECK_CONNECT_STATUS)) {
            handler.removeMessages(AutoPairHandler.CHECK_CONNECT_STATUS);
        }
        if (skipCheck) {
            L.d(TAG, "skipCheck");
            handler.sendEmptyMessage(AutoPairHandler.CHECK_PASS);
            return;
        }
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        // Stops without rescheduling, so the poll ends for good once PXC is neither connecting nor
        // in old easy-connect mode.
        if (!isConnectingOrEcConnected()) {
            L.d(TAG, "pxc not connecting");
            return;
        }

        if (BlueToothPhoneTools.isBlueToothOpen()) {
            if (!isShowBluetoothCover()) {
                tryAutoLaunch();
                if (isConnectingOrEcConnected()) {
                    setShowBluetoothDialogFlag(FLAG_CONNECTED);
                }
                handler.sendEmptyMessage(AutoPairHandler.CHECK_PASS);
                return;
            } else {
                if (pxcForCar.isSupportBtAutoPair()) {
                    if (checkTimes++ >= AutoPairHandler.MAX_TRY_TIMES) {
                        handler.sendEmptyMessage(AutoPairHandler.NOTIFY_TIMEOUT);
                        return;
                    }
                }
            }
        } else {
            if (pxcForCar.isSupportBtAutoPair()) {
                if (checkTimes++ >= AutoPairHandler.MAX_TRY_TIMES) {
                    handler.sendEmptyMessage(AutoPairHandler.NOTIFY_TIMEOUT);
                    return;
                }
            }
        }
        handler.sendEmptyMessageDelayed(AutoPairHandler.CHECK_CONNECT_STATUS, AutoPairHandler.CHECK_DELAY_TIME);
    }

    public void addConnectListener(OnAutoPairConnectListener listener) {
        synchronized (connectListeners) {
            // Null and already registered listeners are ignored, so registering twice does not
            // give duplicate callbacks.
            if (listener != null && !connectListeners.contains(listener)) {
                connectListeners.add(listener);
            }
        }
    }

    /**
     * In an SDK build without Bluetooth shade support it only sets skipCheck and notifies no
     * listener. Otherwise the decision runs in handleCustomSwitch after the config arrives.
     */
    synchronized void checkConnectOnCustomSwitch(boolean isShowTtsTips) {
        if (Config.isSdk() && !KeyConfig.get().supportBluetoothShade()) {
            skipCheck = true;
            return;
        }
        CustomMadeManager.get().getCustomMade(response -> handleCustomSwitch(isShowTtsTips, response));
    }

    private void handleCustomSwitch(boolean isShowTtsTips, CustomMadeResponse response) {
        // The config switch overrides any earlier skipCheck value, in both directions.
        skipCheck = !response.isBlueToothSwitchOpen();
        L.d(TAG, "getCustomSwitch onSuccess: skipCheck = " + skipCheck);
        boolean isFirst = DangerPermissionCheckHelper.isFirstRequest();

        // On the first permission request the cover is skipped and listeners are told of a
        // connection, but the record permission prompt is not queued.
        if (!isShowBluetoothCover() || isFirst) {
            L.d(TAG, "showBlueToothWaitState >>> false");
            notifyConnected();
            if (!isFirst) {
                requestRecordPermissionDelay();
            }

        } else {
            L.d(TAG, "showBlueToothWaitState >>> true");
            // A counter left at its limit by an earlier timeout is reset here; otherwise the next
            // checkConnect would time out at once.
            if (checkTimes >= AutoPairHandler.MAX_TRY_TIMES) {
                checkTimes = 0;
            }
            VoiceBridge.getImpl().dismissSpeechDialog();
            showBlueToothCover();
            checkConnect();
            if (isShowTtsTips) {
                showTTSForBlueTooth("onEasyConnect");
            }
        }
    }

    /**
     * Uncounted poll started after a timeout. It reschedules every 2000 ms while Bluetooth is off
     * or the cover is still needed, and has no upper limit.
     */
    public void checkConnectAlways() {
        L.d(TAG, "checkConnectAlways");
        if (skipCheck) {
            L.d(TAG, "skipCheck");
            handler.sendEmptyMessage(AutoPairHandler.CHECK_PASS);
            return;
        }
        if (!isConnectingOrEcConnected()) {
            L.d(TAG, "pxc not connecting");
            return;
        }
        if (!BlueToothPhoneTools.isBlueToothOpen() || isShowBluetoothCover()) {
            handler.sendEmptyMessageDelayed(AutoPairHandler.CHECK_CONNECT_STATUS_ALWAYS, AutoPairHandler.CHECK_DELAY_TIME);
        } else {
            handler.sendEmptyMessage(AutoPairHandler.CHECK_PASS);
            if (isConnectingOrEcConnected()) {
                setShowBluetoothDialogFlag(FLAG_CONNECTED);
            }
        }
    }

    public String getBlueToothMac() {
        return ecBlueToothDevice.getMac();
    }

    public String getBlueToothName() {
        return ecBlueToothDevice.getName();
    }

    public int getBlueToothSate() {
        return blueToothState;
    }

    /**
     * 获取连接车机的蓝牙连接状态
     *
     * @param listener {@link CarBlueToothConnectStateListener}
     */
    public void getCarBlueToothConnectState(CarBlueToothConnectStateListener listener) {
        Context context = MainApplication.getInstance();
        if (listener == null) {
            L.d(TAG, "skip when listener = null ");
            return;
        }
        // Goes through getInstance rather than this, so it reads the singleton's cached state.
        int bluetoothState = getInstance().getBlueToothSate();
        L.d(TAG, "bluetoothState = " + bluetoothState);
        // if true，表示与车机蓝牙连接已经获取到结果，直接返回结果
        if (bluetoothState != -1) {
            // Only the values 4130 and 4131 count as connected; any other value except -1 is
            // reported as disconnected.
            listener.connect((bluetoothState == 4130 || bluetoothState == 4131) ?
                    CarBlueToothConnectStateListener.STATE_CONNECTED :
                    CarBlueToothConnectStateListener.STATE_DISCONNECT
            );
            return;
        }
        String blueToothMac = getBlueToothMac();
        if (!TextUtils.isEmpty(blueToothMac)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothUtil.getDefaultBluetoothAdapter();
            if (mBluetoothAdapter == null) {
                L.w(TAG, "mBluetoothAdapter null");
                listener.connect(CarBlueToothConnectStateListener.STATE_UNKNOWN);
                return;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                L.w(TAG, "mBluetoothAdapter not enabled");
                listener.connect(CarBlueToothConnectStateListener.STATE_DISCONNECT);
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int rst = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (rst != PackageManager.PERMISSION_GRANTED) {
                    L.w(TAG, "mBluetoothAdapter not has bluetooth connect permission");
                    listener.connect(CarBlueToothConnectStateListener.STATE_UNKNOWN);
                    return;
                }
            }
            // Quick adapter-level check: if neither profile is connected to any device, no proxy
            // query is made.
            if (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_CONNECTED &&
                    mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) {
                L.w(TAG, "a2dp and headset are not connected");
                listener.connect(CarBlueToothConnectStateListener.STATE_DISCONNECT);
                return;
            }
            // The proxy queries are asynchronous; the result comes later through serviceListener.
            // The && means HEADSET is not requested when the A2DP request fails.
            BluetoothProfileServiceListener serviceListener = new BluetoothProfileServiceListener(blueToothMac, listener);
            //获取A2DP的profile proxy，当该链接在连接状态时，说明已连接到车机蓝牙
            boolean result = mBluetoothAdapter.getProfileProxy(MainApplication.getInstance(), serviceListener, BluetoothProfile.A2DP);
            //获取Headset的profile proxy，当该链接在连接状态时，说明已连接到车机蓝牙
            result = result && mBluetoothAdapter.getProfileProxy(MainApplication.getInstance(), serviceListener, BluetoothProfile.HEADSET);
            if (!result) {
                listener.connect(CarBlueToothConnectStateListener.STATE_UNKNOWN);
                L.w(TAG, "mBluetoothAdapter.getProfileProxy by BluetoothProfile return false ");
            }
        } else {
            //需要与车机蓝牙进行连接，这里暂时返回
            listener.connect(CarBlueToothConnectStateListener.STATE_UNKNOWN);
        }
    }

    /**
     * 同步检查蓝牙connect状态
     * @return {@link CarBlueToothConnectStateListener#STATE_CONNECTED} 已连接 /
     * {@link CarBlueToothConnectStateListener#STATE_DISCONNECT} 已断开 /
     * {@link CarBlueToothConnectStateListener#STATE_UNKNOWN} 未知
     */
    public int getCarBlueToothConnectStateSync() {
        // Blocks the caller for up to 1000 ms. If the callback has not arrived by then, the preset
        // STATE_UNKNOWN is returned; an interrupt also ends the wait early with whatever value is
        // set.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        syncConnectState = CarBlueToothConnectStateListener.STATE_UNKNOWN;
        getCarBlueToothConnectState(state -> {
            syncConnectState = state;
            countDownLatch.countDown();
        });
        try {
            countDownLatch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            //ignore this
        }
        return syncConnectState;
    }

    /**
     * Tests that every bit of flag is set. Example: flags 0b0110 with FLAG_CONNECTED (0b0100)
     * gives 0b0100, so true; with FLAG_JUMP (0b1000) it gives 0, so false.
     */
    public synchronized boolean getEqualShowBluetoothDialogFlag(int flag) {
        return (showBluetoothDialogFlag & flag) == flag;
    }

    public AutoPairHandler getHandler() {
        return handler;
    }

    /**
     * Clears the counted poll and resets the counter before switching to the uncounted
     * CHECK_CONNECT_STATUS_ALWAYS poll, so the cover can still close if pairing succeeds later.
     */
    void notifyTimeOut() {
        L.d(TAG, "notifyTimeOut");
        handler.removeCallbacksAndMessages(null);
        checkTimes = 0;
        if (isConnectingOrEcConnected()) {
            btConnectFinalStatusFlag = true;
        }
        synchronized (connectListeners) {
            for (OnAutoPairConnectListener listener : connectListeners) {
                listener.onTimeOut();
            }
        }
        handler.sendEmptyMessage(AutoPairHandler.CHECK_CONNECT_STATUS_ALWAYS);
    }

    static class AutoPairHandler extends WeakReferenceHandler<BluetoothAutoLinkHelper> {

        /**
         * With CHECK_DELAY_TIME this allows about 16 seconds of counted checks (8 × 2000 ms)
         * before the timeout.
         */
        private static final int MAX_TRY_TIMES = 8;
        private static final int CHECK_DELAY_TIME = 2000;//2s
        private static final int CHECK_CONNECT_STATUS = 1;
        private static final int NOTIFY_TIMEOUT = 5;
        private static final int CHECK_PASS = 6;
        private static final int CHECK_DISMISS = 9;
        private static final int CHECK_CONNECT_STATUS_ALWAYS = 7;
        private static final int NOTIFY_STATE_CHANGE = 4;
        private static final int NOTIFY_RECORD_PERMISSION = 10;


        private AutoPairHandler(BluetoothAutoLinkHelper reference, Looper looper) {
            super(reference, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The helper is held weakly, so messages that arrive after it has been collected are
            // dropped.
            if (mWeakReferenceInstance == null || mWeakReferenceInstance.get() == null) {
                return;
            }
            BluetoothAutoLinkHelper helper = mWeakReferenceInstance.get();
            if (helper == null) return;
            switch (msg.what) {
                case AutoPairHandler.CHECK_PASS:
                    helper.notifyConnected();
                    // fall through: request the record permission after connecting
                case AutoPairHandler.NOTIFY_RECORD_PERMISSION:
                    helper.showRecordPermission();
                    break;
                // Removing queued copies before the call keeps a single check chain; checkConnect
                // also removes pending copies itself.
                case AutoPairHandler.CHECK_CONNECT_STATUS:
                    removeMessages(CHECK_CONNECT_STATUS);
                    helper.checkConnect();
                    break;
                case AutoPairHandler.NOTIFY_STATE_CHANGE:
                    notifyStateChanged(helper);
                    break;
                case AutoPairHandler.NOTIFY_TIMEOUT:
                    helper.notifyTimeOut();
                    break;
                case AutoPairHandler.CHECK_CONNECT_STATUS_ALWAYS:
                    removeMessages(CHECK_CONNECT_STATUS_ALWAYS);
                    helper.checkConnectAlways();
                    break;
                // SDK builds do nothing here. Otherwise it retries every 2000 ms until a
                // BaseActivity is on top, then shows the cover.
                case AutoPairHandler.CHECK_DISMISS:
                    if (Config.isSdk()) {
                        return;
                    } else {
                        Activity currentActivity = ActivityStackManager.getInstance().getTopActivity();
                        removeMessages(AutoPairHandler.CHECK_DISMISS);
                        if (currentActivity instanceof BaseActivity) {
                            helper.showBlueToothCover();
                        } else {
                            sendEmptyMessageDelayed(AutoPairHandler.CHECK_DISMISS, 2000);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    static void notifyStateChanged(BluetoothAutoLinkHelper helper) {
        synchronized (helper.connectListeners) {
            for (OnAutoPairConnectListener listener : helper.connectListeners) {
                listener.onStateChange();
            }
        }
    }

    /**
     * Ends the pairing flow as a success: it stops all queued work, resets the counter and timeout
     * state, and lets each listener drop itself by returning true from onConnected. Dismissing the
     * dialog on the calling thread and again on the main thread covers both a listener-driven and
     * a direct dismiss.
     */
    private void notifyConnected() {
        L.d(TAG, "notifyConnected");
        handler.removeCallbacksAndMessages(null);
        checkTimes = 0;
        btConnectFinalStatusFlag = false;
        MirrorBasePresentation.resetLaunchBluetoothDialogPage();
        synchronized (connectListeners) {
            Iterator<OnAutoPairConnectListener> iterator = connectListeners.iterator();
            while (iterator.hasNext()) {
                OnAutoPairConnectListener listener = iterator.next();
                if (listener.onConnected()) {
                    iterator.remove();
                }

                if (listener instanceof MirrorAutoPairDialog) {
                    if (this.autoPairDialog != null) {
                        autoPairDialog.dismiss();
                    }
                }
            }
        }

        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (autoPairDialog != null && autoPairDialog.isShowing()) {
                autoPairDialog.dismiss();
            }
        });
    }

    /**
     * Clearing instance makes the next getInstance build a new helper with a new thread, since
     * this thread's looper has stopped.
     */
    public void onExit() {
        handler.getLooper().quit();
        instance = null;
    }

    /**
     * Only a true status updates the flag bits and tries auto-launch; a false status is only
     * recorded for tryAutoLaunch to read.
     */
    public void onPxcStatusChange(boolean isConnecting) {
        pxcStatus = isConnecting;
        if (pxcStatus) {
            synchronized (this) {
                if (!getEqualShowBluetoothDialogFlag(FLAG_CONNECTED) && BlueToothPhoneTools.isClientConnected()) {
                    setShowBluetoothDialogFlag(FLAG_CONNECTED);
                }
            }
            tryAutoLaunch();
        }
    }

    /**
     * pairCoverDismissListener is called and cleared on any removal, whichever listener is passed,
     * so it fires at most once for each registration.
     */
    public void removeListener(OnAutoPairConnectListener listener) {
        synchronized (connectListeners) {
            connectListeners.remove(listener);
        }
        if (this.pairCoverDismissListener != null) {
            this.pairCoverDismissListener.onAutoPairCoverDismiss();
            this.pairCoverDismissListener = null;
        }
    }

    /**
     * Debounced: calls within 200 ms of each other collapse into a single
     * NOTIFY_RECORD_PERMISSION.
     */
    public void requestRecordPermissionDelay() {
        handler.removeMessages(AutoPairHandler.NOTIFY_RECORD_PERMISSION);
        handler.sendEmptyMessageDelayed(AutoPairHandler.NOTIFY_RECORD_PERMISSION, 200);
    }

    public void openBluetoothSetting() {
        L.d(TAG, "openBluetoothSetting");
        Activity currentActivity = ActivityStackManager.getInstance().getTopActivity();
        // Opens only when our BaseActivity is on top and the app is in front. A Throwable leaves
        // requestBlueToothSetting true, so a later call can try again.
        if (requestBlueToothSetting
                && currentActivity instanceof BaseActivity  //正在显示home就弹出
                && CheckFrontAppUtils.isAppRunningOnTop()
        ) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            try {
                FloatWindowOnBackgroudManager.getInstance(currentActivity).dontShow();
                currentActivity.startActivityForResult(intent, 10008);
                RecordManager.startBluetoothDiscoverIfNeed();
                setRequestBlueToothSetting(false);
            } catch (Throwable throwable) {
                L.e(TAG, throwable);
            }
        }
    }

    public void setRequestBlueToothSetting(boolean requestBlueToothSetting) {
        this.requestBlueToothSetting = requestBlueToothSetting;
    }

    /**
     * Each call queues its own delayed NOTIFY_STATE_CHANGE, and these are not merged, so listeners
     * get one onStateChange per call.
     */
    public void setBlueToothSate(int blueToothState) {
        this.blueToothState = blueToothState;
        handler.sendEmptyMessageDelayed(AutoPairHandler.NOTIFY_STATE_CHANGE, 200);
    }


    /**
     * Only a true to false change runs the disconnect cleanup; a false call while not in old mode
     * does nothing.
     */
    public void onOldEasyConnect(boolean isEasyConnect) {
        L.d(TAG, "onOldEasyConnect : isEasyConnected = " + isEasyConnect);
        if (isEasyConnect) { //握手成功后要开始判断蓝牙状态
            oldEasyConnect = true;
            checkConnectOnCustomSwitch(false);
            synchronized (this) {
                if (!getEqualShowBluetoothDialogFlag(FLAG_CONNECTED)) {
                    if (BlueToothPhoneTools.isClientConnected()) {
                        setShowBluetoothDialogFlag(FLAG_CONNECTED);
                    }
                }
            }
        } else { //oldEasyConnect从true变为false，标志正常退出的状态
            if (oldEasyConnect) {
                onEcDisconnected();
            }
        }
    }

    /**
     * Clearing oldEasyConnect first means the cover logic uses the PXC connecting state from here
     * on.
     */
    public void onEasyConnect(boolean isEasyConnect) {
        L.d(TAG, "onEasyConnect : isEasyConnected = " + isEasyConnect);
        oldEasyConnect = false;
        if (isEasyConnect) { //握手成功后要开始判断蓝牙状态
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            // Without client info the check is deferred; onReceiveClientInfo resumes it when the
            // info arrives.
            if (pxcForCar.getClientInfo() == null) {
                L.e(TAG, "onEasyConnect() return because client_info null");
                waitingClientInfo.set(true);
                return;
            }
            waitingClientInfo.set(false);
            checkConnectOnCustomSwitch(false);
        } else {
            if (autoPairDialog != null && autoPairDialog.isShowing()) {
                autoPairDialog.dismiss();
            }
        }
    }

    /**
     * bl is true only for a non-Ni product outside mirror mode. The PXC connecting state picks the
     * new or the old easy-connect path.
     */
    public void onProjectionDataStart() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        boolean bl = !pxcForCar.isNiProduct() && !pxcForCar.isMirrorMode();
        boolean isConnecting = pxcForCar.isConnecting();
        if (bl) {
            if (isConnecting) {
                onEasyConnect(true);
            } else {
                onOldEasyConnect(true);
            }
        }
    }

    public void onReceiveClientInfo() {
        if (waitingClientInfo.get()) {
            waitingClientInfo.set(false);
            checkConnectOnCustomSwitch(false);
        }
    }

    /**
     * The record permission is requested only when the engine supports speech wakeup, the car has
     * no mic support and RECORD_AUDIO is not granted. PXC must still be connecting with a non-Ni
     * product when the posted action runs.
     */
    public void showRecordPermission() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        boolean supportSpeechWakeup = EngineBridge.getImpl().supportSpeechWakeup();
        L.d(TAG, "supportSpeechWeakUp = " + supportSpeechWakeup
                + ",isSupportMic = " + pxcForCar.isSupportMic());
        if (supportSpeechWakeup && !pxcForCar.isSupportMic() && !PermissionCheck.checkPermissionGrant(Manifest.permission.RECORD_AUDIO)) {
            OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(() -> {
                if (pxcForCar.isConnecting() && !pxcForCar.isNiProduct()) {
                    PermissionCheck.startCheckPermission(2, result -> {

                    });
                }
            });
        }
    }

    /**
     * Posted to the main looper so portUsedDialogShowing is read and written on one thread. The
     * flag blocks a second dialog until the first is dismissed.
     */
    public void showPortUsedDialog() {
        mainHandler.post(() -> {
            if (portUsedDialogShowing) {
                L.d(TAG, "port use dialog is already show");
                return;
            }
            L.d(TAG, "showPortUsedDialog : " + Thread.currentThread());
            MirrorStandardDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
            if (dialog != null) {
                dialog.setTitle(R.string.hint);
                dialog.setContent(R.string.port_used);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCenterEnterText(R.string.dialog_enter);
                dialog.setOnDismissListener(dismissedDialog -> portUsedDialogShowing = false);
                dialog.show();
                portUsedDialogShowing = true;
            }
        });
    }

    public interface BluetoothPairCoverDismissListener{
        void onAutoPairCoverDismiss();
    }

    /**
     * For 10001 it restarts the counted poll and, if Bluetooth is still off, times out at once so
     * the cover shows its timeout state. For 10008 it only re-arms the settings gate.
     */
    public void onActivityResult(int requestCode){
        if (10001 == requestCode) {
            checkConnect();
            showOpenBtDialogFlag = true;
            if (!BlueToothPhoneTools.isBlueToothOpen()) {
                notifyTimeOut();
            }
            handleDialogDismiss();
        } else if (10008 == requestCode) {
            this.requestBlueToothSetting = true;
        }
    }

    public void setOnPairCoverDismissListener(BluetoothPairCoverDismissListener listener){
        this.pairCoverDismissListener = listener;
    }

    /**
     * Merges only the non-empty fields into the cached device. Example: if the cache had no MAC
     * and this call supplies one, isCache is true and auto-launch is tried; later updates only
     * queue a state change.
     */
    public void setClientBlueToothInfo(EcBlueToothDevice mDevice) {
        String mac = mDevice.getMac();
        String name = mDevice.getName();
        String pin = mDevice.getPin();
        L.d(TAG, "setClientBlueToothInfo bluetooth  :  name = " + name + ", address = " + mac + ", pin = "
                + (TextUtils.isEmpty(pin) ? pin : "***"));
        boolean isCache = TextUtils.isEmpty(ecBlueToothDevice.getMac());
        if (!TextUtils.isEmpty(mac)) {
            ecBlueToothDevice.setMac(mac);
        }
        if (!TextUtils.isEmpty(name)) {
            ecBlueToothDevice.setName(name);
        }
        if (!TextUtils.isEmpty(pin)) {
            ecBlueToothDevice.setPin(pin);
        }
        handler.sendEmptyMessageDelayed(AutoPairHandler.NOTIFY_STATE_CHANGE, 200);
        if (isCache) {
            tryAutoLaunch();
        }
    }

    /**
     * Unlike the other overload, this one merges fields without queuing a state change or trying
     * auto-launch.
     */
    public void setClientBlueToothInfo(String name, String address, String pin) {
        L.d(TAG, "setClientBlueToothInfo clent  :  name = " + name + ", address = " + address + ", pin = "
                + (TextUtils.isEmpty(pin) ? pin : "***"));
        if (!TextUtils.isEmpty(address)) {
            ecBlueToothDevice.setMac(address);
        }
        if (!TextUtils.isEmpty(name)) {
            ecBlueToothDevice.setName(name);
        }
        if (!TextUtils.isEmpty(pin)) {
            ecBlueToothDevice.setPin(pin);
        }
    }

    /**
     * Throttled by time since the last attempt. Example: a prompt at t=0 plays, a call at 3000 ms
     * is skipped, and a call at 4001 ms plays. lastTtsTime is updated even when the engine is not
     * ready, so that attempt also starts a new 4-second window.
     */
    public void showTTS(String note, int resId) {
        L.d(TAG, "showTTS, from = " + note);
        long time = System.currentTimeMillis();
        if ((time - lastTtsTime) > 4000) {
            lastTtsTime = time;
            if (EngineBridge.getImpl().isEngineInitSuccess()) {
                VoiceBridge.getImpl().tts(1, resId);
            } else {
                L.e(TAG, "engine not init !");
            }
        } else {
            L.d(TAG, "show tts skip");
        }
    }

    public void showTTSForBlueTooth(String note) {
        showTTS("Bluetooth -- " + note, R.string.please_connect_bluetooth);
    }

    /**
     * True only when neither A2DP nor headset is connected, PXC is connecting and the product is
     * DA.
     */
    public boolean showTTSForDAVoice() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        return !BluetoothUtil.isBlueToothA2DPConnected()
                && !BluetoothUtil.isBlueToothHeadsetConnected()
                && pxcForCar.isConnecting()
                && pxcForCar.isDAProduct();
    }

    /**
     * Same audio-link test as showTTSForDAVoice, but gated on the supportBluetoothVoice key config
     * instead of the product type.
     */
    public boolean showTTSForBluetoothVoice() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        return !BluetoothUtil.isBlueToothA2DPConnected()
                && !BluetoothUtil.isBlueToothHeadsetConnected()
                && pxcForCar.isConnecting()
                && KeyConfig.get().supportBluetoothVoice();
    }

    /**
     * Outside SDK builds it waits for a BaseActivity on top by retrying through CHECK_DISMISS
     * every 2000 ms. If the user has already skipped or connected, it only queues the record
     * permission request. Otherwise it shows the mirror dialog when a presentation is up, or sets
     * the launch page for later.
     */
    public void showBlueToothCover() {
        Activity currentActivity = ActivityStackManager.getInstance().getTopActivity();
        if (!(currentActivity instanceof BaseActivity) && !Config.isSdk()) {
            handler.sendEmptyMessageDelayed(AutoPairHandler.CHECK_DISMISS, 2000);
        } else {
            if (getEqualShowBluetoothDialogFlag(FLAG_JUMP) || getEqualShowBluetoothDialogFlag(FLAG_CONNECTED)) { //已跳过或已连接，直接请求
                requestRecordPermissionDelay();
                L.d(TAG, "showBlueToothCover showBluetoothDialogFlag:" + showBluetoothDialogFlag);
                return;
            }
            Presentation presentation = ActivityBridge.getImpl().getPresentation();
            boolean isShowing = presentation != null && presentation.isShowing();
            L.d(TAG, "isShowing = " + isShowing);
            if (isShowing) {
                showMirrorAutoPairDialog();
            } else {
                MirrorBasePresentation.setLaunchDialogPage(1);
            }

            // In SDK builds this point can be reached with another activity on top; then only the
            // mirror part above runs and no cover is added.
            if (!(currentActivity instanceof BaseActivity)) {
                return;
            }
            BaseActivity baseActivity = (BaseActivity) currentActivity;
            currentActivity.runOnUiThread(() -> showAutoPairOnCover(baseActivity));
        }
    }

    public synchronized void setShowBluetoothDialogFlag(int flag) {
        showBluetoothDialogFlag = (showBluetoothDialogFlag | flag);
        L.d(TAG, "add flag = " + flag + ",new flag = " + showBluetoothDialogFlag);
    }

    public void setShowJumpDialog(boolean show) {
        jumpDialogShowing = show;
        L.d(TAG, "setShowJumpDialog: " + show);
    }

    /**
     * 跳过蓝牙连接
     */
    public synchronized void toJumpOver() {
        setShowBluetoothDialogFlag(FLAG_JUMP);
        notifyConnected();
    }

    public boolean isShowJumpDialog() {
        return jumpDialogShowing;
    }

    public boolean isBluetoothClosed() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        boolean isConnecting = pxcForCar.isConnecting();
        boolean isClientConnected = BlueToothPhoneTools.isClientConnected();
        boolean isDataReceiving = MediaProjectService.isDataReceiving();
        // Example: outside a standalone build, with no client link, no skip and no special mode,
        // closed is true. Any one of the six conditions in the formula makes it false.
        boolean closed = true;

        // In standalone builds while PXC is not connecting, the car side decides. Client connected
        // or skipped returns false early, as the formula below gives for them, and receiving
        // projection data without a client returns false too.
        if (Config.isStand() && !isConnecting) {//sdk模式下检查车端蓝牙状态
            if (isClientConnected || skipCheck) {//手机连接上车机蓝牙
                L.d(TAG, "isBluetoothClosed() isClientConnected: " + isClientConnected + " skipCheck: " + skipCheck);
                return false;//无法判断是否连接了车机Wi-Fi，直接忽略了
            } else if (isDataReceiving) {//未连接车机蓝牙，但是正在接收数据，判断手机已连接车机Wi-Fi
                L.d(TAG, "isBluetoothClosed() isDataReceiving true");
                return false;
            }
        }

        boolean isVirtualMap = pxcForCar.isVirtualMap();
        boolean isMirrorMode = pxcForCar.isMirrorMode();
        boolean isPhoneMusicAudioDownload2Car = pxcForCar.isPhoneMusicAudioDownload2Car();
        boolean isBlueToothHeadsetConnected = BluetoothUtil.isBlueToothHeadsetConnected();
        boolean isBlueToothA2DPConnected = BluetoothUtil.isBlueToothA2DPConnected();
        boolean isCloseBluetoothPair = DebugManager.get().isCloseBlueToothPair();
        closed = !(isClientConnected || skipCheck || isPhoneMusicAudioDownload2Car
                || isCloseBluetoothPair || isVirtualMap || isMirrorMode);
        // The JSON object is only passed to L.d, and a JSONException does not affect the returned
        // value.
        try {
            JSONObject object = new JSONObject();
            object.put("isClientConnected", isClientConnected);
            object.put("isDataReceiving", isDataReceiving);
            object.put("isBlueToothHeadsetConnected", isBlueToothHeadsetConnected);
            object.put("isBlueToothA2DPConnected", isBlueToothA2DPConnected);
            object.put("skipCheck", skipCheck);
            object.put("isCloseBluetoothPair", isCloseBluetoothPair);
            object.put("isVirtualMap", isVirtualMap);
            object.put("isMirrorMode", isMirrorMode);
            object.put("isPhoneMusicAudioDownload2Car", isPhoneMusicAudioDownload2Car);
            object.put("isPxcConnecting", isConnecting);
            object.put("closed", closed);
            L.d(TAG, "isBluetoothClosed() " + object.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return closed;
    }

    /**
     * Looks for an AutoPairCover among the cover root's children; SDK builds also count a showing
     * mirror dialog.
     */
    public boolean isBluetoothCoverShowing() {
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity instanceof BaseActivity) {
            FrameLayout coverRoot = ((BaseActivity) activity).getCoverRoot();
            if (coverRoot != null) {
                int count = coverRoot.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = coverRoot.getChildAt(i);
                    if (child instanceof AutoPairCover) {//过程中退出
                        return true;
                    }
                }
            }
        }

        if (Config.isSdk()) {
            return autoPairDialog != null && autoPairDialog.isShowing();
        }
        return false;
    }

    /**
     * Must run on the UI thread because it changes the view tree; showBlueToothCover calls it
     * through runOnUiThread. An existing AutoPairCover is reused, so repeated calls add no second
     * cover.
     */
    public void showAutoPairOnCover(BaseActivity activity) {
        BaseCoverLayout coverRoot = activity.getCoverRoot();
        PXCForCar pxcForCar = PXCService.getInstance(activity).getPXCForCar();
        AutoPairCover cover = null;
        if (coverRoot != null) {
            int count = coverRoot.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = coverRoot.getChildAt(i);
                if (child instanceof AutoPairCover) {//过程中退出
                    L.d(TAG, "showAutoPairOnCover - old - btConnectFinalStatusFlag = " + btConnectFinalStatusFlag);
                    cover = (AutoPairCover) child;
                }
            }
        }

        if (cover == null && coverRoot != null) {
            L.d(TAG, "showAutoPairOnCover - new - btConnectFinalStatusFlag = " + btConnectFinalStatusFlag);
            cover = new AutoPairCover(activity);
            coverRoot.addCoverView(cover);
            // A newly added cover on a host that is not showing would stay hidden, so the host is
            // moved to the front.
            if (!activity.isShowing()) {// 当前宿主界面在后台，拉前到最前面
                CheckFrontAppUtils.moveToFront(activity);
            }
        }
        if (isConnectingOrEcConnected() && pxcForCar.isSupportBtAutoPair() && ActivityStackManager.getInstance().isAppStarted()) {
            RecordManager.startBluetoothDiscoverIfNeed();

        }
        if (btConnectFinalStatusFlag) {
            cover.onTimeOut();
        }
    }

    /**
     * Reuses a showing dialog and sets the callback each time. The dismiss listener is attached
     * only when the dialog is newly shown, and FLAG_DIALOG_SHOWN records that it has been shown at
     * least once.
     */
    public synchronized void showMirrorAutoPairDialog() {
        if (autoPairDialog == null) {
            autoPairDialog = DialogFactory.createDialog(MirrorAutoPairDialog.class);
        }
        L.d(TAG, "mAutoPairDialog  = " + autoPairDialog);
        if (autoPairDialog != null) {
            autoPairDialog.setDialogCallBack(dialogCallBack);
            if (autoPairDialog.isShowing()) {
                L.d(TAG, "showMirrorAutoPairDialog - old - btConnectFinalStatusFlag = " + btConnectFinalStatusFlag);
            } else {
                L.d(TAG, "showMirrorAutoPairDialog - new - btConnectFinalStatusFlag = " + btConnectFinalStatusFlag);
                autoPairDialog.show();
                autoPairDialog.setOnDismissListener(dialog -> autoPairDialog = null);
                if (!getEqualShowBluetoothDialogFlag(FLAG_DIALOG_SHOWN)) {
                    setShowBluetoothDialogFlag(FLAG_DIALOG_SHOWN);
                }
            }
            if (btConnectFinalStatusFlag) {
                autoPairDialog.onTimeOut();
            }
        }
    }


    /**
     * 镜像配对弹窗已显示
     */
    private static final int FLAG_DIALOG_SHOWN = 0b0010;
    /**
     * 跳过显示结果
     */
    private static final int FLAG_JUMP = 0b1000;
    /**
     * 连接成功显示结果
     */
    private static final int FLAG_CONNECTED = 0b0100;
}
