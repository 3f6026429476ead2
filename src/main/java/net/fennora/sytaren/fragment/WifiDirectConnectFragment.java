/*
 * Shows a dialog-style panel that scans for Wi-Fi Direct peers and connects to the one the user
 * taps. onCreateView binds the views, then onActivityCreated hooks the shared scanner's change
 * callback into the devices list and adapter and calls refreshScanState. That method checks Wi-Fi,
 * the WifiDirectUtil support flag and a runtime permission before startScan2 begins a scan. A
 * delayed message to InnerHandler closes the scanning state ten seconds later and picks the error
 * hint if no peer was found. A Wi-Fi state receiver, registered in onCreate and unregistered in
 * onDestroy, re-runs those checks without switching Wi-Fi on.
 */
package net.fennora.sytaren.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.common.base.WifiDirectDevice;
import net.fennora.sytaren.common.base.WifiDirectHandler;
import net.fennora.sytaren.common.base.WifiDirectScanner;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.base.WifiDirectUtil;
import net.fennora.sytaren.common.httpapi.HttpConstants;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.CommonLinearLayoutManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LocationUtils;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.WeakReferenceHandler;
import net.fennora.sytaren.utils.WifiUtls;

import org.greenrobot.eventbus.EventBus;

public class WifiDirectConnectFragment extends ConnectFragment implements WifiDirectDeviceAdapter.OnItemClickListener {

    private TextView titleText;

    /**
     * The list is shared by reference with deviceAdapter and is only refilled in place (clear,
     * then addAll), never replaced, so the adapter always reads the current contents.
     */
    private final List<WifiDirectDevice> devices = new ArrayList<>();
    private WifiDirectDeviceAdapter deviceAdapter;

    private WifiDirectScanner scanner;
    /**
     * Set only when a row is tapped. While it is non-null, a back press clears its delayed
     * runnables and consumes the event instead of closing the panel.
     */
    private WifiDirectHandler connectHandler;

    /**
     * Carries the scan timeout message; all callbacks are dropped in onDestroyView and again
     * before each new timeout is posted.
     */
    private InnerHandler handler;

    /**
     * True from the moment startScan2 starts a scan until InnerHandler handles the timeout. While
     * it is true, further startScan2 calls do nothing.
     */
    private boolean scanning;
    private TextView scanHintText;
    private ProgressBar scanProgressBar;
    private TextView errorHintText;
    private RecyclerView deviceRecyclerView;
    private TextView refreshButton;
    private View contentView;
    private View spaceView;
    private TextView cancelButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the service's static flag to true each time this fragment's activity is created;
        // nothing in this fragment sets it back.
        WifiDirectService.showWifiDirectDialog = true;

        handler = new InnerHandler(this);
        scanner = WifiDirectScanner.getInstance(getContext());
        // Runs on every scanner device change. It copies the scanner's list and toggles views that
        // onCreateView assigned, which is why it is set up here rather than in onCreate. It hides
        // the scan hint but leaves the progress bar and the scanning flag to the timeout.
        scanner.setListener(() -> {
            devices.clear();
            devices.addAll(scanner.getDeviceList());
            if (deviceAdapter != null) {
                deviceAdapter.notifyDataSetChanged();
            }
            boolean isEmpty = devices.isEmpty();
            L.d(getSelfTag(), "onWifiDirectDeviceChange() isEmpty: " + isEmpty);
            if (!isEmpty) {
                deviceRecyclerView.setVisibility(View.VISIBLE);
                errorHintText.setVisibility(View.GONE);
            } else {
                errorHintText.setText(R.string.scan_error_hint_no_device);
                errorHintText.setVisibility(View.VISIBLE);
            }
            scanHintText.setVisibility(View.GONE);
        });

        // Seeds the list with peers the shared scanner already knows, so they show before the
        // first change callback arrives.
        devices.clear();
        devices.addAll(scanner.getDeviceList());
        deviceAdapter = new WifiDirectDeviceAdapter(devices);
        deviceRecyclerView.setAdapter(deviceAdapter);
        deviceAdapter.setListener(this);

        // Passing true marks this as manual, so if Wi-Fi is off it also tries to switch it on.
        refreshScanState(true);

        // SDK builds always use the dark theme; all other builds use the phone theme. Views must
        // already exist, because onThemeChanged touches them directly.
        onThemeChanged(Config.isSdk() ? ThemeManager.get().forceGetDarkTheme() : ThemeManager.get().getPhoneTheme());
    }

    @Override
    public boolean onBackPressed() {
        // A tap on a row leaves connectHandler set, so the first back press after that only clears
        // it; the next back press reaches the base class.
        if (connectHandler != null) {
            connectHandler.removeAllDelayRunnable();
            connectHandler = null;
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered only when mActivity is set. onDestroy unregisters it under
        // the same condition and logs the exception if unregistering fails.
        if (null != mActivity) {
            IntentFilter intentFilter= new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // On Android 8.0 and later, the overload that takes flags is used with
            // RECEIVER_EXPORTED; older releases use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mActivity.registerReceiver(wifiStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                mActivity.registerReceiver(wifiStateReceiver, intentFilter);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_direct_connect, container, false);
        view.findViewById(R.id.v_root);
        View helpView = view.findViewById(R.id.iv_help);
        titleText = view.findViewById(R.id.tv_title);
        scanHintText = view.findViewById(R.id.tv_scan_hint);
        errorHintText = view.findViewById(R.id.tv_error_hint);
        scanProgressBar = view.findViewById(R.id.pb_scan);
        // The loading spinner drawable comes from the theme active at view creation;
        // onThemeChanged does not swap it later.
        scanProgressBar.setIndeterminateDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_common_loading_ic_cartoon));
        deviceRecyclerView = view.findViewById(R.id.recycler_view);
        deviceRecyclerView.setLayoutManager(new CommonLinearLayoutManager(getContext()));
        refreshButton = view.findViewById(R.id.tv_refresh);
        cancelButton = view.findViewById(R.id.tv_cancel);
        // tv_cancel is null-checked here and in onThemeChanged, so a layout without it still
        // works.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dismiss();
                }
            });
        }
        refreshButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                refreshScanState(true);
            }
        });
        // These build configs only hide the help icon; the click listener below is still attached.
        if (Config.isFord() || Config.isMotoOrEasyRide() || Config.isCFPackage()) {
            helpView.setVisibility(View.GONE);
        }
        helpView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                WifiConnectFragment.toHelp(getActivity(), HttpConstants.getWifiDirectConnectHelpPageUrl());
            }
        });

        spaceView = view.findViewById(R.id.v_space);
        // Tapping the area outside the content panel dismisses the dialog, the same as the cancel
        // button.
        spaceView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        contentView = view.findViewById(R.id.cl_content);

        return view;
    }

    @Override
    public void onDestroy() {
        // The helper's executor state is reset before super.onDestroy runs.
        WifiDirectConnectHelper.getInstance(getContext()).resetExecutorState();
        super.onDestroy();
        // The scanner is a shared instance, so its listener is cleared here; otherwise later
        // device changes would still write into this fragment's views.
        scanner.setListener(null);
        if (null != mActivity) {
            try{
                mActivity.unregisterReceiver(wifiStateReceiver);
            }catch (Exception e){
                L.e(getSelfTag(), e);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        L.d(getSelfTag(), "onDestroyView() ");
        // Removing the pending timeout keeps handleMessage from touching views after they are
        // gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Called from onActivityCreated as well as on theme changes, so every view used here must
        // already be bound.
        contentView.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_connect_fragment_content_bg));
        titleText.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        scanHintText.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        errorHintText.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        if (cancelButton != null) {
            cancelButton.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_close_bg));
            cancelButton.setTextColor(theme.color(R.color.C_Text_Main));
        }
        refreshButton.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_close_bg));
        refreshButton.setTextColor(theme.colorStateList(R.color.theme_color_focus_text));
        // Rebinding the rows makes onBindViewHolder read its colors again, from ThemeManager's
        // phone theme rather than from the theme passed here.
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reaches the fragment through mWeakReferenceInstance and does nothing once it returns null.
     */
    private static class InnerHandler extends WeakReferenceHandler<WifiDirectConnectFragment> {
        InnerHandler(WifiDirectConnectFragment reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiDirectConnectFragment fragment = mWeakReferenceInstance.get();
            if (fragment == null) {
                return;
            }

            fragment.scanning = false;
            fragment.refreshButton.setEnabled(true);
            fragment.scanProgressBar.setVisibility(View.GONE);

            boolean isEmpty = fragment.devices.isEmpty();
            L.d(fragment.getSelfTag(), "handleMessage() isEmpty: " + isEmpty);
            if (!isEmpty) {
                fragment.errorHintText.setVisibility(View.GONE);
            } else {
                // The error hint is chosen in this order: hotspot on, then discoverPeers failed
                // (no location permission, then location off), else timeout. Example: Wi-Fi on,
                // permission granted, location off, discoverPeers false gives the GPS hint. The
                // unknown-error branch only logs, so the hint becomes visible with whatever text
                // it already had.
                if (WifiUtls.isWifiApOpen(MainApplication.getInstance())) {
                    fragment.errorHintText.setText(R.string.scan_error_hint_ap);
                } else if (!fragment.scanner.getDiscoverPeersResult()) {
                    Context context = fragment.errorHintText.getContext();
                    if (!LocationUtils.hasLocationPermission(context)) {
                        fragment.errorHintText.setText(R.string.scan_error_hint_location);
                    } else if (!LocationUtils.isLocationEnabled(context)) {
                        fragment.errorHintText.setText(R.string.scan_error_hint_gps);
                    } else {
                        L.e(fragment.getSelfTag(), "discoverPeers failed, unknow error");
                    }
                } else {
                    fragment.errorHintText.setText(R.string.scan_error_hint_time_out);
                }
                fragment.errorHintText.setVisibility(View.VISIBLE);
            }
            fragment.scanHintText.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the permission callback once permission is granted. It needs Wi-Fi on and no
     * scan already running; for example, a second refresh within ten seconds is ignored because
     * scanning is still true.
     */
    static void startScan2(WifiDirectConnectFragment fragment){
        if (fragment.isWifiEnabled()) {
            L.d(fragment.getSelfTag(), "startScan()");
            if (!fragment.scanning) {
                if (fragment.scanner != null) {
                    fragment.scanner.startScanner(true);
                    fragment.scanning = true;

                    fragment.refreshButton.setEnabled(false);
                    fragment.scanProgressBar.setVisibility(View.VISIBLE);
                    fragment.errorHintText.setVisibility(View.GONE);

                    // Reads the scanner's list, not the fragment's copy, to decide between the
                    // "scanning" hint and showing the list at once.
                    boolean isEmpty = fragment.scanner.getDeviceList().isEmpty();
                    L.d(fragment.getSelfTag(), "startScan() isEmpty: " + isEmpty);
                    if (isEmpty) {
                        fragment.scanHintText.setVisibility(View.VISIBLE);
                    } else {
                        fragment.scanHintText.setVisibility(View.GONE);
                        fragment.deviceRecyclerView.setVisibility(View.VISIBLE);
                    }
                }

                if (fragment.handler != null) {
                    // Clearing first leaves exactly one pending timeout, due 10000 ms from now.
                    // The timer is posted even if scanner is null.
                    fragment.handler.removeCallbacksAndMessages(null);
                    fragment.handler.sendEmptyMessageDelayed(0, 10000);
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // The index comes from the adapter position, so it is checked against the current list
        // before use.
        if (index < 0 || index >= devices.size()) {
            L.e(getSelfTag(), "IndexOutOfBoundsException:" + index);
            return;
        }

        if (null == mActivity) return;
        try {
            // connectHandler is assigned before the isConnecting check, so even when only the
            // connecting dialog appears, the next back press clears it.
            connectHandler = WifiDirectHandler.getInstance(mActivity);
            if (connectHandler.isConnecting()) {
                L.d(getSelfTag(), "current is doing connecting");
                connectHandler.showConnectingDialog(mActivity);
                return;
            }

            WifiDirectDevice device = devices.get(index);
            if (device.getWifiP2pDevice().status == WifiP2pDevice.CONNECTED) {
                CToast.show(R.string.toast_wifi_direct_connected);
                return;
            }

            // If another peer is connected, it is disconnected first and the connection is posted
            // 100 ms later. The lambda captures the device object, so list refreshes in between do
            // not change the target.
            if (WifiDirectService.mWifiDirectConnected) {
                L.d(getSelfTag(), WifiDirectService.mConnectedName + " is connected, try disconnect it");
                WifiDirectService.disconnect(getContext());
                deviceRecyclerView.postDelayed(()->{
                    connectDevice(device);
                }, 100);
            } else {
                connectDevice(device);
            }

        } catch (Exception e) {
            L.e(getSelfTag(), e);
        }
    }

    /**
     * Connects through the shared WifiDirectHandler, then posts a plain string event on the
     * default EventBus.
     */
    private void connectDevice(WifiDirectDevice device) {
        WifiDirectHandler.getInstance(mActivity)
                .connectToDevice(mActivity, device.getWifiP2pDevice(), true);
        EventBus.getDefault().post("event_connect_p2p_from_wlan_direct");
    }

    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any Wi-Fi state change, on or off, re-runs the checks with false. So turning Wi-Fi
            // off in settings shows the disabled hint without switching it back on.
            if (intent != null && WifiManager.WIFI_STATE_CHANGED_ACTION.equalsIgnoreCase(intent.getAction())) {
                refreshScanState(false);
            }
        }
    };

    /**
     * Checks run in order: Wi-Fi, the support flag, context, then permission. Each failing check
     * shows its hint, hides the scan hint, spinner and list, and returns.
     */
    private void refreshScanState(boolean isManualOperate){
        boolean isWifiEnabled = isWifiEnabled();
        if (!isWifiEnabled) {
            errorHintText.setText(R.string.scan_error_hint_wifi_disable);
            errorHintText.setVisibility(View.VISIBLE);
            scanHintText.setVisibility(View.GONE);
            scanProgressBar.setVisibility(View.GONE);
            deviceRecyclerView.setVisibility(View.GONE);
            // Only manual calls try to enable Wi-Fi. The resulting state broadcast calls this
            // again with false, and the scan starts once Wi-Fi reports enabled.
            if (isManualOperate) {
                enableWifi();
            }
            return;
        }

        // The WifiDirectUtil.isEnable() result is treated as 5 GHz support; false shows the 5G
        // hint and stops here.
        boolean is5GSupport = WifiDirectUtil.isEnable();
        if (!is5GSupport) {
            errorHintText.setText(R.string.scan_error_hint_5g);
            errorHintText.setVisibility(View.VISIBLE);
            scanHintText.setVisibility(View.GONE);
            scanProgressBar.setVisibility(View.GONE);
            deviceRecyclerView.setVisibility(View.GONE);
            return;
        }

        Context context = getContext();
        if (context == null){
            return;
        }

        PermissionCheck.RequestResultListener listener = new PermissionCheck.RequestResultListener() {
            @Override
            public void onResult(boolean hasPermission) {
                if (hasPermission) {
                    startScan2(WifiDirectConnectFragment.this); // 确保权限开启后才开始扫描
                }
            }
        };
        // Nearby-devices permission is used only when both the device and the app's target SDK are
        // Android 13 or later. For example, Android 14 with a target of 31 checks foreground
        // location.
        boolean isAdvance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
        PermissionCheck.startCheckPermission(isAdvance ? PermissionCheck.PERMISSION_NEARBY_DEVICES : PermissionCheck.PERMISSION_FRONT_LOCATION, listener);
    }

    /**
     * Returns false when the fragment has no context or no WifiManager is available.
     */
    private boolean isWifiEnabled(){
        Context context = getContext();
        if (context != null){
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm !=null){
                return wm.isWifiEnabled();
            }
        }
        return false;
    }

    private void enableWifi(){
        Context context = getContext();
        if (context != null){
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm !=null){
                // setWifiEnabled runs on a worker thread; a false result logs and shows a toast.
                CBThreadPoolExecutor.runOnSubThread(()-> {
                    boolean result = wm.setWifiEnabled(true);
                    if (!result) {
                        L.d(getSelfTag(), "cannot open wifi");
                        CToast.show(R.string.cannot_open_wifi);
                    }
                });
            }
        }
    }

    /**
     * These hand the base class the content panel and the outside space view captured in
     * onCreateView; both are null before that runs.
     */
    @Override
    protected View getContent() {
        return contentView;
    }

    @Override
    public String getSelfTag() {
        return "WifiDirectConnectFragment";
    }

    @Override
    protected View getSpace() {
        return spaceView;
    }

    @Override
    public boolean useThemeBySelf() {
        return true;
    }
}
