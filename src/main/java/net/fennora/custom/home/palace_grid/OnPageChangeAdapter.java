/*
 * OnPageChangeListener adds nothing to ViewPager's listener, so one subclass of this adapter can
 * serve the holder or a ViewPager.
 */
package net.fennora.custom.home.palace_grid;

/**
 * Empty OnPageChangeListener; override what you need.
 */
public class OnPageChangeAdapter implements OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
