/*
 * RecyclerView adapter showing one row per Wi-Fi Direct device from a list it holds by reference,
 * so the owner changes that list and then calls notify. Each bind sets the name, shows a status
 * label only for a CONNECTED P2P device, and styles the row from the phone theme. A tap passes the
 * holder's current adapter position to the registered listener.
 */
package net.fennora.sytaren.fragment;

import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.common.base.WifiDirectDevice;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class WifiDirectDeviceAdapter extends RecyclerView.Adapter<WifiDirectDeviceAdapter.NormalHolder> {

    /**
     * This is the caller's own list instance, not a copy, so changes the caller makes appear on
     * the next notify.
     */
    private List<WifiDirectDevice> devices;
    private OnItemClickListener listener;

    public WifiDirectDeviceAdapter(List<WifiDirectDevice> devices) {
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(NormalHolder holder, int position) {
        WifiDirectDevice device = devices.get(position);
        holder.nameText.setText(device.getName());
        WifiP2pDevice wifiP2pDevice = device.getWifiP2pDevice();
        // A null P2P device is treated as not connected, and the status label is hidden.
        holder.statusText.setVisibility(wifiP2pDevice != null && wifiP2pDevice.status == WifiP2pDevice.CONNECTED ? View.VISIBLE : View.GONE);

        // The theme is looked up on every bind, so notifyDataSetChanged is enough to restyle rows
        // after a theme change.
        Theme theme = ThemeManager.get().getPhoneTheme();

        holder.nameText.setTextColor(theme.color(R.color.C_Text_Main));
        holder.statusText.setTextColor(theme.color(R.color.C_Text_Fade));

        holder.itemRoot.setBackground(theme.drawable(holder.itemRoot.getContext(), R.drawable.theme_phone_dialog_close_bg));
        holder.moreIcon.setImageDrawable(theme.drawable(holder.itemRoot.getContext(), R.drawable.theme_ivi_common_list_ic_enter));
    }

    @Override
    public NormalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi_direct_device, parent, false);
        return new NormalHolder(view);
    }

    class NormalHolder extends RecyclerView.ViewHolder {

        View itemRoot;
        TextView nameText;
        TextView statusText;
        ImageView moreIcon;

        NormalHolder(View view) {
            super(view);
            itemRoot = view.findViewById(R.id.v_item);
            nameText = view.findViewById(R.id.tv_device_name);
            statusText = view.findViewById(R.id.tv_status);
            moreIcon = view.findViewById(R.id.iv_more);
            // Attached once per holder. The adapter's listener is read at click time, so
            // setListener called after rows exist still takes effect.
            itemRoot.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int index = getAdapterPosition();
                    // A holder with no position, such as one whose item was just removed, ignores
                    // the click.
                    if (index == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (listener != null) {
                        listener.onItemClick(index);
                    }
                }
            });
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The index is an adapter position into the shared list, so the receiver should bounds-check
     * it against the current list before use.
     */
    public interface OnItemClickListener {
        void onItemClick(int index);
    }
}
