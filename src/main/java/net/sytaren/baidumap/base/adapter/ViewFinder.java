/*
 * Holds one inflated row and serves every IViewFinder call against it through getView, which finds
 * a child by id once and caches it in a SparseArray keyed by that id. Most setters skip the call
 * when the view is missing, and each returns this so calls chain. Some setters test the view's
 * type first while others cast directly, so ids passed to the casting ones must name a view of the
 * expected class. recycle drops the cache and must be the last call on the holder.
 */
package net.sytaren.baidumap.base.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ViewFinder extends RecyclerView.ViewHolder implements IViewFinder {

    /**
     * The row's root view; every id lookup searches beneath it.
     */
    private final View mConvertView;

    /**
     * Cache from view id to child view, filled lazily by getView and emptied by recycle.
     */
    private SparseArray<View> mViews;

    public ViewFinder(View view) {
        super(view);
        mViews = new SparseArray<View>();
        mConvertView = view;
    }

    /**
     * Static factory returning the interface type; RecyclerAdapter casts the result back to
     * ViewFinder.
     */
    public static IViewFinder create(View v) {
        return new ViewFinder(v);
    }

    @Override
    public View getConvertView() {
        return mConvertView;
    }

    @Override
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        // A miss searches the row once; because SparseArray.get returns null both for absent keys
        // and stored nulls, an id not present in the row is searched again on every call.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // Unchecked cast: the caller's target type decides the class, and a mismatch surfaces as
        // ClassCastException at the call site.
        return (T) view;
    }

    @Override
    public CharSequence getText(int viewId) {
        // Precondition: the id names a TextView present in the row, since the result is used
        // without a null check.
        TextView textView = getView(viewId);
        return textView.getText();
    }

    @Override
    public int getVisibility(int viewId) {
        View view = getView(viewId);
        return view.getVisibility();
    }

    @Override
    public IViewFinder setVisibility(int viewId, int value) {
        View view = getView(viewId);
        // View.setVisibility is called only when the value differs, e.g. setting GONE on a view
        // already GONE does nothing.
        if (view != null && view.getVisibility() != value) {
            view.setVisibility(value);
        }
        return this;
    }

    @Override
    public IViewFinder setEnabled(int viewId, boolean value) {
        View view = getView(viewId);
        if (view != null) {
            view.setEnabled(value);
        }
        return this;
    }

    @Override
    public IViewFinder setCheckBox(int viewId, boolean value) {
        View view = getView(viewId);
        // instanceof is false for null, so this test alone also covers a missing view.
        if (view != null && view instanceof CheckBox) {
            CheckBox ckb = (CheckBox) getView(viewId);
            ckb.setChecked(value);
        }
        return this;
    }

    @Override
    public IViewFinder setText(int id, int value) {
        // Resolves the string resource through the row's context, then defers to the CharSequence
        // overload.
        return setText(id, mConvertView.getContext().getString(value));
    }

    @Override
    public IViewFinder setText(int id, CharSequence text) {
        TextView view = (TextView) getView(id);
        // A null text leaves the previous text in place rather than clearing it.
        if (view != null && text != null) {
            view.setText(text);
        }
        return this;

    }

    @Override
    public IViewFinder setTextColor(int viewId, int color) {
        TextView view = (TextView) getView(viewId);
        if (view != null) {
            view.setTextColor(color);
        }
        return this;
    }

    @Override
    public IViewFinder setTextColorRes(int viewId, int color) {
        TextView view = (TextView) getView(viewId);
        if (view != null) {
            // The colour resource id is resolved through the row's Resources to a colour value
            // before being applied.
            view.setTextColor(mConvertView.getResources().getColor(color));
        }
        return this;
    }

    @Override
    public IViewFinder setHint(int id, int redId) {
        return setHint(id, mConvertView.getContext().getString(redId));
    }

    @Override
    public IViewFinder setHint(int id, CharSequence hintId) {
        View view = getView(id);
        // Any TextView subclass such as EditText qualifies; other view types are ignored.
        if (view instanceof TextView) {
            ((TextView) view).setHint(hintId);
        }
        return this;
    }

    @Override
    public IViewFinder setOnClickListener(int id, View.OnClickListener listener) {
        View view = getView(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return this;
    }

    @Override
    public IViewFinder setOnClickListener(int id, Object tag, View.OnClickListener listener) {
        View view = getView(id);
        if (view != null) {
            // The tag is set before the listener so the listener can read it with getTag() on the
            // clicked view; it replaces any tag already on that view.
            view.setTag(tag);
            view.setOnClickListener(listener);
        }
        return this;
    }

    @Override
    public IViewFinder setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
        View view = getView(viewId);
        if (view != null) {
            view.setOnLongClickListener(listener);
        }
        return this;
    }

    @Override
    public IViewFinder setOnLongClickListener(int viewId, Object tag, View.OnLongClickListener listener) {
        View view = getView(viewId);
        if (view != null) {
            view.setTag(tag);
            view.setOnLongClickListener(listener);
        }
        return this;
    }

    @Override
    public IViewFinder setOnTouchListener(int viewId, View.OnTouchListener listener) {
        View view = getView(viewId);
        if (view != null) {
            view.setOnTouchListener(listener);
        }
        return this;
    }

    @Override
    public IViewFinder addTextChangedListener(int viewId, TextWatcher watcher) {
        View view = getView(viewId);
        // Watchers accumulate: each call adds another one, so binding the same row repeatedly
        // registers one watcher per bind.
        if (view instanceof TextView) {
            TextView textView = (TextView) getView(viewId);
            textView.addTextChangedListener(watcher);
        }
        return this;
    }

    @Override
    public IViewFinder setBackgroundResource(int viewId, int resid) {
        View view = getView(viewId);
        if (view != null) {
            view.setBackgroundResource(resid);
        }
        return this;
    }

    @Override
    public IViewFinder setBackgroundColor(int viewId, int color) {
        View view = getView(viewId);
        if (view != null) {
            view.setBackgroundColor(color);
        }
        return this;
    }

    @Override
    public IViewFinder setImageResource(int viewId, int resid) {
        // The three setImageResource overloads take a resource id, a Drawable or a Bitmap and map
        // to the matching ImageView setter.
        ImageView view = (ImageView) getView(viewId);
        if (view != null) {
            view.setImageResource(resid);
        }
        return this;
    }

    @Override
    public IViewFinder setImageResource(int viewId, Drawable resid) {
        ImageView view = (ImageView) getView(viewId);
        if (view != null) {
            view.setImageDrawable(resid);
        }
        return this;
    }

    @Override
    public IViewFinder setImageResource(int viewId, Bitmap resid) {
        ImageView view = (ImageView) getView(viewId);
        if (view != null) {
            view.setImageBitmap(resid);
        }
        return this;
    }

    @Override
    public IViewFinder setImageURI(int viewId, Uri resid) {
        View view = getView(viewId);
        if (view != null && view instanceof ImageView) {
            ((ImageView) view).setImageURI(resid);
        }
        return this;
    }

    @Override
    public IViewFinder setColorFilter(int viewId, int color) {
        View view = getView(viewId);
        if (view != null && view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        }
        return this;
    }

    @Override
    public IViewFinder inflate(int layout) {
        // The argument is used as a view id; only a ViewStub is inflated and any other view is
        // left alone.
        View view = getView(layout);
        if (view != null && view instanceof ViewStub) {
            try {
                ((ViewStub) view).inflate();
            } catch (Exception e) {
                // When inflating throws, the stub is made visible instead.
                view.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }

    @Override
    public IViewFinder recycle() {
        // After this mViews is null, so getView and every setter would throw; call it only when
        // the holder is finished.
        mViews.clear();
        mViews = null;
        return this;
    }


}
