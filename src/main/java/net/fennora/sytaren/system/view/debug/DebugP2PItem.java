/*
 * Builds a debug entry for the group owner intent: a checkbox shows or hides the value label and
 * its plus and minus buttons and reports the toggle, while each button tap computes a neighbouring
 * value and reports it through OnActionListener. The starting point for each step is not kept in
 * this view; every tap reads it afresh from DebugManager.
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

public class DebugP2PItem extends ConstraintLayout {

    private final MaterialTextView vGroupOwnerIntent;
    private final MaterialButton vGroupOwnerIntentAdd;
    private final MaterialButton vGroupOwnerIntentReduce;
    private final MaterialCheckBox vCheckBox;
    private OnActionListener onActionListener;

    public DebugP2PItem(@NonNull Context context) {
        this(context, null);
    }

    public DebugP2PItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugP2PItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.debug_p2p_item, this);
        vGroupOwnerIntent = findViewById(net.fennora.sytaren.system.R.id.tv_group_owner_intent);
        vGroupOwnerIntentAdd = findViewById(net.fennora.sytaren.system.R.id.btn_group_owner_intent_add);
        vGroupOwnerIntentReduce = findViewById(net.fennora.sytaren.system.R.id.btn_group_owner_intent_reduce);
        vCheckBox = findViewById(net.fennora.sytaren.system.R.id.v_checked);
        initListener();
    }

    private void initListener() {
        // Runs only when the checked state changes, and it is the only place the label and buttons
        // are shown or hidden; a host that calls setEnableChangeGroupOwnerIntent with the current
        // state gets no enableChangeGroupOwnerIntent call back.
        vCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                vGroupOwnerIntent.setVisibility(VISIBLE);
                vGroupOwnerIntentAdd.setVisibility(VISIBLE);
                vGroupOwnerIntentReduce.setVisibility(VISIBLE);
            } else {
                vGroupOwnerIntent.setVisibility(GONE);
                vGroupOwnerIntentAdd.setVisibility(GONE);
                vGroupOwnerIntentReduce.setVisibility(GONE);
            }
            if (onActionListener != null) {
                onActionListener.enableChangeGroupOwnerIntent(isChecked);
            }
        });

        vGroupOwnerIntentAdd.setOnClickListener(v -> {
            // Each tap starts from the value DebugManager returns at that moment, not from the
            // label, so with a stored 3 every tap shows and reports 4 until that stored value
            // itself changes.
            int groupOwnerIntent = DebugManager.get().getGroupOwnerIntent();
            // Upper stop at 15: a stored 14 becomes 15, and from 15 on the tap returns without
            // touching the label or the listener.
            if (groupOwnerIntent >= 15) return;
            groupOwnerIntent++;
            vGroupOwnerIntent.setText(String.format("%s", groupOwnerIntent));
            if (onActionListener != null) {
                onActionListener.updateOwnerIntent(groupOwnerIntent);
            }
        });

        vGroupOwnerIntentReduce.setOnClickListener(v -> {
            int groupOwnerIntent = DebugManager.get().getGroupOwnerIntent();
            // Lower stop at -1: a stored 0 steps to -1, and from -1 or lower the tap is ignored.
            if (groupOwnerIntent <= -1) return;
            groupOwnerIntent--;
            vGroupOwnerIntent.setText(String.format("%s", groupOwnerIntent));
            if (onActionListener != null) {
                onActionListener.updateOwnerIntent(groupOwnerIntent);
            }
        });
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Only writes the label and the checkbox and stores nothing, so the buttons keep stepping from
     * DebugManager's value even when intent differs from it.
     */
    public void setEnableChangeGroupOwnerIntent(boolean enable, int intent) {
        vGroupOwnerIntent.setText(String.format("%s", intent));
        vCheckBox.setChecked(enable);
    }

    public interface OnActionListener {
        void enableChangeGroupOwnerIntent(boolean isChecked);
        void updateOwnerIntent(int ownerIntent);
    }
}
