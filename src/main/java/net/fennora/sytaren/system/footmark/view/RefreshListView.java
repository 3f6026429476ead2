/*
 * Requests the next page when scrolling stops with the last row visible. The loadingMore flag
 * blocks a second request until onRefreshFinish clears it or load-more is disabled.
 */
package net.fennora.sytaren.system.footmark.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks for more rows when scrolled to its end (while loading more is enabled);
 * onRefreshFinish ends the running request.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onLoadingMore();

        void onPullDownRefresh();
    }

    private OnRefreshListener onRefreshListener;
    private boolean enableLoadingMore = true;
    private boolean loadingMore = false;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list listens to its own scroll. Setting another OnScrollListener on it would replace
        // this one and stop load-more.
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public void setEnableLoadingMore(boolean enable) {
        this.enableLoadingMore = enable;
        if (!enable) {
            // Disabling also clears the in-progress flag, so re-enabling can trigger a new request
            // at once.
            loadingMore = false;
        }
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void onRefreshFinish() {
        loadingMore = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The check runs only when scrolling goes idle. For example, with 20 rows, a last visible
        // position of 19 meets count − 1 and starts one request.
        if (scrollState == SCROLL_STATE_IDLE && enableLoadingMore && !loadingMore
                && getAdapter() != null && getLastVisiblePosition() >= getAdapter().getCount() - 1) {
            loadingMore = true;
            if (onRefreshListener != null) {
                onRefreshListener.onLoadingMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
