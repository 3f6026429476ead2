/*
 * Switches one screen between a list of nearby IWrcDevice entries found by scanning and a panel
 * for the single connected device, driven by BleDispatcher and the OnWrcConnectListener callbacks.
 * onActivityCreated picks the starting state from BleDispatcher's connected device. After that,
 * scan results fill the list, onRegisterKeyAction switches to the connected panel, and a
 * disconnect returns to scanning. The scan button label is animated by an RxJava interval held in
 * mScanTextSubscribe: onStartScan starts it, and onStopScan, Bluetooth loss and view destruction
 * dispose of it. User taps go the other way: picking a list entry asks BleDispatcher to connect,
 * and confirming the dialog on the connected panel asks it to disconnect.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble.listener.OnWrcConnectListener;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.bluetooth.bean.IWrcDevice;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.view.custom.BleDeviceTitleView;
import net.fennora.sytaren.system.view.wrc.WrcDeviceConnectedView;
import net.fennora.sytaren.system.view.wrc.WrcDeviceScanView;
import net.fennora.sytaren.system.view.wrc.WrcScanHintView;
import net.fennora.sytaren.utils.L;

public class WrcMainFragment extends BleFragment implements OnWrcConnectListener {

    private WrcDeviceConnectedView vDeviceConnected;
    private WrcDeviceScanView vDeviceScan;
    private WrcScanHintView vScanHint;
    private TextView vStartScan;
    private BleDeviceTitleView vTitle;
    /**
     * The running label animation, or null when none runs. startScanTextAnimator subscribes only
     * while this is null, so it must be cleared after disposal.
     */
    private Disposable mScanTextSubscribe;
    /**
     * Base label that the animation appends dots to. The lambda reads it on every tick, so a new
     * value shows on the next frame.
     */
    private String mStartScanText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wrc_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vTitle = view.findViewById(R.id.title);
        vDeviceScan = view.findViewById(R.id.device_scan);
        vScanHint = view.findViewById(R.id.scan_hint);
        vStartScan = view.findViewById(R.id.tv_start_scan);
        vDeviceConnected = view.findViewById(R.id.device_connected);
        vTitle.setActionListener(title -> ActivityBridge.getImpl().addFragment(new BleDeviceHelpFragment()));
        vStartScan.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startScan();
            }
        });
        // Any change in the scan data hides the hint and reveals the list.
        vDeviceScan.setActionListener(new WrcDeviceScanView.OnActionListener() {
            @Override
            public void onScanDevicesDataChange() {
                vScanHint.hide();
                vDeviceScan.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClickConnectedDevice(final IWrcDevice device) {
                // Only requests the connection. The screen changes later, through the listener
                // callbacks.
                BleDispatcher.get().connectWrcDevice(device);
            }
        });
        vDeviceConnected.setActionListener(() -> {
            final StandardDialog dialog = VirtualDialogFactory.create(StandardDialog.class);
            // The factory may return null, and then the tap does nothing.
            if (dialog != null) {
                dialog.setTitle(R.string.disconnect_ble_device);
                dialog.setContent(R.string.phone_and_wrcdevice_disconnect);
                dialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        // Runs only on the dialog's confirm action, so dismissing the dialog
                        // leaves the device connected.
                        BleDispatcher.get().disconnectWrcDevice(true);
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views were looked up in onViewCreated, which runs earlier in the fragment lifecycle.
        // With no connected device the screen opens in scan mode with the hint shown. Otherwise it
        // goes straight to the connected panel and hides the list.
        IWrcDevice connectedDevice = BleDispatcher.get().getWrcConnectedDevice();
        if (connectedDevice == null) {
            vScanHint.show();
            startScan();
        } else {
            vScanHint.hide();
            vDeviceScan.setVisibility(View.GONE);
            vDeviceConnected.show();
            vDeviceConnected.setDevice(connectedDevice);
            vDeviceConnected.setVersion(connectedDevice);
            vTitle.setTitleText(R.string.my_wrc);
        }
    }

    @Override
    protected void onBluetoothDisable() {
        // Stops the scanner and the label animation, then empties and hides the list and goes back
        // to the hint.
        BleDispatcher.get().stopScan();
        onStopScan();

        vDeviceConnected.hide();
        vDeviceScan.onNotifyConnectingDevice();
        vDeviceScan.clearScanCache();
        vDeviceScan.setVisibility(View.GONE);
        vScanHint.show();

        stopScanTextAnimator();
        // This is set after onStopScan, so the label ends as search_wrc rather than again_search.
        vStartScan.setText(R.string.search_wrc);
        vStartScan.setEnabled(true);
    }

    @Override
    public void onScanDevice(IWrcDevice wrcDevice, boolean registered) {
        vDeviceScan.onScanDevice(wrcDevice, registered);
        super.onScanDevice();
    }

    @Override
    public void onDeviceConnected(IWrcDevice device) {
        // A connection ends scanning. Here the list is only refreshed; the connected panel is
        // shown by onRegisterKeyAction.
        onStopScan();
        BleDispatcher.get().stopScan();
        vDeviceScan.onNotifyConnectingDevice();
    }

    @Override
    public void onDeviceDisconnected(IWrcDevice device, int code) {
        L.d(getSelfTag(), "onDeviceDisconnected() code: " + code);

        vDeviceConnected.hide();
        vDeviceScan.onNotifyConnectingDevice();

        // The hint comes back only when no scanned devices remain, so earlier results stay visible
        // while scanning restarts.
        if (vDeviceScan.isDeviceEmpty()) {
            vScanHint.show();
        }

        startScan();

        String message = getDisconnectMessage(code);
        // A blank message for a code means no toast is shown.
        if (message.length() > 0) {
            CToast.show(message);
        }

        vTitle.setTitleText(R.string.nearby_wrc);
    }

    @Override
    public void onRegisterKeyAction(final IWrcDevice wrcDevice) {
        vScanHint.hide();
        // Swaps the list for the connected panel and clears the scan cache.
        vDeviceScan.setVisibility(View.GONE);
        vDeviceConnected.show();
        vDeviceConnected.setDevice(wrcDevice);
        vTitle.setTitleText(R.string.my_wrc);
        vDeviceScan.clearScanCache();
    }

    @Override
    public void onReadDeviceInfo(IWrcDevice device) {
        vDeviceConnected.setVersion(device);
    }

    @Override
    public void onStartScan() {
        L.d(getSelfTag(), "onStartScan()");
        // The text is reloaded on every start so the animation uses the current resource string.
        mStartScanText = getResources().getString(R.string.searching_wrc);
        vStartScan.setEnabled(false);
        // Stopping first clears mScanTextSubscribe, so the start call really resubscribes and the
        // dots restart at one. Without it, the old stream would keep running and the null guard
        // would skip the new one.
        stopScanTextAnimator();
        startScanTextAnimator();
    }

    @Override
    public void onStopScan() {
        L.ps(getSelfTag(), "onStopScan()");
        // The stream is disposed before the text is set. Otherwise the next tick would overwrite
        // again_search with the searching label.
        stopScanTextAnimator();
        vStartScan.setText(R.string.again_search);
        vStartScan.setEnabled(true);
    }

    @Override
    public void onError(final IErrorEvent event) {
        CToast.show(String.format("%s code:%s", event.message, event.code));
        vDeviceScan.onNotifyConnectingDevice();
    }

    @Override
    public void onScanError(final String msg) {
        CToast.show(msg);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops scanning and the interval so that no later tick or scan touches views of the
        // destroyed layout.
        vScanHint.onDestroy();
        BleDispatcher.get().stopScan();
        stopScanTextAnimator();
    }

    private void startScanTextAnimator() {
        if (null == mScanTextSubscribe) {
            // Cycles the scan text through 0..3 trailing dots once per second
            mScanTextSubscribe = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(throwable -> 0L)
                    .subscribe(aLong -> {
                        // aLong counts 0, 1, 2, … and the first value arrives at once. So the
                        // first frame is (0+1)%4 = 1, one dot. Then come two dots and three dots,
                        // and at aLong 3 the result is 0, the bare text, before the cycle repeats.
                        int time = (int) ((aLong + 1) % 4);
                        switch (time) {
                            case 0:
                                vStartScan.setText(mStartScanText);
                                break;
                            case 1:
                                vStartScan.setText(String.format("%s%s", mStartScanText, "."));
                                break;
                            case 2:
                                vStartScan.setText(String.format("%s%s", mStartScanText, ".."));
                                break;
                            case 3:
                                vStartScan.setText(String.format("%s%s", mStartScanText, "..."));
                                break;
                        }
                    });
        }
    }

    /**
     * Nulling the field after dispose lets startScanTextAnimator create a fresh subscription. With
     * nothing running, this does nothing.
     */
    private void stopScanTextAnimator() {
        if (mScanTextSubscribe != null) {
            if (!mScanTextSubscribe.isDisposed()) {
                mScanTextSubscribe.dispose();
            }
            mScanTextSubscribe = null;
        }
    }

    @Override
    public String getSelfTag() {
        return "WrcMainFragment";
    }
}
