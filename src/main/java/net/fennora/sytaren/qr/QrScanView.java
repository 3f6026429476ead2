/*
 * Hosts a camera QR scanner inside a layout and turns a scanned code into a Wi-Fi Direct
 * connection attempt. The owner calls onActivityCreated, which registers with EventBus and, once
 * permissions pass, builds the scan kit's RemoteView around a centred frame and starts it;
 * onStart, onStop and onDestroy forward the lifecycle. A result goes through handleScanResults,
 * which either hands the raw text and parsed query to an execute listener or stores the name, mac
 * and sn parameters in shared fields. findAndConnectDevice then looks the name up in the scanner's
 * device list, waiting up to twenty seconds for device-change events. handleP2pDevice and
 * connectDevice then open the connection or show an error fragment, while the static
 * request2QrFragment and onRequestPermissionsResult chain the camera and location permission
 * requests before the scanning fragment opens.
 */
package net.fennora.sytaren.qr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.base.MainApplication;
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
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LocationUtils;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.PermissionUtils;
import net.fennora.sytaren.utils.WifiUtls;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QrScanView extends LinearLayout {
    public static final int DEFAULT_FLAG = 0;
    private static final String TAG = "QrScanView";
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    /**
     * matches() tests the whole string, so "12345" matches but "a1" does not; the empty string
     * also matches, which handleScanResults avoids by checking the length first.
     */
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("[0-9]*");
    private Activity activity;
    private OnScanActionListener actionListener;
    private Bundle bundle;
    /**
     * Handed to RemoteView.Builder.setFormat in initScanView3, so it must be settled before the
     * scanner is built.
     */
    private int scanType = HmsScan.QRCODE_SCAN_TYPE;
    private String scanCodeType = "SCAN_TYPE_QR_CODE";

    /**
     * Target of the current connection attempt: set from a scan's query parameters or from
     * setDeviceData, cleared by resetAndStartScan, and read by findAndConnectDevice, the timeout
     * path and connectDevice.
     */
    private String deviceName;
    private String macAddress;
    private String serialNumber;

    private QrScanHintView hintView;
    private QrScanLine scanLine;
    private RemoteView remoteView;
    /**
     * Scan frame in screen pixels, computed in initScanView3 and shared as the RemoteView bounding
     * box, the hint view cutout and the scan line area; it is null until the scanner is built.
     */
    private Rect centerRect;
    private ViewGroup scanContainer;
    private ImageView backButton;
    /**
     * Created anew for each wait in findAndConnectDevice and only dismissed through a main-thread
     * post.
     */
    private MirrorLoadingDialog loadingDialog;

    private OnQrScanExecuteListener executeListener;

    /**
     * Registering before the permission check lets device-change events reach onEventMainThread,
     * and the isRegistered guard keeps a second call from registering twice, which EventBus
     * rejects.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        PermissionCheck.startCheckPermission(9, new PermissionCheck.OnPermissionCheckListener() {
            @Override
            public void allPermissionsPass() {
                // Only the pass path builds the scanner; a denial leaves the view without a
                // RemoteView.
                resetAndStartScan(QrScanView.this);
            }

            @Override
            protected void onPermissionDenied(String permission, int index) {
            }
        });
    }

    // Clears the pending device data and creates the scanner once permissions are granted
    static void resetAndStartScan(QrScanView view) {
        view.deviceName = null;
        view.macAddress = null;
        view.serialNumber = null;
        // The null check means repeated permission passes build the scanner only once; onStart
        // must follow initScanView3 because it reads centerRect.
        if (view.remoteView == null) {
            view.initScanView3();
            view.onStart();
        }
    }

    public QrScanView(Context context) {
        this(context, null);
    }

    public QrScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QrScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The view binds to whichever activity is on top of the stack at construction, and uses it
        // as the scanner context and for connecting and vibrating.
        activity = ActivityStackManager.getInstance().getTopActivity();
        initView();
    }

    /**
     * Wraps a single boolean flag, the argument form showErrorFragment passes to the error
     * fragment.
     */
    private Bundle createBundle(String name, boolean val) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(name, val);
        return bundle;
    }

    private Map<String, String> parseQueryParams(String url) {
        Map<String, String> params = new HashMap<>();

        try {
            // 创建URL对象
            URL urlObject = new URL(url);

            // 获取查询字符串
            String query = urlObject.getQuery();

            // 将查询字符串解析为键值对
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx != -1) {
                    String key = pair.substring(0, idx);
                    String encodedValue = pair.substring(idx + 1);
                    String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
                    L.e(TAG, "parseResult: key = " + key);
                    L.e(TAG, "parseResult: value = " + encodedValue);
                    if (decodedValue != null) {
                        params.put(key, decodedValue);
                    }
                }
            }
            L.d(TAG, "params parse result:" + params);
        } catch (Exception e) {
            L.e(TAG, e);
        }

        return params;
    }

    private void dismissLoadingDialog() {
        // Posted to the main thread so callers on any thread may use it; the isShowing check makes
        // repeat calls harmless.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Fires 20 seconds after the wait dialog opens if no matching device turned up; it stops
     * listening for device changes and passes null so handleP2pDevice falls back to a device built
     * from the scanned mac.
     */
    private final Runnable timeoutRunnable = () -> CBThreadPoolExecutor.runOnMainThread(() -> {
        L.d(TAG, "wait time out runnable run");
        unregisterEventBus();
        dismissLoadingDialog();
        handleP2pDevice(null);
    });

    private static void showPermissionDialog(int titleId, int contentId) {
        BaseDialog dialog = Config.isMotoOrEasyRide() ? VirtualDialogFactory.create(StandardDialog.class)
                : DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
        // The factory may return null, in which case nothing is shown.
        if (dialog != null) {
            dialog.setTitle(titleId);
            dialog.setContent(contentId);
            dialog.setEnterText(R.string.to_setting);
            dialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    // The confirm button opens the app's permission settings.
                    PermissionUtils.startAppPermissionDefault(MainApplication.getInstance());
                }
            });
            dialog.show();
        }
    }


    /**
     * Precondition: p2pDevice is non-null, which handleP2pDevice ensures. A non-empty serial
     * number is stored as the car UUID before any connection step.
     */
    private void connectDevice(WifiP2pDevice p2pDevice) {
        if (activity == null) {
            L.w(TAG, "mActivity is null");
            return;
        }
        if (serialNumber != null && serialNumber.length() > 0) {
            ClientVerify.setCarUUID(serialNumber);
        }

        // Already connected to this very device: no new connection is made and the error fragment
        // is shown with connected=true.
        if (p2pDevice.status == WifiP2pDevice.CONNECTED &&
                WifiDirectService.mWifiDirectConnected) {
            showErrorFragment(createBundle("connected", true));
        } else {
            // A connection to some other device is dropped first, and the new connect is deferred
            // 100 ms on the executor rather than issued at once.
            if (WifiDirectService.mWifiDirectConnected) {
                L.d(TAG, "other device is connected, disconnect it");
                WifiDirectService.disconnect(activity);
                CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> WifiDirectHandler.getInstance(activity).connectToDevice(activity, p2pDevice, true), 100);
            } else {
                WifiDirectHandler wifiDirectHandler = WifiDirectHandler.getInstance(activity);
                // An attempt already in progress is not restarted; the user is shown its
                // connecting dialog instead.
                if (wifiDirectHandler.isConnecting()) {
                    L.d(TAG, "current is doing connecting");
                    wifiDirectHandler.showConnectingDialog(activity);
                } else {
                    wifiDirectHandler.connectToDevice(activity, p2pDevice, true);
                }
            }
            // Each branch of this else closes the scan view afterwards, whether the connect ran
            // now, is deferred or was already pending.
            notifyFinish();
        }
    }

    /**
     * Matches by exact device name against the scanner's current list, taking the first hit. With
     * showWaitDialog true (the first call after a scan) a miss pauses scanning, shows a loading
     * dialog and schedules the timeout; with false (retries from device-change events) a miss does
     * nothing, so each wait has one dialog and one timeout.
     */
    private void findAndConnectDevice(boolean showWaitDialog) {
        WifiDirectDevice device = null;
        for (WifiDirectDevice dev : WifiDirectScanner.getInstance(MainApplication.getInstance()).getDeviceList()) {
            if (TextUtils.equals(dev.getName(), deviceName)) {
                device = dev;
                break;
            }
        }
        if (device != null) {
            L.d(TAG, "findWifiP2pDeviceObject match device:" + deviceName + ", showDialog:" + showWaitDialog);
            // On a hit the wait is torn down fully (no more events, no pending timeout, no
            // dialog), so the device is handled once.
            unregisterEventBus();
            CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(timeoutRunnable);
            dismissLoadingDialog();
            handleP2pDevice(device.getWifiP2pDevice());
        } else {
            if (showWaitDialog) {
                L.d(TAG, "show dialog and wait for device available");
                if (remoteView != null) {
                    remoteView.pauseContinuouslyScan();
                }
                if (scanLine != null) {
                    scanLine.pause();
                }

                loadingDialog = DialogFactory.createPhoneDialog(MirrorLoadingDialog.class);
                if (loadingDialog != null) {
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(int type) {
                            L.d(TAG, "onDismiss() dismissType:" + type);
                            // Only dismiss type 2 closes the view and cancels the timeout; other
                            // dismiss types leave the timeout pending.
                            if (type == 2) {
                                notifyFinish();
                                CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(timeoutRunnable);
                            }
                        }
                    });
                    loadingDialog.show();

                    // Scheduled only when the dialog exists; 20 * 1000 ms is 20 seconds.
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(timeoutRunnable, 20 * 1000);
                }
            }
        }
    }

    private void notifyFinish() {
        if (actionListener != null) {
            actionListener.onFinish();
        }
    }

    /**
     * Resolves the device to connect to. With Wi-Fi P2P off, or with no listed device and either
     * no mac or a failed peer discovery, it shows the error fragment with connected=false and
     * connects nothing. Otherwise a missing device is built from the scanned name and mac, marked
     * AVAILABLE and passed to connectDevice.
     */
    private void handleP2pDevice(WifiP2pDevice p2pDevice) {
        if (!WifiDirectUtil.isEnable()) {
            showErrorFragment(createBundle("connected", false));
        } else {
            WifiP2pDevice device = p2pDevice;
            if (device == null) {
                L.d(TAG, deviceName + " not in device list");
                if (TextUtils.isEmpty(macAddress)) {
                    L.d(TAG, "macAddress is null, to error view");
                    showErrorFragment(createBundle("connected", false));
                } else {
                    //create a new device use mac address
                    if (!WifiDirectScanner.getInstance(MainApplication.getInstance()).getDiscoverPeersResult()) {
                        L.d(TAG, "discoverPeers failed, to error view");
                        showErrorFragment(createBundle("connected", false));
                    } else {
                        L.d(TAG, "new WifiP2pDevice object by mac:" + macAddress);
                        device = new WifiP2pDevice();
                        device.deviceName = deviceName;
                        device.deviceAddress = macAddress;
                        device.status = WifiP2pDevice.AVAILABLE;
                    }
                }
            } else {
                L.d(TAG, device.deviceName + " in device list, status:" + device.status);
            }
            // device stays null on each error branch, so connectDevice only ever gets a real
            // object.
            if (device != null) {
                connectDevice(device);
            }
        }
    }

    private void showErrorFragment(Bundle bundle) {
        // Posts to the main thread; when the bound activity is not a BaseActivity nothing happens,
        // not even the finish callback.
        CBThreadPoolExecutor.runOnMainThread( () -> {
            if (activity instanceof BaseActivity) {
                notifyFinish();
                ActivityBridge.getImpl().addFragment(new WifiDirectErrorFragment(), bundle);
            }
        });
    }


    /**
     * Inflates the layout into this view and wires the back button to the finish callback.
     */
    private void initView() {
        View view = LinearLayout.inflate(getContext(), R.layout.layout_qr_scan, this);
        scanContainer = view.findViewById(R.id.rim);
        hintView = view.findViewById(R.id.qr_scan_hint);
        scanLine = view.findViewById(R.id.qr_scan_line);

        backButton = view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                notifyFinish();
            }
        });

        if (macAddress != null && !macAddress.isEmpty()) {
            post(() -> findAndConnectDevice(true));
        }
        if (bundle != null) {
            scanCodeType = bundle.getString("KEY_SCAN_CODE_TYPE");
            scanType = TextUtils.equals(scanCodeType, "SCAN_TYPE_QR_CODE") ? HmsScan.QRCODE_SCAN_TYPE : 0;
        }
    }

    /**
     * Result callback of the RemoteView: every result is logged but only the first is acted on.
     * When Config.isMotorGy or Config.isMotoOrEasyRide holds, the view closes and the raw text
     * goes to the execute listener, plus the parsed query map in the second case; otherwise the
     * phone vibrates, the query is parsed and a connection is pursued.
     */
    private void handleScanResults(HmsScan[] scans) {
        try {
            if (scans == null) {
                L.e(TAG, "onScanResult is null");
            } else {
                for (int i = 0; i < scans.length; i++) {
                    HmsScan scan = scans[i];
                    if (scan == null) {
                        L.d(TAG, "result is null index: " + i);
                    } else {
                        L.d(TAG, "result: " + scan.getOriginalValue());
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }

        if (scans != null && scans.length > 0 && scans[0] != null) {
            String result = scans[0].getOriginalValue();
            if (result != null && result.length() > 0) {
                // a purely numeric value is not a device code, keep scanning
                java.util.regex.Matcher m = NUMERIC_PATTERN.matcher(result);
                if (m.matches()) {
                    L.d(TAG, "scan result error, rescan");
                    return;
                }
                if (Config.isMotorGy() || Config.isMotoOrEasyRide()) {
                    notifyFinish();
                    if (executeListener != null) {
                        executeListener.onScanCallBack(result);
                    }
                    if (Config.isMotoOrEasyRide() && executeListener != null) {
                        executeListener.onScanCallBack(parseQueryParams(result));
                    }
                } else {
                    if (result.length() > 0) {
                        try {
                            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                            if (vibrator != null) {
                                vibrator.vibrate(200);
                            }
                        } catch (Exception e) {
                            L.e(TAG, e);
                        }
                        // Keys read are action, name, mac, ssid, pwd and sn; a missing key reads
                        // as null.
                        Map<String, String> params = parseQueryParams(result);
                        String action = params.get("action");
                        String deviceName = params.get("name");
                        String macAddress = params.get("mac");
                        String ssid = params.get("ssid");
                        String password = params.get("pwd");
                        String serialNumber = params.get("sn");
                        if (action != null && action.length() > 0) {
                            // A "wifi" action carrying ssid and pwd but no name is refused with
                            // the scannedIOS flag; with a name it falls through to the normal
                            // connect path.
                            if (action.equalsIgnoreCase("wifi")) {
                                if ((deviceName == null || deviceName.length() <= 0) &&
                                        (ssid != null && ssid.length() > 0 && password != null && password.length() > 0)) {
                                    Bundle bundle = createBundle("scannedIOS", true);
                                    showErrorFragment(bundle);
                                    return;
                                }
                            } else {
                                // Any other action is parsed as a server type, e.g. "3" gives 3; a
                                // positive type that supports neither AP internet access nor Wi-Fi
                                // P2P is refused the same way. Zero, negative or non-numeric
                                // values are only logged and the flow goes on to connect.
                                try {
                                    int serverType = Integer.parseInt(action);
                                    if (serverType > 0 &&
                                            !ECP_C2P_CLIENT_INFO.supportApModeAccessInternet(serverType) &&
                                            !ECP_C2P_CLIENT_INFO.supportWifiP2pMode(serverType)) {
                                        Bundle bundle = createBundle("scannedIOS", true);
                                        showErrorFragment(bundle);
                                        return;
                                    }
                                } catch (NumberFormatException e) {
                                    L.e(TAG, "convert action error action: " + action);
                                }

                            }
                        }
                        // Stored before branching so the timeout path, device-change events and
                        // connectDevice all see the scanned target.
                        this.deviceName = deviceName;
                        this.macAddress = macAddress;
                        this.serialNumber = serialNumber;
                        // With no name there is nothing to look up, so the user is sent to the
                        // help page instead.
                        if (deviceName == null || deviceName.length() <= 0) {
                            notifyFinish();
                            ActivityBridge.getImpl().toEasyHelpFragment(0, activity.getString(R.string.user_help));
                        } else {
                            // Connection is tried only when WifiUtls.isWifiApOpen reports false;
                            // otherwise the error fragment with connected=false is shown.
                            if (!WifiUtls.isWifiApOpen(getContext())) {
                                L.d(TAG, "device name is:" + deviceName);
                                findAndConnectDevice(true);
                            } else {
                                showErrorFragment(createBundle("connected", false));
                            }
                        }

                    }
                }
            }
        }
    }


    /**
     * Builds the scanner around a 240 dp square frame, centred horizontally and raised 40 dp above
     * the vertical centre. Example at density 3 on a 1080x2340 screen: frame 720 px, left 180,
     * right 900, top 1170 - 360 - 120 = 690, bottom 690 + 720 = 1410.
     */
    private void initScanView3() {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        float density = dm.density;
        int SCAN_FRAME_SIZE = (int) (240 * density);
        centerRect = new Rect();
        centerRect.left = screenWidth / 2 - SCAN_FRAME_SIZE / 2;
        centerRect.right = screenWidth / 2 + SCAN_FRAME_SIZE / 2;
        centerRect.top = screenHeight / 2 - SCAN_FRAME_SIZE / 2
                - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        // Bottom is taken from the width so the frame stays square.
        centerRect.bottom = centerRect.top + centerRect.width();

        // The four rects tile the screen outside the frame: a full-width band above it, the strips
        // to its left and right, and a full-width band below; the hint view gets them together
        // with the frame.
        List<Rect> list = new ArrayList<>();
        Rect rect1 = new Rect();
        rect1.left = 0;
        rect1.top = 0;
        rect1.right = screenWidth;
        rect1.bottom = centerRect.top;
        list.add(rect1);
        Rect rect2 = new Rect();
        rect2.left = 0;
        rect2.top = centerRect.top;
        rect2.right = centerRect.left;
        rect2.bottom = centerRect.bottom;
        list.add(rect2);
        Rect rect3 = new Rect();
        rect3.left = centerRect.right;
        rect3.top = centerRect.top;
        rect3.right = screenWidth;
        rect3.bottom = centerRect.bottom;
        list.add(rect3);
        Rect rect4 = new Rect();
        rect4.left = 0;
        rect4.top = centerRect.bottom;
        rect4.right = screenWidth;
        rect4.bottom = screenHeight;
        list.add(rect4);

        L.d(TAG, "initScanView() mCenterRect: " + centerRect);
        // Scanning is limited to centerRect and continuous scanning is off.
        remoteView = new RemoteView.Builder().setContext(activity).setBoundingBox(centerRect)
                .setFormat(scanType).setContinuouslyScan(false)
                .build();
        remoteView.setOnResultCallback(this::handleScanResults);
        remoteView.setOnErrorCallback(errorCode -> L.e(TAG, "onError() code: " + errorCode));
        scanContainer.addView(remoteView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        hintView.setRect(centerRect, list, getContext().getString(R.string.qr_scan_hint));

        Bundle bundle = null;
        // RemoteView's own lifecycle starts here with no saved state; resetAndStartScan calls
        // onStart right after.
        remoteView.onCreate(bundle);
        L.d(TAG, "vScanView.onCreate()");
    }

    private void unregisterEventBus() {
        // Guarded so each teardown path (match, timeout, destroy) can call it without error.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            L.d(TAG, "removeEventBus");
        }
    }

    /**
     * Codes 1 and 2 are the camera and location requests issued by request2QrFragment. A grant
     * re-enters request2QrFragment, which checks the next permission, so camera then location are
     * asked for in turn. A denial where no rationale should be shown opens the settings dialog; a
     * denial with rationale is only logged. Other codes and empty result arrays are ignored.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        int tipsId;
        int contentId;
        if (requestCode == 1 || requestCode == 2) {
            if (grantResults.length > 0 && permissions.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    request2QrFragment(activity);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                        L.d(TAG, "shouldShowRequestPermissionRationale true permission: " + permissions[0]);
                    } else {
                        switch (requestCode) {
                            case 1:
                                tipsId = R.string.pemission_tips;
                                contentId = R.string.please_open_camera_permission;
                                break;
                            case 2:
                                tipsId = R.string.pemission_tips;
                                contentId = R.string.please_open_location_permission;
                                break;
                            default:
                                return;
                        }

                        showPermissionDialog(tipsId, contentId);
                    }
                }
            }
        }
    }

    public static void request2QrFragment(Context context) {
        request2QrFragment(context, null);
    }

    /**
     * Opens the scanning fragment only when both camera and location permissions are granted;
     * otherwise it requests camera first with code 1, then location with code 2. Contexts that are
     * not a BaseActivity are ignored.
     */
    public static void request2QrFragment(Context context, OnQrScanExecuteListener onQrScanExecuteListener) {
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            if (PermissionCheck.checkPermissionGrant(CAMERA_PERMISSIONS)) {
                if (PermissionCheck.checkPermissionGrant(LocationUtils.LOCATION_PERMISSION)) {
                    ActivityBridge.getImpl().addFragment(new HWQrFragment());
                } else {
                    L.w(TAG, "location permission not granted");
                    ActivityCompat.requestPermissions(activity, LocationUtils.LOCATION_PERMISSION, 2);
                }
            } else {
                L.w(TAG, "location permission not granted");
                ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 1);
            }
        }
    }

    /**
     * Releases what the view holds: the scanner, any pending timeout and wait dialog, the EventBus
     * registration and the execute listener.
     */
    public void onDestroy() {
        if (remoteView != null) {
            remoteView.onDestroy();
            L.d(TAG, "vScanView.onDestroy()");
        }
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(timeoutRunnable);
        dismissLoadingDialog();
        unregisterEventBus();
        executeListener = null;
    }


    /**
     * Only the "wifi_direct_device_change" event with a pending target name triggers a retry, and
     * that retry opens no new dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String code) {
        if (TextUtils.equals(code, "wifi_direct_device_change") && deviceName != null) {
            L.d(TAG, "onEventMainThread:" + code);
            findAndConnectDevice(false);
        }
    }

    public void onStart() {
        // Does nothing before the scanner exists; once it does, the scan line also gets the frame.
        if (remoteView != null) {
            remoteView.onStart();
            scanLine.setRect(centerRect);
            L.d(TAG, "vScanView.onStart()");
        }
    }

    public void onStop() {
        if (remoteView != null) {
            remoteView.onStop();
            L.d(TAG, "vScanView.onStop()");
        }
    }

    public void onThemeChanged(Theme theme) {

    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setOnActionListener(OnScanActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Presets the target without a scan; resetAndStartScan clears these when permissions pass.
     */
    public void setDeviceData(String name, String mac) {
        this.deviceName = name;
        this.macAddress = mac;
    }

    public void setOnExecuteListener(OnQrScanExecuteListener listener) {
        this.executeListener = listener;
    }
}
