/*
 * A FrameLayout that shifts each touch by its first child's position on screen before dispatching
 * it.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import net.fennora.sytaren.utils.L;

/**
 * 触摸坐标减去第一个子 view 在屏幕上的位置后再分发
 */

public class ScaleFrameLayout extends FrameLayout {
    private static final String TAG = "ScaleFrameLayout";

    public ScaleFrameLayout(Context context) {
        super(context);
    }

    public ScaleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float xx = event.getX();
        float yy = event.getY();
        View childAt = getChildAt(0);
        if (childAt == null) {
            L.e(TAG, "dispatchTouchEvent: [event childView = null]");
            // Without a child, the event is not dispatched and false is returned, so the touch is
            // reported as not handled.
            return false;
        }

        int[] location = new int[2];
        childAt.getLocationOnScreen(location);
        xx -= location[0];
        // For a child at screen position (100, 50) and a touch at (300, 200), the dispatched event
        // is at (200, 150).
        yy -= location[1];

        // Only a copy is moved, so the caller's event keeps its coordinates. The copy is recycled
        // once dispatch returns.
        MotionEvent eventNew = MotionEvent.obtain(event);
        eventNew.setLocation(xx, yy);
        boolean handled = super.dispatchTouchEvent(eventNew);
        eventNew.recycle();
        L.d(TAG, "dispatchTouchEvent  handled =" + handled);
        return handled;
    }
}
