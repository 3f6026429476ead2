/*
 * A LinearLayout that fills itself with the list-loading layout. Every constructor chains down to
 * the four-argument one, so the layout is inflated exactly once, whichever constructor is used.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.fennora.sytaren.baidumap.R;

public class ListLoadingView extends LinearLayout {

    public ListLoadingView(Context context) {
        this(context, null);
    }

    public ListLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ListLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The layout is inflated with this view as root, so its views become direct children.
        inflate(context, R.layout.view_list_loading, this);
    }

}
