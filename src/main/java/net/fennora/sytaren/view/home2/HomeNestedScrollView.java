/*
 * A NestedScrollView that passes each scroll change to a listener and calls onScrollFinish once
 * scrolling has settled after the finger lifts. On ACTION_UP it sets scrollPending and posts
 * message 0 after 60 ms. Each later scroll change cancels any queued message and, while
 * scrollPending is still true, posts a new one after 90 ms, so the finish callback arrives only
 * after 90 ms with no movement. ACTION_DOWN clears the flag. Touches that land inside the
 * placeholder view's visible area are consumed before the scroll view can act on them.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class HomeNestedScrollView extends NestedScrollView {
    /**
     * Set to true on finger lift and false on press. While it is true, every scroll change
     * restarts the finish timer.
     */
    private AtomicBoolean scrollPending = new AtomicBoolean();
    private View placeholderView;
    private OnActionListener actionListener;
    /**
     * Reused buffer that is refilled with the placeholder's visible rect on every touch, so no
     * Rect is allocated per event.
     */
    private Rect placeholderRect = new Rect();
    private ScrollHandler scrollHandler = new ScrollHandler(this);

    public HomeNestedScrollView(Context context) {
        this(context, null);
    }

    public HomeNestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // If the superclass intercept throws, the stack trace is printed and the event is treated
        // as not intercepted.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (actionListener != null) {
            actionListener.onScrollChanged(l, t, oldl, oldt);
        }
        // Drops any queued finish message, so the 90 ms delay always counts from the most recent
        // scroll change.
        scrollHandler.removeCallbacksAndMessages(null);
        if (scrollPending.get()) {
            scrollHandler.sendEmptyMessageDelayed(0, 90);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Every touch event cancels a queued finish first, so a new press or move during the
            // fling stops a stale callback from firing.
            scrollHandler.removeCallbacksAndMessages(null);
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                scrollPending.set(false);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                scrollPending.set(true);
                scrollHandler.sendEmptyMessageDelayed(0, 60);
            }
            // A touch inside the placeholder returns true before super runs, so the scroll view
            // neither scrolls nor flings for it.
            return onTouchPlaceholderView(ev) || super.onTouchEvent(ev);
        } catch (Exception e) {
            L.e("HomeNestedScrollView", e);
            return false;
        }
    }

    public boolean onTouchPlaceholderView(MotionEvent event) {
        if (placeholderView != null && placeholderRect != null) {
            // 获取子View在屏幕中的位置
            placeholderView.getGlobalVisibleRect(placeholderRect);
            // 检查点击事件是否发生在子View内部
            // The rect is in window coordinates; the touch, local to this view, is moved there too.
            int[] location = new int[2];
            getLocationInWindow(location);
            // Worked example: this view sits at window (0, 200) and the touch is at local (30,
            // 50). The test point is then (30, 250), matching the window-space rect.
            return placeholderRect.contains(location[0] + (int) event.getX(), location[1] + (int) event.getY());
        }
        return false;
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setPlaceholderView(View placeholderView) {
        this.placeholderView = placeholderView;
    }

    public interface OnActionListener {
        void onScrollFinish();
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private static class ScrollHandler extends WeakReferenceHandler<HomeNestedScrollView> {

        ScrollHandler(HomeNestedScrollView scrollView) {
            super(scrollView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HomeNestedScrollView scrollView = mWeakReferenceInstance.get();
            // The handler keeps only a weak reference, so the view can be collected while a
            // message is still queued. A null here means the view is gone and the message is
            // ignored.
            if (scrollView != null && msg.what == 0) {
                if (scrollView.actionListener != null) {
                    scrollView.actionListener.onScrollFinish();
                }
            }
        }
    }
}
