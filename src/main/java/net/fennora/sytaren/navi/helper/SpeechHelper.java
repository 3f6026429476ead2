package net.fennora.sytaren.navi.helper;

import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.manager.MapEventManager;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;

/**
 * Voice actions of the phone map: a route asked for by voice while navigating is planned again
 * once that navigation has ended.
 */
public class SpeechHelper extends BaseMapHelper {

    public SpeechHelper(NewMapView mapView) {
        super(mapView);
    }

    public void onAgainNavigation(AgainNavigationData data, String classFrom) {
        // A route needs both ends, so without them the request is dropped without notice. Order id
        // and address are passed on even when null.
        if (data == null || data.getStart() == null || data.getEnd() == null) {
            return;
        }
        MapEventManager.get().onAgainNavigation(data.getOrder_id(), data.getStart(), data.getEnd(), data.getAddress(), classFrom);
    }
}
