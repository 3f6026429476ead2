package net.fennora.sytaren.baidumap.layer;

import net.fennora.sytaren.common.base.mirror.MapBaseLayer;

/**
 * A car-screen layer that shows the Baidu map (the Baidu engine's counterpart of the AMap map
 * layers): it sits in the map container like them, and the home screens treat it as a map on top.
 */
public abstract class BaiduMapBaseLayer extends MapBaseLayer {
}
