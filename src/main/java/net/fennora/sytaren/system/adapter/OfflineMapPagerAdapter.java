/*
 * Serves two fixed, pre-built views as ViewPager pages 0 and 1 instead of creating pages on
 * demand. The page object is the view itself, which is what isViewFromObject compares.
 */
package net.fennora.sytaren.system.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The two pages of the offline-map page: the city list (0) and the download list (1).
 */
public class OfflineMapPagerAdapter extends PagerAdapter {
    private final ViewPager viewPager;
    private final View[] pages;

    public OfflineMapPagerAdapter(ViewPager viewPager, View cityListView, View downloadView) {
        this.viewPager = viewPager;
        this.pages = new View[]{cityListView, downloadView};
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = pages[position];
        // A page still attached to another parent is detached first, because adding a view that
        // already has a parent throws.
        if (page.getParent() instanceof ViewGroup && page.getParent() != container) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        // Adding is skipped when the page is already in this container, so a repeated instantiate
        // does not add it twice.
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
