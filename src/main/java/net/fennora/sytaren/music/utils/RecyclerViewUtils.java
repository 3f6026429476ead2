/*
 * Adds a scroll listener that calls onLoadMore each time scrolling comes to rest with the
 * adapter's last item on screen. It calls again at every stop at the end, so the caller must
 * ignore repeats while a load is running.
 */
package net.fennora.sytaren.music.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Load-more for lists: onLoadMore runs when scrolling stops with the last item shown.
 */
public class RecyclerViewUtils {
    public static void onScrollState(RecyclerView recyclerView, Runnable onLoadMore) {
        if (recyclerView == null) {
            return;
        }
        // Each call adds one more listener, so calling this twice for the same list runs
        // onLoadMore twice per stop.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                RecyclerView.LayoutManager manager = view.getLayoutManager();
                RecyclerView.Adapter<?> adapter = view.getAdapter();
                // Only LinearLayoutManager and its subclasses can report the last visible
                // position; other managers and empty lists never load more.
                if (!(manager instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
                    return;
                }
                int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
                // With 20 items the last index is 19, so the load runs once position 19 is
                // visible.
                if (last >= adapter.getItemCount() - 1 && onLoadMore != null) {
                    onLoadMore.run();
                }
            }
        });
    }
}
