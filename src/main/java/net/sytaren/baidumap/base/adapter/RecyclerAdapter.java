/*
 * Base RecyclerView adapter that keeps items in a CopyOnWriteArrayList, inflates the one row
 * layout a subclass names, wraps each row in a ViewFinder and passes the item at each position to
 * convert for binding. Subclasses supply getItemLayout and convert. The data helpers change the
 * list without notifying the RecyclerView, so callers must request a refresh themselves.
 */
package net.sytaren.baidumap.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<ViewFinder> {
    protected CopyOnWriteArrayList<T> mDataSet = null;
    protected Context mContext;


    public RecyclerAdapter(Context context) {
        mContext = context;
        mDataSet = new CopyOnWriteArrayList<T>();
    }

    /**
     * The caller's list becomes the backing store, so later changes to it show in the adapter;
     * null yields a new empty list.
     */
    public RecyclerAdapter(Context mContext, CopyOnWriteArrayList<T> mList) {
        this.mContext = mContext;
        if (null == mList) {
            mList = new CopyOnWriteArrayList<T>();
        }
        mDataSet = mList;
    }

    @Override
    public ViewFinder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false so the RecyclerView attaches the row itself while the parent's
        // layout params still apply; the cast is needed because create returns the interface type.
        return (ViewFinder) ViewFinder.create(LayoutInflater.from(mContext).inflate(getItemLayout(), viewGroup,false));
    }

    @Override
    public void onBindViewHolder(ViewFinder holder, int position) {
        convert(holder, mDataSet.get(position), position);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<T> getData() {
        return mDataSet;
    }

    public T getData(int position) {
        return mDataSet.get(position);
    }

    public void clean() {
        mDataSet.clear();
    }

    public void addAll(List<T> mList) {
        mDataSet.addAll(mList);
    }

    abstract protected int getItemLayout();

    abstract protected void convert(ViewFinder holder, T item, int position);
}
