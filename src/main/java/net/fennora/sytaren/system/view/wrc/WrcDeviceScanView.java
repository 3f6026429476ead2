/*
 * Lists scanned WRC devices, one row per address, with a pending-connection marker. The marker is
 * set either by a user tap or by a scan result flagged for auto-connect. convert shows the
 * connecting label from mConnectingDevicePosition, so a rebind keeps the marker on the right row.
 * When the marker moves, onScanDevice refreshes both the old row and the new one. Every accepted
 * scan notifies the listener, repeat sightings included.
 */
package net.fennora.sytaren.system.view.wrc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import net.fennora.sytaren.bluetooth.bean.IWrcDevice;
import net.fennora.sytaren.common.recycler.RecyclerAdapter;
import net.fennora.sytaren.common.recycler.RecyclerViewHolder;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.L;

public class WrcDeviceScanView extends RecyclerView {

    private static final String TAG = "WrcDeviceScanView";

    private ScanDevicesAdapter mAdapter;
    private Map<String, IWrcDevice> mScanData = new HashMap<>();
    private int mConnectingDevicePosition = -1;

    private OnActionListener mActionListener;

    public WrcDeviceScanView(Context context) {
        this(context, null);
    }

    public WrcDeviceScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrcDeviceScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new ScanDevicesAdapter();
        mAdapter.setItemLayout(R.layout.fragment_scan_device_item);
        setAdapter(mAdapter);
    }

    /**
     * The device must be non-null; a null or empty address is ignored.
     */
    public void onScanDevice(IWrcDevice device, boolean isAutoConnect) {
        if (device.address != null && device.address.length() > 0) {
            IWrcDevice old = mScanData.put(device.address, device);
            L.d(TAG, "onScanDevice() put: " + old + " autoConnect: " + isAutoConnect);
            if (old == null) {
                mAdapter.add(device);
                // A new row is the last one; with three rows already listed, the new device gets
                // position 3.
                int position = mAdapter.getItemCount() - 1;
                if (position >= 0) {
                    if (isAutoConnect) {
                        // The previously marked row is refreshed so that its label disappears once
                        // the marker moves. Example: marker at 1, auto-connect device added at 3:
                        // row 1 is redrawn, the marker becomes 3, and row 3 is inserted showing
                        // the label.
                        if (mConnectingDevicePosition != -1) {
                            mAdapter.notifyItemChanged(mConnectingDevicePosition);
                        }
                        mConnectingDevicePosition = position;
                    }
                    mAdapter.notifyItemInserted(position);
                }
            } else {
                int position = mAdapter.getPosition(device);
                // Uses >= 0, so every listed row, position 0 included, is refreshed and can be
                // marked for auto-connect. A missing device is skipped, whatever negative value
                // getPosition returns for it.
                if (position >= 0) {
                    if (isAutoConnect) {
                        if (mConnectingDevicePosition != -1) {
                            mAdapter.notifyItemChanged(mConnectingDevicePosition);
                        }
                        mConnectingDevicePosition = position;
                    }
                    mAdapter.notifyItemChanged(position);
                }
            }
            // Fires for both new and repeated addresses, unlike the add-only path in the tyre
            // list.
            if (mActionListener != null) {
                mActionListener.onScanDevicesDataChange();
            }
        }
    }

    /**
     * Rows rebind on the next layout pass and read the reset value, so every connecting label is
     * hidden.
     */
    public void onNotifyConnectingDevice() {
        mAdapter.notifyDataSetChanged();
        mConnectingDevicePosition = -1;
    }

    public void clearScanCache() {
        mScanData.clear();
        mAdapter.clear();
    }

    /**
     * True for an empty list.
     */
    public boolean isDeviceEmpty() {
        return mAdapter.getItemCount() <= 0;
    }

    /**
     * Only clears the field; labels already shown stay until their rows are rebound.
     */
    public void resetConnectingDevicePosition() {
        mConnectingDevicePosition = -1;
    }

    public boolean isOnHandConnecting() {
        return mConnectingDevicePosition != -1; // 设备正在连接中
    }

    public void setActionListener(OnActionListener actionListener) {
        mActionListener = actionListener;
    }

    public interface OnActionListener {
        void onClickConnectedDevice(IWrcDevice update);

        void onScanDevicesDataChange();
    }

    private class ScanDevicesAdapter extends RecyclerAdapter<IWrcDevice> {

        @Override
        public void convert(RecyclerViewHolder helper, IWrcDevice bean, final int position) {
            helper.setText(R.id.tv_name, bean.name);
            helper.setText(R.id.tv_address, bean.getShowMac());
            // The label follows the field, so a rebind draws the marker on the pending row and
            // hides it elsewhere.
            helper.setVisibility(R.id.tv_connecting, mConnectingDevicePosition == position ? View.VISIBLE : View.GONE);
            helper.setOnClickListener(R.id.v_item, new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Any pending connection, whether tapped or automatic, blocks new taps; the
                    // toast tells a repeat tap on the same row apart from a tap on another row.
                    if (mConnectingDevicePosition != -1) {
                        if (mConnectingDevicePosition == position) {
                            CToast.show("当前设备正在连接,请稍后点击");
                        } else {
                            CToast.show("当前已有设备正在连接,请稍后点击");
                        }
                        return;
                    }
                    // The marker is set before the listener is called, so any further tap is
                    // refused while the request runs.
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
