/*
 * Makes SilenceTimeSelectRadioButtons anywhere under this layout act as one radio group. After
 * inflation, bind walks the view tree, records any initially checked button and hooks each button
 * so that checking it calls check. check walks the tree again, leaving only the matching id
 * checked, and notifies the listener when the id changed.
 */
package net.fennora.sytaren.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Radio group of SilenceTimeSelectRadioButtons (found at any depth): checking one unchecks the
 * others and reports the checked button's id.
 */
public class SilenceTimeSelectRadioGroup extends LinearLayout {
    private OnCheckedChangeListener listener;
    private int checkedId = View.NO_ID;
    /**
     * True while check rewrites button states, so the buttons' own change callbacks do not call
     * check again recursively.
     */
    private boolean protectFromCheckedChange;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SilenceTimeSelectRadioGroup radioGroup, int checkedId);
    }

    public SilenceTimeSelectRadioGroup(Context context) {
        this(context, null);
    }

    public SilenceTimeSelectRadioGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SilenceTimeSelectRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Buttons added after inflation are not bound, so they take no part in the group.
        bind(this);
    }

    private void bind(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SilenceTimeSelectRadioButton) {
                final SilenceTimeSelectRadioButton button = (SilenceTimeSelectRadioButton) child;
                if (button.isChecked()) {
                    // If several buttons start checked, the last one found wins.
                    checkedId = button.getId();
                }
                button.setInternalOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Only a button becoming checked reacts; an uncheck does not change checkedId.
                    if (isChecked && !protectFromCheckedChange) {
                        check(buttonView.getId());
                    }
                });
            } else if (child instanceof ViewGroup) {
                bind((ViewGroup) child);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    /**
     * Checks the button with that id and unchecks the others.
     */
    public void check(int id) {
        protectFromCheckedChange = true;
        setCheckedState(this, id);
        protectFromCheckedChange = false;
        // Calling check with the current id rewrites the button states but sends no callback. An
        // id with no matching button unchecks them all.
        if (checkedId != id) {
            checkedId = id;
            if (listener != null) {
                listener.onCheckedChanged(this, id);
            }
        }
    }

    private void setCheckedState(ViewGroup group, int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SilenceTimeSelectRadioButton) {
                ((SilenceTimeSelectRadioButton) child).setChecked(child.getId() == id);
            } else if (child instanceof ViewGroup) {
                setCheckedState((ViewGroup) child, id);
            }
        }
    }
}
