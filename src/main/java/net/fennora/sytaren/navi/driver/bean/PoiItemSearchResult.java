package net.fennora.sytaren.navi.driver.bean;

import com.amap.api.services.core.PoiItem;

/**
 * One POI looked up by id, with the AMap result code (1000 found).
 */
public class PoiItemSearchResult {
    /**
     * code is 0 until it is set, and poiItem is null unless it is set.
     */
    private int code;
    private PoiItem poiItem;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public PoiItem getPoiItem() {
        return poiItem;
    }

    public void setPoiItem(PoiItem poiItem) {
        this.poiItem = poiItem;
    }
}
