/*
 * A text view that acts as one option of a choice group, keeping its own checked flag and exposing
 * it to drawables as android:state_checked. A click only ever checks it; clearing the other
 * options, or this one, is up to whoever calls setChecked(false) or
 * setCheckedIgnoreListener(false).
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One button of a choice group (车头朝上/正北朝上/3D, 白天/黑夜/自动 ...): a tap selects it; tapping the selected one keeps it selected (the group clears the others).
 * Its drawables see android:state_checked. setChecked tells the listener when the state
 * changes; setCheckedIgnoreListener sets it quietly.
 */
public class CarModeCheckedTextView extends AppCompatTextView implements Checkable {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private boolean checked;
    private OnCheckedChangedListener checkedChangedListener;

    public CarModeCheckedTextView(Context context) {
        this(context, null);
    }

    public CarModeCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarModeCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Checked before super.performClick, so any click listener reads the new state; a click on
        // an already checked view changes nothing and fires no callback.
        if (!checked) {
            setChecked(true);
        }
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // An unchanged value returns early, so the listener only hears real changes.
        if (this.checked == checked) return;
        setCheckedIgnoreListener(checked);
        if (checkedChangedListener != null) {
            checkedChangedListener.onCheckedChanged(this);
        }
    }

    public void setCheckedIgnoreListener(boolean checked) {
        this.checked = checked;
        // Refreshing the drawable state is what redraws the button; the flag alone would not.
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // extraSpace + 1 leaves one free slot for state_checked in the returned array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        this.checkedChangedListener = listener;
    }

    public interface OnCheckedChangedListener {
        void onCheckedChanged(CarModeCheckedTextView checkedView);
    }
}
