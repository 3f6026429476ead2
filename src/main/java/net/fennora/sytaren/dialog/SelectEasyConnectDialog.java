/*
 * Shows a bottom-anchored sheet for choosing a connection method: USB, Wi-Fi, Wi-Fi Direct, scan
 * or BLE. Each of those rows dismisses the sheet and then passes the choice to the listener set
 * through setSelectFennoraListener. onCreate inflates the layout and calls initView, which binds
 * the rows and decides which row groups are visible from the supported-connection value reported
 * by PXCForCar and from the SDK configuration. The static getSingleConnectType runs the same
 * capability checks without any view and returns a code when exactly one method is available. The
 * show and dismiss animations slide the content vertically by a fixed 282 dp.
 */
package net.fennora.sytaren.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 连接方式选择对话框
 */
public class SelectEasyConnectDialog extends EcMirrorDialog {
    /**
     * Receives the chosen connection method; while it is null, row clicks only dismiss the sheet.
     */
    private OnSelectFennoraListener selectListener;
    private Group usbGroup, wifiGroup, bleGroup, wifiDirectGroup, scanGroup;
    private View usbView, wifiView, wifiDirectView, scanView, bleView;
    private TextView cancelText;

    private ImageView usbMoreIcon, wifiMoreIcon, scanMoreIcon, wifiDirectMoreIcon;
    private TextView usbText;

    public SelectEasyConnectDialog(DialogContainer dialogContainer) {
        super(dialogContainer);
    }

    /**
     * Returns 1 for USB, 2 for Wi-Fi, 3 for BLE, 4 for Wi-Fi Direct or 5 for QR when exactly one
     * method counts as supported. It returns -1 when none or several do, when the supported value
     * is -1, or when full connect is configured. singleConnect holds the last supported method in
     * that check order, so it only means something when the count is 1.
     */
    public static int getSingleConnectType() {
        int supportConnect = PXCForCar.getSupportConnect();
        L.d("SelectEasyConnectDialog",
                "supportConnect = " + supportConnect + ", supportFunction = " + SpUtil.getSupportFunction(PXCForCar.getDefaultSupportFunction()));
        if (supportConnect != -1 && !KeyConfig.sdkConfig().isFullConnect()) {
            boolean supportUsb = PXCForCar.supportUsbConnect(supportConnect);
            boolean supportWiFi = PXCForCar.supportWifiConnect(supportConnect);
            boolean supportBLE = PXCForCar.supportBleConnect();
            boolean supportWifiDirect = PXCForCar.supportWifiDirectConnect(supportConnect);
            boolean supportQrConnect = PXCForCar.supportQrConnect();

            // In SDK builds, a supported value of 0 rules out BLE even when PXCForCar reports BLE
            // support.
            if (Config.isSdk() && PXCForCar.getSupportConnect() == 0) {
                supportBLE = false;
            }
            int supportNum = 0;
            int singleConnect = -1;
            if (supportUsb) {
                supportNum += 1;
                singleConnect = 1;
            }
            if (supportWiFi) {
                supportNum += 1;
                singleConnect = 2;
            }
            if (supportBLE) {
                supportNum += 1;
                singleConnect = 3;
            }
            if (supportWifiDirect) {
                supportNum += 1;
                singleConnect = 4;
            }
            if (supportQrConnect) {
                supportNum += 1;
                singleConnect = 5;
            }
            // In neutral builds, QR and Wi-Fi Direct together count as one method, and initView
            // likewise hides the Wi-Fi Direct row in that case. For example, with only those two
            // supported the count drops from 2 to 1 and the result is 5, because QR is checked
            // last.
            if (supportQrConnect && supportWifiDirect && Config.isNeutral()) {
                supportNum -= 1;
            }
            if (supportNum == 1) {
                return singleConnect;
            }
        }
        return -1;
    }

    @Override
    public boolean canceledOnTouchOutside() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Full width and content height, anchored to the bottom, so the positive Y offsets in the
        // animations push the content down from its resting place.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        setContentView(R.layout.dialog_select_easy_connect, params);
        initView();
    }

    /**
     * Adds nothing to the base handling. The icons and cancel colour set in initView come from the
     * forced dark theme, so they do not change with the theme.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
    }


    @Override
    public void runDismissAnimator(Runnable endAction) {
        // The shade is cleared at once rather than faded, then the content slides down over 60 ms.
        // The 282 dp offset is converted for the current display density, for example 564 px at
        // density 2.0.
        vShade.setBackgroundColor(Color.TRANSPARENT);
        int cl_contentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 282, this.getResources().getDisplayMetrics());
        ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, cl_contentHeight);
        animator.setDuration(60);
        animator.addUpdateListener(animation -> {
            float translation = (Float) animation.getAnimatedValue();
            contentView().setTranslationY(translation);
        });
        // endAction runs only after the slide reaches its full offset, so the caller's follow-up
        // happens after the movement ends.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                endAction.run();
            }
        });
        animator.start();
    }

    @Override
    public void runShowAnimator() {
        // Reverses the dismiss motion: the shade colour is applied at once and the content slides
        // up from 282 dp below its place to 0 over 200 ms.
        vShade.setBackgroundColor(getShadeColor());
        int cl_contentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                282, this.getResources().getDisplayMetrics());
        ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), cl_contentHeight, 0);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            float translation = (Float) animation.getAnimatedValue();
            contentView().setTranslationY(translation);
        });
        animator.start();
    }

    public void initView() {
        usbGroup = findViewById(R.id.group_usb);
        wifiGroup = findViewById(R.id.group_wifi);
        bleGroup = findViewById(R.id.group_ble);
        wifiDirectGroup = findViewById(R.id.group_wifi_direct);
        scanGroup = findViewById(R.id.group_scan);
        View rootView = findViewById(R.id.cl_content);
        TextView titleText = findViewById(R.id.tv_title);
        usbText = findViewById(R.id.tv_usb);
        TextView wifiText = findViewById(R.id.tv_wifi);
        TextView wifiDirectText = findViewById(R.id.tv_wifi_direct);
        TextView scanText = findViewById(R.id.tv_scan);
        cancelText = findViewById(R.id.v_cancel);

        usbMoreIcon = findViewById(R.id.iv_usb_more);
        wifiMoreIcon = findViewById(R.id.iv_wifi_more);
        wifiDirectMoreIcon = findViewById(R.id.iv_wifi_direct_more);
        scanMoreIcon = findViewById(R.id.iv_scan_more);

        // The more icons and the cancel text always take dark-theme resources, whatever theme is
        // current.
        Theme forceGetDarkTheme = ThemeManager.get().forceGetDarkTheme();

        usbMoreIcon.setImageDrawable(forceGetDarkTheme.drawable(getContext(), R.drawable.theme_ivi_common_list_ic_enter));
        wifiMoreIcon.setImageDrawable(forceGetDarkTheme.drawable(getContext(), R.drawable.theme_ivi_common_list_ic_enter));
        wifiDirectMoreIcon.setImageDrawable(forceGetDarkTheme.drawable(getContext(), R.drawable.theme_ivi_common_list_ic_enter));
        scanMoreIcon.setImageDrawable(forceGetDarkTheme.drawable(getContext(), R.drawable.theme_ivi_common_list_ic_enter));
        cancelText.setTextColor(forceGetDarkTheme.color(R.color.c_t_popup));

        usbView = findViewById(R.id.v_usb);
        // Each row listener dismisses first and then notifies the listener, if one is set.
        usbView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (selectListener != null) {
                    selectListener.onUsbClick();
                }
            }
        });
        wifiView = findViewById(R.id.v_wifi);
        wifiView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (selectListener != null) {
                    selectListener.onWifiClick();
                }
            }
        });
        wifiDirectView = findViewById(R.id.v_wifi_direct);
        wifiDirectView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (selectListener != null) {
                    selectListener.onWifiDirectClick();
                }
            }
        });
        scanView = findViewById(R.id.v_scan);
        scanView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (selectListener != null) {
                    selectListener.onScanClick();
                }
            }
        });
        bleView = findViewById(R.id.v_ble);
        bleView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (selectListener != null) {
                    selectListener.onBleClick();
                }
            }
        });
        // Cancel only dismisses and reports nothing to the listener.
        cancelText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        Group usbGroup = this.usbGroup;
        Group wifiGroup = this.wifiGroup;
        Group wifiDirectGroup = this.wifiDirectGroup;
        Group scanGroup = this.scanGroup;
        TextView usbText = this.usbText;
        int supportConnect;
        // When the SDK config asks for connection types from settings only, the default supported
        // value replaces the live one.
        if (Config.isSdk() && KeyConfig.sdkConfig().showConnectTypeBySettingOnly()) {
            supportConnect = PXCForCar.getDefaultSupportConnect();
        } else {
            supportConnect = PXCForCar.getSupportConnect();
        }
        L.d("SelectEasyConnectDialog",
                "supportConnect = " + supportConnect + ", supportFunction = " + SpUtil.getSupportFunction(PXCForCar.getDefaultSupportFunction()));
        // With the value -1 or full connect configured, the USB, Wi-Fi, Wi-Fi Direct and scan
        // groups are all shown, and the USB row uses the recommended help text.
        if (supportConnect == -1 || KeyConfig.sdkConfig().isFullConnect()) {
            usbText.setText(R.string.usb_connect_help_recommend);
            usbGroup.setVisibility(View.VISIBLE);
            wifiGroup.setVisibility(View.VISIBLE);
            wifiDirectGroup.setVisibility(View.VISIBLE);
            scanGroup.setVisibility(View.VISIBLE);
        } else {
            boolean supportUsb = PXCForCar.supportUsbConnect(supportConnect);
            boolean supportWiFi = PXCForCar.supportWifiConnect(supportConnect);
            boolean supportBLE = PXCForCar.supportBleConnect();
            boolean supportWifiDirect = PXCForCar.supportWifiDirectConnect(supportConnect);
            boolean supportQrConnect = PXCForCar.supportQrConnect();

            // Same SDK rule as in getSingleConnectType: a live supported value of 0 disables BLE.
            if (Config.isSdk() && PXCForCar.getSupportConnect() == 0) {
                supportBLE = false;
            }
            // Unlike getSingleConnectType, this count has no neutral-build adjustment; here it
            // only decides whether all five methods are supported.
            int supportNum = 0;
            if (supportUsb) {
                supportNum += 1;
            }
            if (supportWiFi) {
                supportNum += 1;
            }
            if (supportBLE) {
                supportNum += 1;
            }
            if (supportWifiDirect) {
                supportNum += 1;
            }
            if (supportQrConnect) {
                supportNum += 1;
            }

            // With all five supported, USB and scan are shown and Wi-Fi is hidden. The Wi-Fi
            // Direct group's visibility is not changed here.
            if (supportNum == 5) {
                usbText.setText(R.string.usb_connect_help);
                usbGroup.setVisibility(View.VISIBLE);
                wifiGroup.setVisibility(View.GONE);
                scanGroup.setVisibility(View.VISIBLE);
            } else {
                usbText.setText(R.string.usb_connect_help);
                usbGroup.setVisibility(supportUsb ? View.VISIBLE : View.GONE);
                wifiGroup.setVisibility(supportWiFi ? View.VISIBLE : View.GONE);
                // In neutral builds with QR support, Wi-Fi Direct is hidden, in line with
                // getSingleConnectType counting the pair as one method.
                if (supportQrConnect && Config.isNeutral()) {
                    wifiDirectGroup.setVisibility(View.GONE);
                } else {
                    wifiDirectGroup.setVisibility(supportWifiDirect ? View.VISIBLE : View.GONE);
                }
                // The scan row stands for both BLE and QR and is shown when either is supported.
                // For example, USB plus QR with no BLE shows only the USB and scan rows.
                scanGroup.setVisibility(supportBLE || supportQrConnect ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Set this before the user taps a row; clicks made while it is null are not reported.
     */
    public void setSelectFennoraListener(OnSelectFennoraListener fennoraListener) {
        this.selectListener = fennoraListener;
    }
}
