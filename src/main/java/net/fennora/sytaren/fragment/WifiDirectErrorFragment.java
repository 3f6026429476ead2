/*
 * Shows the failure screen reached after a scan or connection attempt, picking the image, message,
 * text alignment and action-button visibility from its fragment arguments and from live Wi-Fi
 * Direct, hotspot, peer-discovery and location state. onViewCreated looks up every view before
 * calling super, and only then attaches listeners and fills the screen. onThemeChanged
 * dereferences those same fields, so it must not run before that lookup. Both the back arrow and
 * the action button close the fragment, and the action button also opens the QR screen through
 * HomeTitleView.toQrFragment. Entering easy-connect closes it too.
 */
package net.fennora.sytaren.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.WifiDirectScanner;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.base.WifiDirectUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LocationUtils;
import net.fennora.sytaren.utils.WifiUtls;
import net.fennora.sytaren.view.home2.HomeTitleView;

public class WifiDirectErrorFragment extends BaseFragment {

    @Override
    public String getSelfTag() {
        return "WifiDirectErrorFragment";
    }

    private TextView titleView;
    private ImageView scanImage;
    private TextView messageText;
    private TextView actionButton;
    private ViewGroup rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi_direct_error, container, false);
    }

    /**
     * Only the entering edge (enter true) closes the screen; leaving easy-connect keeps it open.
     */
    @Override
    public void onEasyConnect(boolean enter) {
        super.onEasyConnect(enter);
        if (enter) {
            finish();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rootLayout.setBackgroundColor(theme.color(R.color.C_Main_BG));
        titleView.setTextColor(theme.color(R.color.C_Text_Main));
        messageText.setTextColor(theme.color(R.color.C_Text_Scend));
        actionButton.setTextColor(theme.color(R.color.C_Button_Text));
        actionButton.setBackgroundResource(R.drawable.theme_bg_radius_button);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.tv_title);
        scanImage = view.findViewById(R.id.iv_scan_img);
        messageText = view.findViewById(R.id.tv_text);
        actionButton = view.findViewById(R.id.tv_button);
        rootLayout = view.findViewById(R.id.cl_root);
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.img_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                finish();
            }
        });

        // Closes this screen first, then opens the QR scan screen on the same activity
        // (mActivity).
        actionButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                finish();
                HomeTitleView.toQrFragment(mActivity);
            }
        });

        // Missing arguments leave all three flags false, which routes to the Wi-Fi branch below
        // rather than to the iOS or invalid-code screens.
        boolean scannedIOS = false;
        boolean scannedINVALID = false;
        boolean connected = false;

        if (getArguments() != null) {
            scannedIOS = getArguments().getBoolean("scannedIOS");
            scannedINVALID = getArguments().getBoolean("scannedINVALID");
            connected = getArguments().getBoolean("connected");
            scannedINVALID = getArguments().getBoolean("scannedINVALID");
        }

        // Branch order matters: an iOS scan wins over the invalid-code flag. The Wi-Fi Direct
        // diagnosis runs only when both flags are false; otherwise an invalid code gets the scan
        // image with invalid_qr.
        if (scannedIOS) {

            scanImage.setImageDrawable(ThemeManager.get().getPhoneTheme().drawable(getContext(), R.drawable.theme_ivi_common_img_pay));
            messageText.setText(R.string.scan_error_hint_ios);
            actionButton.setVisibility(View.VISIBLE);
            messageText.setGravity(Gravity.CENTER);
        } else if (!scannedINVALID) {
            scanImage.setImageDrawable(ThemeManager.get().getPhoneTheme().drawable(getContext(), R.drawable.theme_ivi_common_img_wifi));

            // The restart hint is formatted with either ni_type or standard_type, depending on
            // whether the configured projection type equals VIRTUAL_MAP. It is built up front but
            // shown only by the discovery-succeeded and unexplained-failure branches.
            boolean isNiType = KeyConfig.sdkConfig().getProjectType() == ProjectionType.VIRTUAL_MAP.value();
            String text = String.format(mActivity.getString(R.string.qr_result_restart), mActivity.getString(isNiType ? net.fennora.sytaren.common.R.string.ni_type : net.fennora.sytaren.common.R.string.standard_type));
            Bundle arguments = getArguments();
            Bundle bundle = arguments;
            // Bluetooth reasons passed by the caller take priority over every Wi-Fi check, and the
            // string stored under the key becomes the message as is. "bluetoothClose" centres it,
            // while "bluetooth" aligns it to the start.
            if (arguments != null && arguments.containsKey("bluetoothClose")) {
                titleView.setText(R.string.conenct_fail);
                actionButton.setVisibility(View.VISIBLE);
                messageText.setGravity(Gravity.CENTER);
                String result = bundle.getString("bluetoothClose");
                messageText.setText(result);
                scanImage.setImageDrawable(ThemeManager.get().getPhoneTheme().drawable(getContext(), R.drawable.theme_ivi_common_img_bluetooth_open));
            } else if (bundle != null && bundle.containsKey("bluetooth")) {
                titleView.setText(R.string.conenct_fail);
                actionButton.setVisibility(View.VISIBLE);
                messageText.setGravity(Gravity.START);
                String result = bundle.getString("bluetooth");
                messageText.setText(result);
                scanImage.setImageDrawable(ThemeManager.get().getPhoneTheme().drawable(getContext(), R.drawable.theme_ivi_common_img_bluetooth_open));
            } else if (WifiDirectUtil.isEnable()) {
                // Needs both the service-wide connected flag and the caller's "connected"
                // argument; either one alone falls through to the hotspot check.
                if (WifiDirectService.mWifiDirectConnected && connected) {
                    messageText.setText(R.string.qr_result_connected);
                    messageText.setGravity(Gravity.LEFT);
                    actionButton.setVisibility(View.VISIBLE);
                } else if (WifiUtls.isWifiApOpen(MainApplication.getInstance())) {
                    messageText.setText(R.string.scan_error_hint_ap);
                    actionButton.setVisibility(View.VISIBLE);
                    messageText.setGravity(Gravity.CENTER);
                } else if (WifiDirectScanner.getInstance(mActivity).getDiscoverPeersResult()) {
                    messageText.setText(text);
                    messageText.setGravity(Gravity.CENTER);
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    messageText.setGravity(Gravity.CENTER);
                    // Logged before choosing, so the two location states behind this failure
                    // appear in the log.
                    L.d(getSelfTag(), "hasLocationPermission = " + LocationUtils.hasLocationPermission(mActivity) + ", isLocationEnabled = " + LocationUtils.isLocationEnabled(mActivity));
                    if (!LocationUtils.hasLocationPermission(mActivity) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        messageText.setText(R.string.qr_result_location);
                    } else if (!LocationUtils.isLocationEnabled(mActivity) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        messageText.setText(R.string.qr_result_gps);
                    } else {
                        messageText.setText(text);
                        L.d(getSelfTag(), "discoverPeers failed, unknow error");
                    }
                }
            } else {
                // Wi-Fi Direct is not enabled here: the 5G hint is shown and, unlike every other
                // branch, the action button is hidden, leaving only the back arrow.
                actionButton.setVisibility(View.GONE);
                messageText.setGravity(Gravity.CENTER);
                messageText.setText(R.string.scan_error_hint_5g);
            }
        } else {
            scanImage.setImageDrawable(ThemeManager.get().getPhoneTheme().drawable(getContext(), R.drawable.theme_ivi_common_img_scan));
            messageText.setText(R.string.invalid_qr);
            actionButton.setVisibility(View.VISIBLE);
            messageText.setGravity(Gravity.CENTER);
        }
    }
}
