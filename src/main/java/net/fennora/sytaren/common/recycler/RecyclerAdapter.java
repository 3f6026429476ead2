package net.fennora.sytaren.common.recycler;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a list of items shown with one row layout (setItemLayout); subclasses bind a row in
 * convert. The list changes do not notify; callers call notify* afterwards.
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
    protected final List<T> data = new ArrayList<>();
    private int itemLayout;

    public abstract void convert(RecyclerViewHolder holder, T item, int position);

    public void setItemLayout(int layoutId) {
        this.itemLayout = layoutId;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        convert(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void add(T item) {
        data.add(item);
    }

    public void addAll(List<T> items) {
        data.addAll(items);
    }

    public void clear() {
        data.clear();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public int getPosition(T item) {
        return data.indexOf(item);
    }

    public List<T> getData() {
        return data;
    }
}
