/*
 * Builds a debug entry for a numeric intent value: a checkbox shows or hides the value label and
 * its plus and minus buttons, and a third button asks the host to open a detail page. The value
 * lives in mvwWordIntent; setEnableChangeMvwWord seeds it, each plus or minus tap moves it by 50
 * and rewrites the label, and every toggle or change goes out through OnActionListener.
 */
package net.fennora.sytaren.system.view.debug;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.system.R;

public class DebugMVWWordItem extends ConstraintLayout {

    private final MaterialTextView vMvwWordIntent;
    private final MaterialButton vMvwWordIntentAdd;
    private final MaterialButton vMvwWordIntentReduce;
    private final MaterialCheckBox vCheckBox;
    private final MaterialButton btnMvmWordPage;
    private OnActionListener onActionListener;
    /**
     * Holds the value the buttons step from and starts at 0, so a plus tap before
     * setEnableChangeMvwWord shows 50, and a minus tap does nothing because 0 is at or below 500.
     */
    private int mvwWordIntent;

    public DebugMVWWordItem(@NonNull Context context) {
        this(context, null);
    }

    public DebugMVWWordItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugMVWWordItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.debug_wvw_word_item, this);
        vMvwWordIntent = findViewById(net.fennora.sytaren.system.R.id.tv_mvm_word_intent);
        vMvwWordIntentAdd = findViewById(net.fennora.sytaren.system.R.id.btn_mvm_word_intent_add);
        vMvwWordIntentReduce = findViewById(net.fennora.sytaren.system.R.id.btn_mvm_word_intent_reduce);
        btnMvmWordPage = findViewById(net.fennora.sytaren.system.R.id.btn_mvm_word_page);
        vCheckBox = findViewById(net.fennora.sytaren.system.R.id.v_checked);
        initListener();
    }

    private void initListener() {
        // Visibility of the label and both buttons changes only here, and CompoundButton fires
        // this only when the checked state actually changes.
        vCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                vMvwWordIntent.setVisibility(VISIBLE);
                vMvwWordIntentAdd.setVisibility(VISIBLE);
                vMvwWordIntentReduce.setVisibility(VISIBLE);
            } else {
                vMvwWordIntent.setVisibility(GONE);
                vMvwWordIntentAdd.setVisibility(GONE);
                vMvwWordIntentReduce.setVisibility(GONE);
            }
            if (onActionListener != null) {
                onActionListener.enableChangeMVWWordIntent(isChecked);
            }
        });

        vMvwWordIntentAdd.setOnClickListener(v -> {
            // The step starts from the value last shown in the label, which is kept in
            // mvwWordIntent and updated on every tap.
            int mvwIntent = mvwWordIntent;
            // Stepping stops once the value reaches 1500: 1450 becomes 1500, and the next tap
            // returns without changing the label or notifying.
            if (mvwIntent >= 1500) return;
            mvwIntent += 50;
            mvwWordIntent = mvwIntent;
            vMvwWordIntent.setText(String.format("%s", mvwIntent));
            if (onActionListener != null) {
                onActionListener.updateMVWWordIntent(mvwIntent);
            }
        });

        vMvwWordIntentReduce.setOnClickListener(v -> {
            int mvwIntent = mvwWordIntent;
            // Mirror of the upper stop: 550 steps to 500, and at 500 or below the tap does
            // nothing; a seeded 1520 cannot go up but steps down to 1470.
            if (mvwIntent <= 500) return;
            mvwIntent -= 50;
            mvwWordIntent = mvwIntent;
            vMvwWordIntent.setText(String.format("%s", mvwIntent));
            if (onActionListener != null) {
                onActionListener.updateMVWWordIntent(mvwIntent);
            }
        });

        btnMvmWordPage.setOnClickListener(v -> {
            if (onActionListener != null) {
                onActionListener.toSettingDetail();
            }
        });
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * The field and label are set before the checkbox, so the buttons the toggle reveals step from
     * the new value; if enable matches the current state, no toggle callback fires.
     */
    public void setEnableChangeMvwWord(boolean enable, int mvmWordIntent) {
        mvwWordIntent = mvmWordIntent;
        vMvwWordIntent.setText(String.format("%s", mvmWordIntent));
        vCheckBox.setChecked(enable);
    }

    public interface OnActionListener {
        void enableChangeMVWWordIntent(boolean enable);

        void updateMVWWordIntent(int mvmWordIntent);

        void toSettingDetail();
    }
}
