package net.fennora.sytaren.mapengine.inter;

import android.location.Location;

/**
 * State questions asked of the active map engine.
 */
public interface IMapControlAction {

    /**
     * Route planning and active navigation are reported as separate states.
     */
    boolean isPlaning();

    boolean isOnNavigation();

    Location getCurrentLocation();
}
