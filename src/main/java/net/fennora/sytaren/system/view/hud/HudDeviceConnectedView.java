/*
 * Shows a connected HUD device: a row with its name and address, a version row, and a status line.
 * The host calls setDevice and show, and show keeps the version row hidden until setVersion
 * reveals it. The status setters change the line, and tapping the device row reports to the
 * OnActionListener. onDestroy saves the current status text under a preference key, so that
 * showStatusDefault can restore it next time, falling back to the connected-success string.
 */
package net.fennora.sytaren.system.view.hud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.SpUtil;

public class HudDeviceConnectedView extends LinearLayout {
    private static final String TAG = "HudDeviceConnectedView";
    private TextView vDeviceName;
    private TextView vDeviceMac;
    private TextView vVersionCode;
    private View vVersionItem;
    private TextView vStatus;
    private HudDeviceConnectedView.OnActionListener mActionListener;

    public HudDeviceConnectedView(Context context) {
        this(context, null);
    }

    public HudDeviceConnectedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HudDeviceConnectedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // The layout is attached to this view. Both rows reuse the inner ids tv_name and
        // tv_address, so lookups go through each row's own container to reach the right TextViews.
        inflate(context, R.layout.view_hud_device_connected, this);
        View connectedItemView = this.findViewById(R.id.v_connected_item);
        this.vDeviceName = connectedItemView.findViewById(R.id.tv_name);
        this.vDeviceMac = connectedItemView.findViewById(R.id.tv_address);
        connectedItemView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onDisconnectedYetDeviceClick();
                }
            }
        });

        this.vVersionItem = this.findViewById(R.id.v_version_item);
        View vItem = this.findViewById(R.id.v_item);
        vItem.setClickable(false);
        TextView vName = this.vVersionItem.findViewById(R.id.tv_name);
        this.vVersionCode = this.vVersionItem.findViewById(R.id.tv_address);
        // Only the version row gets a fixed label. Its address field is used for the version code.
        vName.setText(R.string.wrc_version);

        this.vStatus = this.findViewById(R.id.tv_status);
    }

    public void setDevice(IDevice device) {
        // device must not be null. The name and the formatted MAC come straight from the device.
        this.vDeviceName.setText(device.name);
        this.vDeviceMac.setText(device.getShowMac());
    }

    public void setVersion(IDevice device) {
        this.vVersionCode.setText(device.getShowVersionCode());
        this.vVersionItem.setVisibility(View.VISIBLE);
    }

    public void show() {
        // INVISIBLE keeps the version row's space in the layout, unlike GONE. A later setVersion
        // therefore reveals it without the other rows shifting.
        this.vVersionItem.setVisibility(View.INVISIBLE);
        this.setVisibility(View.VISIBLE);
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    public void setActionListener(HudDeviceConnectedView.OnActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    public void setTvStatusToWaiting(int waitTime) {
        if (vStatus != null) {
            // The wait time gets an "s" suffix before filling the string's placeholder, so 5
            // becomes "5s". Unlike the other setters, this one sets the text directly without
            // posting, so it must be called on the UI thread.
            String format = String.format(getContext().getString(R.string.hud_connected_and_screencast_ing), waitTime + "s");
            vStatus.setText(format);
        }
    }

    public void setTvStatusToHUD() {
        if (vStatus != null) {
            // Posting to the view's queue runs the change on the UI thread, so this setter can be
            // called from other threads.
            this.post(() -> vStatus.setText(getContext().getString(R.string.hud_connected_success)));
        }
    }

    public void setTvStatusToNavi() {
        if (vStatus != null) {
            this.post(() -> vStatus.setText(getContext().getString(R.string.hud_connected_hint_navi)));
        }
    }

    public void setTvStatusByIds(int ids) {
        if (vStatus != null) {
            this.post(() -> vStatus.setText(getContext().getString(ids)));
        }
    }

    public void showStatusDefault() {
        if (vStatus != null) {
            // Reads the same key that onDestroy writes, so the last status shown before teardown
            // reappears. If nothing was saved, the connected-success text is shown.
            String string = SpUtil.getString(getContext(), "KEY_BLE_DEVICES_STATUS_DEFAULT_SHOW", getContext().getString(R.string.hud_connected_success));
            vStatus.setText(string);
        }
    }

    public void onDestroy() {
        if (vStatus != null) {
            SpUtil.put(getContext(), "KEY_BLE_DEVICES_STATUS_DEFAULT_SHOW", vStatus.getText());
        }
    }

    public interface OnActionListener {
        void onDisconnectedYetDeviceClick();
    }
}
