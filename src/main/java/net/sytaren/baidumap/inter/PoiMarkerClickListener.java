/*
 * Reports a tapped POI marker with its index and POI data.
 */
package net.sytaren.baidumap.inter;

import com.baidu.mapapi.search.core.PoiInfo;

public interface PoiMarkerClickListener {
    void  onMarkerClick(int index, PoiInfo poiInfo);
}
