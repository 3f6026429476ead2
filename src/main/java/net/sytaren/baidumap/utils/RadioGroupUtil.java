/*
 * Makes a set of views act as a single-choice group: clicking one marks it selected and unmarks
 * the previous one, then tells the OnViewSelected callback. The views come from varargs, a
 * parent's children or ids looked up under a view.
 */
package net.sytaren.baidumap.utils;

import android.view.View;
import android.view.ViewGroup;

public class RadioGroupUtil {

	private final View[] views;
	private View selectedView;
	private OnViewSelected onViewSelected;
	
	public RadioGroupUtil(View... views) {
		this.views = views;
		init();
	}

    /**
     * Only direct children are taken, in child order.
     */
    public RadioGroupUtil(ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();
        views = new View[childCount];
        for (int i = 0; i < childCount; i++) {
            views[i] = viewGroup.getChildAt(i);
        }
        init();
    }

	public RadioGroupUtil(View view, int... ids) {
		this.views = new View[ids.length];
		for (int i = 0; i < ids.length; i++) {
			views[i] = view.findViewById(ids[i]);
		}
		init();
	}
	
	private void init() {
		for (View view : views) {
            // Every view gets the same click handler, which replaces any click listener set on it
            // before.
            view.setOnClickListener(this::onClick);
        }
	}
	
	public View getView(int index) {
		return views[index];
	}
	
	public View[] getViews() {
		return views;
	}
	
	public void selectedView(View view) {
		refreshSelectedView(view, false);
	}

	public void selectedView(int index) {
		refreshSelectedView(views[index], false);
	}

	private void onClick(View v) {
		refreshSelectedView(v, true);
	}
	
	/**
	 * Choosing the already selected view does nothing and fires no callback; passing null clears
	 * the selection and reports null to the callback.
	 */
	private void refreshSelectedView(View v, boolean isPerformClick) {
		if (selectedView == v) {
            return;
        }
		if (selectedView != null) {
            selectedView.setSelected(false);
        }
		if (v != null) {
            v.setSelected(true);
        }
		selectedView = v;
		if (onViewSelected != null) {
			onViewSelected.onViewSelected(v, isPerformClick);
		}
	}

	/**
	 * Clears the selection without notifying the callback, unlike selectedView(null).
	 */
	public void removeSelected() {
		if (selectedView != null) {
            selectedView.setSelected(false);
        }
		selectedView = null;
	}
	
	public void setOnViewSelected(OnViewSelected onViewSelected) {
		this.onViewSelected = onViewSelected;
	}
	
	/**
	 * Matches by identity and returns -1 when the view is not in the group.
	 */
	public int indexOf(View view) {
		for (int i = 0; i < views.length; i++) {
			if (views[i] == view) {
                return i;
            }
		}
		return -1;
	}
	
	public interface OnViewSelected {
		
		void onViewSelected(View v, boolean isPerformClick);
	}
}
