package net.fennora.sytaren.music.ui.mirror.xmly.search;

/**
 * Actions on the Ximalaya search history list.
 */
public interface XmlySearchHistoryAdapterCallback {
    /**
     * position is the index of the tapped history row.
     */
    void onClickHistoryItem(int position);

    void onClearHistory();
}
