package net.fennora.sytaren.navi.presenter.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.view.RouteOverLay;

/**
 * The drawing of one planned route on a map (line, traffic colours, start/end markers), as the
 * AMap navigation SDK's route overlay does it.
 */
public class AMapRouteOverLay extends RouteOverLay {

    /**
     * Draws path on aMap exactly as the SDK's RouteOverLay does; this subclass adds nothing.
     */
    public AMapRouteOverLay(AMap aMap, AMapNaviPath path, Context context) {
        super(aMap, path, context);
    }
}
