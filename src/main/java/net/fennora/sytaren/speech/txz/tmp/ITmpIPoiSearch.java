package net.fennora.sytaren.speech.txz.tmp;

/**
 * The app's place search as the TXZ platform asks it.
 */
public interface ITmpIPoiSearch {
    /**
     * Both searches return a task that cancelTask takes to stop that search.
     */
    ITmpCancelableTask searchInCity(ITmpDataCityPoiSearchParam param, ITmpPoiSearchListener listener);

    ITmpCancelableTask searchNearby(ITmpDataNearbyPoiSearchParam param, ITmpPoiSearchListener listener);

    void cancelTask(ITmpCancelableTask task);
}
