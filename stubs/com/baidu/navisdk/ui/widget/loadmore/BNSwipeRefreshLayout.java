// Stand-in for the Baidu navigation SDK's pull-to-refresh list container (not served): a frame
// around the list that shows a header while refreshing and a footer while loading more.
package com.baidu.navisdk.ui.widget.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BNSwipeRefreshLayout extends FrameLayout {

    public interface BNSwipeRefreshListener {
        void onRefreshPulStateChange(float percent, int state);

        void onLoadMorePullStateChange(float percent, int state);

        void onRefresh();

        void onLoading();
    }

    private View headerView;
    private View footerView;
    private boolean refreshEnable = true;
    private boolean loadMoreEnable = true;
    private BNSwipeRefreshListener listener;

    public BNSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public BNSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeaderView(View view) {
        replace(headerView, view);
        headerView = view;
    }

    public void setFooterView(View view) {
        replace(footerView, view);
        footerView = view;
    }

    private void replace(View old, View view) {
        if (old != null) {
            removeView(old);
        }
        if (view != null) {
            view.setVisibility(GONE);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setRefreshEnable(boolean enable) {
        refreshEnable = enable;
    }

    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
    }

    public void setOnRefreshListener(BNSwipeRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * A pull down at the top of the list.
     */
    public void refresh() {
        if (refreshEnable && listener != null) {
            if (headerView != null) {
                headerView.setVisibility(VISIBLE);
            }
            listener.onRefresh();
        }
    }

    /**
     * A pull up at the end of the list.
     */
    public void loadMore() {
        if (loadMoreEnable && listener != null) {
            if (footerView != null) {
                footerView.setVisibility(VISIBLE);
            }
            listener.onLoading();
        }
    }

    public void finishRefresh() {
        if (headerView != null) {
            headerView.setVisibility(GONE);
        }
    }

    public void finishLoadMore() {
        if (footerView != null) {
            footerView.setVisibility(GONE);
        }
    }
}
