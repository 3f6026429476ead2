/*
 * Collects found media items in order; getItems returns the live list.
 */
package net.fennora.sytaren.speech.txz.tmp;

import java.util.ArrayList;
import java.util.List;

public class ITmpDataMediaSearchResult {
    private final List<ITmpDataMediaItem> items = new ArrayList<>();

    public void addItem(ITmpDataMediaItem item) {
        items.add(item);
    }

    public List<ITmpDataMediaItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        // For example, three items print as ITmpDataMediaSearchResult{3}.
        return "ITmpDataMediaSearchResult{" + items.size() + "}";
    }
}
