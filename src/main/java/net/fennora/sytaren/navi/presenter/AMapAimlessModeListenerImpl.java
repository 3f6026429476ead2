/*
 * Forwards each of the engine's four aimless-mode callbacks, unchanged, to the same-named method
 * of the INaviDataManager given at construction. The listener keeps no state. Anything done with
 * traffic facilities, cameras, statistics or congestion happens in the manager.
 */
package net.fennora.sytaren.navi.presenter;

import com.amap.api.navi.AimlessModeListener;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;

import net.fennora.sytaren.navi.presenter.inter.INaviDataManager;

/**
 * Passes the engine's aimless mode events to the navigation data manager.
 */
public class AMapAimlessModeListenerImpl implements AimlessModeListener {
    private final INaviDataManager naviDataManager;

    /**
     * Package-private, so only presenter code can create it. The manager must not be null, because
     * every callback calls it without a check.
     */
    AMapAimlessModeListenerImpl(INaviDataManager naviDataManager) {
        this.naviDataManager = naviDataManager;
    }

    @Override
    public void onUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
        naviDataManager.onUpdateTrafficFacility(infos);
    }

    @Override
    public void onUpdateAimlessModeElecCameraInfo(AMapNaviTrafficFacilityInfo[] infos) {
        naviDataManager.onUpdateAimlessModeElecCameraInfo(infos);
    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat stat) {
        naviDataManager.updateAimlessModeStatistics(stat);
    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {
        naviDataManager.updateAimlessModeCongestionInfo(info);
    }
}
