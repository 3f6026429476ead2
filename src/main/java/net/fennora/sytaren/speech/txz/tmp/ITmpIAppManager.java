package net.fennora.sytaren.speech.txz.tmp;

/**
 * The app's phone-app launcher as the TXZ platform drives it.
 */
public interface ITmpIAppManager {
    /**
     * The returned task is what cancelSearch takes to stop this search; results come through the
     * listener.
     */
    ITmpCancelableTask doSearch(ITmpDataAppSearchRequest request, ITmpAppInfoSearchListener listener);

    void cancelSearch(ITmpCancelableTask task);

    void openApp(ITmpDataAppItem item);

    void exitApp(ITmpDataAppItem item);

    String getDisableReason(int action, boolean inDialog);
}
