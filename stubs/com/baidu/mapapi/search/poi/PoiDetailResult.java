// Stand-in for the Baidu search SDK (not served): an answer of its POI search.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
    public PoiDetailResult(ERRORNO error) {
        this.error = error;
    }
}
