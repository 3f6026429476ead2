package net.fennora.sytaren.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import net.fennora.sytaren.common.R;

/**
 * 勿扰时长选择按钮：点击只会选中，不会取消选中。
 */
public class SilenceTimeSelectRadioButton extends AppCompatButton implements Checkable {

    /**
     * A Checkable button that draws its own indicator drawable at the right edge. Clicking only
     * checks it; unchecking must be done through setChecked(false).
     */
    private static final int[]  CHECKED_STATE_SET = {android.R.attr.state_checked};
    private Drawable            buttonDrawable;
    private OnCheckedChangeListener  checkedChangeListener;
    private boolean                  checked;
    private boolean                  broadcasting;
    private OnCheckedChangeListener  internalCheckedChangeListener;

    public SilenceTimeSelectRadioButton(Context context) {
        this(context, null);
    }

    public SilenceTimeSelectRadioButton(Context context,
                                        @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SilenceTimeSelectRadioButton(Context context,
                                        @Nullable AttributeSet attrs,
                                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setClickable(true);

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.SilenceTimeSelectRadioButton, defStyleAttr,0);
        Drawable d = a.getDrawable(R.styleable.SilenceTimeSelectRadioButton_android_button);
        if (d != null) {
            setButtonDrawable(d);
        }
        // Goes through setChecked, so listeners would be notified, but none can be registered yet
        // inside the constructor.
        boolean checked = a.getBoolean(R.styleable.SilenceTimeSelectRadioButton_android_checked, false);
        setChecked(checked);
        a.recycle();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     */
    void setInternalOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // This second listener is notified after the public one. Keeping it separate lets a group
        // listen without using up setOnCheckedChangeListener.
        internalCheckedChangeListener = listener;
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] myDrawableState = getDrawableState();

        // Set the state of the Drawable
        // Drawable may be null when checked state is set from XML, from super constructor
        if (buttonDrawable != null && buttonDrawable.isStateful() &&
                buttonDrawable.setState(myDrawableState)) {
            invalidateDrawable(buttonDrawable);
        }
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return SilenceTimeSelectRadioButton.class.getName();
    }

    /**
     * <p>Indicates the state of the button.</p>
     *
     * @return The button's state.
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (buttonDrawable != null) buttonDrawable.jumpToCurrentState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so state_checked can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Drawable buttonDrawable = this.buttonDrawable;
        if (buttonDrawable != null) {
            final int drawableHeight = buttonDrawable.getIntrinsicHeight();
            final int drawableWidth = buttonDrawable.getIntrinsicWidth();

            int top;
            int left;
            int bottom;
            int right;

            // Pins the drawable to the right, inside the right padding, and centres it vertically.
            // Example: width 300, padding 20, drawable 40x40, height 100 gives bounds (240, 30,
            // 280, 70).
            int offsetX  = getMeasuredWidth() - drawableWidth - getPaddingRight();
            int offsetY = getMeasuredHeight() / 2 - drawableHeight / 2;
            left = offsetX;
            right = left + drawableWidth;
            top = offsetY;
            bottom = top + drawableHeight;
            buttonDrawable.setBounds(left, top, right, bottom);
        }

        // The indicator is drawn after the text so it sits on top.
        super.onDraw(canvas);

        if (buttonDrawable != null) {
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            if (scrollX == 0 && scrollY == 0) {
                buttonDrawable.draw(canvas);
            } else {
                // The canvas is shifted by the scroll offset so the indicator stays fixed within
                // the view, then shifted back so later drawing is not affected.
                canvas.translate(scrollX, scrollY);
                buttonDrawable.draw(canvas);
                canvas.translate(-scrollX, -scrollY);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState. Any other Parcelable here throws
        // ClassCastException.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        setChecked(ss.checked);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.checked = isChecked();
        return ss;
    }

    @Override
    public boolean performClick() {
        /* When clicked, toggle the state */
        toggle();
        final boolean handled = super.performClick();
        // If no click listener handled the click, the click sound is played here instead.
        if (!handled) {
            // No click listener handled the click, play the click sound
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        return handled;
    }

    /**
     * Set the button graphic to the given drawable
     *
     * @param resId the resource identifier of the drawable to use as the button graphic
     */
    public void setButtonDrawable(int resId) {
        Drawable d = null;
        // A resource id of 0 clears the drawable.
        if (resId != 0) {
            d = getContext().getResources().getDrawable(resId);
        }
        setButtonDrawable(d);
    }

    /**
     * Set the button graphic to the given drawable
     *
     * @param d the drawable to use as the button graphic
     */
    public void setButtonDrawable(Drawable d) {
        if (d != buttonDrawable) {
            if (buttonDrawable != null) {
                // The old drawable is detached and its scheduled callbacks are cancelled, so it
                // can no longer invalidate this view.
                buttonDrawable.setCallback(null);
                unscheduleDrawable(buttonDrawable);
            }
            buttonDrawable = d;
            if (d != null) {
                d.setCallback(this);
                if (d.isStateful()) {
                    final int[] myDrawableState = getDrawableState();
                    d.setState(myDrawableState);
                }
                d.setVisible(getVisibility() == VISIBLE, false);
                // The view is made at least as tall as the drawable.
                setMinHeight(d.getIntrinsicHeight());

            }
        }
    }

    /**
     * <p>Changes the checked state of this button.</p>
     *
     * @param checked true to check the button, false to uncheck it
     */
    @Override
    public void setChecked(boolean checked) {
        // Setting the same value again does nothing and notifies no one.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();

            // Avoid infinite recursions if setChecked() is called from a listener
            if (broadcasting) {
                return;
            }

            broadcasting = true;
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, this.checked);
            }
            if (internalCheckedChangeListener != null) {
                internalCheckedChangeListener.onCheckedChanged(this, this.checked);
            }

            broadcasting = false;
        }
    }

    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * <p>Checks the button if it is unchecked; a checked button stays checked.</p>
     */
    @Override
    public void toggle() {
        // will override the expected behavior from Checkable
        if (!isChecked()) {
            // Only reached when unchecked, so this always sets checked to true.
            setChecked(!checked);
        }
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        // Without this, invalidations coming from the indicator drawable would be ignored.
        return super.verifyDrawable(who) || (who == buttonDrawable);
    }

    /**
     * <p>Interface definition for a callback to be invoked when the checked
     * state of a compound button changed.</p>
     */
    public interface OnCheckedChangeListener {
        /**
         * <p>Called when the checked state of a compound button has changed.</p>
         *
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        void onCheckedChanged(SilenceTimeSelectRadioButton buttonView, boolean isChecked);
    }

    private static class SavedState extends BaseSavedState {
        boolean checked;

        /**
         * Constructor called from {@link SilenceTimeSelectRadioButton#onSaveInstanceState()}
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Read with readValue to match writeValue in writeToParcel. The read and write formats
            // must stay the same.
            checked = (Boolean) in.readValue(null);
        }

        @Override
        public String toString() {
            return "CompoundButton.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " checked=" + checked + "}";
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(checked);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
