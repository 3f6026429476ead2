package net.fennora.sytaren.navi.helper;

import com.amap.api.maps.AMap;
import com.amap.api.navi.AMapNaviView;

/**
 * Member pins on the phone's guidance map ("plan C": the guidance view draws the route and the
 * car, the pins are added to its map).
 */
public class PlanCMarkerHelper extends UserMarkerHelper {
    private final AMapNaviView naviView;

    public PlanCMarkerHelper(AMapNaviView naviView, AMap aMap, IMarkerAction markerAction) {
        // naviView must not be null. Its context is read before the field is set, and the pins are
        // built with it.
        super(naviView.getContext(), aMap, markerAction);
        this.naviView = naviView;
    }

    public AMapNaviView getNaviView() {
        return naviView;
    }
}
