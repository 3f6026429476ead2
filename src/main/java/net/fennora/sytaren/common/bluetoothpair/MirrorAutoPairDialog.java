/*
 * Mirror-screen dialog shown while waiting for the phone's Bluetooth to pair and connect with the
 * car. onCreate inflates the layout, and initView wires the buttons, hides the current top layer
 * and fills the title and status text from PXCForCar capabilities and BluetoothAutoLinkHelper
 * state. The helper then drives the dialog through its listener callbacks: state changes redraw
 * the status, a timeout offers the settings button, and connect or disconnect dismisses it, each
 * posted to the main thread. onDismiss restores the hidden top layer or sends the app to the
 * background, then announces the dismissal on EventBus.
 */
package net.fennora.sytaren.common.bluetoothpair;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CAR_BLUETOOTH_SETTING;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;

import org.greenrobot.eventbus.EventBus;

public class MirrorAutoPairDialog extends EcMirrorDialog implements BluetoothAutoLinkHelper.OnAutoPairConnectListener {

    private View rootLayout;
    private View containerLayout2;
    private ImageView iconView;
    private TextView titleView;
    private TextView descView;
    private ImageView backPressView;
    private TextView backView;
    private TextView jumpView;
    /**
     * Set through setDialogCallBack; while it is null the jump button does nothing.
     */
    IDialogCallBack dialogCallBack;

    public MirrorAutoPairDialog(DialogContainer container) {
        super(container);
    }

    /**
     * Chooses the status line from the helper's state code and car Bluetooth name. With state -1
     * it shows the formatted name, or desc_3 when the name is empty. Any other state starts with
     * the car_navi text. With a name and a state other than 4128, it appends the open text, a
     * colon and the name. Otherwise it appends the open text, or the close text when the state is
     * 4128. For example, state 4128 with name "X" reaches the last case and shows car_navi
     * followed by the close text only.
     */
    private void refreshBluetoothState() {
        int blueToothSate = BluetoothAutoLinkHelper.getInstance().getBlueToothSate();
        String blueToothName = BluetoothAutoLinkHelper.getInstance().getBlueToothName();
        L.d("MirrorAutoPairDialog", "setBlueToothState blueToothState = " + blueToothSate + " ,name = " + blueToothName);
        if (blueToothSate == -1) {
            if (TextUtils.isEmpty(blueToothName)) {
                descView.setVisibility(View.VISIBLE);
                descView.setText(R.string.bluetooth_auto_pair_desc_3);
            } else {
                descView.setVisibility(View.VISIBLE);
                descView.setText(String.format(getContext().getString(R.string.car_bluetooth_name), blueToothName));
            }
        } else {
            String carNavi = getContext().getString(R.string.car_navi);
            if (!TextUtils.isEmpty(blueToothName) && blueToothSate != 4128) {
                descView.setVisibility(View.VISIBLE);
                String bluetoothStatusDesc = getContext().getString(R.string.bluetooth_auto_pair_open);
                descView.setText(String.format("%s%s: %s", carNavi, bluetoothStatusDesc, blueToothName));
            } else {
                descView.setVisibility(View.VISIBLE);
                boolean isOpen = blueToothSate != 4128;
                String bluetoothStatusDesc = getContext().getString(isOpen ? R.string.bluetooth_auto_pair_open : R.string.bluetooth_auto_pair_close);
                descView.setText(String.format("%s%s", carNavi, bluetoothStatusDesc));
            }
        }
        iconView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        // The container redraw is posted 16 ms later instead of being done at once.
        containerLayout2.postDelayed(() -> containerLayout2.invalidate(), 16);
    }

    /**
     * Both cancel checks return false, so the dialog closes through explicit dismiss calls such as
     * those in onConnected and onDisconnected.
     */
    @Override
    public boolean cancelable() {
        return false;
    }

    @Override
    public boolean canceledOnTouchOutside() {
        return false;
    }

    /**
     * Must run after setContentView, as it does in onCreate, because every lookup here needs the
     * inflated layout.
     */
    public void initView() {
        rootLayout = findViewById(R.id.cl_root);
        containerLayout2 = findViewById(R.id.ll_container);
        iconView = findViewById(R.id.iv_icon);
        titleView = findViewById(R.id.tv_name);
        descView = findViewById(R.id.tv_name_desc);
        backPressView = findViewById(R.id.layer_back_press);
        backView = findViewById(R.id.tv_back);
        jumpView = findViewById(R.id.tv_jump);
        // Hidden at first; initState or onTimeOut show it again when the car supports Bluetooth
        // settings.
        backView.setVisibility(View.GONE);
        // The dark theme is applied right after the views are found, because onThemeChanged writes
        // colours and drawables into them.
        onThemeChanged(ThemeManager.get().forceGetDarkTheme());
        backPressView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // With a connected client, back goes to the mirror layer stack; otherwise the car
                // is asked to switch to its main page.
                if (BlueToothPhoneTools.isClientConnected()) {
                    LayerManager.get().pressMirrorBack();
                } else {
                    PXCService.getInstance(getContext()).getPXCForCar().switchEc2MainPage("ivBack click");
                }
            }
        });
        backView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
                // The settings command is sent only when the car supports it; otherwise the click
                // is just logged.
                if (pxcForCar.supportBTSetting()) {
                    pxcForCar.addSendCmdIfConnected(new ECP_P2C_CAR_BLUETOOTH_SETTING(getContext()));
                } else {
                    L.d("MirrorAutoPairDialog", "tvSure not support bt setting");
                }
            }
        });

        jumpView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (dialogCallBack != null) {
                    dialogCallBack.JumpOver();
                }
            }
        });
        // Registration is repeated in onShow, and onDismiss removes it.
        BluetoothAutoLinkHelper.getInstance().addConnectListener(this);
        // The current top layer is hidden while the dialog is up and made visible again in
        // onDismiss.
        Layer topLayer = LayerManager.get().getTop();
        if (topLayer != null) {
            topLayer.gone();
        }
        initState();
        refreshBluetoothState();
    }

    public void initState() {
        PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
        L.d("MirrorAutoPairDialog", "initState isSupportBtAutoPair = " + pxcForCar.isSupportBtAutoPair()
                + " ,supportBTSetting = " + pxcForCar.supportBTSetting() + ", supportBackDesktop = " + pxcForCar.supportBackDesktop()
                + ", isDAProduct = " + pxcForCar.isDAProduct());

        if (pxcForCar.supportBackDesktop()) {
            backPressView.setVisibility(View.VISIBLE);
        } else {
            backPressView.setVisibility(View.GONE);
        }
        // Title is desc_2 for cars with automatic pairing and desc_1 otherwise; onTimeOut later
        // switches auto-pair cars to desc_1 as well.
        titleView.setText(pxcForCar.isSupportBtAutoPair() ? R.string.bluetooth_auto_pair_desc_2 : R.string.bluetooth_auto_pair_desc_1);
        // The settings button appears at once only on cars without auto-pair that support
        // Bluetooth settings; auto-pair cars that support settings get it after a timeout.
        if (!pxcForCar.isSupportBtAutoPair() && pxcForCar.supportBTSetting()) {
            backView.setVisibility(View.VISIBLE);
        } else {
            backView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The content must be set before initView so that its view lookups find the layout.
        setContentView(R.layout.dialog_mirror_auto_pair, layoutParams);
        initView();
    }

    @Override
    public void onShow() {
        super.onShow();
        BluetoothAutoLinkHelper.getInstance().addConnectListener(this);
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
        // If a layer tagged MirrorWechatSendLayer is present, the whole layer stack is cleared
        // while pairing is shown.
        if (LayerManager.get().findLayerByTag("MirrorWechatSendLayer") != null) {
            LayerManager.get().popAll();
        }
    }

    @Override
    public void onDismiss(int dismissCode) {
        super.onDismiss(dismissCode);
        BluetoothAutoLinkHelper.getInstance().removeListener(this);
        // The top layer hidden by initView is shown again. With no layer left, a DA product that
        // is not requesting Bluetooth is sent to the background.
        Layer top = LayerManager.get().getTop();
        if (top == null) {
            L.d("MirrorAutoPairDialog", "isRequestPermission = " + OpenAndSafeDriveAppState.getInstance().isRequestBlueTooth());
            if (PXCService.getInstance(getContext()).getPXCForCar().isDAProduct() && !OpenAndSafeDriveAppState.getInstance().isRequestBlueTooth()) {
                PXCService.getInstance(getContext()).getPXCForCar().switchEc2Background(" MirrorAutoPairDialog - onDismiss");
            }
        } else {
            top.visible();
        }

        L.d("MirrorAutoPairDialog", " send bt dismiss eventbus");
        // Subscribers receive the string event first and then an EventCenter carrying 1801.
        EventBus.getDefault().post("bluetooth.dismiss");
        EventBus.getDefault().post(new EventCenter<Integer>(1801));
    }

    @Override
    public void runShowAnimator() {
        // Only sets the shade colour, with no animation step.
        vShade.setBackgroundColor(getShadeColor());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rootLayout.setBackgroundColor(theme.color(R.color.c_bg3));
        titleView.setTextColor(theme.color(R.color.c_t14));
        descView.setTextColor(theme.color(R.color.c_t16));
        iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_buletooth));
        backView.setTextColor(theme.color(R.color.c_t3));
        backView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_3_button));
    }

    @Override
    public void onStateChange() {
        // The refresh is posted to the main thread because it touches views; the other listener
        // callbacks below do the same.
        CBThreadPoolExecutor.runOnMainThread(this::refreshBluetoothState);
    }

    @Override
    public void onTimeOut() {
        L.d("MirrorAutoPairDialog", "onTimeOut");
        // After a timeout, the settings button is shown if the car supports it, auto-pair cars
        // fall back to the desc_1 title, and the status line is redrawn.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
            L.d("MirrorAutoPairDialog", "onTimeOut ,supportBTSetting = " + pxcForCar.supportBTSetting());
            if (pxcForCar.supportBTSetting()) {
                backView.setVisibility(View.VISIBLE);
            }
            if (pxcForCar.isSupportBtAutoPair()) {
                titleView.setText(R.string.bluetooth_auto_pair_desc_1);
            }
            refreshBluetoothState();
        });
    }

    @Override
    public boolean onConnected() {
        L.d("MirrorAutoPairDialog", "onConnected");
        // True is returned at once, while the dismissal and layer handling run later on the main
        // thread.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            dismiss();

            Layer topLayer = LayerManager.get().getTop();
            PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
            // With no layer left on a DA product, the app goes to the background unless a
            // Bluetooth request is pending. A top layer tagged MirrorOperateOnPhone clears the
            // whole stack instead.
            if (topLayer == null && pxcForCar.isDAProduct()) {
                L.d("MirrorAutoPairDialog", "isRequestPermission = " + OpenAndSafeDriveAppState.getInstance().isRequestBlueTooth());
                if (!OpenAndSafeDriveAppState.getInstance().isRequestBlueTooth()) {
                    pxcForCar.switchEc2Background("BlueTooth connect and top = null");
                }
            } else if (topLayer != null) {
                L.d("MirrorAutoPairDialog", "topLayer = " + topLayer.TAG());
                if (topLayer.TAG().equals("MirrorOperateOnPhone")) {
                    LayerManager.get().popAll();
                }
            }
        });
        return true;
    }

    @Override
    public void onDisconnected() {
        L.d("MirrorAutoPairDialog", "onDisconnected");
        // A lost connection also closes the dialog, again on the main thread.
        CBThreadPoolExecutor.runOnMainThread(this::dismiss);
    }

    /**
     * Callback for the dialog's host; in this class the jump button invokes JumpOver.
     */
    public interface IDialogCallBack {
        void onDismiss();

        void JumpOver();
    }

    public void setDialogCallBack(IDialogCallBack dialogCallBack) {
        this.dialogCallBack = dialogCallBack;
    }


}
