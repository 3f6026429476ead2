/*
 * Answers map-engine queries for Baidu by reading the current location from BdLocationManager and
 * the navigation flag from a static field of the SDK.
 */
package net.fennora.sytaren.baidumap;

import android.location.Location;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.fennora.sytaren.mapengine.inter.IMapControlAction;

public class BaiduMapControlAction implements IMapControlAction {
    @Override
    public Location getCurrentLocation() {
        return BdLocationManager.get().getCurrentLocation();
    }

    @Override
    public boolean isPlaning() {
        // Always reports that no route planning is in progress.
        return false;
    }

    @Override
    public boolean isOnNavigation() {
        return SytarenBaiduMapSdk.isNavigation;
    }
}
