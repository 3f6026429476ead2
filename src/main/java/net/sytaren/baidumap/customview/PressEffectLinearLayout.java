/*
 * LinearLayout with the same press feedback: opacity drops to 0.7 on ACTION_DOWN and returns to 1
 * on ACTION_UP or ACTION_CANCEL, and the superclass result is passed through unchanged.
 */
package net.sytaren.baidumap.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class PressEffectLinearLayout extends LinearLayout {
    public PressEffectLinearLayout(Context context) {
        super(context);
    }

    public PressEffectLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressEffectLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PressEffectLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Secondary-pointer events carry other action codes, so they match neither branch and
        // alpha follows only the first finger's press and the gesture's end.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setAlpha(0.7f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setAlpha(1f);
        }
        return super.onTouchEvent(event);
    }
}
