/*
 * Commands a map owner receives: bounds, padding, a screen update for a LatLng, location mode,
 * restoring the nearby or follow views, zooming, and turning traffic on or off.
 */
package net.sytaren.baidumap.inter;

import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;

public interface OnMapUpdateListener {

    void onSetMapBounds(int left, int top, int right,int bottom);

    void onUpdateMapScreen(LatLng nowLatLon);

    void onSetMapPadding(int left, int top, int right, int bottom);

    void onSetLocationMode(MyLocationConfiguration.LocationMode mode);

    void onResumeNearbyView();

    void onResumeFollowView();

    void onZoomIn();

    void onZoomOut();

    void onTraffic(boolean isOpen);

}
