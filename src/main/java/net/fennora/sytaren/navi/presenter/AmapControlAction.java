/*
 * Answers map-engine control queries by delegating. The current location comes from the NaviBridge
 * implementation, navigation state from NaviDataManager's static check, and planning state from
 * its shared instance.
 */
package net.fennora.sytaren.navi.presenter;

import android.location.Location;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.mapengine.inter.IMapControlAction;

public class AmapControlAction implements IMapControlAction {

    @Override
    public Location getCurrentLocation() {
        return NaviBridge.getImpl().getCurrentLocation();
    }

    @Override
    public boolean isOnNavigation() {
        return NaviDataManager.isOnNavigation();
    }

    @Override
    public boolean isPlaning() {
        return NaviDataManager.get().isPlaning();
    }
}
