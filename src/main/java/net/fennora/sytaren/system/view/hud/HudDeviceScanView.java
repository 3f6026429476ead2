/*
 * Lists the HUD devices found by a scan in a RecyclerView, with one row per address. onScanDevice
 * records each device in mScanData by address, then either appends a row on first sight or
 * refreshes the existing row. mConnectingDevicePosition marks the row that shows "connecting". A
 * tap or a resync scan result sets it, and it blocks further taps until onNotifyConnectingDevice
 * resets it. The listener is told of each accepted scan result and of each tapped device.
 */
package net.fennora.sytaren.system.view.hud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.common.recycler.RecyclerAdapter;
import net.fennora.sytaren.common.recycler.RecyclerViewHolder;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class HudDeviceScanView extends RecyclerView {

    private static final String TAG = "HudDeviceScanView";
    /**
     * Deduplicates results by address. The adapter holds the visible rows, and both must be
     * cleared together so that later results are counted as new.
     */
    private Map<String, IDevice> mScanData = new HashMap<>();
    private ScanDevicesAdapter mAdapter;
    /**
     * -1 means no device is connecting. Otherwise it holds the adapter position of the row that
     * shows the connecting label.
     */
    private int mConnectingDevicePosition = -1;
    private HudDeviceScanView.OnActionListener mActionListener;

    public HudDeviceScanView(Context context) {
        this(context, null);
    }

    public HudDeviceScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HudDeviceScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A zero change duration makes notifyItemChanged redraw rows at once, without the default
        // crossfade.
        getItemAnimator().setChangeDuration(0);
        this.setLayoutManager(new LinearLayoutManager(context));
        this.mAdapter = new ScanDevicesAdapter();
        this.mAdapter.setItemLayout(R.layout.fragment_scan_device_item);
        this.setAdapter(this.mAdapter);
    }

    public synchronized void onScanDevice(final IDevice device, boolean isResync) {
        L.d(TAG, String.format("onScanDevice : device address : %s", device.address));
        // Results with a null or empty address are ignored entirely, with no row added and no
        // listener call.
        if (device.address != null && device.address.length() > 0) {
            IDevice put = mScanData.put(device.address, device);
            L.d(TAG, "onScanDevice() put: " + put + " autoConnect: " + isResync);
            // put returns the previous device for that address, so null means a new device. For
            // example, with three rows, a new resync result is appended at index 3. The old
            // connecting row is refreshed to hide its label, and position 3 becomes the connecting
            // row.
            if (put == null) {
                mAdapter.add(device);
                int lastIndex = mAdapter.getItemCount() - 1;
                if (lastIndex >= 0) {
                    if (isResync && mConnectingDevicePosition != -1) {
                        mAdapter.notifyItemChanged(mConnectingDevicePosition);
                    }
                    if (isResync) mConnectingDevicePosition = lastIndex;
                    mAdapter.notifyItemInserted(lastIndex);
                }
            } else {
                int postDevice = mAdapter.getPosition(device);
                // A negative position means the device is not in the list, so nothing is refreshed.
                if (postDevice >= 0) {
                    if (isResync && mConnectingDevicePosition != -1) {
                        mAdapter.notifyItemChanged(mConnectingDevicePosition);
                    }
                    if (isResync) mConnectingDevicePosition = postDevice;
                    mAdapter.notifyItemChanged(postDevice);
                }
            }
            if (this.mActionListener != null) {
                this.mActionListener.onScanDevicesDataChange();
            }
        }
    }

    /**
     * The full rebind happens on a later layout pass, after the position is reset to -1. As a
     * result, every row's connecting label ends up hidden.
     */
    public void onNotifyConnectingDevice() {
        mAdapter.notifyDataSetChanged();
        mConnectingDevicePosition = -1;
    }

    /**
     * This does not reset mConnectingDevicePosition, so a pending connection still blocks taps on
     * the emptied list.
     */
    public void clearScanCache() {
        mScanData.clear();
        this.mAdapter.clear();
    }

    public void refreshTheme() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean isDeviceEmpty() {
        return this.mAdapter.getItemCount() <= 0;
    }

    public void setActionListener(OnActionListener actionListener) {
        mActionListener = actionListener;
    }

    private class ScanDevicesAdapter extends RecyclerAdapter<IDevice> {
        @Override
        public void convert(RecyclerViewHolder holder, final IDevice device, int position) {
            final Theme phoneTheme = ThemeManager.get().getPhoneTheme();
            holder.getView(R.id.v_item).setBackground(phoneTheme.drawable(getContext(), R.color.C_List_Bg));
            ((TextView) holder.getView(R.id.tv_name)).setTextColor(phoneTheme.color(R.color.C_Text_Main));
            ((TextView) holder.getView(R.id.tv_address)).setTextColor(phoneTheme.color(R.color.C_Text_Scend));
            ((TextView) holder.getView(R.id.tv_connecting)).setTextColor(phoneTheme.color(R.color.C_Text_Scend));

            holder.setText(R.id.tv_name, device.name);
            holder.setText(R.id.tv_address, device.getShowMac());
            // The label is recomputed on every bind from the shared position, so at most one row
            // shows it.
            holder.setVisibility(R.id.tv_connecting, mConnectingDevicePosition == position ? View.VISIBLE : View.GONE);
            holder.setOnClickListener(R.id.v_item, new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // While any device is connecting, a tap only shows a toast. The message
                    // differs depending on whether the tapped row is the one connecting or
                    // another.
                    if (mConnectingDevicePosition != -1) {
                        if (mConnectingDevicePosition == position) {
                            CToast.show("当前设备正在连接,请稍后点击");
                        } else {
                            CToast.show("当前已有设备正在连接,请稍后点击");
                        }
                        return;
                    }
                    // The label is shown on this holder right away, without a rebind. The position
                    // captured at bind time becomes the connecting row.
                    holder.setVisibility(R.id.tv_connecting, View.VISIBLE);
                    mConnectingDevicePosition = position;
                    if (mActionListener != null) {
                        mActionListener.onClickConnectedDevice(device);
                    }
                }
            });
        }
    }

    public interface OnActionListener {
        void onScanDevicesDataChange();

        void onClickConnectedDevice(IDevice device);
    }
}
