/*
 * Decides whether this outer scroll view takes a vertical drag or leaves it to its children. The
 * choice depends on how far the top title view has scrolled out and on the web content's top
 * margin. setTopTitleViewAndContent must be called before any touch arrives, because
 * onInterceptTouchEvent reads both views without a null check.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import net.fennora.sytaren.utils.L;

public class ChannelDetailScrollView extends ScrollView {

    /**
     * Y of the last touch used as the reference point; it is set on ACTION_DOWN and on moves that
     * fall through to the default handling.
     */
    private int lastTouchY;
    private View topTitleView;
    private H5WebScrollView webScrollView;


    public ChannelDetailScrollView(Context context) {
        this(context, null);
    }

    public ChannelDetailScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelDetailScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    //是否拦截滚动事件，根据标题高度和当前滚动位置决定
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = (int) ev.getY();
            L.p("ChannelDetailScrollView", "down web = " + webScrollView.getHeight() + ",top = " + topTitleView.getHeight());
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Negative means the finger moved up. For example, with a 200 px title, scrollY 200
            // and deltaY -15, the drag goes to the child.
            int deltaY = (int) (ev.getY() - lastTouchY);
            L.p("ChannelDetailScrollView", "deltaY = " + deltaY);
            // 滚动方向向上，并且标题已完全滚出，不拦截事件
            if (deltaY < 0 && ChannelDetailScrollView.this.getScrollY() >= topTitleView.getHeight()) {
                return false;
            }
            // 滚动方向向下：内容有上边距时不拦截，否则仅在本view已滚动时拦截
            if (deltaY > 0) {
                if (webScrollView.getMarginTop() > 0) {
                    return false;
                }
                return ChannelDetailScrollView.this.getScrollY() > 0;
            }
            // The reference only advances on moves that were not answered above, so during a
            // downward drag deltaY keeps measuring from the older point.
            lastTouchY = (int) ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setTopTitleViewAndContent(View topTitleView, H5WebScrollView webScrollView) {
        this.topTitleView = topTitleView;
        this.webScrollView = webScrollView;
    }

}
