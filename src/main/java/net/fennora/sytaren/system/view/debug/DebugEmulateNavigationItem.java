/*
 * A debug panel card that switches an emulated navigation on and off and adjusts its speed. The
 * checkbox shows or hides the speed label and the two step buttons and reports the new state to
 * the listener. Each step button asks the listener to change the speed by plus or minus 10 and
 * then redraws the label from Constant.EMULATOR_NAVIGATION_SPEED, which the constructor also uses
 * for the first label.
 */
package net.fennora.sytaren.system.view.debug;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

import net.fennora.sytaren.common.Constant;
import net.fennora.sytaren.system.R;

/**
 * 模拟导航
 */
public class DebugEmulateNavigationItem extends ConstraintLayout {

    private final MaterialTextView tvSpeedAdjust;
    private final MaterialButton btnSpeedAdjustAdd;
    private final MaterialButton btnSpeedAdjustReduce;
    private final MaterialCheckBox vCheckBox;

    private OnActionListener listener;

    public DebugEmulateNavigationItem(Context context) {
        this(context, null);
    }

    public DebugEmulateNavigationItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugEmulateNavigationItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.debug_emulate_navigation_item, this);
        tvSpeedAdjust = findViewById(R.id.tv_speed_adjust);
        btnSpeedAdjustAdd = findViewById(R.id.btn_speed_adjust_add);
        btnSpeedAdjustReduce = findViewById(R.id.btn_speed_adjust_reduce);
        vCheckBox = findViewById(R.id.v_checked);

        initListener();
        updateEmulatorSpeed(Constant.EMULATOR_NAVIGATION_SPEED);
    }

    public interface OnActionListener {
        void enableEmulator(boolean enabled);
        void updateEmulatorSpeed(int speed);
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    private void initListener() {
        // The visibility changes and the enableEmulator call both follow every checked-state
        // change, whether it comes from a tap or from setEmulateNavigation.
        vCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tvSpeedAdjust.setVisibility(VISIBLE);
                btnSpeedAdjustAdd.setVisibility(VISIBLE);
                btnSpeedAdjustReduce.setVisibility(VISIBLE);
            } else {
                tvSpeedAdjust.setVisibility(GONE);
                btnSpeedAdjustAdd.setVisibility(GONE);
                btnSpeedAdjustReduce.setVisibility(GONE);
            }

            if (listener != null) listener.enableEmulator(isChecked);
        });
        // The listener receives a change in speed, not an absolute speed. The label then shows
        // whatever value the constant holds after the listener returns.
        btnSpeedAdjustAdd.setOnClickListener(v -> {
            if (listener != null) listener.updateEmulatorSpeed(10);
            updateEmulatorSpeed(Constant.EMULATOR_NAVIGATION_SPEED);
        });
        btnSpeedAdjustReduce.setOnClickListener(v -> {
            if (listener != null) listener.updateEmulatorSpeed(-10);
            updateEmulatorSpeed(Constant.EMULATOR_NAVIGATION_SPEED);
        });
    }

    private void updateEmulatorSpeed(int speed) {
        String sb = "导航速度：" + speed;
        tvSpeedAdjust.setText(sb);
    }

    /**
     * Unlike the setChecked helpers in the other debug items, this keeps the checkbox listener
     * attached. When the checked state actually changes, it therefore also toggles the speed
     * controls and calls enableEmulator.
     */
    public void setEmulateNavigation(boolean emulateNavigation, int speed) {
        updateEmulatorSpeed(speed);
        vCheckBox.setChecked(emulateNavigation);
    }

}
