/*
 * Lists scanned tyre-pressure devices below a header row and lets the user pick one to connect.
 * onScanDevice uses mScanData to skip addresses it has already seen, so only the first sighting of
 * an address adds a row and notifies the listener. mConnectingDevicePosition marks the row whose
 * connection is pending, with -1 meaning none. While it is set, taps are refused with a toast,
 * until the caller calls onNotifyConnectingDevice or resetConnectingDevicePosition. clearScanCache
 * empties both the map and the adapter, so the two stay in step.
 */
package net.fennora.sytaren.system.view.tpms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import net.fennora.sytaren.common.entity.TPMSDevice;
import net.fennora.sytaren.common.recycler.HeaderRecyclerAdapter;
import net.fennora.sytaren.common.recycler.RecyclerAdapter;
import net.fennora.sytaren.common.recycler.RecyclerViewHolder;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.view.custom.DeviceScanHeaderView;

public class TPMSDeviceScanView extends RecyclerView {

    private Context mContext;
    /**
     * Keyed by device address; it mirrors the adapter rows so that each address is listed once.
     */
    private Map<String, TPMSDevice> mScanData = new HashMap<>();
    /**
     * -1 means no connection is pending; otherwise it holds the position that convert gave the
     * tapped row.
     */
    private int mConnectingDevicePosition = -1;
    private HeaderRecyclerAdapter<TPMSDevice> mAdapter;

    private OnActionListener mActionListener;

    public TPMSDeviceScanView(Context context) {
        this(context, null);
    }

    public TPMSDeviceScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TPMSDeviceScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initParams();
    }

    private void initParams() {
        setLayoutManager(new LinearLayoutManager(mContext));
        ScanDevicesAdapter scanDevicesAdapter = new ScanDevicesAdapter();
        scanDevicesAdapter.setItemLayout(R.layout.fragment_scan_device_item);
        // The item adapter is wrapped so that the header view sits above the device rows.
        mAdapter = new HeaderRecyclerAdapter<>(scanDevicesAdapter);
        mAdapter.setHeaderView(new DeviceScanHeaderView(mContext));
        setAdapter(mAdapter);
    }

    /**
     * Devices with a null or empty address are ignored.
     */
    public void onScanDevice(TPMSDevice device) {
        if (device != null && !TextUtils.isEmpty(device.address)) {
            // A repeat address only replaces the map value. If the same address is scanned twice,
            // the second call adds no row and fires no listener.
            TPMSDevice old = mScanData.put(device.address, device);
            if (old == null) {
                mAdapter.add(device);
                if (mActionListener != null) {
                    mActionListener.onScanDevicesDataChange();
                }
            }
        }
    }

    /**
     * Every rebind hides the connecting label, because convert always starts with it set to GONE.
     * Resetting the position afterwards lets taps be accepted again.
     */
    public void onNotifyConnectingDevice() {
        mAdapter.notifyDataSetChanged();
        mConnectingDevicePosition = -1;
    }

    /**
     * Both stores are cleared together; if only the map were cleared, devices scanned again would
     * be listed twice.
     */
    public void clearScanCache() {
        mScanData.clear();
        mAdapter.clear();
    }

    public void resetConnectingDevicePosition() {
        mConnectingDevicePosition = -1;
    }

    /**
     * Stays true from an accepted tap until one of the reset methods runs.
     */
    public boolean isOnHandConnecting() {
        return mConnectingDevicePosition != -1; // 设备正在连接中
    }

    public void setActionListener(OnActionListener actionListener) {
        mActionListener = actionListener;
    }

    public interface OnActionListener {
        void onClickConnectedDevice(TPMSDevice update);

        void onScanDevicesDataChange();
    }

    private class ScanDevicesAdapter extends RecyclerAdapter<TPMSDevice> {

        @Override
        public void convert(RecyclerViewHolder helper, TPMSDevice bean, final int position) {
            helper.setText(R.id.tv_name, bean.name);
            helper.setText(R.id.tv_address, bean.getShowMac());
            // The label is hidden on every bind, so a pending row loses its marker whenever it is
            // rebound.
            helper.setVisibility(R.id.tv_connecting, View.GONE);
            // The listener captures the position from bind time. Comparing it with
            // mConnectingDevicePosition tells a repeat tap on the same row apart from a tap on
            // another row.
            helper.setOnClickListener(R.id.v_item, new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (mConnectingDevicePosition != -1) {
                        if (mConnectingDevicePosition == position) {
                            CToast.show("当前设备正在连接,请稍后点击");
                        } else {
                            CToast.show("当前已有设备正在连接,请稍后点击");
                        }
                        return;
                    }
                    // The marker is set before the listener is called, so any further tap is
                    // refused even while the connection request is running.
                    helper.setVisibility(R.id.tv_connecting, View.VISIBLE);
                    mConnectingDevicePosition = position;
                    if (mActionListener != null) {
                        mActionListener.onClickConnectedDevice(bean);
                    }
                }
            });
        }
    }
}
