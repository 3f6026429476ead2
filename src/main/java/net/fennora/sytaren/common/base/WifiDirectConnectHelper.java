/*
 * Coordinates Wi-Fi Direct pairing with a car head unit through one process-wide helper that owns
 * a WifiDirectExecutor and a WiFiDirectReceiver sharing that executor. Background scanning and
 * receiver registration follow the app's activities: they start when an activity starts and stop
 * when the last one stops. A connect request, from a scanned QR URL or from a picked device, first
 * checks phone state in a fixed order and reports the first failure as a numeric code plus string
 * resource. A QR request that passes then starts a UI scan and arms a timeout. The pending
 * OnConnectResultListener is held until onPxcConnected reports success or an error path releases
 * it. init must run before lifecycle events drive onResume, and destroy drops the singleton so the
 * next getInstance builds a fresh one.
 */
package net.fennora.sytaren.common.base;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.RunnableWithName;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.carmanlib.R;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LocationUtils;
import net.fennora.sytaren.utils.WifiUtls;

public class WifiDirectConnectHelper {

    private static final String TAG = "WifiDirectConnectHelper";

    /**
     * Codes 100001 to 100013 are passed to OnConnectResultListener.onError. In every handleError
     * call shown, the code is paired with the string resource wifi_p2p_error_ followed by the same
     * number, for example SCAN_ERROR_GPS with wifi_p2p_error_100006.
     */
    public static final int SCAN_ERROR_HINT_IOS = 100001;          // 二维码错误（没适配iOS）
    public static final int SCAN_ERROR_WRONG_QR = 100002;          // 二维码错误
    public static final int SCAN_ERROR_HINT_5G = 100003;
    public static final int SCAN_ERROR_HINT_AP = 100004;           // 关闭热点
    public static final int SCAN_ERROR_LOCATION = 100005;          // 申请定位权限
    public static final int SCAN_ERROR_GPS = 100006;               // 打开GPS
    public static final int SCAN_ERROR_RESTART = 100007;           // 如果以上都不是，请关闭手机app，并重启车机
    public static final int SCAN_ERROR_QR_RESULT_CONNECTED = 100008;  // 二维码相关，已经配对
    public static final int QR_CONNECT_FAIL = 100009;  // 二维码配对失败
    public static final int CONNECT_ERROR_OTHER = 100010;  // 设备信息失败
    public static final int CONNECT_ERROR_CONNECTING = 100011;  // 正在配对车机中
    public static final int SCAN_ERROR_WLAN_CLOSED = 100012;  // 需要手动开启WLAN
    public static final int SCAN_ERROR_NEARBY_WIFI_DEVICES = 100013;           // 允许“查找附近设备”权限


    /**
     * The receiver gets the same executor instance that this helper drives, so both act on one
     * scan state. The context is used only when getInstance creates the helper for the first time.
     */
    private WifiDirectConnectHelper(Context context) {
        mWifiDirectExecutor = new WifiDirectExecutor(context);
        mWifiDirectReceiver = new WiFiDirectReceiver(context, mWifiDirectExecutor);
    }

    public QrResult getQrResult() {
        return mQrResult;
    }

    /**
     * Returns "" when no QR has been parsed yet or after onPxcConnected has cleared it.
     */
    public String getQrDeviceName() {
        return mQrResult != null ? mQrResult.getName() : "";
    }

    /**
     * Overwritten by each connectDevice(url) call, even when validation then rejects the QR, and
     * cleared only by onPxcConnected.
     */
    private QrResult mQrResult;
    /**
     * Name targeted by the current attempt, taken either from the QR result or from the picked
     * WifiP2pDevice.
     */
    private String mDeviceName;
    /**
     * Public static copy of the target name, set on every QR search in findWifiP2pDeviceObject.
     */
    public static String mCloudSavedName;
    private final WifiDirectExecutor mWifiDirectExecutor;
    private final WiFiDirectReceiver mWifiDirectReceiver;
    /**
     * Created lazily by getInstance and reset to null by destroy. A later getInstance then builds
     * a new helper with a new executor and receiver.
     */
    private static WifiDirectConnectHelper instance;
    /**
     * Registered once by init and unregistered by destroy. startBackgroundScan relies on it to
     * know whether any activity is started.
     */
    private WifiDirectLifeCycle lifeCycle;
    /**
     * The pending listener. handleSuccess always clears it, and handleError clears it only when
     * the error was delivered to this same object.
     */
    private OnConnectResultListener resultListener;

    /**
     * The body is empty, so calling this has no effect.
     */
    public void preInit(Application context) {
    }

    /**
     * Double-checked locking. The context argument matters only when no instance exists yet.
     */
    public static WifiDirectConnectHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiDirectConnectHelper.class) {
                if (instance == null) {
                    instance = new WifiDirectConnectHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Empty default methods let callers override only the callbacks they need. Calls arrive on the
     * main thread through onFindDeviceWifi and onFindDeviceP2P.
     */
    public static abstract class OnConnectStateListener {
        public void onFindDeviceWifi(String name) {
        }

        public void onFindDeviceP2P(String name) {
        }
    }

    public interface OnConnectResultListener {

        void onStart();

        void onError(int code, String message);

        void onConnectSuccess();
    }

    /**
     * showLoadingDialog, true by default, is checked by showLoadingIfInUrlConnecting. When
     * showPairDialog returns false, connectDevice(url) hands the device name to
     * ClientVerify.setCarHUName.
     */
    public static abstract class OnQrConnectResultListener implements OnConnectResultListener {

        public boolean showLoadingDialog() {
            return true;
        }

        public abstract boolean showPairDialog();

        public abstract void onFindDevice(String name);
    }

    /**
     * isInit gates the lifecycle-driven onResume calls. isRegister records whether the receiver is
     * registered, so register and unregister are not repeated.
     */
    private boolean isInit = false;
    private boolean isRegister = false;

    /**
     * Registers the lifecycle callbacks only once and installs WifiDirectHelperCallBack on the
     * handler only if it has none. If the app has already started, onResume runs right away,
     * because activities started before registration never reach onActivityStarted. Calling init
     * again repeats only that onResume step, and the isRegister flag keeps the receiver from being
     * registered twice.
     */
    public void init() {
        if (lifeCycle == null) {
            MainApplication.getInstance().registerActivityLifecycleCallbacks(lifeCycle = new WifiDirectLifeCycle(this));
        }
        WifiDirectHandler handler = WifiDirectHandler.getInstance(MainApplication.getInstance());
        if (handler.getCallBack() == null) {
            handler.setCallback(new WifiDirectHelperCallBack(this));
        }
        if (ActivityStackManager.getInstance().isAppStarted()) {
            onResume();
            L.d(TAG, "init: isAppStarted,onResume");
        }
        L.d(TAG, "init");
        isInit = true;
    }

    public boolean isInit() {
        return isInit;
    }

    /**
     * UI-side callback. WifiDirectHelperCallBack forwards handler events to it, and each forward
     * is skipped while it is null.
     */
    public void setCallBack(WifiDirectCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Calls onResume only when no activity is tracked as started; otherwise the lifecycle path has
     * already run it. If init has not run, the method only logs.
     */
    public void startBackgroundScan() {
        L.d(TAG, "startBackgroundScan");
        if (lifeCycle != null) {
            L.d(TAG, "isStart = " + lifeCycle.isStart());
            if (!lifeCycle.isStart()) {
                onResume();
            }
        } else {
            L.w(TAG, "lifeCycle is null");
        }
    }

    /**
     * Restarts only the executor scan, without registering the receiver or starting MDNS
     * discovery, and does nothing unless Wi-Fi Direct is supported and enabled.
     */
    public void startReconnectScan() {
        L.d(TAG, "startReconnectScan");
        if (PXCForCar.supportWifiDirectFunc() && WifiDirectUtil.isEnable()) {
            mWifiDirectExecutor.startBackgroundScan();
        }
    }

    /**
     * Same steps as onPause but with no isLHU check, so it also runs on LHU builds. If unregister
     * throws, isRegister stays true and a later call tries again.
     */
    public void stopBackgroundScan() {
        L.d(TAG, "stopBackgroundScan");
        if (PXCForCar.supportWifiDirectFunc()) {
            mWifiDirectExecutor.stopBackgroundScan();
        } else {
            L.d(TAG, "not support wifi direct");
        }
        WifiDirectService.mWifiDirectConnected = false;
        if (isRegister) {
            try {
                mWifiDirectReceiver.unregister("stopBackgroundScan");
                isRegister = false;
            } catch (Throwable t) {
                L.e(TAG, t);
            }
        }
    }

    // call when app start, show
    public void onResume() {
        // Does nothing on LHU builds. The callback given to getWifiP2pConnectState hands MDNS
        // discovery and the handler's auto-connect reset to the thread pool instead of running
        // them on the caller's thread.
        if (!BuildConfigBridge.getImpl().isLHU()) {
            Context context = MainApplication.getInstance();
            WifiDirectScanner scanner = WifiDirectScanner.getInstance(context);
            scanner.getWifiP2pConnectState(() -> CBThreadPoolExecutor.getThreadPoolExecutor().execute(new RunnableWithName("startDiscovery_Home") {
                @Override
                public void run() {
                    L.d(TAG, "onResume() check wifi direct connected, start mdns discovery");
                    MDNSClient.getInstance().startDiscovery();
                    WifiDirectHandler.getInstance(context).resetAutoConnectState();
                }
            }));
            // The scan depends on support and the enable state, but the receiver below is
            // registered either way.
            if (PXCForCar.supportWifiDirectFunc() && WifiDirectUtil.isEnable()) {
                mWifiDirectExecutor.startBackgroundScan();
            } else {
                L.d(TAG, "not support wifi direct");
            }
            // Several activities starting in a row each call onResume, and this guard keeps the
            // receiver to a single registration.
            if (!isRegister) {
                mWifiDirectReceiver.register("onResume");
                isRegister = true;
            }
        }
    }

    /**
     * Called by the lifecycle tracker when the last started activity stops. It undoes onResume and
     * clears the connected flag so later connect checks do not treat an old link as live.
     */
    public void onPause() {
        if (!BuildConfigBridge.getImpl().isLHU()) {
            if (PXCForCar.supportWifiDirectFunc()) {
                mWifiDirectExecutor.stopBackgroundScan();
            } else {
                L.d(TAG, "not support wifi direct");
            }
            WifiDirectService.mWifiDirectConnected = false;
            L.d(TAG, "onPause");
            if (isRegister) {
                try {
                    mWifiDirectReceiver.unregister("onPause");
                    isRegister = false;
                } catch (Throwable t) {
                    L.e(TAG, t);
                }
            }
        }
    }

    /**
     * Unregisters the receiver before destroying it, tears down the executor, handler and scanner
     * singletons, and removes the lifecycle callbacks. Clearing instance last means the next
     * getInstance starts from a clean helper.
     */
    public void destroy() {
        L.d(TAG, "destroy");
        Application context = MainApplication.getInstance();
        if (isRegister) {
            mWifiDirectReceiver.unregister("destroy");
            isRegister = false;
        }
        mWifiDirectReceiver.destroy();
        mWifiDirectExecutor.destroy();
        WifiDirectHandler.getInstance(context).destroy();
        WifiDirectScanner.getInstance(context).destroy();
        if (lifeCycle != null) {
            context.unregisterActivityLifecycleCallbacks(lifeCycle);
            lifeCycle = null;
        }
        isInit = false;
        instance = null;
    }

    /**
     * Like startReconnectScan, but passes isReconnect through to the executor's scan.
     */
    public void startWifiDirectExecutor(boolean isReconnect) {
        if (PXCForCar.supportWifiDirectFunc() && WifiDirectUtil.isEnable()) {
            L.d(TAG, "startWifiDirectExecutor");
            mWifiDirectExecutor.startBackgroundScan(isReconnect);
        } else {
            L.d(TAG, "not support wifi direct");
        }
    }

    /**
     * Runs with no support check and leaves the receiver registered. It is called from
     * onPxcConnected and from the handler's stopWifiDirectExecutor event.
     */
    public void stopWifiDirectExecutor() {
        mWifiDirectExecutor.stopBackgroundScan();
        L.i(TAG, "stop wifi direct executor scan");
    }

    public void startUIScan() {
        mWifiDirectExecutor.startUIScan();
    }

    public void resetExecutorState() {
        mWifiDirectExecutor.reset();
    }

    /**
     * Delivers to whichever listener is pending when called, and may deliver to null.
     */
    private void handleError(int error, @StringRes int msgResId) {
        handleError(error, msgResId, this.resultListener);
    }

    /**
     * Posts to the main thread and resolves the message there, falling back to "UNKNOWN" if the
     * lookup throws. The identity check keeps a rejected newer call from dropping an older pending
     * listener. Example: l1 is pending and connectDevice(url, l2) hits the PXC-connecting check;
     * l2 receives 100011, and resultListener stays l1 because l1 != l2.
     */
    private void handleError(int error, @StringRes int msgResId, OnConnectResultListener l) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            String msg;
            try {
                msg = MainApplication.getInstance().getString(msgResId);
            } catch (Exception e) {
                L.e(TAG, e);
                msg = "UNKNOWN";
            }
            L.d(TAG, "handleError error = " + error + ", message = " + msg);
            if (l != null) l.onError(error, msg);
            if (this.resultListener == l) this.resultListener = null; // 释放监听器对象
        });
    }

    /**
     * Always releases the listener after notifying it, even when it was already null.
     */
    private void handleSuccess() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            L.d(TAG, "handleSuccess ");
            if (this.resultListener != null) {
                this.resultListener.onConnectSuccess();
            }
            this.resultListener = null; // 释放监听器对象
        });
    }

    /**
     * A single shared instance, so removeExecuteDelay can cancel it by identity. Each QR search
     * re-arms it, and a device connect or PXC success cancels it.
     */
    private final DelayRunnable timeoutRunnable = new DelayRunnable();

    /**
     * Looks up the helper through getInstance each time it runs, so after destroy it acts on the
     * current singleton. If PXC is connecting, it does nothing. If the Wi-Fi Direct link is up, it
     * reports 100008, cancels the mirror timeout and restarts MDNS discovery. Otherwise it posts
     * handleResult(null), which ends in handleErrorForPermission.
     */
    private static class DelayRunnable implements Runnable {
        @Override
        public void run() {
            L.d(TAG, "wait time out runnable run");
            if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
                L.d(TAG, "skip run timeout when ec connected");
            } else if (WifiDirectService.mWifiDirectConnected) {
                L.d(TAG, "skip run timeout when mWifiDirectConnected");
                WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).handleError(
                        SCAN_ERROR_QR_RESULT_CONNECTED, R.string.wifi_p2p_error_100008);
                WifiDirectHandler.getInstance(MainApplication.getInstance()).removeMirrorTimeoutRunnable();
                CBThreadPoolExecutor.getThreadPoolExecutor().execute(new RunnableWithName("startDiscovery_Home") {
                    @Override
                    public void run() {
                        MDNSClient.getInstance().startDiscovery();
                    }
                });
            } else {
                CBThreadPoolExecutor.runOnMainThread(() -> WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).handleResult(null));
            }
        }
    }

    /**
     * A timeout of 0 selects the 20 second default in findWifiP2pDeviceObject.
     */
    public void connectDevice(String url, OnConnectResultListener l) {
        connectDevice(url, l, 0);
    }

    /**
     * Set only after every check has passed, so a rejected scan can be retried at once. An
     * accepted call is followed by a silent drop of any call within 1000 ms, and the listener is
     * never called. Example: accepted at t=5000, next call at t=5800, 800 < 1000, so it returns.
     */
    private long lastConnectUrlTime = 0;

    /**
     * Every rejection passes l explicitly, so the pending resultListener is neither replaced nor
     * notified. timeout is in seconds.
     */
    public void connectDevice(String url, OnConnectResultListener l, int timeout) {
        L.d(TAG, "connectDevice() qrUrl = " + url + ", resultListener:" + l + ", timeout:" + timeout);
        if (System.currentTimeMillis() - lastConnectUrlTime < 1000) {
            L.d(TAG, "fast connect qrUrl return !!");
            return;
        }
        // 1. pxc是否处于正在连接的状态
        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
            handleError(CONNECT_ERROR_CONNECTING, R.string.wifi_p2p_error_100011, l);  // 正在配对中
            return;
        }
        // 2. 二维码解析错误，其实size为0 也有可能解析错误
        mQrResult = QrResult.parseResult(url);
        if (mQrResult == null || mQrResult.getName() == null || mQrResult.getName().length() == 0) {
            handleError(SCAN_ERROR_WRONG_QR, R.string.wifi_p2p_error_100002, l);
            return;
        }
        // 3. iOS的二维码
        if (mQrResult.isIOSQr()) {
            handleError(SCAN_ERROR_HINT_IOS, R.string.wifi_p2p_error_100001, l);
            return;
        }
        // 4. 判断是否支持5g
        if (!WifiDirectUtil.isEnable()) {
            handleError(SCAN_ERROR_HINT_5G, R.string.wifi_p2p_error_100003, l);
            return;
        }
        // 5. 判断热点是否打开
        if (WifiUtls.isWifiApOpen(MainApplication.getInstance())) {
            handleError(SCAN_ERROR_HINT_AP, R.string.wifi_p2p_error_100004, l);
            return;
        }
        // 6. 判断WLAN功能是否开启
        if (!WifiUtls.isWifiEnabled(MainApplication.getInstance())) {
            handleError(SCAN_ERROR_WLAN_CLOSED, R.string.wifi_p2p_error_100012, l);
            return;
        }
        // 7. 判断是否有位置权限
        // 7.1 如果android 13（含以上）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && MainApplication.getInstance().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainApplication.getInstance(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                handleError(SCAN_ERROR_NEARBY_WIFI_DEVICES, R.string.wifi_p2p_error_100013, l);
                return;
            }
        } else { // 7.2 如果android 12或以下
            if (!LocationUtils.hasLocationPermission(MainApplication.getInstance())) {
                handleError(SCAN_ERROR_LOCATION, R.string.wifi_p2p_error_100005, l);
                return;
            }
            // 8. 判断GPS是否打开
            if (!LocationUtils.isLocationEnabled(MainApplication.getInstance())) {
                handleError(SCAN_ERROR_GPS, R.string.wifi_p2p_error_100006, l);
                return;
            }
        }
        // 9. 走到这里可以尝试连接了
        lastConnectUrlTime = System.currentTimeMillis();
        this.resultListener = l;
        mDeviceName = mQrResult.getName();

        MDNSClient.getInstance().clearRefuseList();
        MDNSClient.getInstance().clearCarExitRefuseList();
        ClientVerify.clearRefuseList();
        if ((l instanceof OnQrConnectResultListener) && !((OnQrConnectResultListener) l).showPairDialog()) {
            ClientVerify.setCarHUName(mDeviceName);
        }

        findWifiP2pDeviceObject(mDeviceName, timeout);
    }

    /**
     * Shows the connecting dialog only when the handler is connecting, PXC is not, and the pending
     * listener is an OnQrConnectResultListener whose showLoadingDialog returns true. Plain
     * OnConnectResultListener callers never trigger it.
     */
    public void showLoadingIfInUrlConnecting() {
        Application context = MainApplication.getInstance();
        WifiDirectHandler handler = WifiDirectHandler.getInstance(context);
        L.d(TAG, "showLoadingIfInUrlConnecting isConnecting = " + handler.isConnecting());
        if (handler.isConnecting() && !PXCService.getInstance(context).getPXCForCar().isConnecting()) {
            if ((this.resultListener instanceof OnQrConnectResultListener) && ((OnQrConnectResultListener) this.resultListener).showLoadingDialog()) {
                WifiDirectCallBack callBack = this.callBack;
                if (callBack != null) callBack.showConnectingDialog();
            }
        }
    }

    /**
     * A debounce separate from the URL path, stamped after the null and PXC checks pass.
     */
    private long lastConnectDeviceTime = 0;

    /**
     * Skips scanning because the WifiP2pDevice is already known. It cancels any QR timeout still
     * pending, so this attempt is not also failed by it, and goes straight to handleResult. A null
     * device, inner device or deviceName reports 100010.
     */
    public void connectDevice(WifiDirectDevice device, OnConnectResultListener l) {
        if (System.currentTimeMillis() - lastConnectDeviceTime < 1000) {
            L.d(TAG, "fast connect device return !!");
            return;
        }

        if (device == null || device.getWifiP2pDevice() == null || device.getWifiP2pDevice().deviceName == null) {
            L.d(TAG, "connectDevice return device = " + device);
            handleError(CONNECT_ERROR_OTHER, R.string.wifi_p2p_error_100010, l);
            return;
        }

        // 1. pxc是否处于正在连接的状态
        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
            L.d(TAG, "connectDevice but isConnecting ");
            handleError(CONNECT_ERROR_CONNECTING, R.string.wifi_p2p_error_100011, l);  // 正在配对中
            return;
        }
        L.d(TAG, "connectDevice() device:" + device + ", resultListener:" + l);
        lastConnectDeviceTime = System.currentTimeMillis();
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(timeoutRunnable);
        this.resultListener = l;
        mDeviceName = device.getWifiP2pDevice().deviceName;
        handleResult(device.getWifiP2pDevice());
    }

    // 连接Pxc
    public void connectPxc(WifiP2pInfo info, WifiP2pGroup group) {
        WiFiDirectReceiver.handleConnectionInfo(info, group);
    }

    /**
     * Order of steps: drop any existing link, call onStart, make sure the receiver is registered,
     * record the name, clear the saved MAC address, set mAutoConnect, start the UI scan, then arm
     * the timeout. The timeout is converted from seconds: 15 gives 15000 ms, and 0 or a negative
     * value gives 20000 ms. Removing before scheduling keeps only one timeout pending.
     */
    private void findWifiP2pDeviceObject(String deviceName, int timeout) {
        Application context = MainApplication.getInstance();
        L.d(TAG, "findWifiP2pDeviceObject: " + deviceName + ", timeout: " + timeout);
        if (WifiDirectService.mWifiDirectConnected) {
            L.d(TAG, "wifi direct is connected, disconnect it");
            WifiDirectService.disconnect(MainApplication.getInstance());
        }
        if (this.resultListener != null) this.resultListener.onStart();
        if (!isRegister) {
            mWifiDirectReceiver.register("findWifiP2pDeviceObject");
            isRegister = true;
        }
        mCloudSavedName = deviceName;
        L.d(TAG, "set auto connect flag true from WifiDirectConnectHelper.findWifiP2pDeviceObject");
        WifiDirectService.removeSavedMacAddress(context);
        WifiDirectService.mAutoConnect = true;
        startUIScan();
        int time = (timeout > 0 ? timeout * 1000 : 20 * 1000);
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(timeoutRunnable);
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(timeoutRunnable, time);
    }

    /**
     * End of a successful attempt: clears the QR result, stops the executor scan, cancels the
     * timeout and notifies the listener on the main thread.
     */
    public void onPxcConnected() {
        mQrResult = null;  // 释放二维码对象
        stopWifiDirectExecutor();
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(timeoutRunnable);
        handleSuccess();
    }

    /**
     * null means the target was not found, which in the shown code happens only on the timeout
     * path, since the device path rejects a null device earlier.
     */
    private void handleResult(WifiP2pDevice wifiP2pDevice) {
        L.d(TAG, "handleResult() device:" + wifiP2pDevice);
        if (wifiP2pDevice == null) {  // 判断是否为空
            L.d(TAG, mDeviceName + " not in device list");
            handleErrorForPermission();
        } else {
            L.d(TAG, wifiP2pDevice.deviceName + " in device list, status:" + WifiDirectService.formatStatus(wifiP2pDevice.status));
            connectDevice(wifiP2pDevice);
        }
    }

    /**
     * If the scanner reports that peer discovery succeeded, the generic 100007 is reported.
     * Otherwise permissions are checked again to give a more specific code. Example: on Android 12
     * with discovery failed, location permission held and location off, this reports 100006.
     */
    private void handleErrorForPermission() {
        Application context = MainApplication.getInstance();
        WifiDirectScanner scanner = WifiDirectScanner.getInstance(context);
        if (scanner.getDiscoverPeersResult()) { // 默认错误
            handleError(SCAN_ERROR_RESTART, R.string.wifi_p2p_error_100007);
        } else { // 需要检查是否有权限
            // 7.1 如果android 13（含以上）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && MainApplication.getInstance().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(MainApplication.getInstance(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                    handleError(SCAN_ERROR_NEARBY_WIFI_DEVICES, R.string.wifi_p2p_error_100013, resultListener);
                } else {
                    handleError(SCAN_ERROR_RESTART, R.string.wifi_p2p_error_100007);
                }
            } else { // 7.2 如果android 12（含以下）
                if (!LocationUtils.hasLocationPermission(context)) {
                    handleError(SCAN_ERROR_LOCATION, R.string.wifi_p2p_error_100005);
                    return;
                }
                // 8. 判断GPS是否打开
                if (!LocationUtils.isLocationEnabled(context)) {
                    handleError(SCAN_ERROR_GPS, R.string.wifi_p2p_error_100006);
                    return;
                }
                handleError(SCAN_ERROR_RESTART, R.string.wifi_p2p_error_100007);
            }
        }
    }

    /**
     * A device already CONNECTED while the link flag is set reports 100008. If another link is up,
     * it is disconnected and the connect is posted 100 ms later instead of running right away. If
     * the handler is already connecting, the request is dropped here and nothing is reported.
     */
    private void connectDevice(WifiP2pDevice device) {
        Context context = MainApplication.getInstance();
        if (device.status == WifiP2pDevice.CONNECTED && WifiDirectService.mWifiDirectConnected) {
            handleError(SCAN_ERROR_QR_RESULT_CONNECTED, R.string.wifi_p2p_error_100008);
            return;
        }
        WifiDirectHandler handler = WifiDirectHandler.getInstance(context);
        if (WifiDirectService.mWifiDirectConnected) {
            L.d(TAG, "other device is connected, disconnect it");
            WifiDirectService.disconnect(context);
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> handler.connectToDevice(context, device, false), 100);
        } else {
            if (handler.isConnecting()) {
                L.d(TAG, "current is doing connecting");
            } else {
                handler.connectToDevice(context, device, false);
            }
        }
    }

    /**
     * Keeps a list of started activities. Each start calls helper.onResume once init has run, and
     * the stop of the last activity calls helper.onPause. isInit is read from the current
     * singleton, not from the stored helper.
     */
    private static class WifiDirectLifeCycle implements Application.ActivityLifecycleCallbacks {

        private final List<Activity> mActivityStartStack = new ArrayList<>();
        private final WifiDirectConnectHelper helper;

        public WifiDirectLifeCycle(WifiDirectConnectHelper helper) {
            this.helper = helper;
        }

        public boolean isStart() {
            return mActivityStartStack.size() > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Every start calls onResume, not just the first. Repeated receiver registration is
            // prevented by isRegister inside onResume.
            mActivityStartStack.add(activity);
            if (getInstance(activity).isInit) {
                helper.onResume();
            }
            L.d(TAG, "onActivityStarted activity = " + activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Covers activities that were already started before these callbacks were registered,
            // since they never passed through onActivityStarted.
            if (!mActivityStartStack.contains(activity)) {
                mActivityStartStack.add(activity);
                if (getInstance(activity).isInit) {
                    helper.onResume();
                }
            }
            L.d(TAG, "onActivityResumed activity = " + activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            L.d(TAG, "onActivityStopped activity = " + activity);
            // Removes one entry, then pauses only when none remain.
            mActivityStartStack.remove(activity);
            if (mActivityStartStack.size() == 0) {
                helper.onPause();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

    }

    /**
     * Set by setCallBack and read by WifiDirectHelperCallBack and showLoadingIfInUrlConnecting.
     */
    private WifiDirectCallBack callBack;

    /**
     * Installed on WifiDirectHandler by init. Most methods only forward to helper.callBack when it
     * is set. connectFailed and mMirrorTimeoutRunnableRun first report an error to the pending
     * listener, and stopWifiDirectExecutor first stops the helper's scan.
     */
    private static class WifiDirectHelperCallBack implements WifiDirectCallBack {
        private final WifiDirectConnectHelper helper;

        public WifiDirectHelperCallBack(WifiDirectConnectHelper helper) {
            this.helper = helper;
        }

        @Override
        public void connectFailed(String ecMsg) {
            L.e(TAG, "connectFailed() name:" + ecMsg);
            // The pending listener receives 100009 before the UI callback is told.
            this.helper.handleError(QR_CONNECT_FAIL, R.string.wifi_p2p_error_100009);
            if (this.helper.callBack != null) {
                this.helper.callBack.connectFailed(ecMsg);
            }
        }

        @Override
        public void dismissConnectDialog() {
            if (this.helper.callBack != null) {
                this.helper.callBack.dismissConnectDialog();
            }
        }

        @Override
        public void reconnectTimeoutRunnableRun(int type) {
            if (this.helper.callBack != null) {
                this.helper.callBack.reconnectTimeoutRunnableRun(type);
            }
        }

        @Override
        public void showConnectingDialog() {
            if (this.helper.callBack != null) {
                L.d(TAG, "showConnectingDialog callBack = " + this.helper.callBack);
                this.helper.callBack.showConnectingDialog();
            }
        }

        @Override
        public void showMirrorLoadingDialog(String text) {
            if (this.helper.callBack != null) {
                this.helper.callBack.showMirrorLoadingDialog(text);
            }
        }

        @Override
        public void mMirrorTimeoutRunnableRun() {
            // A mirror timeout reaches the pending listener as 100010.
            this.helper.handleError(CONNECT_ERROR_OTHER, R.string.wifi_p2p_error_100010);
            if (this.helper.callBack != null) {
                this.helper.callBack.mMirrorTimeoutRunnableRun();
            }
        }

        @Override
        public void dismissMirrorLoadingDialog() {
            if (this.helper.callBack != null) {
                this.helper.callBack.dismissMirrorLoadingDialog();
            }
        }

        @Override
        public void onWifiDirectChange(boolean enable) {
            if (this.helper.callBack != null) {
                this.helper.callBack.onWifiDirectChange(enable);
            }
        }

        @Override
        public void postEventBusDeviceChange() {
            if (this.helper.callBack != null) {
                this.helper.callBack.postEventBusDeviceChange();
            }
        }

        @Override
        public void stopWifiDirectExecutor() {
            this.helper.stopWifiDirectExecutor();
            if (this.helper.callBack != null) {
                this.helper.callBack.stopWifiDirectExecutor();
            }
        }

        @Override
        public void dismissSytarenDialog() {
            if (this.helper.callBack != null) {
                this.helper.callBack.dismissSytarenDialog();
            }
        }
    }

    private OnConnectStateListener mOnConnectStateListener;

    public void setOnConnectStateListener(OnConnectStateListener listener) {
        mOnConnectStateListener = listener;
        L.d(TAG, "setOnConnectStateListener: " + listener);
    }

    /**
     * Reads the listener again inside the main-thread task, so a listener cleared after posting is
     * skipped.
     */
    public void onFindDeviceWifi(String deviceName) {
        L.d(TAG, "onFindDeviceWifi: " + deviceName);
        if (mOnConnectStateListener != null) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                OnConnectStateListener listener = mOnConnectStateListener;
                if (listener != null) listener.onFindDeviceWifi(deviceName);
            });
        }
    }

    /**
     * from is used only in the log. The listener is read when the posted task runs on the main
     * thread.
     */
    public void onFindDeviceP2P(String deviceName, String from) {
        L.d(TAG, "onFindDeviceP2P: " + deviceName + " ,from=" + from);
        if (mOnConnectStateListener != null) {
            CBThreadPoolExecutor.runOnMainThread(() -> mOnConnectStateListener.onFindDeviceP2P(deviceName));
        }
    }
}
