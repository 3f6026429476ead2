// Stand-in for the Baidu map SDK (not served): a line on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Overlay {
    List<LatLng> points = new ArrayList<>();

    public List<LatLng> getPoints() {
        return points;
    }
}
