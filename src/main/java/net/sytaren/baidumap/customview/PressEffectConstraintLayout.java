/*
 * ConstraintLayout that dims itself to 70% opacity while pressed and restores full opacity when
 * the finger lifts or the gesture is cancelled, leaving all other touch handling to the parent
 * class.
 */
package net.sytaren.baidumap.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class PressEffectConstraintLayout extends ConstraintLayout {
    public PressEffectConstraintLayout(@NonNull Context context) {
        super(context);
    }

    public PressEffectConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PressEffectConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PressEffectConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // UP or CANCEL reach this view after DOWN only when the superclass returns true for DOWN,
        // as it does for a clickable view, so the reset depends on that.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setAlpha(0.7f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setAlpha(1f);
        }
        return super.onTouchEvent(event);
    }
}
