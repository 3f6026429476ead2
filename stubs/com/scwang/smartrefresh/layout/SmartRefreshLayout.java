/*
 * Stand-in for com.scwang.smartrefresh.layout.SmartRefreshLayout (not served by a registry): a
 * ViewGroup around one content view. Pulling down at the top (when refresh is enabled) or up at
 * the bottom (when load more is enabled) beyond a threshold moves to Refreshing / Loading and
 * calls the listener; finishRefresh / finishLoadMore return to None. With auto load more, a pull
 * up at the bottom loads at once.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private final int touchSlop;
    private final float threshold;
    private RefreshState state = RefreshState.None;
    private boolean enableRefresh = true;
    /**
     * Load more starts enabled in this stub; in the library it starts disabled, and setting a
     * load-more listener turns it on.
     */
    private boolean enableLoadMore = true;
    private boolean enableAutoLoadMore = true;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private float downY;
    private float lastY;
    private boolean dragging;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 60 * getResources().getDisplayMetrics().density;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View content = content();
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                width = content.getMeasuredWidth();
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                height = content.getMeasuredHeight();
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = content();
        if (content != null) {
            content.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + content.getMeasuredWidth(), getPaddingTop() + content.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = content();
        if (content == null || state != RefreshState.None) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop) {
                    if (dy > 0 && enableRefresh && !content.canScrollVertically(-1)) {
                        dragging = true;
                    } else if (dy < 0 && enableLoadMore && !content.canScrollVertically(1)) {
                        dragging = true;
                    }
                    lastY = ev.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = content();
        if (content == null || !dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float offset = (event.getY() - downY) / 2;
                if (offset > 0 && enableRefresh) {
                    content.setTranslationY(offset);
                    // The state stays None for the whole pull in this stub, while the library
                    // reports PullDownToRefresh during the drag.
                    state = RefreshState.None;
                } else if (offset < 0 && enableLoadMore) {
                    content.setTranslationY(offset);
                    // With auto load more on, loading starts only on an upward drag at the bottom
                    // in this stub; the library also starts it when the list scrolls to its end
                    // without any pull.
                    if (enableAutoLoadMore) {
                        dragging = false;
                        startLoadMore();
                    }
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                float translation = content.getTranslationY();
                if (translation >= threshold && enableRefresh) {
                    startRefresh();
                } else if (-translation >= threshold && enableLoadMore) {
                    startLoadMore();
                } else {
                    content.setTranslationY(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startRefresh() {
        state = RefreshState.Refreshing;
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        } else {
            // With no listener the refresh ends at once here; the library instead ends it after a
            // delay.
            finishRefresh();
        }
    }

    private void startLoadMore() {
        state = RefreshState.Loading;
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(this);
        } else {
            finishLoadMore();
        }
    }

    /**
     * Starts a refresh as if the user pulled down.
     */
    public boolean autoRefresh() {
        if (state != RefreshState.None || !enableRefresh) {
            return false;
        }
        // The listener is called synchronously, before autoRefresh returns; the library first
        // animates the header and calls it later.
        startRefresh();
        return true;
    }

    private void reset() {
        state = RefreshState.None;
        View content = content();
        if (content != null) {
            content.animate().translationY(0).setDuration(200).start();
        }
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state == RefreshState.Refreshing) {
            reset();
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (state == RefreshState.Loading) {
            reset();
        }
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        this.enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        this.enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableAutoLoadMore(boolean enabled) {
        this.enableAutoLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshState getState() {
        return state;
    }
}
