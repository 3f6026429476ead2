package net.fennora.sytaren.navi.helper;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.navi.NewMapView;

/**
 * Pages the phone map opens on top of itself.
 */
public class MapViewHelper extends BaseMapHelper {

    public MapViewHelper(NewMapView mapView) {
        super(mapView);
    }

    /** The offline map download page, opened from the scene named by from. */
    public void onAddOfflineMapFragment(String from) {
        // Opened through ActivityBridge, so this helper holds no activity; from is handed on as it
        // is.
        ActivityBridge.getImpl().toOfflineMapFragment(from);
    }
}
