/*
 * Refreshable-list header that only supplies BaseListRefreshView's default text resource, the
 * refreshing string; each constructor passes straight to the base, so the view works from code or
 * XML.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;

import net.fennora.sytaren.ec.R;

/**
 * Header of a refreshable list ("refreshing").
 */
public class ListRefreshHeaderView extends BaseListRefreshView {

    public ListRefreshHeaderView(Context context) {
        super(context);
    }

    public ListRefreshHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListRefreshHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getDefaultText() {
        return R.string.refreshing;
    }
}
