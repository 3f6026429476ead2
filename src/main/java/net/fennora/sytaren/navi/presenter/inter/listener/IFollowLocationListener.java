package net.fennora.sytaren.navi.presenter.inter.listener;

import com.amap.api.navi.model.AMapNaviLocation;

/**
 * Gets the car position while the map follows it (NaviDataManager.startFollow). The events have
 * empty defaults except the position itself.
 */
public abstract class IFollowLocationListener {

    /**
     * A new fix; speed is in km/h.
     */
    public abstract void onGpsLocationProvider(AMapNaviLocation location);

    /**
     * Optional events that do nothing unless a subclass overrides them.
     */
    public void onGpsSwitchClose() {
    }

    public void onUpdateCarUpwards(boolean isHeadUp, boolean changed) {
    }
}
