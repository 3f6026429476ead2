package net.fennora.sytaren.navi.layer.view;

import android.content.Context;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.RouteData;

/**
 * One planned route in the portrait route row (time and distance apart).
 */
public class MirrorRoutePortItem extends MirrorRouteItem {

    /**
     * Only the layout differs from MirrorRouteItem; the route data is bound by the base.
     */
    public MirrorRoutePortItem(Context context, RouteData routeData) {
        super(context, routeData, R.layout.mirror_route_port_item);
    }
}
