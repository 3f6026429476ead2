/*
 * Scrolls the attached RecyclerView by one visible page per call; it does nothing until a view is
 * set.
 */
package net.fennora.sytaren.utils;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表按页翻动（语音“上一页/下一页”）：每次滚动一屏高度
 */
public class PagingScrollHelper {
    public static final int PRE_PAGE = -1;
    public static final int NEXT_PAGE = 1;
    private RecyclerView mRecyclerView;

    public void setUpRecycleView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /**
     * @param direction PRE_PAGE 或 NEXT_PAGE
     */
    public void turnPage(int direction) {
        RecyclerView recyclerView = mRecyclerView;
        if (recyclerView == null) {
            return;
        }
        int page = recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
        // For example, a height of 600 with 20 padding on each side scrolls 560px; any direction
        // other than PRE_PAGE scrolls down.
        recyclerView.smoothScrollBy(0, direction == PRE_PAGE ? -page : page);
    }
}
