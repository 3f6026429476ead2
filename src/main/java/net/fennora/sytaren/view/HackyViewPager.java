package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import net.fennora.sytaren.utils.L;

/**
 * ViewPager for zoomable pictures: a pinch inside a page can make the pager's touch handling throw
 * (pointer index out of range); such events are dropped instead of crashing.
 */
public class HackyViewPager extends ViewPager {
    private static final String TAG = "HackyViewPager";

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            L.e(TAG, e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Same as in onInterceptTouchEvent: logged, and this event is not consumed.
            L.e(TAG, e);
            return false;
        }
    }
}
