/*
 * Outcomes of a place search: results, nothing found, or an error reason.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpPoiSearchListener {
    void onResult(ITmpDataPoiSearchResult result);

    void onEmpty();

    void onError(String reason);
}
