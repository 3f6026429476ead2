/*
 * Outcomes of a media search: results, nothing found, an error with a reason, or a timeout.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpMediaSearchListener {
    void onResult(ITmpDataMediaSearchResult result);

    void onEmpty();

    void onError(String reason);

    void onTimeout();
}
