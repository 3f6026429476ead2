/*
 * Empty-state panel for the device list: a hint text and a connect-again button whose click is
 * forwarded to a ClickListener. Every constructor inflates the layout through initViews. The
 * listener is read only when the button is clicked, so setListener may be called before or after
 * inflation, and without a listener clicks do nothing.
 */
package net.fennora.sytaren.qr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;

public class BluetoothDevicesEmptyView extends LinearLayout {

    private TextView hintView;
    private Button connectAgainButton;

    /**
     * Receives the connect-again button presses forwarded by this view.
     */
    public interface ClickListener {
        void connectAgain();
    }

    private ClickListener listener;

    public BluetoothDevicesEmptyView(Context context) {
        super(context);
        initViews(context);
    }

    public BluetoothDevicesEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BluetoothDevicesEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.layout_bluetooth_devices_empty, this);
        hintView = ((TextView) findViewById(R.id.tv_hint));
        connectAgainButton = ((Button) findViewById(R.id.btn_connect_again));
        connectAgainButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener != null) {
                    listener.connectAgain();
                }
            }
        });
    }

    /**
     * Ignored if the hint view was not found in the inflated layout.
     */
    public void setHintText(String text) {
        if (hintView != null) {
            hintView.setText(text);
        }
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }
}
