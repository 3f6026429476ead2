/*
 * Routes map-state queries (planning, navigating, current location) to one of two engine-specific
 * controllers, picked by a map type it holds and replaces whenever MapEngineController notifies it
 * of a change.
 */
package net.fennora.sytaren.mapengine;

import android.location.Location;

import net.fennora.sytaren.baidumap.BaiduMapControlAction;
import net.fennora.sytaren.mapengine.inter.IMapControlAction;
import net.fennora.sytaren.navi.presenter.AmapControlAction;

public class MapControlAction implements IMapControlAction, MapEngineController.OnCurrentMapChangeListener {

    private int mapType;
    private final AmapControlAction amapControl;
    private final BaiduMapControlAction baiduControl;

    /**
     * Both delegates are built up front, so a later switch only replaces the int; the given type
     * applies until onCurrentMapChanged runs.
     */
    public MapControlAction(int mapType) {
        this.mapType = mapType;
        this.baiduControl = new BaiduMapControlAction();
        this.amapControl = new AmapControlAction();
    }

    private IMapControlAction currentControl() {
        // Only MAP_ENGINE_BD selects baiduControl; every other value, including MAP_ENGINE_DEFAULT
        // (-1) and MAP_ENGINE_GD (10), goes to amapControl.
        return mapType == MapEngineController.MAP_ENGINE_BD ? baiduControl : amapControl;
    }

    @Override
    public boolean isPlaning() {
        return currentControl().isPlaning();
    }

    @Override
    public boolean isOnNavigation() {
        return currentControl().isOnNavigation();
    }

    @Override
    public Location getCurrentLocation() {
        return currentControl().getCurrentLocation();
    }

    @Override
    public void onCurrentMapChanged(int mapType) {
        this.mapType = mapType;
    }


}
