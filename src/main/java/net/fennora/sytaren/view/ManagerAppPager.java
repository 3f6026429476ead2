package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;

import net.fennora.sytaren.mirror.ViewPager;

/**
 * Pager of the app manager pages; a drag turns the page once it passes the minimum offset.
 */
public class ManagerAppPager extends ViewPager {

    public ManagerAppPager(Context context) {
        super(context);
    }

    public ManagerAppPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forwards to setHorizontalMinPageOffset, so only the horizontal threshold is set here.
     */
    public void setMinPageOffset(float offset) {
        setHorizontalMinPageOffset(offset);
    }
}
