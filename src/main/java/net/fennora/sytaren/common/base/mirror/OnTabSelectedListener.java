package net.fennora.sytaren.common.base.mirror;

import com.google.android.material.tabs.TabLayout;

/**
 * Told when a tab of a LayerTabTitleView is selected.
 */
public interface OnTabSelectedListener {
    /**
     * Both the TabLayout and the tab are passed, so one listener can serve several tab bars.
     */
    void onTabSelected(TabLayout tabLayout, TabLayout.Tab tab);
}
