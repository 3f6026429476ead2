/*
 * A debug panel row with a title, a description and a checkbox on a clickable card. User toggles
 * of the checkbox are forwarded to OnActionListener.onChecked and taps on the card to onClick.
 * setChecked lets callers sync the checkbox state without triggering onChecked.
 */
package net.fennora.sytaren.system.view.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.checkbox.MaterialCheckBox;

import net.fennora.sytaren.system.R;

/**
 * 调试Checked项
 */
public class DebugCheckedItem extends ConstraintLayout {

    private View vCard;
    private TextView vTitle, vDescription;
    private MaterialCheckBox vCheckBox;

    private OnActionListener mActionListener;
    /**
     * Kept as a single stored instance so that setChecked can remove and restore exactly this
     * listener.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mActionListener != null) {
                mActionListener.onChecked(isChecked);
            }
        }
    };

    public DebugCheckedItem(Context context) {
        this(context, null);
    }

    public DebugCheckedItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugCheckedItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.debug_checked_item, this);

        vCard = findViewById(R.id.v_card);
        vTitle = findViewById(R.id.tv_title);
        vDescription = findViewById(R.id.tv_description);
        vCheckBox = findViewById(R.id.v_checked);

        vCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null)
                    mActionListener.onClick();
            }
        });
        vCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    /**
     * Takes two string resource ids, resolves them through the resources and delegates to the
     * String overload.
     */
    public void setItemDescription(int title, int description) {
        setItemDescription(getResources().getString(title), getResources().getString(description));
    }

    public void setItemDescription(String title, String description) {
        vTitle.setText(title);
        vDescription.setText(description);
    }

    /**
     * The listener is detached during the change, so a state pushed in by the caller is not echoed
     * back as if the user had changed it.
     */
    public void setChecked(boolean checked) {
        vCheckBox.setOnCheckedChangeListener(null);
        vCheckBox.setChecked(checked);
        vCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.mActionListener = onActionListener;
    }

    public interface OnActionListener {
        /**
         * Defaults to doing nothing, so callers interested only in the checkbox need to implement
         * onChecked alone.
         */
        default void onClick() {}
        void onChecked(boolean isChecked);
    }

}
