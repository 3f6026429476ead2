package net.fennora.sytaren.navi.layer.view;

import android.content.Context;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.RouteData;

/**
 * One planned route in the landscape route list (time and distance on one line).
 */
public class MirrorRouteLandItem extends MirrorRouteItem {

    /**
     * Only the layout differs from MirrorRouteItem; the route data and its binding are left to the
     * base.
     */
    public MirrorRouteLandItem(Context context, RouteData routeData) {
        super(context, routeData, R.layout.mirror_route_land_item);
    }
}
