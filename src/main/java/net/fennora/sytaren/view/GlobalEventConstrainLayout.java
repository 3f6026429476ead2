package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Root layout that lets a listener see every touch of the screen before the views get it; the
 * listener may take the touch by returning true.
 */
public class GlobalEventConstrainLayout extends ConstraintLayout {

    public interface GlobalEventListener {
        boolean onInterceptTouchEvent(MotionEvent ev);
    }

    private GlobalEventListener eventListener;

    public GlobalEventConstrainLayout(Context context) {
        super(context);
    }

    public GlobalEventConstrainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlobalEventConstrainLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEventListener(GlobalEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture: children get ACTION_CANCEL and later events go to this
        // layout's onTouchEvent. Once a child calls requestDisallowInterceptTouchEvent, the
        // listener no longer sees events.
        if (eventListener != null && eventListener.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
