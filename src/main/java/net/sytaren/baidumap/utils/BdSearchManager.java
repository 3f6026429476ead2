/*
 * Wraps the Baidu search SDK for keyword suggestions, POI searches and reverse geocoding through
 * one lazily created instance whose constructor builds the three search objects. A POI search
 * starts with startSearch, which shows a loading dialog and schedules a 10 second timeout. Then
 * either the SDK result or the timeout reaches every registered PoiSearchResultListener, the
 * timeout passing null. The marker and map methods fan a call out to the listeners whose getType()
 * bits overlap a type mask, 7 by default. Page index, page size and the last keywords are kept
 * here and read by callers.
 */
package net.sytaren.baidumap.utils;

import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiDetailInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.inter.OnMapUpdateListener;
import net.sytaren.baidumap.inter.PoiSearchResultListener;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

public class BdSearchManager {

    private static final String TAG = "BdSearchManager";

    public static int SEARCH_TYPE_NO = -1;
    // 搜索类型
    public static int SEARCH_TYPE_POI = 0;
    public static int SEARCH_TYPE_NEARBY = 1;
    // 搜索类型，目前只有两种模式 一个是城市内搜索，一个是周边搜索
    private int mSearchType = SEARCH_TYPE_NO;

    /**
     * Holds the last keyword accepted by searchSuggestion, null until a non-empty keyword and city
     * have been seen.
     */
    public String getCurrentSearchSugKeywords() {
        return mCurrentSearchSugKeywords;
    }

    /**
     * Holds the last keyword accepted by searchNearby or searchInCity, and is logged when a search
     * times out.
     */
    public String getCurrentSearchResultKeywords() {
        return mCurrentSearchResultKeywords;
    }

    private String mCurrentSearchSugKeywords = null;
    private String mCurrentSearchResultKeywords = null;
    // 搜索相关对象
    private SuggestionSearch mSuggestionSearch;
    private PoiSearch mPoiSearch;
    private GeoCoder mGeoCoder;

    //单例对象
    private static volatile BdSearchManager mInstance = null;
    // poi搜索结果相关的回调在这里，可扩展，模块可在此注册监听器
    private final List<PoiSearchResultListener> resultListeners = new CopyOnWriteArrayList<>();
    // Poi搜索时候的页数
    public int mPageIndex = 0;
    // Poi搜索时候的page容量大小
    public int mPageCapacity = 20;
    // 地图状态更新监听器
    public OnMapUpdateListener mOnMapUpdateListener;

    /**
     * Double-checked locking on the volatile field makes concurrent first callers share one
     * instance built inside the lock.
     */
    public static BdSearchManager get() {
        if (mInstance == null) {
            synchronized (BdSearchManager.class){
                if (mInstance == null) {
                    mInstance = new BdSearchManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Field initializers, including mOnGetPoiSearchResultListener, run before this body, so init()
     * attaches a listener that is already set.
     */
    private BdSearchManager() {
        init();
    }

    /**
     * 注册poi搜索回调接口
     */
    public void registerPoiSearchResultListener(PoiSearchResultListener listener) {
        if (listener == null) {
            L.e(TAG, "registerPoiSearchResultListener: [listener is null]");
            return;
        }

        // The contains check keeps a listener from being added twice, so each broadcast reaches it
        // once.
        if (!resultListeners.contains(listener)) {
            L.d(TAG, "registerPoiSearchResultListener listener = " + listener);
            resultListeners.add(listener);
        }
    }

    /**
     * 取消注册poi搜索回调接口
     */
    public void unRegisterPoiSearchResultListener(PoiSearchResultListener listener) {
        if (listener == null) {
            L.e(TAG, "unRegisterPoiSearchResultListener: [listener is null]");
            return;
        }

        L.d(TAG, "unRegisterPoiSearchResultListener listener = " + listener);
        resultListeners.remove(listener);
    }


    /**
     * 设置搜索类型
     */
    public void setSearchType(int type) {
        this.mSearchType = type;
    }

    /**
     * 获得搜索类型
     */
    public int getSearchType() {
        return mSearchType;
    }


    public void setOnMapUpdateListener(OnMapUpdateListener listener) {
        this.mOnMapUpdateListener = listener;
    }

    private void init() {
        mSuggestionSearch = SuggestionSearch.newInstance();
        mPoiSearch = PoiSearch.newInstance();
        // Only mPoiSearch gets a fixed listener here; the suggestion and geocoder listeners are
        // set on each request instead.
        mPoiSearch.setOnGetPoiSearchResultListener(mOnGetPoiSearchResultListener);
        mGeoCoder = GeoCoder.newInstance();
    }

    private void onDestroy() {
        mSuggestionSearch.destroy();
        mPoiSearch.destroy();
        mGeoCoder.destroy();
    }

    /**
     * Returns null when BdLocationManager has no location data yet, so the caller can leave the
     * location out.
     */
    private LatLng getLocationLatLng() {
        BdLocationManager locationManager = BdLocationManager.get();
        if (BdLocationManager.get().getMyLocationData() == null) {
            L.w(TAG, "getLocationLatLng no location data");
            return null;
        }

        return new LatLng(locationManager.getCurrentLat(), locationManager.getCurrentLon());
    }

    /**
     * 获取搜索建议
     *
     * @param keyword  关键词
     * @param listener 回调监听器
     */
    public void searchSuggestion(String keyword, OnGetSuggestionResultListener listener) {

        String city = BdLocationManager.get().getCurrentCity();

        L.d(TAG, "searchSuggestion: city=" + city + " keywords=" + keyword);

        // With an empty keyword or city, the listener, if given, gets null at once, and
        // mCurrentSearchSugKeywords keeps its old value.
        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(city)) {
            L.e(TAG, "searchInCity: keyword or city can not be null !");
            if (listener != null)
                listener.onGetSuggestionResult(null);
            return;
        }

        mCurrentSearchSugKeywords = keyword;

        SuggestionSearchOption mSuggestionSearchOption = new SuggestionSearchOption()
                .city(city)
                .keyword(keyword);

        // The location is added only when one is known; without it, the request is limited to the
        // city and keyword.
        LatLng locationLatLng = getLocationLatLng();
        if (locationLatLng != null) {
            mSuggestionSearchOption.location(locationLatLng);
        }

        // The listener is set on the shared SuggestionSearch, so each call replaces the listener
        // of the call before it.
        mSuggestionSearch.setOnGetSuggestionResultListener(listener);
        mSuggestionSearch.requestSuggestion(mSuggestionSearchOption);
    }

    public void searchPoi(String keyword, boolean isFirst) {
        // The loading dialog and timeout start before the type is checked. With SEARCH_TYPE_NO, or
        // an empty keyword, no request goes out, so the timeout closes the dialog after 10 s and
        // sends null to the listeners.
        startSearch();

        L.d(TAG, "searchPoi: search type is " + mSearchType + ", keyword is " + keyword);
        // Both search types lead to searchNearby, so a POI search and a nearby search send the
        // same request.
        if (mSearchType == SEARCH_TYPE_POI) {
            searchNearby(keyword, isFirst);
        } else if (mSearchType == SEARCH_TYPE_NEARBY) {
            searchNearby(keyword, isFirst);
        }
    }

    /**
     * 城市内搜索
     *
     * @param keyword 关键词
     */
    private void searchInCity(String keyword, boolean isFirst) {

        String city = BdLocationManager.get().getCurrentCity();

        L.d(TAG, "searchInCity: keywords=" + keyword + ", city=" + city);

        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(city)) {
            L.e(TAG, "searchInCity: keyword or city can not be null !");
            return;
        }

        // isFirst sets the page back to 0; otherwise the current mPageIndex is sent unchanged, so
        // the caller sets it before asking for a later page.
        if (isFirst) {
            resetPageIndex();
        }

        mCurrentSearchResultKeywords = keyword;
        // Fixes the type to SEARCH_TYPE_POI, so a later searchPoi call follows the POI branch.
        setSearchType(SEARCH_TYPE_POI);

        mPoiSearch.searchInCity(new PoiCitySearchOption()
                .cityLimit(false)
                .city(BdLocationManager.get().getCurrentCity())
                .keyword(keyword)
                .scope(2)
                .pageCapacity(mPageCapacity)
                .pageNum(mPageIndex));
    }

    /**
     * 周边搜索
     *
     * @param keywords 关键字
     */
    private void searchNearby(String keywords, boolean isFirst) {
        L.d(TAG, "searchNearby: keywords=" + keywords + " ,resetPage=" + isFirst);
        // An empty keyword returns before the page is reset or the keywords are stored, which
        // leaves the previous search's state in place.
        if (TextUtils.isEmpty(keywords)) {
            L.e(TAG, "searchNearby: keywords not be null !");
            return;
        }

        if (isFirst) {
            resetPageIndex();
        }

        mCurrentSearchResultKeywords = keywords;

        // Reads the current coordinates directly rather than through getLocationLatLng, so no
        // check for missing location data is made here.
        LatLng latLng = new LatLng(BdLocationManager.get().getCurrentLat(), BdLocationManager.get().getCurrentLon());

        mPoiSearch.searchNearby(new PoiNearbySearchOption()
                .location(latLng)
                .radius(35 * 1000)
                .keyword(keywords)
                .scope(2)
                .pageCapacity(mPageCapacity)
                .pageNum(mPageIndex));
    }

    /**
     * 反地理编码搜索
     *
     * @param latLng   转化的坐标
     * @param listener 回调
     */
    public void reverseGeoCode(LatLng latLng, OnGetGeoCoderResultListener listener) {
        // The listener is set on the shared GeoCoder, so each call replaces the listener of the
        // previous call.
        mGeoCoder.setOnGetGeoCodeResultListener(listener);
        mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                .location(latLng)
                .newVersion(1));
    }


    /**
     * 重置页数
     */
    public void resetPageIndex() {
        mPageIndex = 0;
    }

    /**
     * 获得当前页数
     */
    public int getPageIndex() {
        return mPageIndex;
    }

    /**
     * 获得每页搜索的数量
     */
    public int getPageCapacity() {
        return mPageCapacity;
    }


    /**
     * 以下是对于搜索相关的监听
     */


    private final OnGetPoiSearchResultListener mOnGetPoiSearchResultListener = new OnGetPoiSearchResultListener() {

        @Override
        public void onGetPoiResult(PoiResult poiResult) {
            L.d(TAG, "onGetPoiResult");
            stopSearch();

            // stopSearch runs first and cancels the timeout, so listeners get this result and
            // never the null from searchTimeout. A failed search is passed on as it arrives.
            for (PoiSearchResultListener listener : resultListeners) {
                listener.onGetPoiResult(poiResult);
            }
        }

        @Override
        public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult result) {
            L.e(TAG, "onGetPoiDetailResult1()");
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {
            L.e(TAG, "onGetPoiDetailResult()");

            // Detail results are only logged; registered listeners are not notified.
            if (poiDetailSearchResult != null &&
                    poiDetailSearchResult.error == SearchResult.ERRORNO.NO_ERROR) {
                for (PoiDetailInfo poiDetailInfo : poiDetailSearchResult.getPoiDetailInfoList()) {
                    L.d(TAG, "onGetPoiDetailResult() " + poiDetailInfo);
                }
            } else {
                L.e(TAG, "onGetPoiDetailResult() 未找到结果");
            }
        }
    };

    // 搜索超时的处理
    private final Runnable searchTimeout = () -> {
        L.d(TAG, "search time out: " + mCurrentSearchResultKeywords);
        DialogUtils.INSTANCE.dismissLoadingDialogByApp(MainApplication.getInstance());
        for (PoiSearchResultListener listener : resultListeners) {
            listener.onGetPoiResult(null);
        }
    };

    /**
     * Uses only the first vararg as a mask and defaults to 7 when none is given. For example, a
     * mask of 2 reaches a listener whose getType() is 6, since 6 & 2 = 2, but skips one whose
     * getType() is 1. The other marker methods below use the same selection.
     */
    public void onClearGroupMarkers(int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onClearGroupMarkers();
            }
        }
    }

    public void onAddGroupMarkers(int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.addGroupOverlay();
            }
        }
    }

    /**
     * The same type mask selects the listeners, and the result, padding, zoom and route flag are
     * passed on as they are.
     */
    public void onAddPoiMarkers(PoiResult result, int position, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int zoom, boolean isRoute, int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onAddPoiMarkers(result, position, paddingLeft, paddingTop, paddingRight, paddingBottom, zoom, isRoute);
            }
        }
    }

    public void onClearPoiMarkers(int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onClearPoiMarkers();
            }
        }
    }

    public void onAddSelectMarker(LatLng latlng, int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onAddSelectMarker(latlng);
            }
        }
    }

    public void onClearSelectMarkers(int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onClearSelectMarkers();
            }
        }
    }

    public void onUpdatePoiChildrenMarker(LatLng latlng, int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onUpdatePoiChildrenMarker(latlng);
            }
        }
    }

    public void onUpDatePoiMarkers(boolean isDestroy, int position, int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onUpDatePoiMarkers(isDestroy, position);
            }
        }
    }

    public void onPoiClick(int paddingLeft, PoiInfo info, int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onPoiClick(paddingLeft, info);
            }
        }
    }

    public void onSeeAllGroupMarkers(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onSeeAllGroupMarkers(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        }
    }

    public void onBackCarPosition(int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onBackCarPosition();
            }
        }
    }

    public void onUpDateGroup(int... type) {
        int type1 = 7;
        if (type.length > 0) {
            type1 = type[0];
        }
        for (PoiSearchResultListener listener : resultListeners) {
            if ((listener.getType() & type1) != 0) {
                listener.onUpDateGroup();
            }
        }
    }

    /**
     * Unlike the other broadcasts, this one has no type mask and reaches every registered
     * listener.
     */
    public void onUpDateCollect(StoragePoiInfo info, boolean isCollect) {
        for (PoiSearchResultListener listener : resultListeners) {
            listener.onUpDateCollect(info, isCollect);
        }
    }

    public void startSearch() {
        DialogUtils.INSTANCE.showLoadingDialogByApp(MainApplication.getInstance(), null);

        // 搜索超时10s
        CBThreadPoolExecutor.removeOnMainDelayRunnable(searchTimeout);
        CBThreadPoolExecutor.runOnMainThread(searchTimeout, 10 * 1000L);
    }

    /**
     * Called when a POI result arrives. It closes the dialog and cancels the timeout, so a result
     * that arrives in time suppresses the null callback.
     */
    public void stopSearch() {
        DialogUtils.INSTANCE.dismissLoadingDialogByApp(MainApplication.getInstance());

        CBThreadPoolExecutor.removeOnMainDelayRunnable(searchTimeout);
    }
}
