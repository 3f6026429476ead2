/*
 * Runs the screen for finding and connecting a Bluetooth LE HUD device. It asks BleDispatcher to
 * scan and connect, and receives the results through OnHudConnectListener. It switches between
 * three views: a hint while nothing is found, the scanned device list, and a panel for the
 * connected device. A shared BleConnectTimerHelper countdown drives the connected panel's status
 * text and offers a retry dialog when the count reaches zero. The listener and timer callback are
 * registered during view and activity creation and removed in onDestroy.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble.listener.OnHudConnectListener;
import net.fennora.sytaren.bluetooth.SupportType;
import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.utils.BleConnectTimerHelper;
import net.fennora.sytaren.system.view.hud.HudDeviceConnectedView;
import net.fennora.sytaren.system.view.hud.HudDeviceScanView;
import net.fennora.sytaren.system.view.hud.HudScanHintView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;

public class HUDMainFragment extends BleFragment implements OnHudConnectListener {

    private ConstraintLayout clRoot;
    private TextView vTitle, vStartScan;
    private HudDeviceScanView vDeviceScan;
    private HudScanHintView vScanHint;
    private HudDeviceConnectedView vDeviceConnected;
    private String mStartScanText;
    private Disposable mScanTextSubscribe;
    private ImageView vBack;

    /**
     * Receives countdown ticks from the shared timer helper. Zero means the wait ran out, so the
     * user is offered a retry; any other value is shown as a waiting count.
     */
    private final BleConnectTimerHelper.TimerCallback timerCallback = new BleConnectTimerHelper.TimerCallback() {
        @Override
        public void onTimer(int rest) {
            if (vDeviceConnected == null) {
                return;
            }
            if (rest == 0) {
                showTryAgainDialog();
                vDeviceConnected.setTvStatusByIds(R.string.already_disconnected_restart_app_or_use_hud);
            } else {
                vDeviceConnected.setTvStatusToWaiting(rest);
            }
        }

        @Override
        public void onTimerStop() {
            setTvStatusToHUD();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hud_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        clRoot = view.findViewById(R.id.cl_root);
        vTitle = view.findViewById(R.id.tv_title);
        vDeviceScan = view.findViewById(R.id.device_scan);
        // Turns off all item animations on the scan list so rows change in place as scan results
        // update.
        RecyclerView.ItemAnimator itemAnimator = vDeviceScan.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            itemAnimator.setAddDuration(0);
            itemAnimator.setChangeDuration(0);
            itemAnimator.setMoveDuration(0);
            itemAnimator.setRemoveDuration(0);
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        vScanHint = view.findViewById(R.id.scan_hint);
        vStartScan = view.findViewById(R.id.tv_start_scan);
        vDeviceConnected = view.findViewById(R.id.device_connected);
        vBack = view.findViewById(R.id.iv_back);
        vBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                processBack();
            }
        });
        vStartScan.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startScan();
            }
        });
        vDeviceScan.setActionListener(new HudDeviceScanView.OnActionListener() {
            @Override
            public void onScanDevicesDataChange() {
                vScanHint.hide();
                vDeviceScan.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClickConnectedDevice(IDevice device) {
                BleDispatcher.get().connectHudDevice(device);
            }
        });
        // The disconnect prompt uses the virtual dialog style in moto or easy-ride mode and the
        // mirror dialog otherwise; confirming asks the dispatcher to drop the HUD link.
        vDeviceConnected.setActionListener(() -> {
            BaseDialog dialog;
            if (Config.isMotoOrEasyRide()) {
                dialog = VirtualDialogFactory.create(StandardDialog.class);
            } else {
                dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
            }
            if (null != dialog) {
                dialog.setTitle(R.string.disconnect_ble_device);
                dialog.setContent(R.string.phone_and_ble_device_disconnect);
                dialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        BleDispatcher.get().disconnectHudDevice(true);
                    }
                });
                dialog.show();
            }
        });

        // Sets up the dispatcher for HUD devices and makes this fragment the receiver of its scan
        // and connection events.
        BleDispatcher.get().init(getContext(), SupportType.Type.HUD);
        BleDispatcher.get().setHudConnectListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here rather than in onViewCreated, and cleared in onDestroy.
        BleConnectTimerHelper.get().registerTimerCallback(timerCallback);
        IDevice device = BleDispatcher.get().getHudConnectedDevice();
        // With no connected HUD the screen starts scanning right away. With one, it opens straight
        // on the connected panel.
        if (device == null) {
            vScanHint.show();
            startScan();
        } else {
            vScanHint.hide();
            vDeviceScan.setVisibility(View.GONE);
            vDeviceConnected.show();
            vDeviceConnected.setDevice(device);
            vDeviceConnected.setVersion(device);
            vTitle.setText(R.string.my_ble_devices);

            // Status precedence: a running countdown wins and is pushed to the callback
            // immediately, then an active PXC car connection shows navigation status, and
            // otherwise the disconnected message is shown.
            if (BleConnectTimerHelper.get().isTiming()) {
                BleConnectTimerHelper.get().callBackAtOnce();
            } else if (PXCService.getInstance(mActivity).getPXCForCar().isConnecting()) {
                vDeviceConnected.setTvStatusToNavi();
            } else {
                vDeviceConnected.setTvStatusByIds(R.string.already_disconnected_restart_app_or_use_hud);
            }
        }
    }

    private void showTryAgainDialog() {
        // Built as a phone dialog that cannot be dismissed by back, by an outside touch or by a
        // projection connecting, so the user must choose retry or cancel.
        MirrorStandardDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
        if (dialog != null) {
            dialog.setContent(R.string.dialog_try_again_connect);
            dialog.setCancelText(R.string.easy_conn_dialog_cancel);
            dialog.setEnterText(R.string.again_connect);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setDismissOnProjectionConnected(false);
            dialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onCancelClick() {
                    vDeviceConnected.setTvStatusByIds(R.string.already_disconnected_restart_app_or_use_hud);
                }

                @Override
                public void onEnterClick() {
                    // 重新恢复连接
                    dialog.dismiss();
                    // Retrying resends the hotspot details over BLE and needs a live HUD link;
                    // without one it shows a toast and does nothing more.
                    if (!BleDispatcher.get().isHudConnected()) {
                        MToast.show(R.string.please_connect_bluetooth_before_use);
                        return;
                    }
                    BleDispatcher.get().sendHotspot2CarByBle(true);
                }
            });
        }
        // Skips showing when the dialog is already on screen, so repeated zero ticks do not stack
        // it.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    protected void onBluetoothDisable() {
        BleDispatcher.get().stopScan();
        onStopScan();
        vDeviceConnected.hide();
        vDeviceScan.onNotifyConnectingDevice();
        vDeviceScan.clearScanCache();
        vDeviceScan.setVisibility(View.GONE);
        vScanHint.show();
        stopScanTextAnimator();
        vStartScan.setText(R.string.searching_ble_devices);
        vStartScan.setEnabled(true);
    }

    @Override
    public void onScanDevice(IDevice device, boolean eof) {
        vDeviceScan.onScanDevice(device, eof);
        // Forwards to the list view first, then lets the base class react to the scan event.
        super.onScanDevice();
    }

    @Override
    public void onDeviceConnected(IDevice device) {
        // Scanning is stopped once a device connects, and the scan list is cleared and hidden
        // before the connected panel is shown.
        BleDispatcher.get().stopScan();
        onStopScan();

        vDeviceScan.onNotifyConnectingDevice();
        vDeviceScan.clearScanCache();
        vDeviceScan.setVisibility(View.GONE);
        vScanHint.hide();
        stopScanTextAnimator();
        vStartScan.setText(R.string.search_wrc);
        vStartScan.setEnabled(true);

        vDeviceConnected.setDevice(device);
        vDeviceConnected.show();
        vTitle.setText(R.string.my_ble_devices);
    }

    @Override
    public void onDeviceDisconnected(IDevice device, int code) {
        L.d(getSelfTag(), "onDeviceDisconnected() code: " + code);
        vDeviceConnected.hide();
        vDeviceScan.onNotifyConnectingDevice();
        // The hint comes back only when the scan list has nothing to show. Scanning restarts
        // automatically, and a toast appears only when the base class maps the code to non-empty
        // text.
        if (vDeviceScan.isDeviceEmpty()) {
            vScanHint.show();
        }
        startScan();
        String text = getDisconnectMessage(code);
        if (text.length() > 0) {
            CToast.show(text);
        }
        vTitle.setText(R.string.nearby_ble_devices);
    }

    @Override
    public boolean onBackPressed() {
        if (Config.isMotoOrEasyRide()) {
            // In moto or easy-ride mode the layer manager gets the back press first; the base
            // class handles it only if that layer does not consume it.
            if (LayerManager.get().onPhoneBackPressed()) {
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    public void onReadDeviceInfo(IDevice device) {
        vDeviceConnected.setVersion(device);
    }

    @Override
    public void onStartScan() {
        L.d(getSelfTag(), "onStartScan()");
        // Caches the base label for the dot animation. The animator is stopped before starting
        // because startScanTextAnimator does nothing while a subscription exists.
        mStartScanText = getResources().getString(R.string.searching_ble_devices);
        vStartScan.setEnabled(false);
        stopScanTextAnimator();
        startScanTextAnimator();
    }

    @Override
    public void onStopScan() {
        L.d(getSelfTag(), "onStopScan()");
        stopScanTextAnimator();
        vStartScan.setText(R.string.again_search);
        vStartScan.setEnabled(true);
    }

    @Override
    public void onError(IErrorEvent event) {
        CToast.show(String.format("%s code:%s", event.message, event.code));
        vDeviceScan.onNotifyConnectingDevice();
    }

    @Override
    public void onScanError(String error) {
        CToast.show(error);
    }

    private void startScanTextAnimator() {
        if (mScanTextSubscribe == null) {
            // Ticks every second from time zero on a computation thread and updates the label on
            // the main thread. An error emits 0 once and ends the sequence.
            mScanTextSubscribe = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(throwable -> 0L)
                    .subscribe(aLong -> {
                        // (tick + 1) % 4 cycles the dots: tick 0 gives one dot, tick 1 two, tick 2
                        // three, and tick 3 the bare label. The pattern repeats every four
                        // seconds.
                        switch ((int) ((aLong + 1) % 4)) {
                            case 3:
                                vStartScan.setText(String.format("%s%s", mStartScanText, "..."));
                                break;
                            case 2:
                                vStartScan.setText(String.format("%s%s", mStartScanText, ".."));
                                break;
                            case 1:
                                vStartScan.setText(String.format("%s%s", mStartScanText, "."));
                                break;
                            case 0:
                                vStartScan.setText(mStartScanText);
                                break;
                        }
                    });
        }
    }

    private void stopScanTextAnimator() {
        if (mScanTextSubscribe != null) {
            if (!mScanTextSubscribe.isDisposed()) {
                mScanTextSubscribe.dispose();
            }
            // Nulling the field lets the next startScanTextAnimator create a new subscription.
            mScanTextSubscribe = null;
        }
    }

    @Override
    public String getSelfTag() {
        return "HUDMainFragment";
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        clRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        // The scan view is null-checked because a theme change can arrive before the views are
        // bound.
        if (null != vDeviceScan) {
            vDeviceScan.refreshTheme();
        }
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made at creation, so the shared timer and dispatcher stop
        // calling into this fragment.
        BleConnectTimerHelper.get().unregisterTimerCallback();
        BleDispatcher.get().removeHudConnectListener(this);
        stopScanTextAnimator();
        if (null != vDeviceConnected) {
            vDeviceConnected.onDestroy();
        }
    }

    /**
     * 设置连接状态文字
     */
    public void setTvStatusToHUD() {
        // Called from the timer's stop event; does nothing if the connected panel was never bound.
        if (vDeviceConnected != null) {
            vDeviceConnected.setTvStatusByIds(R.string.already_disconnected_restart_app_or_use_hud);
        }
    }

    @Override
    public void onPXCConnectStateChange(boolean phoneLive) {
        // Checks PXCService's car connection directly and does not read phoneLive. When no
        // connection is in progress, the status text is left unchanged.
        if (PXCService.getInstance(mActivity).getPXCForCar().isConnecting()) {
            if (vDeviceConnected != null) {
                vDeviceConnected.setTvStatusToNavi();
            }
        }
    }
}
