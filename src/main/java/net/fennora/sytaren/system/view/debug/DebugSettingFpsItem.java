/*
 * Shows three radio buttons for the frame rate setting, checks the one matching the value SpUtil
 * holds, and saves every later choice back through SpUtil. initShow must run before initListener,
 * so that restoring the saved choice does not immediately write it back.
 */
package net.fennora.sytaren.system.view.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.radiobutton.MaterialRadioButton;

import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.EcFps;
import net.fennora.sytaren.utils.SpUtil;

public class DebugSettingFpsItem extends ConstraintLayout {
    /**
     * The group owns the three buttons, so checking one of them in initShow unchecks the others.
     */
    private final RadioGroup rgSettingFps;
    private final com.google.android.material.radiobutton.MaterialRadioButton mrbFpsHigh;
    private final com.google.android.material.radiobutton.MaterialRadioButton mrbFpsMiddle;
    private final com.google.android.material.radiobutton.MaterialRadioButton mrbFpsLow;

    public DebugSettingFpsItem(@NonNull Context context) {
        this(context, null);
    }

    public DebugSettingFpsItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugSettingFpsItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.debug_setting_fps_item, this);
        rgSettingFps = findViewById(R.id.rg_setting_fps);
        mrbFpsHigh = findViewById(R.id.mrb_fps_high);
        mrbFpsMiddle = findViewById(R.id.mrb_fps_middle);
        mrbFpsLow = findViewById(R.id.mrb_fps_low);
        initShow();
        initListener();
    }

    private void initShow() {
        EcFps ecFps = SpUtil.getEcFps();
        // Maps each EcFps constant to its button; any other constant falls through to default, and
        // this code checks no button for it.
        switch (ecFps) {
            case HIGH:
                mrbFpsHigh.setChecked(true);
                break;
            case MIDDLE:
                mrbFpsMiddle.setChecked(true);
                break;
            case LOW:
                mrbFpsLow.setChecked(true);
                break;
            default:
                break;
        }
    }

    private void initListener() {
        // The group reports the id of the newly checked button; any other id, such as -1 when the
        // check is cleared, leaves the saved value unchanged.
        rgSettingFps.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.mrb_fps_high) {
                SpUtil.setEcFps(EcFps.HIGH);
            } else if (checkedId == R.id.mrb_fps_middle) {
                SpUtil.setEcFps(EcFps.MIDDLE);
            } else if (checkedId == R.id.mrb_fps_low) {
                SpUtil.setEcFps(EcFps.LOW);
            }
        });
    }
}
