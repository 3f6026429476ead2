package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager of widget cards in a grid of columns x rows (see HomeGridViewPager).
 */
public class WidgetViewPager extends HomeGridViewPager {

    /**
     * Adds no behaviour of its own. The grid is set with the inherited setParams(columns, rows,
     * gap).
     */
    public WidgetViewPager(Context context) {
        super(context);
    }

    public WidgetViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
