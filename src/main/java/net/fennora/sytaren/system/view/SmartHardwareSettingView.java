/*
 * Inflates the smart-hardware rows into itself and, once onCreate is called, lets a tap on each
 * row push the matching page through the activity bridge. The other lifecycle and connection
 * callbacks of the settings-view interface do nothing here and stay empty.
 */
package net.fennora.sytaren.system.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.personal.BluetoothAutoLaunchFragment;
import net.fennora.sytaren.system.fragment.personal.HUDMainFragment;
import net.fennora.sytaren.system.fragment.personal.TPMSSettingFragment;
import net.fennora.sytaren.system.fragment.personal.WrcMainFragment;
import net.fennora.sytaren.view.IBaseSettingView;

/**
 * The smart-hardware panel of the settings page (SettingsNewFragment): opens the tyre-pressure
 * box, the remote key, the HUD and the Bluetooth auto-launch pages.
 */
public class SmartHardwareSettingView extends FrameLayout implements IBaseSettingView {

    public SmartHardwareSettingView(Context context) {
        this(context, null);
    }

    public SmartHardwareSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartHardwareSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated in the constructor, so the rows exist before onCreate looks them up. The layout
        // must contain all four ids, or findViewById returns null there.
        inflate(context, R.layout.layout_smart_hardware_settings, this);
    }

    /**
     * A single-click listener shared by the four rows that picks the page by the tapped view's id;
     * any other id does nothing.
     */
    private final OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            if (id == R.id.v_tpms) {
                // Each tap adds a new fragment instance, so the page always opens fresh.
                ActivityBridge.getImpl().addFragment(new TPMSSettingFragment());
            } else if (id == R.id.v_wrc) {
                ActivityBridge.getImpl().addFragment(new WrcMainFragment());
            } else if (id == R.id.v_hud) {
                ActivityBridge.getImpl().addFragment(new HUDMainFragment());
            } else if (id == R.id.v_bt_auto_launch) {
                ActivityBridge.getImpl().addFragment(new BluetoothAutoLaunchFragment());
            }
        }
    };

    @Override
    public void onCreate() {
        // Listeners are attached only here, so the rows are not clickable until the owner calls
        // onCreate.
        findViewById(R.id.v_tpms).setOnClickListener(clickListener);
        findViewById(R.id.v_wrc).setOnClickListener(clickListener);
        findViewById(R.id.v_hud).setOnClickListener(clickListener);
        findViewById(R.id.v_bt_auto_launch).setOnClickListener(clickListener);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRepeatedly(boolean isRepeat) {
    }

    @Override
    public void onEasyConnected(boolean isSuccess) {
    }

    @Override
    public void onPXCConnectStateChange() {
    }

    @Override
    public void onWifiDirectChange(boolean isConnect) {
    }
}
