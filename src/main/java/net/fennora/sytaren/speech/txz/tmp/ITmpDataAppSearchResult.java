/*
 * Collects found apps in insertion order; getItems hands out the live list, so callers' changes
 * show here.
 */
package net.fennora.sytaren.speech.txz.tmp;

import java.util.ArrayList;
import java.util.List;

public class ITmpDataAppSearchResult {
    private final List<ITmpDataAppItem> items = new ArrayList<>();

    public void addItem(ITmpDataAppItem item) {
        items.add(item);
    }

    public List<ITmpDataAppItem> getItems() {
        return items;
    }
}
