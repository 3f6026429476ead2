package net.fennora.sytaren.navi.presenter.inter.listener;

import com.amap.api.navi.AimlessModeListener;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;

/**
 * Gets positions during aimless (cruise) mode, and the engine's cruise statistics, congestion
 * and camera events, each with an empty default.
 */
public abstract class IAimlessModeListener extends IFollowLocationListener implements AimlessModeListener {

    /**
     * Empty defaults mean a subclass need only implement onGpsLocationProvider; it overrides just
     * the cruise events it uses.
     */
    @Override
    public void onUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
    }

    @Override
    public void onUpdateAimlessModeElecCameraInfo(AMapNaviTrafficFacilityInfo[] infos) {
    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat stat) {
    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {
    }
}
