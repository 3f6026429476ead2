package net.fennora.sytaren.navi.presenter;

import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;

/**
 * A navigation data callback that only wants to know when navigation starts or finishes.
 */
public abstract class NaviDataCallback extends NavigationDataCallback {

    public abstract void onDataChanged(NaviDataEvent event);

    @Override
    public void onNavigationStart(NavigationPathData pathData) {
        // The start event never carries data. pathData is dropped here.
        onDataChanged(new NaviDataEvent(NaviDataEvent.NAVIGATION_START, null));
    }

    @Override
    public void onNavigationFinish(AgainNavigationData data) {
        // The finish event carries the data for planning the same trip again, as the manager gave
        // it.
        onDataChanged(new NaviDataEvent(NaviDataEvent.NAVIGATION_FINISH, data));
    }
}
