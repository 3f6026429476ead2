package net.fennora.custom.home.palace_grid;

import androidx.viewpager.widget.ViewPager;

/**
 * Page changes of the grid pager; the same calls as a ViewPager's listener, so one adapter
 * serves both.
 */
public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
}
