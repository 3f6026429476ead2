/*
 * Shows a full-screen, bottom-aligned confirmation dialog before pairing with a head unit. The
 * caller sets the head-unit id and name, may pass client info through addProInfo, registers a
 * callback and then calls _show. _show builds the message and starts a six-second countdown, and
 * the cancel button stays disabled until it runs out. Confirming calls ClientVerify.agree.
 * Cancelling calls ClientVerify.refuse and disconnects Wi-Fi Direct only when no client info
 * exists or its UUID matches the stored id. All instances share one static presenter, which
 * receives the client info.
 */
package net.fennora.sytaren.common;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;

public class CarConnectConfirmDialog extends Dialog {

    /**
     * setHUName must be called first, because huName is formatted into the message; a null name is
     * printed as "null".
     */
    public void _show() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();

        // A virtual-map projection type gets the same product label as an "ni" product.
        boolean isNavigationLine = KeyConfig.sdkConfig().getProjectType() == ProjectionType.VIRTUAL_MAP.value();
        String productString = String.format(getContext().getString(R.string.wifi_connect_confirm_if_login_difference_type),
                (pxcForCar.isNiProduct() || isNavigationLine) ? getContext().getString(R.string.ni_type) : getContext().getString(R.string.standard_type),
                huName);

        String content = getContext().getResources().getString(R.string.restart_add_try);
        // The product line goes above the retry hint, separated by a newline.
        if (productString != null && productString.length() > 0) {
            content = String.format("%s\n%s", productString, content);
        }

        contentText.setText(content);

        Config.isStand();
        String confirmString = getContext().getString(R.string.car_connect_sure_pair);
        enterButton.setText(confirmString);
        centerEnterButton.setText(confirmString);

        // Cancel stays disabled until the countdown enables it, and the centre button is hidden so
        // the layout shows two buttons split by the divider line.
        cancelButton.setEnabled(false);
        centerEnterButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        actionLine.setVisibility(View.VISIBLE);
        enterButton.setVisibility(View.VISIBLE);

        // The timer starts before show so the countdown label is in place from the first tick.
        countDownTimer.start();
        show();
    }

    public CarConnectConfirmDialog(Context context) {
        super(context, R.style.BleBaseDialog);
        // The content view must be set before initViews, since findViewById would otherwise return
        // null.
        setContentView(R.layout.dialog_car_connect_confirm);
        setupWindow();

        initViews();

        // Neither back nor an outside tap can close the dialog, so only the buttons end it, and
        // each path reports through the callback.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void setupWindow() {
        final Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.alpha = 1.0f;
            // The window dim is switched off because the layout's view_space is painted with the
            // theme mask colour in initViews.
            lp.dimAmount = 0f;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    private void initViews() {
        View vBottomLayout = findViewById(R.id.v_bottom);
        View vSpace = findViewById(R.id.view_space);
        ViewGroup flContainer = findViewById(R.id.fl_content);
        contentText = findViewById(R.id.tv_content);
        cancelButton = findViewById(R.id.tv_cancel);
        enterButton = findViewById(R.id.tv_enter);
        actionLine = findViewById(R.id.line_action);
        centerEnterButton = findViewById(R.id.tv_center_enter);

        OnSingleClickListener onSingleClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Every button dismisses the dialog before its own handling runs.
                CarConnectConfirmDialog.this.dismiss();
                if (v.getId() == R.id.tv_cancel) {
                    PXCForCar pxc = PXCService.getInstance(getContext()).getPXCForCar();
                    ECP_C2P_CLIENT_INFO info = pxc.getClientInfo();
                    // Refusal only happens when the current client matches this dialog's id
                    // (case-insensitive) or when there is no client info; otherwise cancel just
                    // closes the dialog without calling onCancel.
                    if (info == null || info.getUUID().equalsIgnoreCase(huid)) {
                        ClientVerify.refuse(getContext(), huName, huid);
                        if (WifiDirectService.mWifiDirectConnected) {
                            WifiDirectService.disconnect(getContext());
                        }
                        if (btnEventCallback != null) {
                            btnEventCallback.onCancel();
                        }
                    }
                } else if (v.getId() == R.id.tv_enter || v.getId() == R.id.tv_center_enter) {
                    // Stopping the timer keeps onTick from changing the cancel button after the
                    // user has confirmed.
                    countDownTimer.cancel();
                    ClientVerify.agree(getContext(), huName, huid);
                    if (btnEventCallback != null) {
                        btnEventCallback.onConfirm();
                    }
                }
            }
        };
        cancelButton.setOnClickListener(onSingleClickListener);
        enterButton.setOnClickListener(onSingleClickListener);
        centerEnterButton.setOnClickListener(onSingleClickListener);

        // Theme colours are read once at construction, so a later theme change does not restyle an
        // existing dialog.
        Theme t = ThemeManager.get().getPhoneTheme();
        vBottomLayout.setBackgroundColor(t.color(R.color.C_Pop_Btn_Bg));
        vSpace.setBackgroundColor(t.color(R.color.C_Pop_Mask));
        flContainer.setBackground(t.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        contentText.setTextColor(t.color(R.color.C_Pop_Text_Main));
        cancelButton.setBackground(t.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg));
        cancelButton.setTextColor(t.colorStateList(R.color.theme_dialog_font_color_selector));
        enterButton.setBackground(t.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg));
        enterButton.setTextColor(t.color(R.color.C_Pop_Text_Main));
        centerEnterButton.setBackground(t.drawable(getContext(), R.drawable.theme_phone_dialog_base_center_bg));
        centerEnterButton.setTextColor(t.color(R.color.C_Pop_Text_Focus));
        actionLine.setBackgroundColor(t.color(R.color.C_Pop_Line));
    }

    private TextView contentText;
    private TextView cancelButton;
    private TextView enterButton;
    private TextView centerEnterButton;
    private View actionLine;
    private OnBtnEventCallback btnEventCallback;
    private String huName;
    private String huid;
    private boolean freeVersion;
    /**
     * Created when the class is loaded and shared by all dialogs; its constructor subscribes to
     * login changes if no token exists at that moment.
     */
    private static CarConnectConfirmPresenter presenter = new CarConnectConfirmPresenter(MainApplication.getInstance());

    /**
     * clientInfo must be non-null. It also updates the shared presenter's Pro rules and head-unit
     * id.
     */
    public void addProInfo(ECP_C2P_CLIENT_INFO clientInfo) {
        freeVersion = clientInfo.isFreeVersion();
        presenter.updateClientInfo(clientInfo);
    }

    public void setConnectType(int connectType) {
    }

    public void setHUID(String huid) {
        this.huid = huid;
    }

    public void setHUName(String name) {
        this.huName = name;
    }

    /**
     * A 6000 ms countdown that ticks every second. The seconds come from integer division, so for
     * example 4500 ms left gives "(4s)". At 1000 ms or less the plain label comes back and cancel
     * is enabled.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(6000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            L.d("CountDownTimer", "millisUntilFinished:" + millisUntilFinished);
            if (millisUntilFinished > 1000) {
                String time = String.valueOf((int) (millisUntilFinished / 1000));
                cancelButton.setText(String.format("%s (%ss)", getContext().getResources().getText(R.string.easy_conn_dialog_cancel), time));
            } else {
                cancelButton.setText(R.string.easy_conn_dialog_cancel);
                cancelButton.setEnabled(true);
            }
        }

        // Repeats the reset and enable, in case no tick at or below 1000 ms arrived before the
        // timer finished.
        @Override
        public void onFinish() {
            cancelButton.setText(R.string.easy_conn_dialog_cancel);
            cancelButton.setEnabled(true);
        }
    };

    public void setPhoneVersionLow(boolean isLow) {

    }

    /**
     * May be null; both button paths check before calling it.
     */
    public void setOnBtnEventCallback(OnBtnEventCallback callback) {
        this.btnEventCallback = callback;
    }

    public interface OnBtnEventCallback {
        void onCancel();
        void onConfirm();
    }
}
