package net.fennora.sytaren.navi.inter;

import com.amap.api.navi.model.AMapNaviLocation;

/**
 * Listener a screen can hand to NaviDataManager for the car's position while following or
 * navigating.
 */
public interface GeographicInfoListener {

    /**
     * Called with each new car position while the listener is handed to NaviDataManager.
     */
    void onLocationChanged(AMapNaviLocation location);
}
