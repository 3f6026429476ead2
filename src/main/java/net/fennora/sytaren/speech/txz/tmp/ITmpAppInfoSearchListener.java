/*
 * Answer to an app search: a result, or onEmpty when nothing matched.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpAppInfoSearchListener {
    void onResult(ITmpDataAppSearchResult result);

    void onEmpty();
}
