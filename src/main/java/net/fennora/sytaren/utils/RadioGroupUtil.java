/*
 * Makes a fixed set of views act like radio buttons through their selected state. A click marks
 * the clicked view selected, clears the previous one and notifies an optional listener.
 * selectedView does the same in code, accepting null to clear, and removeSelected clears the
 * selection without notifying.
 */
package net.fennora.sytaren.utils;

import android.view.View;

import androidx.annotation.IdRes;

public class RadioGroupUtil {
    private final View[] views;
    private View selected;
    private OnViewSelected listener;

    public void selectedView(View view) {
        if (selected != view) {
            if (selected != null) {
                selected.setSelected(false);
            }
            if (view != null) {
                view.setSelected(true);
            }
            selected = view;
            if (listener != null) {
                listener.onViewSelected(view);
            }
        }
    }

    /**
     * Looks up each id under parent. Every id must resolve, since a null view makes
     * bindClickListeners throw NullPointerException.
     */
    public RadioGroupUtil(View parent, @IdRes int ...ids) {
        views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = parent.findViewById(ids[i]);
        }
        bindClickListeners();
    }

    public RadioGroupUtil(View ...views) {
        this.views = views;
        bindClickListeners();
    }

    private void bindClickListeners() {
        for (View view : views) {
            // Replaces any click listener the views already had.
            view.setOnClickListener(this::onViewClick);
        }
    }

    /**
     * Clicking the view that is already selected does nothing and does not notify again.
     */
    private void onViewClick(View view) {
        if (selected == view) {
            return;
        }
        if (selected != null) {
            selected.setSelected(false);
        }
        if (view != null) {
            view.setSelected(true);
        }
        selected = view;
        if (listener != null) {
            listener.onViewSelected(view);
        }
    }

    public View getView(int index) {
        return views[index];
    }

    public void removeSelected() {
        if (selected != null) {
            selected.setSelected(false);
        }
        selected = null;
    }

    public void setOnViewSelected(OnViewSelected listener) {
        this.listener = listener;
    }

    public interface OnViewSelected {
        void onViewSelected(View view);
    }
}
