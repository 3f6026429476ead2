package net.fennora.sytaren.common.view;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import net.fennora.sytaren.utils.ScreenBrightnessUtils;

/**
 * Turns a touch (down then up inside the view, not moved beyond the touch slop) into a click, also
 * while the view is not clickable. darkScreen tells whether the phone screen was off or locked at
 * the touch, so the click came from the car. Clicks within 600 ms of the last are dropped.
 */
public abstract class OnTouchClickListener implements View.OnTouchListener {
    private float downX;
    private float downY;
    private boolean downDark;
    private long lastClickTime;

    public abstract void onSingleClick(View view, boolean darkScreen);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Sampled at the press, since the screen state may change before the finger lifts.
                downDark = ScreenBrightnessUtils.isScreenOffOrLocked();
                view.setPressed(true);
                // Consuming the down is what brings the up and cancel events to this listener.
                return true;
            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                // Only the up position is checked; leaving the view in between and coming back
                // still counts as a click.
                boolean inside = Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop;
                long now = SystemClock.uptimeMillis();
                // MIN_CLICK_INTERVAL is the shared throttle of OnSingleClickListener.
                if (inside && now - lastClickTime >= OnSingleClickListener.MIN_CLICK_INTERVAL) {
                    lastClickTime = now;
                    onSingleClick(view, downDark);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                return true;
            default:
                return true;
        }
    }
}
