/*
 * Builds a debug entry with a checkbox, two buttons and a text line that the host fills through
 * setLocalRomInfo. User taps on the checkbox and on both buttons go to one OnActionListener, while
 * setChecked lets the host restore the checkbox state without that state coming back to it as a
 * callback.
 */
package net.fennora.sytaren.system.view.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

import net.fennora.sytaren.system.R;

public class DebugVMItem extends ConstraintLayout {

    private OnActionListener mActionListener;
    private final MaterialButton btnDebugVm;
    private final MaterialCheckBox vCheckBox;
    private final MaterialButton btnLocalRom;
    private final MaterialTextView tLocalRomInfo;

    /**
     * Held in a field so that the same object serves as the initial listener and as the one
     * setChecked puts back after a programmatic change.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Null until setOnActionListener is called, so early toggles change the checkbox but
            // reach no one.
            if (mActionListener != null) {
                mActionListener.onChecked(isChecked);
            }
        }
    };

    public DebugVMItem(@NonNull Context context) {
        this(context, null);
    }

    public DebugVMItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugVMItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.debug_vm_item, this);
        vCheckBox = findViewById(R.id.v_checked);
        btnDebugVm = findViewById(R.id.btn_debug_vm);
        btnLocalRom = findViewById(R.id.btn_local_rom);
        tLocalRomInfo = findViewById(R.id.tv_local_rom);
        initListener();

    }

    private void initListener() {
        vCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
        // btn_debug_vm maps to OnActionOpenVM and btn_local_rom maps to OnActionOpenQR; both
        // ignore taps while no listener is set.
        btnDebugVm.setOnClickListener(view -> {
            if (mActionListener != null) {
                mActionListener.OnActionOpenVM();
            }
        });
        btnLocalRom.setOnClickListener(view -> {
            if (mActionListener != null) {
                mActionListener.OnActionOpenQR();
            }
        });
    }

    public void setChecked(boolean isChecked) {
        // 临时取消 Listener，设置选中状态时不触发回调
        vCheckBox.setOnCheckedChangeListener(null);
        // With the listener detached, this changes the box without calling onChecked, whether or
        // not the state differs.
        vCheckBox.setChecked(isChecked);
        vCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    public void setLocalRomInfo(String romInfo) {
        tLocalRomInfo.setText(romInfo);
    }

    public void setOnActionListener(OnActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    public interface OnActionListener {
        void onChecked(boolean isChecked);

        void OnActionOpenVM();


        void OnActionOpenQR();
    }
}
