/*
 * Growing list of places from a search, appended in call order. getPathPlans-style access returns
 * the live list, and toString prints the list.
 */
package net.fennora.sytaren.speech.txz.tmp;

import java.util.ArrayList;
import java.util.List;

public class ITmpDataPoiSearchResult {
    private final List<ITmpDataPoi> pois = new ArrayList<>();

    public void addPoi(ITmpDataPoi poi) {
        pois.add(poi);
    }

    public List<ITmpDataPoi> getPois() {
        return pois;
    }

    @Override
    public String toString() {
        return pois.toString();
    }
}
