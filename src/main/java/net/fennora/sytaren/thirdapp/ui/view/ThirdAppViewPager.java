/*
 * A ViewPager that, on release, turns one page in the drag direction when the drag covers at least
 * minPageOffset of its width, however slow it was.
 */
package net.fennora.sytaren.thirdapp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * App pages on the car: a drag that ends past minPageOffset of the page width turns the page,
 * even when it was slow.
 */
public class ThirdAppViewPager extends ViewPager {
    private float minPageOffset = 0.5f;
    private float downX;

    public ThirdAppViewPager(Context context) {
        super(context);
    }

    public ThirdAppViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinPageOffset(float minPageOffset) {
        this.minPageOffset = minPageOffset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Recorded here too, because a down event consumed by a child never reaches onTouchEvent,
        // but the intercept check still sees it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                int width = getWidth();
                float dx = ev.getX() - downX;
                // For a 1000 px wide pager and an offset of 0.5, a drag of 500 px or more
                // qualifies; dragging left (dx < 0) goes to the next page.
                if (width > 0 && getAdapter() != null && Math.abs(dx) >= width * minPageOffset) {
                    int target = getCurrentItem() + (dx < 0 ? 1 : -1);
                    // The pager handles the release first, so setCurrentItem then replaces
                    // whatever page it chose; targets past either end are left to it.
                    boolean handled = super.onTouchEvent(ev);
                    if (target >= 0 && target < getAdapter().getCount()) {
                        setCurrentItem(target, true);
                    }
                    return handled;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
