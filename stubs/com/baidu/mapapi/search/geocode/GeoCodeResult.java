// Stand-in for the Baidu search SDK (not served): the point of an address.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
    private LatLng location;

    public GeoCodeResult(ERRORNO error) {
        this.error = error;
    }

    public LatLng getLocation() {
        return location;
    }
}
