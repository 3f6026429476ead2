package net.fennora.sytaren.navi.presenter.inter.callback;

import net.fennora.sytaren.navi.presenter.NavigationInfo;

/**
 * The small navigation bar shown over other pages while navigating.
 */
public interface INavigationBarCallback {

    void onNavigationStart();

    /**
     * NavigationInfo's list getters return copies, so reading them here does not touch its state.
     */
    void onNavigationInfoUpdate(NavigationInfo info);

    void onNavigationInfoHide();

    void onNavigationStop();
}
