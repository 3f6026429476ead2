/*
 * Scans for HUD devices through the shared BleDispatcher and lists each one once in a
 * RecyclerView. Tapping a device asks BleScanPresenter to connect to its address. Scan callbacks
 * switch between the scanning animation, the device list and the empty view. Connection callbacks
 * reset the adapter's connecting position. A finished connection is passed to the
 * OnScanActionListener, and a disconnection may show a toast. The dispatcher listener is
 * registered in the constructor and removed in onDestroy.
 */
package net.fennora.sytaren.qr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble.listener.OnHudConnectListener;
import net.fennora.sytaren.bluetooth.SupportType;
import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.ec.R;

/**
 * The Bluetooth tab of the connect screen: looks for the car's HUDs, lists them, and links the
 * car through the one tapped.
 */
public class BleScanView extends BleView implements OnHudConnectListener {
    private final BluetoothScanningView scanningView;
    private final BluetoothDevicesEmptyView emptyView;
    private final RecyclerView devicesView;
    private final BluetoothDevicesAdapter adapter;
    private final BleScanPresenter presenter;
    private OnScanActionListener actionListener;
    /**
     * Guards firstShow so the setup and first scan happen only once per view.
     */
    private boolean shown = false;

    public BleScanView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_ble_scan, this, true);
        scanningView = findViewById(R.id.scanning_view);
        emptyView = findViewById(R.id.empty_view);
        devicesView = findViewById(R.id.rcv_devices);
        presenter = new BleScanPresenter(context);
        // The tap hands the device's address to the presenter instead of the device object.
        adapter = new BluetoothDevicesAdapter(context, device -> presenter.connectByBleNet(device.address));
        adapter.setItemLayout(R.layout.item_bluetooth_device);
        devicesView.setLayoutManager(new LinearLayoutManager(context));
        devicesView.setAdapter(adapter);
        // The empty view's action starts a new scan.
        emptyView.setListener(this::startScan);
        // BleDispatcher.get() is one shared instance. Registering this view here means it must be
        // removed in onDestroy.
        BleDispatcher.get().init(context, SupportType.Type.HUD);
        BleDispatcher.get().setHudConnectListener(this);
    }

    public void setOnActionListener(OnScanActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * The tab is shown: the first time it starts looking.
     */
    public void firstShow() {
        // Later calls do nothing, so switching back to the tab does not rescan.
        if (!shown) {
            shown = true;
            onActivityCreated();
            startScan();
        }
    }

    @Override
    protected void onBluetoothDisable() {
        // Stops the scan and the animation. The empty view is then forced visible with the
        // Bluetooth hint even if devices are already listed, because onStopScan shows it only for
        // an empty list.
        BleDispatcher.get().stopScan();
        onStopScan();
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setHintText(getContext().getString(R.string.please_open_bluetooth));
    }

    @Override
    public void onStartScan() {
        scanningView.setVisibility(View.VISIBLE);
        scanningView.startScanAnim();
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onScanDevice(IDevice device, boolean eof) {
        // A negative position means the device is not listed yet, so repeated scan results do not
        // add duplicates.
        if (adapter.getPosition(device) < 0) {
            adapter.add(device);
            adapter.notifyDataSetChanged();
        }
        devicesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopScan() {
        scanningView.stopScanAnim();
        scanningView.setVisibility(View.GONE);
        // The empty view appears only when nothing was found; otherwise the list stays.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScanError(String error) {
        // A scan error ends the scan the same way as a normal stop.
        onStopScan();
    }

    @Override
    public void onDeviceConnected(IDevice device) {
        // Resets the connecting position to -1 and redraws, before reporting the connection to the
        // listener.
        adapter.setmConnectingDevicePosition(-1);
        adapter.notifyDataSetChanged();
        if (actionListener != null) {
            actionListener.onBleConnected(device);
        }
    }

    @Override
    public void onDeviceDisconnected(IDevice device, int code) {
        adapter.setmConnectingDevicePosition(-1);
        adapter.notifyDataSetChanged();
        String message = getDisconnectMessage(code);
        // An empty message from getDisconnectMessage means no toast for that code.
        if (message.length() > 0) {
            CToast.show(message);
        }
    }

    @Override
    public void onReadDeviceInfo(IDevice device) {
    }

    @Override
    public void onError(IErrorEvent event) {
        adapter.setmConnectingDevicePosition(-1);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BleDispatcher.get().removeHudConnectListener(this);
        // The parent's cleanup runs first, then this view leaves the shared dispatcher and the
        // presenter is released.
        presenter.onDestroy();
    }
}
