/*
 * Shows the prompts that ask the user to turn Bluetooth on, either on the car-side display or on
 * the phone, and sends the car a Bluetooth-setting command when the user confirms. Connection and
 * capability queries delegate to BluetoothUtil and to the PXCForCar object from the PXCService
 * singleton, which also decides whether the A2DP switch tip applies. showSwitchA2DPDialog stores a
 * user's opt-out through SpUtil so the tip stops appearing. All members are static and the
 * constructor is private, so the class is never instantiated.
 */
package net.fennora.sytaren.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorCheckedDialog;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.inter.BlueToothPhoneAction;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CAR_BLUETOOTH_SETTING;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

public class BlueToothPhoneTools implements BlueToothPhoneAction {

    private BlueToothPhoneTools() {

    }

    /**
     * Sends ECP_P2C_CAR_BLUETOOTH_SETTING only when the car side reports supportBTSetting;
     * otherwise it just logs, so a confirm click on a car without that support has no further
     * effect.
     */
    static void sendBlueToothSettingCmd(Context context) {
        PXCService service = PXCService.getInstance(context);
        PXCForCar pxcForCar = service.getPXCForCar();
        if (pxcForCar.supportBTSetting()) {
            pxcForCar.addSendCmdIfConnected(new ECP_P2C_CAR_BLUETOOTH_SETTING(context));
        } else {
            L.d(TAG, "not supportBTSetting");
        }
    }

    private static final String TAG = "BlueToothPhoneTools";

    public static void enableBlueToothOpen(Activity activity) {
        // Asks RecordManager to enable Bluetooth only when the adapter is off, so calling this
        // while it is on does nothing.
        if (!isBlueToothOpen()) {
            RecordManager.enableBlueTooth(activity);
        }
    }

    public static boolean isAndroid12PermissionNotGrant() {
        // Runtime Bluetooth permissions start at Android 12 (API 31), so older devices always
        // count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
       // Checks the permission set PermissionCheck returns for request code 11, the same code
       // showBlueToothDialog uses to request them.
       return !PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(11));
    }

    public static boolean isBlueToothOpen() {
        return BluetoothUtil.isBlueToothOpen();
    }

    public static boolean isClientConnected() {
        // Counts as connected when either the headset or the A2DP profile is connected; on Android
        // 12 and later without connect permission, both calls fall back to the A2DP audio-routing
        // flag.
        boolean connect = BluetoothUtil.isBlueToothHeadsetConnected() || BluetoothUtil.isBlueToothA2DPConnected();
        L.d(TAG, "isClientConnected: " + connect);
        return connect;
    }

    public static boolean isClientSupportBTCall() {
        boolean support = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isSupportBTCall();
        L.d(TAG, "isClientSupportBTCall: " + support);
        return support;
    }

    /**
     * 显示打开蓝牙的对话框
     *
     * @param mode 显示车机(1)or手机(0)
     */
    public static void showBlueToothDialog(int mode) {
        if (1 == mode) {
            // When permission is missing on the car path, the request is started and the method
            // returns without showing the dialog; the callback only logs the result, so a later
            // call is needed to show the prompt.
            if(isAndroid12PermissionNotGrant()) {
                PermissionCheck.startCheckPermission(11, granted -> {
                    L.d(TAG, "bluetooth connect permission grant = " + granted);
                });
                return;
            }
            // The car dialog is built and shown on the calling thread, and any exception during
            // creation or display is logged instead of propagated.
            try {
                MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setContent(R.string.open_bluetooth_title);
                    dialog.setCenterEnterText(R.string.im_sure);
                    dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                        @Override
                        public void onCenterEnterClick() {
                            // Keeps the base listener's behaviour before sending the setting
                            // command.
                            super.onCenterEnterClick();
                            sendBlueToothSettingCmd(MainApplication.getInstance());
                        }
                    });
                    dialog.show();
                }
            } catch (Exception e) {
                L.e(TAG, e.getMessage());
            }
        } else if (0 == mode) {
            // The phone dialog is posted to the main thread and skips the permission check used on
            // the car path; mode values other than 0 and 1 show nothing at all.
            CBThreadPoolExecutor.runOnMainThread(() -> {
                MirrorStandardDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setContent(R.string.open_bluetooth_title);
                    dialog.setActionListener(new StandardDialog.OnActionListener() {
                        @Override
                        public void onCenterEnterClick() {
                            sendBlueToothSettingCmd( MainApplication.getInstance());
                        }
                    });
                    dialog.show();
                }
            });
        }
    }
    public static void showSwitchA2DPDialog() {
        // The stored flag defaults to true, so the tip stays eligible until the user opts out.
        boolean show = SpUtil.getBoolean(MainApplication.getInstance(), "sp_show_switch_a2dp_dialog", true);
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        boolean channelShow = pxcForCar.shouldShowSwitchBtA2dpTip();
        L.d(TAG, "showSwitchA2DPDialog : show = " + show + ", channelShow = " + channelShow);
        if (show && channelShow) {
            try {
                MirrorCheckedDialog dialog = DialogFactory.createDialog(MirrorCheckedDialog.class);
                if (dialog != null) {
                    boolean channel14 = pxcForCar.channelSD14();
                    boolean channel17 = pxcForCar.channelSD17();
                    boolean channel18 = pxcForCar.channelSD18();
                    // Any one of the three channel flags selects the channel-specific text;
                    // otherwise the generic tip is shown.
                    dialog.setContent(channel14 || channel17 || channel18 ? R.string.switch_a2dp_tip_channel : R.string.switch_a2dp_tip);
                    dialog.setCheckedTxt(R.string.next_time_not_notify);
                    // The "next time don't notify" box starts checked, so confirming without
                    // touching it turns the tip off for good.
                    dialog.setChecked(true);
                    dialog.setCenterEnterText(R.string.i_know);
                    dialog.setActionListener(new MirrorCheckedDialog.OnActionListener() {
                        @Override
                        public void onEnterClick(boolean checked) {
                            // Example: the first call reads the default true, the user confirms
                            // with the box still checked, false is stored, and the next call skips
                            // the dialog. Unchecking the box before confirming leaves the flag
                            // true.
                            if(checked) {
                                SpUtil.put(MainApplication.getInstance(), "sp_show_switch_a2dp_dialog", false);
                            }
                        }
                    });
                    dialog.show();
                }
            } catch (Exception e) {
                L.e(TAG, e.getMessage());
            }
        }
    }
}
