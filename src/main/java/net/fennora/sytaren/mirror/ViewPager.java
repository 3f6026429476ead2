package net.fennora.sytaren.mirror;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.fennora.sytaren.view.Rectangle;

/**
 * Pager of the home pages (custom home, grid card). Drags that start inside the no-paging area
 * (a horizontally scrolling widget list) stay with that list; the page turns once a drag passes the
 * minimum share of the width.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    private boolean userInputEnabled = true;
    /**
     * Share of the pager width a drag must pass to force a page turn, 0.5 being half the width.
     */
    private float horizontalMinPageOffset = 0.5f;
    private Rectangle pagingOutRect = new Rectangle();

    private float downX;
    private boolean downInNoPagingRect;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserInputEnabled(boolean enabled) {
        this.userInputEnabled = enabled;
    }

    public boolean isUserInputEnabled() {
        return userInputEnabled;
    }

    public void setHorizontalMinPageOffset(float offset) {
        this.horizontalMinPageOffset = offset;
    }

    /**
     * Area, in this pager's coordinates, where horizontal drags do not turn the page.
     */
    public void setHorizontalNoPagingORect(Rectangle rect) {
        // Null becomes an empty Rectangle so onInterceptTouchEvent can always call contains.
        this.pagingOutRect = rect == null ? new Rectangle() : rect;
    }

    public Rectangle getPagingOutRect() {
        return pagingOutRect;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!userInputEnabled) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            // Decided at ACTION_DOWN and kept for the whole gesture; the touch point is truncated
            // to int.
            downInNoPagingRect = pagingOutRect.contains((int) ev.getX(), (int) ev.getY());
        }
        // The whole gesture is left to the child under the no-paging area.
        if (downInNoPagingRect) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Refused here too, so a gesture the pager did not intercept still cannot page it.
        if (!userInputEnabled || downInNoPagingRect) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0 && getAdapter() != null) {
            // a drag past the minimum offset turns the page even when the pager would snap back
            float offset = (downX - ev.getX()) / getWidth();
            // Example: width 1000, down at 700, up at 100 gives offset 0.6 > 0.5, so the next page
            // shows. A positive offset means the finger moved left.
            int current = getCurrentItem();
            // super handles the up first; the extra turn applies only when it left the page
            // unchanged.
            boolean handled = super.onTouchEvent(ev);
            if (getCurrentItem() == current) {
                if (offset > horizontalMinPageOffset && current < getAdapter().getCount() - 1) {
                    setCurrentItem(current + 1, true);
                } else if (offset < -horizontalMinPageOffset && current > 0) {
                    setCurrentItem(current - 1, true);
                }
            }
            return handled;
        }
        return super.onTouchEvent(ev);
    }
}
