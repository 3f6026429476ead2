/*
 * Bridges BleConnectHelper connection callbacks to the UI. connectByBleNet starts a connection
 * with this object as the listener, and shows a loading dialog only if the helper accepts the
 * request. The later onSuccess or onFail callback dismisses that dialog and closes the QR fragment
 * if it is on top, and failures are routed by error code to a WifiDirectErrorFragment page, a log
 * line or a toast. The Wi-Fi callbacks post a confirm dialog to the main thread that either opens
 * the system Wi-Fi panel or toggles Wi-Fi directly, depending on the Android version. The only
 * state kept is the loadingDialog field.
 */
package net.fennora.sytaren.qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Objects;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingDialog;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.fragment.WifiDirectErrorFragment;
import net.fennora.sytaren.utils.BleConnectHelper;
import net.fennora.sytaren.utils.BleConnectHelper.OnConnectResultListener;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WifiUtls;

public class BleScanPresenter implements BleConnectHelper.OnConnectResultListener {
    /**
     * Set by showLoadingDialog and reset to null by the dialog's own dismiss listener, so a
     * non-null value means a loading dialog is currently shown.
     */
    MirrorLoadingDialog loadingDialog;

    @Override
    public void onBlueToothConnect(String address, String name) {
        // Only the QR fragment is closed here; the loading dialog stays until onSuccess or onFail
        // dismisses it.
        BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
        if (topFragment instanceof HWQrFragment) {
            topFragment.finish();
        }
    }

    @Override
    public void onSuccess() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // On success both the QR page and an earlier error page are closed, whichever sits on top.
        BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
        if (topFragment instanceof HWQrFragment || topFragment instanceof WifiDirectErrorFragment) {
            topFragment.finish();
        }
    }

    /**
     * The context is not kept; the callbacks fetch the application or the top activity when they
     * need a Context.
     */
    public BleScanPresenter(Context context) {
    }

    @Override
    public void onMessage(int what, String msg) {
        // No handling of its own; the interface's default implementation runs.
        OnConnectResultListener.super.onMessage(what, msg);
    }

    @Override
    public void onFail(int errorCode, String msg) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        Context context = MainApplication.getInstance();
        Bundle bundle;
        // The reference is taken once, so the checks below test the fragment that was on top when
        // the failure arrived, even after it has been finished.
        BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
        if (topFragment instanceof HWQrFragment) {
            topFragment.finish();
        }
        // When an error page is already on top, the failure is only logged, so a second error page
        // is not stacked over it.
        if (topFragment instanceof WifiDirectErrorFragment) {
            L.e("BleScanPresenter", "code = " + errorCode + ",message = " + msg);
            return;
        }
        boolean isVirtualMap = KeyConfig.sdkConfig().getProjectType() == ProjectionType.VIRTUAL_MAP.value();
        // These two flags pick the label inserted into the failure text: common_type for a stand
        // or neutral build, else ni_type when the project type is VIRTUAL_MAP, else standard_type.
        // For example, a neutral build with VIRTUAL_MAP still gets common_type, because the first
        // test wins.
        boolean isCommonFeature = Config.isStand() || Config.isNeutral();

        // Codes 5 and 100019 build the same "bluetooth" argument for the error page.
        if (errorCode == 5) {
            bundle = new Bundle();
            bundle.putString("bluetooth", String.format(context.getString(R.string.bluetooth_connect_for_ble_net_fail), context.getString(isCommonFeature ? R.string.common_type : isVirtualMap ? net.fennora.sytaren.common.R.string.ni_type : net.fennora.sytaren.common.R.string.standard_type)));
            ActivityBridge.getImpl().addFragment(new WifiDirectErrorFragment(), bundle);
        } else if (errorCode == 100019) {
            bundle = new Bundle();
            bundle.putString("bluetooth", String.format(context.getString(R.string.bluetooth_connect_for_ble_net_fail), context.getString(isCommonFeature ? R.string.common_type : isVirtualMap ? net.fennora.sytaren.common.R.string.ni_type : net.fennora.sytaren.common.R.string.standard_type)));
            ActivityBridge.getImpl().addFragment(new WifiDirectErrorFragment(), bundle);
        } else if (100013 == errorCode) {
            bundle = new Bundle();
            bundle.putString("bluetoothClose", "请开启蓝牙，再次尝试重新连接");
            ActivityBridge.getImpl().addFragment(new WifiDirectErrorFragment(), bundle);
        } else if (errorCode == 100021) {
            L.e("BleScanPresenter", "connect fail code = " + errorCode);
        } else if (errorCode == 100018 || errorCode == 100020) {
            MToast.show("连接失败，系统正在尝试重连");
        } else if (!TextUtils.isEmpty(msg)) {
            MToast.show(msg);
        } else {
            MToast.show("连接失败");
        }
    }


    @Override
    public void actionNeedOpenWifi() {
        // The dialog is built and shown on the main thread because this callback may arrive on
        // another thread.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            Context context;
            Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
            // The top activity is preferred as the dialog context; the application context is the
            // fallback when no activity is tracked.
            if (topActivity != null) {
                context = topActivity;
            } else {
                context = MainApplication.getInstance();
            }
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(R.string.notice);
            dialog.setMessage(context.getString(R.string.dialog_open_wifi_to_connect_hint));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dialog_enter), (dialogInterface, i) -> {
                // From Android 10 (Q) apps cannot switch Wi-Fi themselves, so the system Wi-Fi
                // panel is opened for the user; older versions toggle Wi-Fi through WifiUtls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(Settings.Panel.ACTION_WIFI);//10.0及以上
                    // requireNonNull throws NullPointerException if no activity is on top when the
                    // button is pressed.
                    Objects.requireNonNull(ActivityStackManager.getInstance().getTopActivity()).startActivity(intent);
                } else {
                    WifiUtls.turnOnWifi(MainApplication.getInstance());
                }

            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.easy_conn_dialog_cancel), (dialogInterface, i) -> dialog.dismiss());
            dialog.show();
        });
    }

    @Override
    public void actionNeedCloseWifi() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            Context context;
            Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
            if (topActivity != null) {
                context = topActivity;
            } else {
                context = MainApplication.getInstance();
            }
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(R.string.notice);
            dialog.setMessage(context.getString(R.string.dialog_close_wifi_to_connect_hint));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dialog_enter), (dialogInterface, i) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(Settings.Panel.ACTION_WIFI);//10.0及以上
                    // Unlike the open-Wi-Fi path, the panel is started for a result with request
                    // code 100, so the outcome reaches the top activity's onActivityResult.
                    Objects.requireNonNull(ActivityStackManager.getInstance().getTopActivity()).startActivityForResult(intent, 100);
                } else {
                    WifiUtls.turnOffWifi(MainApplication.getInstance());
                }

            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.easy_conn_dialog_cancel), (dialogInterface, i) -> dialog.dismiss());
            dialog.show();
        });

    }

    /**
     * Only one loading dialog exists at a time: a call while one is showing does nothing, and a
     * null from DialogFactory leaves nothing shown.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = DialogFactory.createDialog(MirrorLoadingDialog.class);
            if (loadingDialog != null) {
                loadingDialog.setCanceledOnTouchOutside(false);
                // A back press may cancel it, but a touch outside does not.
                loadingDialog.setCancelable(true);
                // Clearing the field on any dismiss, whether from onSuccess, onFail or a back
                // press, lets the next connection attempt create a fresh dialog.
                loadingDialog.setOnDismissListener(di -> loadingDialog = null);
                loadingDialog.show();
            }
        }
    }

    public void connectByBleNet(String mac) {
        // The helper reports whether it accepted the request; the outcome arrives later through
        // this listener's callbacks.
        boolean b = BleConnectHelper.get().connectDevice(mac, this);
        L.d("BleScanPresenter", "connResult = " + b);
        if (b) {
            showLoadingDialog();
        }
    }


    @Override
    public boolean isInnerScan() {
        // Always reports true to BleConnectHelper.
        return true;
    }

    public void onDestroy() {
    }
}
