package net.fennora.sytaren.navi.layer.adapter;

/**
 * One row of a car-screen search list: its data, its layout, and how the row shows the data.
 * Rows of different kinds can share one MirrorSearchAdapter.
 */
public abstract class MirrorSearchBinder<T> {
    private final T data;

    public MirrorSearchBinder(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * Also used as the row's view type, so every binder returning the same id must bind into that
     * same layout.
     */
    public abstract int getLayoutId();

    public abstract void onBindView(MirrorSearchHolder holder, T data);

    /**
     * The adapter binds only through this, always with the data given to the constructor.
     */
    final void bind(MirrorSearchHolder holder) {
        onBindView(holder, data);
    }
}
