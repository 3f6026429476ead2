/*
 * Hosts a camera scanner built on the HMS Scan Kit RemoteView and turns a scanned code into a
 * connection attempt. onActivityCreated registers for EventBus and runs a permission check whose
 * grant result reaches startScan. startScan starts wifi direct discovery, builds the scanner view,
 * and routes results through handleScanResult and handleScannedContent. A bluetooth-mode code goes
 * to handleBluetoothCheck and BleScanPresenter; other codes store deviceName, macAddress and
 * serialNumber and go through findDeviceByName, connectWifiP2pDevice and connectDevice. When the
 * device is not yet discovered, a loading dialog waits for device-list events, with a 20 second
 * timeout; scanState decides whether discovery keeps being restarted meanwhile.
 */
package net.fennora.sytaren.qr;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ble_net.BleNetHelper;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.common.base.WifiDirectDevice;
import net.fennora.sytaren.common.base.WifiDirectHandler;
import net.fennora.sytaren.common.base.WifiDirectScanner;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.base.WifiDirectUtil;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingDialog;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.inter.OnQrScanExecuteListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.fragment.WifiDirectErrorFragment;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.system.fragment.personal.HUDMainFragment;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BleConnectHelper;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LocationUtils;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.PermissionUtils;
import net.fennora.sytaren.utils.QrScanUtils;
import net.fennora.sytaren.utils.WifiUtls;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HWQrFragment extends BaseFragment {
    private static final String TAG = "HWQrFragment";
    /**
     * One instance per fragment, created in every constructor so onDestroy and startScan can
     * always cancel or reschedule the same object.
     */
    private final DiscoverRunnable discoverRunnable;
    /**
     * Stays null until the first granted startScan calls initScanView2, so every lifecycle
     * forwarder checks it before use.
     */
    private RemoteView remoteView;
    /**
     * Target device name, from the constructor or from the scanned "name" field; startScan clears
     * it, and a null value makes device-list events do nothing.
     */
    private String deviceName;
    /**
     * Fallback wifi direct address, used to build a device by hand when the name is not found in
     * the discovered list.
     */
    private String macAddress;
    private String serialNumber;// passed to ClientVerify as car UUID
    /**
     * Shown only by findDeviceByName while it waits for the target to appear; dismissed on match,
     * on timeout and in onDestroy.
     */
    private MirrorLoadingDialog loadingDialog;
    /**
     * Checked and requested by request2QrFragment before the fragment is added.
     */
    private final static String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

    private QrScanHintView scanHintView;
    private QrScanLine scanLine;
    /**
     * Format handed to the RemoteView builder; onViewCreated sets it to 0 when the arguments ask
     * for anything other than a QR code.
     */
    private int scanType = HmsScan.QRCODE_SCAN_TYPE;
    // Scan state: 1 keeps restarting wifi direct discovery, 2 stops it (bluetooth mode)
    private static final int RESULT_RETRY = 1;
    private static final int RESULT_RESET = 2;
    /**
     * A Bundle without the key yields null here, which fails the equals check in onViewCreated and
     * sets scanType to 0.
     */
    private String scanCodeType = "SCAN_TYPE_QR_CODE";

    @Override
    public String getSelfTag() {
        // Also used as the log tag inside connectDevice.
        return "QrFragment";
    }


    /**
     * Set only by the listener constructor; receives either the raw scanned text or a map of URL
     * query parameters, and is cleared in onDestroy.
     */
    private OnQrScanExecuteListener scanListener;
    /**
     * Matches strings made only of digits, such as "123456"; handleScanResult treats those as bad
     * reads and ignores them.
     */
    private static final Pattern numericPattern = Pattern.compile("[0-9]*");
    /**
     * Read by DiscoverRunnable on every run; handleScannedContent switches it to RESULT_RESET for
     * bluetooth mode and back to RESULT_RETRY otherwise.
     */
    private int scanState = RESULT_RETRY;
    private ViewGroup scanContainer;
    /**
     * Scan window in screen pixels, computed once in initScanView2 and reapplied to the scan line
     * on every onStart.
     */
    private Rect centerRect;

    /**
     * With a non-empty MAC, onViewCreated posts a lookup by this name straight away.
     */
    public HWQrFragment(String deviceName, String macAddress) {
        this.deviceName = deviceName;
        this.macAddress = macAddress;
        discoverRunnable = new DiscoverRunnable(this);
    }

    public HWQrFragment(OnQrScanExecuteListener scanListener) {
        this.scanListener = scanListener;
        discoverRunnable = new DiscoverRunnable(this);
    }

    public HWQrFragment() {
        discoverRunnable = new DiscoverRunnable(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        checkCameraPermission();
    }


    /**
     * Restarts wifi direct discovery once a second while discovery reports stopped and the
     * fragment is in RESULT_RETRY. When any condition fails, the run does not reschedule itself,
     * so the chain ends until startScan starts it again.
     */
    private static final class DiscoverRunnable implements Runnable {

        private final WeakReference<HWQrFragment> fragmentRef;
        /**
         * startScan calls reset before the first scheduling, so a scan session gets at most 10
         * runs.
         */
        private int retryCount = 5;

        public DiscoverRunnable(HWQrFragment qrFragment) {
            fragmentRef = new WeakReference<>(qrFragment);
        }

        /**
         * Sets the budget to 10 runs.
         */
        public void reset() {
            retryCount = 10;
        }

        @Override
        public void run() {
            // A null referent means the fragment has been collected; the run returns without
            // rescheduling.
            final HWQrFragment qrFragment = fragmentRef.get();
            if (qrFragment == null) {
                L.e(TAG, "destroyed fragment");
                return;
            }

            // The post-decrement runs first on every call, so even runs that find discovery active
            // use up the budget. With 10 left, the tenth run sees 1 and still restarts; the next
            // sees 0 and stops.
            if (retryCount-- > 0 && WifiDirectService.mDiscoverStateStopped
                    && qrFragment.scanState == RESULT_RETRY) {
                L.d(TAG, "reStartScanner");
                // Removing before re-adding keeps a single pending copy in the executor.
                CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(this);
                WifiDirectScanner.getInstance(MainApplication.getInstance()).startScanner(false);
                CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this, 1000);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_ENABLE_BT == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (pendingAction != null) {
                    pendingAction.run();
                }
            } else {
                finish();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_hw_qr, container, false);
    }

    @Override
    public void onDestroy() {
        WifiDirectConnectHelper.getInstance(getContext()).resetExecutorState();
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(timeoutRunnable);
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(discoverRunnable);
        blePresenter.onDestroy();
        if (remoteView != null) {
            remoteView.onDestroy();
            L.d(TAG, "vScanView.onDestroy()");
        }
        dismissLoadingDialog();
        super.onDestroy();
        unregisterEventBus();
        this.scanListener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String string) {
        // wifiDirect device list update
        if (TextUtils.equals(string, "wifi_direct_device_change")) {
            if (deviceName == null) {
                return;
            }
            L.d(TAG, "onEventMainThread:" + string);
            this.findDeviceByName(false);
        }
    }

    @Override
    public void onStart() {
        if (remoteView != null) {
            remoteView.onStart();
            scanLine.setRect(centerRect);
            L.d(TAG, "vScanView.onStart()");
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (remoteView != null) {
            remoteView.onStop();
            L.d(TAG, "vScanView.onStop()");
        }
        super.onStop();
    }

    private ViewGroup titleBar;
    private TextView titleView;
    private ImageView backButton;

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        View v = getView();
        if (v != null) {
            v.setBackgroundColor(theme.color(R.color.C_Main_BG));
        }
        titleBar.setBackgroundColor(theme.color(R.color.C_Main_BG));
        titleView.setTextColor(theme.color(R.color.C_Text_Main));
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scanContainer = view.findViewById(R.id.rim);
        titleView = view.findViewById(R.id.tv_title);
        titleBar = view.findViewById(R.id.rl_title);
        scanHintView = view.findViewById(R.id.qr_scan_hint);
        scanLine = view.findViewById(R.id.qr_scan_line);

        backButton = view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                HWQrFragment.this.finish();
            }
        });
        // Starts with the dark-theme back icon; onThemeChanged later replaces it with the current
        // theme's selector.
        backButton.setImageDrawable(ThemeManager.get().forceGetDarkTheme()
                .drawable(mActivity, R.drawable.theme_ivi_common_title_ic_back));
        // Posting defers the lookup until the view's message queue runs, after the current
        // lifecycle pass.
        if (macAddress != null && !macAddress.isEmpty()) {
            titleView.post(() -> findDeviceByName(true));
        }

        if (getArguments() != null) {
            scanCodeType = getArguments().getString("KEY_SCAN_CODE_TYPE");
            if (TextUtils.equals(scanCodeType, "SCAN_TYPE_QR_CODE")) {
                scanType = HmsScan.QRCODE_SCAN_TYPE;
            } else {
                scanType = 0;
            }
        }
        // Created once per instance; onActivityResult and handleBluetoothCheck depend on it being
        // set here.
        if (blePresenter == null) {
            blePresenter = new BleScanPresenter(mActivity);
        }


    }

    private BleScanPresenter blePresenter;

    /**
     * Work waiting for the user to enable bluetooth; onActivityResult runs it on success.
     */
    private Runnable pendingAction;


    /**
     * Logs every result, then acts only on the first non-null entry. Digit-only text is ignored.
     * Text containing the fixed marker, or any of three product configs, closes the fragment and
     * goes raw to the listener. Anything else is handled as connection content.
     */
    private void handleScanResult(HmsScan[] scans) {
        try {
            if (scans == null) {
                L.e(TAG, "onScanResult is null");
            } else {
                for (int index = 0; index < scans.length; index++) {
                    HmsScan hmsScan = scans[index];
                    if (hmsScan == null) {
                        L.d(TAG, "result is null index: " + index);
                    } else {
                        L.d(TAG, "result: " + hmsScan.getOriginalValue());
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        String scanValue;
        if (null != scans && scans.length > 0 && null != scans[0]) {
            scanValue = scans[0].getOriginalValue();
            if (scanValue != null && scanValue.length() > 0) {
                if (numericPattern.matcher(scanValue).matches()) {
                    L.d(TAG, "scan result error, rescan");
                } else if (scanValue.contains("rom.mideto.lo") || Config.isMotorGy() || Config.isMotoOrEasyRide()) {
                    finish();
                    if (scanListener != null) {
                        scanListener.onScanCallBack(scanValue);
                    }
                } else {
                    // Connection handling starts first; for the isMoto config the listener also
                    // receives the URL query as a map.
                    this.handleScannedContent(scanValue);
                    if (Config.isMoto() && scanListener != null) {
                        Map<String, String> map = new HashMap<>();
                        try {
                            URL url = new URL(scanValue);
                            String query = url.getQuery();
                            String[] params = query.split("&");
                            for (String param : params) {
                                int idx = param.indexOf("=");
                                if (idx != -1) {
                                    String key = param.substring(0, idx);
                                    String value = URLDecoder.decode(param.substring(idx + 1), "UTF-8");
                                    if (value != null) {
                                        map.put(key, value);
                                    }
                                }
                            }
                            L.d(TAG, "params parse result:" + map);
                        } catch (Exception e) {
                            L.e(TAG, e);
                        }


                        scanListener.onScanCallBack(map);
                    }
                }
            }

        }
    }

    /**
     * Receives the permission result from PermissionCheck. On a grant, it restarts discovery with
     * a fresh retry budget and clears the previous target so stale name or MAC values cannot be
     * matched. It builds the scanner view only the first time.
     */
    private void startScan(boolean requestSuccess) {
        if (requestSuccess && isAdded()) {
            discoverRunnable.reset();
            WifiDirectScanner.getInstance(MainApplication.getInstance()).startScanner(false);
            CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(discoverRunnable);
            // The first retry check runs one second after the direct startScanner call.
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(discoverRunnable, 1000);
            deviceName = null;
            macAddress = null;
            serialNumber = null;
            if (remoteView == null) {
                initScanView2();
                onStart();
            }
        }
    }

    /**
     * WifiDirectErrorFragment receives a single boolean flag. Keys used in this class are
     * "scannedINVALID", "scannedIOS" and "connected".
     */
    private Bundle buildResultBundle(String key, boolean val) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(key, val);
        return bundle;
    }

    private void checkCameraPermission() {
        // Code 9 selects the check inside PermissionCheck; startScan receives whether it was
        // allowed.
        PermissionCheck.startCheckPermission(9, this::startScan);
    }

    /**
     * Picks the dialog type by product config; its enter button opens the app's permission
     * settings. Nothing is shown if the factory returns null.
     */
    private static void showPermissionDialog(final int title, int tips) {
        BaseDialog dialog;
        if (Config.isMotoOrEasyRide()) {
            dialog = VirtualDialogFactory.create(StandardDialog.class);
        } else {
            dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
        }

        if (dialog != null) {
            dialog.setTitle(title);
            dialog.setContent(tips);
            dialog.setEnterText(R.string.to_setting);
            dialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    PermissionUtils.startAppPermissionDefault(MainApplication.getInstance());
                }
            });
            dialog.show();
        }
    }

    private static final int REQUEST_ENABLE_BT = 10031;


    /**
     * Fires 20 s after findDeviceByName shows its dialog, unless a match or a dialog dismissal
     * cancels it first. It stops listening for list changes and falls back to
     * connectWifiP2pDevice(null), which builds the device from the MAC.
     */
    private final Runnable timeoutRunnable = () -> CBThreadPoolExecutor.runOnMainThread(() -> {
        L.d(TAG, "wait time out runnable run");
        unregisterEventBus();
        dismissLoadingDialog();
        connectWifiP2pDevice(null);
    });

    /**
     * isAllow comes from permission check 12. The task pauses the scanner and hands the text to
     * BleScanPresenter. URLs accepted by isFordUrl are first checked for a bluetooth bond; other
     * texts first need the adapter enabled.
     */
    private void handleBluetoothCheck(final String scanText, boolean isAllow) {
        if (isAllow) {
            Runnable task = () -> {
                BleNetHelper.get().setIsScanBle(true);
                if (remoteView != null) {
                    remoteView.pauseContinuouslyScan();
                }
                if (scanLine != null) {
                    scanLine.pause();
                }
                blePresenter.connectByBleNet(scanText);
            };
            Map<String, String> params = QrScanUtils.parseResult(scanText);
            if (QrScanUtils.isFordUrl(scanText)) {
                // The "bm" parameter has the "_ftpair" suffix removed before the bond lookup, so
                // "X_ftpair" becomes "X".
                String bm = params.get("bm");
                if (!TextUtils.isEmpty(bm)) {
                    bm = bm.replace("_ftpair", "");
                }
                int state = BluetoothUtil.getBondState(bm);
                L.d(TAG, "ft bluetooth state = " + state);
                // Only a state other than -1 and other than bonded blocks the task. The user gets
                // a dialog whose button opens bluetooth settings, and the scanner closes.
                if (state != -1 && state != BluetoothDevice.BOND_BONDED) {
                    MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                    if (dialog != null) {
                        dialog.setContent(R.string.ec_please_connect_bluetooth_first);
                        dialog.setEnterText(R.string.to_setting);
                        dialog.setActionListener(new StandardDialog.OnActionListener() {
                            @Override
                            public void onEnterClick() {
                                ActivityBridge.getImpl().toSettingBluetooth(HWQrFragment.this);
                            }
                        });
                        dialog.show();
                    }
                    finish();
                } else {
                    task.run();
                }
            } else {
                // A disabled adapter triggers the system enable request. The task waits in
                // pendingAction until onActivityResult reports the outcome.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!bluetoothAdapter.isEnabled()) {
                    // 请求打开 Bluetooth
                    pendingAction = task;
                    Intent requestBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(requestBluetoothIntent, REQUEST_ENABLE_BT);
                } else {
                    task.run();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * @param text scanned result
     */
    private void handleScannedContent(String text) {
        if (text.length() <= 0) {
            return;
        }

        try {
            Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200L);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }

        QrScanUtils.calculationType(text, (map, type) -> {
            Bundle bundle;
            String action = map.get("action");
            String name = map.get("name");
            String mac = map.get("mac");
            String ssid = map.get("ssid");
            String pwd = map.get("pwd");
            String sn = map.get("sn");
            if (action == null || action.length() <= 0) {
                showErrorFragment(buildResultBundle("scannedINVALID", true));
                return;
            }
            switch (type) {
                // Bluetooth mode: drops the saved AP info and any wifi direct link. Switching to
                // RESULT_RESET makes the next DiscoverRunnable run end its chain before the
                // permission check.
                case 7:
                    BleNetHelper.get().clearPreApInfo();
                    WifiDirectService.disconnect(MainApplication.getInstance());//Ble mode resetConnect release wifi connection
                    scanState = RESULT_RESET;
                    PermissionCheck.startCheckPermission(12, (boolean isAllow) -> handleBluetoothCheck(text, isAllow));
                    break;
                case 6:
                    ActivityBridge.getImpl().replaceFragment(new HUDMainFragment());
                    break;
                // Wifi-direct path. For a "wifi" action, a code with ssid and pwd but no name goes
                // to the "scannedIOS" page. A numeric action is an app id: a positive id that
                // supports neither AP internet access nor P2P is rejected. Ids of 0 or below, and
                // non-numeric actions other than "wifi", pass through.
                default:
                    scanState = RESULT_RETRY;
                    if (action.equalsIgnoreCase("wifi")) {
                        if (null == name || name.length() <= 0) {
                            if (ssid != null && ssid.length() > 0) {
                                if (pwd != null && pwd.length() > 0) {
                                    bundle = buildResultBundle("scannedIOS", true);
                                    showErrorFragment(bundle);
                                    return;
                                }
                            }
                        }
                    } else {
                        try {
                            int appid = Integer.parseInt(action);
                            boolean canConnect = (appid > 0 && ECP_C2P_CLIENT_INFO.supportApModeAccessInternet(appid)) || ECP_C2P_CLIENT_INFO.supportWifiP2pMode(appid);
                            if (appid > 0 && !canConnect) {
                                bundle = buildResultBundle("scannedINVALID", true);
                                showErrorFragment(bundle);
                                return;
                            }
                        } catch (NumberFormatException error) {
                            L.e(TAG, "convert action error action: " + action);
                        }
                    }
                    // An empty name sends the user to the help page. An open hotspot shows
                    // "connected"=false. Otherwise BLE state is cleared and the name is looked up
                    // with a waiting dialog.
                    deviceName = name;
                    macAddress = mac;
                    serialNumber = sn;
                    if (deviceName == null || deviceName.length() <= 0) {
                        finish();
                        ActivityBridge.getImpl().toEasyHelpFragment(0, mActivity.getString(R.string.user_help));
                    } else {
                        boolean wifiApOpen = WifiUtls.isWifiApOpen(this.getContext());
                        if (!wifiApOpen) {
                            L.d(TAG, "device name is:" + deviceName);
                            BleNetHelper.get().setIsScanBle(false);
                            BleConnectHelper.get().clearPairInfo();
                            this.findDeviceByName(true);
                        } else {
                            bundle = buildResultBundle("connected", false);
                            this.showErrorFragment(bundle);
                        }
                    }

            }
        });
    }

    /**
     * Saves the serial and name for ClientVerify, then covers three cases. If already linked to a
     * device of the same name, mDNS discovery is restarted and the connecting view shown. If not
     * linked, or the device is not CONNECTED, a connect is started, reconnected or reused. If
     * linked and the device reports CONNECTED under another name, the "connected"=true page is
     * shown.
     */
    private void connectDevice(WifiP2pDevice device) {
        if (mActivity == null) {
            L.w(TAG, "mActivity is null");
            return;
        }
        if (serialNumber != null && serialNumber.length() > 0) {
            ClientVerify.setCarUUID(serialNumber);
        }
        if (deviceName != null && deviceName.length() > 0) {
            ClientVerify.setCarHUName(deviceName);
        }

        if (WifiDirectService.mWifiDirectConnected && device.deviceName.equals(WifiDirectService.mConnectedName)) {
            L.e(TAG, "return because connected " + device);
            //recovery
            CBThreadPoolExecutor.getThreadPoolExecutor()
                    .execute(() -> {
                        MDNSClient.getInstance().stop();
                        MDNSClient.getInstance().startDiscovery();
                    });
            WifiDirectHandler.getInstance(mActivity).showEcConnecting(device.deviceAddress);
            this.finish();
        } else {
            Bundle bundle;
            if (device.status != WifiP2pDevice.CONNECTED || !WifiDirectService.mWifiDirectConnected) {
                // Another device holds the link: it is dropped and the connect is retried 100 ms
                // later, giving the disconnect a head start.
                if (WifiDirectService.mWifiDirectConnected) {
                    L.d(TAG, "other device is connected, disconnect it");
                    WifiDirectService.disconnect(mActivity);
                    WifiDirectHandler.getInstance(mActivity).dismissMirrorLoadingDialog();

                    CBThreadPoolExecutor.getThreadPoolExecutor()
                            .executeDelay(() -> WifiDirectHandler.getInstance(mActivity).connectToDevice(mActivity, device, true)
                                    , 100);
                } else {
                    WifiDirectHandler instance = WifiDirectHandler.getInstance(mActivity);
                    WifiDirectHandler.getInstance(mActivity).dismissMirrorLoadingDialog();
                    // An attempt already in progress is shown again instead of starting a second
                    // one.
                    if (instance.isConnecting()) {
                        L.d(getSelfTag(), "current is doing connecting");
                        instance.showConnectingDialog(mActivity);
                    } else {
                        instance.connectToDevice(mActivity, device, true);
                    }
                }

                this.finish();
            } else {
                bundle = buildResultBundle("connected", true);
                this.showErrorFragment(bundle);
            }

        }
    }

    /**
     * Compares names exactly against the scanner's current list. A match stops event updates,
     * cancels the timeout, closes the dialog and connects. With no match, a showDialog call pauses
     * scanning and waits behind a loading dialog; event-driven calls pass false and only retry the
     * match.
     */
    private void findDeviceByName(boolean showDialog) {
        for (WifiDirectDevice device : WifiDirectScanner.getInstance(MainApplication.getInstance()).getDeviceList()) {
            if (TextUtils.equals(device.getName(), deviceName)) {
                L.d(TAG, "findWifiP2pDeviceObject match device:" + deviceName + ", showDialog:" + showDialog);
                unregisterEventBus();
                CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(timeoutRunnable);
                dismissLoadingDialog();
                connectWifiP2pDevice(device.getWifiP2pDevice());
                return;
            }
        }
        if (!showDialog) {
            return;
        }
        L.d(TAG, "show dialog and wait for device available");
        if (remoteView != null) {
            remoteView.pauseContinuouslyScan();
        }
        if (scanLine != null) {
            scanLine.pause();
        }
        this.loadingDialog = DialogFactory.createPhoneDialog(MirrorLoadingDialog.class);
        if (this.loadingDialog != null) {
            this.loadingDialog.setCanceledOnTouchOutside(false);
            this.loadingDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(int dismissType) {
                    L.d(TAG, "onDismiss() dismissType:" + dismissType);
                    // Dismiss type 2 closes the scanner and cancels the pending timeout; other
                    // dismiss types leave both alone.
                    if (dismissType == 2) {
                        HWQrFragment.this.finish();
                        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(timeoutRunnable);
                    }

                }
            });
            this.loadingDialog.show();
            // Armed only when the dialog was created, so without a dialog no timeout fallback
            // runs.
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(timeoutRunnable, 20 * 1000);
        }
    }

    private void dismissLoadingDialog() {
        // Posted to the main thread because callers include the timeout and onDestroy paths.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
            }
        });
    }

    /**
     * Checks in order: wifi direct must be enabled, then a missing device needs a saved MAC and a
     * successful peer discovery. Each failure shows "connected"=false.
     */
    private void connectWifiP2pDevice(WifiP2pDevice device) {
        if (!WifiDirectUtil.isEnable()) {
            Bundle bundle = buildResultBundle("connected", false);
            showErrorFragment(bundle);
            return;
        }
        if (device == null) {
            L.d(TAG, deviceName + " not in device list");
            if (TextUtils.isEmpty(macAddress)) {
                L.d(TAG, "macAddress is null, to error view");
                Bundle bundle = buildResultBundle("connected", false);
                showErrorFragment(bundle);
                return;
            }
            //check if discover success
            boolean result = WifiDirectScanner.getInstance(MainApplication.getInstance()).getDiscoverPeersResult();
            if (!result) {
                L.d(TAG, "discoverPeers failed, to error view");
                Bundle bundle = buildResultBundle("connected", false);
                showErrorFragment(bundle);
                return;
            }
            L.d(TAG, "new WifiP2pDevice object by mac:" + macAddress);
            // The hand-built device is marked AVAILABLE, so connectDevice takes the connect branch
            // rather than the already-connected one.
            device = new WifiP2pDevice();
            device.deviceName = deviceName;
            device.deviceAddress = macAddress;
            device.status = WifiP2pDevice.AVAILABLE;
        } else {
            L.d(TAG, device.deviceName + " in device list"
                    + ", status:" + WifiDirectService.formatStatus(device.status));
        }

        connectDevice(device);
    }


    /**
     * Runs on the main thread and only when hosted by a BaseActivity; it closes the scanner before
     * adding the error page with the given flag.
     */
    private void showErrorFragment(final Bundle bundle) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (mActivity instanceof BaseActivity) {
                HWQrFragment.this.finish();
                ActivityBridge.getImpl().addFragment(new WifiDirectErrorFragment(), bundle);
            }
        });
    }

    /**
     * Builds a square scan window 240 dp wide, centred horizontally and lifted 40 dp above centre.
     * At density 2.0 on a 1080x2340 screen, size is 480, left 300, right 780, top 1170-240-80=850
     * and bottom 1330. The four shade rectangles cover the rest of the screen, and the view is
     * added with continuous scanning off.
     */
    private void initScanView2() {
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        int width = mActivity.getResources().getDisplayMetrics().widthPixels;
        int height = mActivity.getResources().getDisplayMetrics().heightPixels;
        int size = (int) (240 * dm.density);
        centerRect = new Rect();
        centerRect.left = width / 2 - size / 2;
        centerRect.right = width / 2 + size / 2;
        centerRect.top = height / 2 - size / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                mActivity.getResources().getDisplayMetrics());
        // Bottom uses the width, so the window stays square whatever rounding gave top.
        centerRect.bottom = centerRect.top + centerRect.width();

        List<Rect> shadeRectList = new ArrayList<>();
        // Shadow area above the cropping area.
        Rect rect1 = new Rect();
        rect1.left = 0;
        rect1.top = 0;
        rect1.right = width;
        rect1.bottom = centerRect.top;
        shadeRectList.add(rect1);

        // Shadow area on the left of the cropping area.
        Rect rect2 = new Rect();
        rect2.left = 0;
        rect2.top = centerRect.top;
        rect2.right = centerRect.left;
        rect2.bottom = centerRect.bottom;
        shadeRectList.add(rect2);

        // Shadow area on the right of the cropping area.
        Rect rect3 = new Rect();
        rect3.left = centerRect.right;
        rect3.top = centerRect.top;
        rect3.right = width;
        rect3.bottom = centerRect.bottom;
        shadeRectList.add(rect3);

        // Shadow area under the cropping area.
        Rect rect4 = new Rect();
        rect4.left = 0;
        rect4.top = centerRect.bottom;
        rect4.right = width;
        rect4.bottom = height;
        shadeRectList.add(rect4);

        L.d(TAG, "initScanView() mCenterRect: " + centerRect);

        RemoteView.Builder rb = new RemoteView.Builder();
        remoteView = rb.setContext(mActivity)
                .setBoundingBox(centerRect)
                .setFormat(scanType)
                .setContinuouslyScan(false)
                .build();

        // Each decoded result reaches handleScanResult.
        remoteView.setOnResultCallback(this::handleScanResult);
        remoteView.setOnErrorCallback(errorCode -> L.e(TAG, "onError() code: " + errorCode));
        scanContainer.addView(remoteView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scanHintView.setRect(centerRect, shadeRectList, mActivity.getString(R.string.qr_scan_hint));
        // RemoteView needs onCreate before the onStart that startScan calls next.
        remoteView.onCreate(null);
        L.d(TAG, "vScanView.onCreate()");
    }


    /**
     * Guarded because several paths can reach here after the subscriber is already removed.
     */
    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            L.d(TAG, "removeEventBus");
        }
    }

    /**
     * Static, so the activity is passed in explicitly. Code 1 is the camera request and code 2 the
     * location request made by request2QrFragment. A grant re-enters request2QrFragment, which
     * moves on to the next missing permission. A denial that needs a rationale is only logged; a
     * denial without one opens the settings dialog.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // 1: camera permission request, 2: location permission request
        if (requestCode == 1 || requestCode == 2) {
            if (grantResults.length > 0 && permissions.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    HWQrFragment.request2QrFragment(activity);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                    L.d(TAG, "shouldShowRequestPermissionRationale true permission: " + permissions[0]);
                } else {
                    int title, content;
                    if (requestCode == 1) {
                        title = R.string.pemission_tips;
                        content = R.string.please_open_camera_permission;
                    } else if (requestCode == 2) {
                        title = R.string.pemission_tips;
                        content = R.string.please_open_location_permission;
                    } else {
                        return;
                    }
                    showPermissionDialog(title, content);
                }
            }
        }
    }


    public static void request2QrFragment(Context ctx) {
        request2QrFragment(ctx, null);
    }

    /**
     * Needs camera first and location second; only with both granted is a new HWQrFragment added.
     * Contexts that are not a BaseActivity do nothing.
     */
    public static void request2QrFragment(Context ctx, OnQrScanExecuteListener scanListener) {
        if (ctx instanceof BaseActivity) {
            BaseActivity activity = ((BaseActivity) ctx);
            if (PermissionCheck.checkPermissionGrant(cameraPermissions)) {
                if (LocationUtils.hasLocationPermission(ctx)) {
                    ActivityBridge.getImpl().addFragment(new HWQrFragment());
                } else {
                    L.w(TAG, "location permission not granted");
                    ActivityCompat.requestPermissions(activity, LocationUtils.LOCATION_PERMISSION, 2);
                }
            } else {
                L.w(TAG, "location permission not granted");
                ActivityCompat.requestPermissions(activity, cameraPermissions, 1);
            }
        }

    }

}
