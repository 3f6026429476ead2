/*
 * Builds a clickable debug list entry from the debug_checked_item layout: a title and a
 * description shown on a card, with the layout's checkbox hidden. Taps on the card are passed to
 * an OnActionListener that the host registers, and they are dropped while none is set.
 */
package net.fennora.sytaren.system.view.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.checkbox.MaterialCheckBox;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;

public class DebugEnvironmentItem extends ConstraintLayout {

    private View vCard;
    private TextView vTitle;
    private TextView vDescription;
    private MaterialCheckBox vCheckBox;
    /**
     * Stays null until setOnActionListener is called, and the card click checks for null, so an
     * item with no listener simply ignores taps.
     */
    private OnActionListener mActionListener;

    public DebugEnvironmentItem(Context context) {
        this(context, null);
    }

    public DebugEnvironmentItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugEnvironmentItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.debug_checked_item, this);
        vCard = findViewById(net.fennora.sytaren.system.R.id.v_card);
        vTitle = findViewById(net.fennora.sytaren.system.R.id.tv_title);
        vDescription = findViewById(net.fennora.sytaren.system.R.id.tv_description);
        vCheckBox = findViewById(net.fennora.sytaren.system.R.id.v_checked);
        // The checkbox from the shared layout is hidden here, so this entry acts as a plain action
        // row rather than a toggle.
        vCheckBox.setVisibility(GONE);
        vCard.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onClick();
                }
            }
        });
    }

    /**
     * Resolves both ids through getResources().getString and hands the strings to the String
     * overload, so an unknown id throws Resources.NotFoundException before either text changes.
     */
    public void setItemDescription(int resourceTitle, int resourceDescription) {
        setItemDescription(getResources().getString(resourceTitle), getResources().getString(resourceDescription));
    }

    public void setItemDescription(String title, String description) {
        vTitle.setText(title);
        vDescription.setText(description);
    }

    public void setOnActionListener(OnActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    public interface OnActionListener {
        void onClick();
    }

}
