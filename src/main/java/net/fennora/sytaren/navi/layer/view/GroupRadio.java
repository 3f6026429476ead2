package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Row (or column) of route choices: a tap on a child tells the listener which child (by its
 * index) was chosen. The children show their own checked state.
 */
public class GroupRadio extends LinearLayout {
    private OnCheckedChangeListener checkedChangeListener;

    public GroupRadio(Context context) {
        this(context, null);
    }

    public GroupRadio(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupRadio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Dividers appear only between children, never before the first or after the last.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The other addView overloads end in this one, so every child gets this click listener. A
        // click listener the child set beforehand is replaced.
        child.setOnClickListener(v -> {
            // The index is read at tap time, so it stays right after children are added or
            // removed.
            int position = indexOfChild(v);
            // A view no longer in the group gives -1 and is ignored.
            if (position >= 0 && checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, position);
            }
        });
    }

    /** The child at index, or null. */
    public View getCheckedChild(int index) {
        // An out-of-range index returns null rather than throwing.
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(GroupRadio group, int index);
    }
}
