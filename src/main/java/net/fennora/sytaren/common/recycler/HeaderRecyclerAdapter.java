package net.fennora.sytaren.common.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps a RecyclerAdapter and shows a header view above its rows.
 */
public class HeaderRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
    private static final int TYPE_HEADER = -1;
    private final RecyclerAdapter<T> inner;
    private View headerView;

    public HeaderRecyclerAdapter(RecyclerAdapter<T> inner) {
        this.inner = inner;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? TYPE_HEADER : inner.getItemViewType(position - headerCount());
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            if (headerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerViewHolder(headerView);
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        if (position >= headerCount()) {
            inner.onBindViewHolder(holder, position - headerCount());
        }
    }

    @Override
    public int getItemCount() {
        return headerCount() + inner.getItemCount();
    }

    public void add(T item) {
        inner.add(item);
    }

    public void clear() {
        inner.clear();
    }
}
