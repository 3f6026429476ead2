/*
 * A checkable text label: each tap flips its checked state, marks the view selected to match,
 * recolours the text and then reports the new state to the listener. Calls to setChecked change
 * state and colour without notifying the listener, so only user taps reach it. The colours are
 * dark grey and blue until onUpdateColor replaces them.
 */
package net.fennora.sytaren.navi.driver.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A route preference toggle (避免拥堵, 不走高速 ...). A tap flips it and tells the listener; the
 * label takes the focus colour while checked.
 */
public class MapPathStrategyItemView extends AppCompatTextView {
    private boolean checked;
    private int normalColor = 0xff333333;
    private int checkedColor = 0xff1a8cff;
    private OnCheckedChangeListener checkedChangeListener;

    public MapPathStrategyItemView(Context context) {
        this(context, null);
    }

    public MapPathStrategyItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapPathStrategyItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // setChecked runs before the listener, so the listener reads the state after the flip:
        // tapping an unchecked item calls onCheckedChanged(true).
        setOnClickListener(v -> {
            setChecked(!checked);
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(checked);
            }
        });
        updateColor();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
        updateColor();
    }

    public void onUpdateColor(int normalColor, int checkedColor) {
        this.normalColor = normalColor;
        this.checkedColor = checkedColor;
        // Repaints at once, so a new palette applies to the current state without waiting for a
        // toggle.
        updateColor();
    }

    private void updateColor() {
        setTextColor(checked ? checkedColor : normalColor);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }
}
