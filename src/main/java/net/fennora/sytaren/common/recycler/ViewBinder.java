package net.fennora.sytaren.common.recycler;

/**
 * One row of a ViewRecyclerAdapter: its data, its layout and how to bind it.
 */
public abstract class ViewBinder<T> {
    private final T data;

    public ViewBinder(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public abstract int getLayoutId();

    public abstract void onBindView(RecyclerViewHolder holder, T data);
}
