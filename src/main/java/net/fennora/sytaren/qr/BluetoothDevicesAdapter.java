/*
 * Binds IDevice items to rows that show the name, the display MAC and a connect label, and lets
 * only one connection start at a time. connectingPosition holds the row being connected; a click
 * while it is set only shows a toast, otherwise the listener is told and the row is marked.
 * Rebinding reads the same field to draw the labels, and setmConnectingDevicePosition lets the
 * owner clear or move it after a result.
 */
package net.fennora.sytaren.qr;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.common.recycler.RecyclerAdapter;
import net.fennora.sytaren.common.recycler.RecyclerViewHolder;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;

public class BluetoothDevicesAdapter extends RecyclerAdapter<IDevice> {

    private ClickListener clickListener;
    /**
     * -1 means no connection is in progress; any other value is the adapter position of the row
     * being connected.
     */
    private int connectingPosition = -1;
    private Context context;

    public interface ClickListener {
        void connect(IDevice device);
    }

    public BluetoothDevicesAdapter(Context context, ClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }


    @Override
    public void convert(RecyclerViewHolder holder, final IDevice device, final int position) {

        holder.setText(R.id.tv_name, device.name);
        holder.setText(R.id.tv_address, device.getShowMac());
        holder.setOnClickListener(R.id.view_guide, new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // 正在连接时，不允许再点击任何一项
                if (connectingPosition != -1) {
                    // The toast differs between a click on the connecting row itself and a click
                    // on another row.
                    CToast.show(connectingPosition == position ? R.string.this_ble_connecting : R.string.other_ble_connecting);
                    return;
                } else {
                    if (clickListener != null) {
                        clickListener.connect(device);
                        if (connectingPosition != position) {
                            // The clicked row's label is updated at once instead of waiting for a
                            // rebind.
                            holder.setText(R.id.tv_to_connect, context.getString(R.string.connecting));
                        }
                        // Set only when a listener exists, so with no listener a click changes
                        // nothing.
                        connectingPosition = position;
                    }
                }
            }
        });
        // 正在连接的一项显示连接中
        if (connectingPosition == position) {
            holder.setText(R.id.tv_to_connect, context.getString(R.string.connecting));
        } else {
            holder.setText(R.id.tv_to_connect, context.getString(R.string.bluetooth_to_connect));
        }

        // Only the first row gets a top margin of 20, given in pixels rather than dp.
        if (position == 0) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 20, 0, 0);
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Passing -1 unlocks clicks; the labels of rows already bound change only when they are
     * rebound.
     */
    public void setmConnectingDevicePosition(int positin) {
        connectingPosition = positin;
    }
}
