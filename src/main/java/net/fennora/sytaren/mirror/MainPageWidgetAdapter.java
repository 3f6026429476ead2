/*
 * Serves a fixed list of prebuilt views to a ViewPager: the page at a position is the view at that
 * index, attached to the pager's container when the pager asks for it and removed when the pager
 * drops it. Because the view itself is the page key, isViewFromObject is a plain identity check.
 */
package net.fennora.sytaren.mirror;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages of the home pager, one ready-made view each.
 */
public class MainPageWidgetAdapter extends PagerAdapter {

    private final List<View> pageViews;

    public MainPageWidgetAdapter(List<View> pageViews) {
        this.pageViews = pageViews;
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = pageViews.get(position);
        // The view is detached from any current parent first, because ViewGroup.addView throws
        // IllegalStateException for a child that already has a parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
