package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Web content below a title that scrolls away (see ChannelDetailScrollView): while the content
 * still has a top margin, the outer scroll view leaves downward drags to it.
 */
public class H5WebScrollView extends WebView {

    public H5WebScrollView(Context context) {
        super(context);
    }

    public H5WebScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public H5WebScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Top margin in pixels; 0 when the parent's layout params carry no margins.
     */
    public int getMarginTop() {
        ViewGroup.LayoutParams params = getLayoutParams();
        return params instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) params).topMargin : 0;
    }
}
