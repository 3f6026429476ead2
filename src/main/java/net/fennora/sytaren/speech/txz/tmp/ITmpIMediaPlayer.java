package net.fennora.sytaren.speech.txz.tmp;

/**
 * A media source of the app (music, audio books, news) as the TXZ platform drives it.
 */
public interface ITmpIMediaPlayer {
    String getId();

    String getName();

    long getPriority(int action);

    /**
     * Answers for one action code; checkResult is passed through as given.
     */
    ITmpDisableReason getDisableReason(int action, boolean checkResult);

    void doAction(int action);

    /**
     * The returned task is what cancelSearch takes to stop this search; results come through the
     * listener.
     */
    ITmpCancelableTask doSearch(ITmpDataMediaSearchRequest request, ITmpMediaSearchListener listener);

    void cancelSearch(ITmpCancelableTask task);

    void play(ITmpDataMediaItem item);

    ITmpDataMediaItemInfo getPlayingMediaInfo();
}
