package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewAnimator;

/**
 * The tabs' content (history / nearby / favourites) of the search screen. A touch on it tells
 * the listener so the soft keyboard can be hidden; the touch itself goes on to the content.
 */
public class HideInputViewAnimator extends ViewAnimator {
    private OnHideInputListener hideInputListener;

    public HideInputViewAnimator(Context context) {
        super(context);
    }

    public HideInputViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN triggers the listener, so it fires once per gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && hideInputListener != null) {
            hideInputListener.onHideInput();
        }
        // super's result is returned, so the touch is not taken from the tab content.
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnHideInputListener(OnHideInputListener listener) {
        this.hideInputListener = listener;
    }

    public interface OnHideInputListener {
        void onHideInput();
    }
}
