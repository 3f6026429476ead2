package net.fennora.sytaren.view.vm;

import android.content.Context;
import android.util.AttributeSet;

import net.fennora.sytaren.view.WidgetViewPager;

/**
 * Pager of the car home cards when the twin space (VM) home is shown.
 */
public class VmHomeGridViewPager extends WidgetViewPager {

    /**
     * The constructors only pass through, so all behaviour is WidgetViewPager's.
     */
    public VmHomeGridViewPager(Context context) {
        super(context);
    }

    /**
     * This is the constructor used when the pager is inflated from XML.
     */
    public VmHomeGridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VmHomeGridViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
