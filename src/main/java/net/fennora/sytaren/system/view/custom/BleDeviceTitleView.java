/*
 * Builds a title bar by inflating its own layout into itself and wiring two clicks when it is
 * constructed: the back icon and the action text on the right. The title is set afterwards through
 * setTitleText, and the action reaches a listener only once one is registered with
 * setActionListener.
 */
package net.fennora.sytaren.system.view.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.system.R;

/**
 * Title bar of the Bluetooth accessory pages: back, the title, and an action text (help) on the
 * right.
 */
public class BleDeviceTitleView extends LinearLayout {

    public interface OnActionListener {
        void onActionClick(String text);
    }

    private final TextView titleView;
    private final TextView actionView;
    private OnActionListener actionListener;

    public BleDeviceTitleView(Context context) {
        this(context, null);
    }

    public BleDeviceTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_ble_device_title, this, true);
        titleView = findViewById(R.id.tv_title);
        actionView = findViewById(R.id.tv_action);
        // Back works only when the view's context is an Activity itself; inside any other context
        // wrapper the tap does nothing.
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).onBackPressed();
            }
        });
        actionView.setOnClickListener(v -> {
            if (actionListener != null) {
                // Passes the text shown at the moment of the click, so a listener can tell actions
                // apart by their current label.
                actionListener.onActionClick(actionView.getText().toString());
            }
        });
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }
}
