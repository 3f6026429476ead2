/*
 * Vertical panel showing a connected WRC device's name and MAC, plus a version row. show() hides
 * the version row, and only setVersion reveals it, so for a fresh display show must come before
 * setVersion. Tapping the connected row is reported through OnActionListener. Both rows reuse the
 * same item layout, with tv_address holding the MAC in one row and the version in the other.
 */
package net.fennora.sytaren.system.view.wrc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.bluetooth.bean.IWrcDevice;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;

public class WrcDeviceConnectedView extends LinearLayout {

    private View vVersionItem;
    private TextView vDeviceName, vDeviceMac, vVersionCode;

    private OnActionListener mActionListener;

    public WrcDeviceConnectedView(Context context) {
        this(context, null);
    }

    public WrcDeviceConnectedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrcDeviceConnectedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_ble_device_connected, this);

        View connected = findViewById(R.id.v_connected_item);
        vDeviceName = connected.findViewById(R.id.tv_name);
        vDeviceMac = connected.findViewById(R.id.tv_address);
        // A tap on the connected row is forwarded only when a listener is set.
        connected.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mActionListener != null) {
                    mActionListener.onDisconnectedYetDeviceClick();
                }
            }
        });

        // 显示版本信息
        vVersionItem = findViewById(R.id.v_version_item);
        // The version row reuses the name/address layout: its name text is fixed to the
        // wrc_version string and the version goes into tv_address.
        TextView nameTv = vVersionItem.findViewById(R.id.tv_name);
        vVersionCode = vVersionItem.findViewById(R.id.tv_address);
        nameTv.setText(R.string.wrc_version);
    }

    /**
     * The device must be non-null, since its fields are read directly.
     */
    public void setDevice(IWrcDevice device) {
        vDeviceName.setText(device.name);
        vDeviceMac.setText(device.getShowMac());
    }

    /**
     * Fills in the version and makes the version row visible in one step.
     */
    public void setVersion(IWrcDevice device) {
        vVersionCode.setText(device.getShowVersionCode());
        vVersionItem.setVisibility(VISIBLE);
    }

    /**
     * Hides the version row on each call, so a version from an earlier device is not shown until
     * setVersion runs again.
     */
    public void show() {
        vVersionItem.setVisibility(GONE);
        this.setVisibility(VISIBLE);
    }

    public void hide() {
        this.setVisibility(GONE);
    }

    public void setActionListener(OnActionListener actionListener) {
        mActionListener = actionListener;
    }

    public interface OnActionListener {
        void onDisconnectedYetDeviceClick();
    }
}
