// Stand-in for the Baidu search SDK (not served): an answer of its POI search.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
    public PoiIndoorResult(ERRORNO error) {
        this.error = error;
    }
}
