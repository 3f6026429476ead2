// Stand-in for the Baidu map SDK (not served): a change of the camera.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    interface Change {
        MapStatus apply(MapStatus current, BaiduMap map);
    }

    final Change change;

    MapStatusUpdate(Change change) {
        this.change = change;
    }
}
