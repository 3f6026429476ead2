package net.fennora.sytaren.view.home

import net.fennora.sytaren.view.HomeGridViewPager

/**
 * Keeps the page dots of the phone list home on the page shown, and leaves edit mode when the
 * user starts turning pages.
 */
class PageChangeListener(private val mainView: KTHomeMainView) : HomeGridViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        mainView.onPageSelectedNavigator(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Only the start of a drag leaves edit mode. Settling and idle states keep it.
        if (state == HomeGridViewPager.SCROLL_STATE_DRAGGING && mainView.cardEditStatus) {
            mainView.refreshHomeCardEditStatus(false)
        }
    }
}
