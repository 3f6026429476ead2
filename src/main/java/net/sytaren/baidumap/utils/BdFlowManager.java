/*
 * Runs Baidu keyword suggestion searches around the device's current city and location, and hands
 * the results both to the phone or car search view and to registered OnSuggestionListeners as
 * SuggestionNode lists. searchSuggestion stores the keywords and type, rate-limits requests and
 * sends them. mGetSuggestionResultListener then fills nodeList and notifies listeners with those
 * stored keywords. Voice-driven page, select and query calls are routed to whichever search view
 * is on top, phone first and then car. Home and company places and keyword history are persisted
 * through StoragePoiManager.
 */
package net.sytaren.baidumap.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.event.ListenerImp;
import net.sytaren.baidumap.inter.OnSuggestionListener;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.model.SuggestionNode;
import net.sytaren.baidumap.model.SuggestionNodeResult;
import net.sytaren.baidumap.presenter.FloatRootViewPresenter;
import net.sytaren.baidumap.route.BdRoutePlanManager;
import net.sytaren.baidumap.view.SearchSpeechView;
import net.sytaren.baidumap.view.mirror.MirrorSearchView;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

public class BdFlowManager {
    private final static String TAG = "BdFlowManager";
    /**
     * Minimum gap in milliseconds between two sent requests, measured with
     * SystemClock.uptimeMillis.
     */
    private static final long SEARCH_DELAY_TIME = 500;


    /**
     * TYPE_PHONE and TYPE_CAR are the values stored in mType; onGetSuggestionResult uses them to
     * pick SearchSpeechView or MirrorSearchView for the results.
     */
    public static final int TYPE_PHONE = 0;
    public static final int TYPE_CAR = 1;
    @Retention(RetentionPolicy.SOURCE)
    public @interface SearchType{}

    /**
     * Type of the latest searchSuggestion call, set even when that call is then rejected.
     */
    public int mType;
    private final ListenerImp<OnSuggestionListener> mSuggestionListenerImp = new ListenerImp<>();
    /**
     * Set at the start of every searchSuggestion call; every notification reports these keywords,
     * and onGetSuggestionResult saves them as a history entry.
     */
    private String mCurrentSearchSugKeywords = null; // 建议查询中
    /**
     * Updated only after a request is really sent, so rejected calls do not restart the 500 ms
     * window.
     */
    private long mLastSearchTime;

    /**
     * Rebuilt on each error-free result; listeners receive this list object itself, so its
     * contents change when the next result arrives or callBackWhenVoiceDestroy clears it.
     */
    private final ArrayList<SuggestionNode> nodeList = new ArrayList<>();
    /**
     * Replaced by a fresh instance on every sent request; only the current instance has the result
     * listener attached.
     */
    private SuggestionSearch mSuggestionSearch;
    /**
     * onGetSuggestionResult runs first, before any error check, so the view update and the history
     * entry happen even for results that carry an error.
     */
    private final OnGetSuggestionResultListener mGetSuggestionResultListener = suggestionResult -> {
        onGetSuggestionResult(suggestionResult);
        if (suggestionResult == null) {
            mSuggestionListenerImp.notifyAll(onSuggestionListener -> onSuggestionListener.OnSuggestionError(mCurrentSearchSugKeywords, "mGetSuggestionResultListener:suggestionResult is NULL"));
            return;
        }
        if (suggestionResult.error != SearchResult.ERRORNO.NO_ERROR) {
            L.e(TAG, "suggestionResult error=" + suggestionResult.error);
            // Any error code other than NO_ERROR is reported as no result found, and nodeList
            // keeps the previous nodes.
            mSuggestionListenerImp.notifyAll(OnSuggestionListener -> OnSuggestionListener.OnSuggestionError(mCurrentSearchSugKeywords, "未找到结果"));
            return;
        }
        // Cleared only here, after a successful result, so a failed search leaves the last good
        // nodes for getSearchPoiResult.
        nodeList.clear();
        for (SuggestionResult.SuggestionInfo suggestionInfo : suggestionResult.getAllSuggestions()) {
            // Suggestions without a point are dropped, so 10 suggestions with 2 missing points
            // yield 8 nodes.
            if (suggestionInfo.pt == null) {
                L.w(TAG, "mGetSuggestionResultListener:skip item location is null=" + suggestionInfo.key);
                continue;
            }
            nodeList.add(new SuggestionNode.Builder().name(suggestionInfo.key)
                    .description(suggestionInfo.address).longitude(suggestionInfo.pt.longitude).latitude(suggestionInfo.pt.latitude).build());
        }
        L.d(TAG, "mGetSuggestionResultListener SuggestionResult size:" + nodeList.size() + "\n" + nodeList);
        mSuggestionListenerImp.notifyAll(onSuggestionListener -> onSuggestionListener.OnSuggestionResult(mCurrentSearchSugKeywords, nodeList));
    };

    /**
     * The first instance gets no result listener; searchSuggestion destroys and replaces it before
     * sending anything.
     */
    private BdFlowManager() {
        mSuggestionSearch = SuggestionSearch.newInstance();
    }

    /**
     * Holder idiom: INSTANCE is built on the first get() call, and the JVM makes that class
     * initialization thread-safe.
     */
    private static class BdFlowManagerHolder {
        private static final BdFlowManager INSTANCE = new BdFlowManager();
    }

    public static BdFlowManager get() {
        return BdFlowManagerHolder.INSTANCE;
    }

    /**
     * 销毁
     */
    public void release(){
        // Destroys the current search object and drops every registered listener.
        mSuggestionSearch.destroy();
        mSuggestionListenerImp.removeAll();
    }

    /**
     * Forwards the index to every listener unchanged; no range check is made here.
     */
    public void fakeVoiceSelect(int index) {
        L.d(TAG, "fakeVoiceSelect index = " + index);
        mSuggestionListenerImp.notifyAll(onSuggestionListener -> onSuggestionListener.fakeVoiceSelect(index));
    }

    private void onGetSuggestionResult(SuggestionResult suggestionResult) {
        if (suggestionResult == null) {
            mSuggestionListenerImp.notifyAll(onSuggestionListener -> onSuggestionListener.OnSuggestionError(mCurrentSearchSugKeywords, "mGetSuggestionResultListener:suggestionResult is NULL"));
            return;
        }
        @SearchType int type = BdFlowManager.get().getType();
        List<SuggestionResult.SuggestionInfo> suggestionInfoList = suggestionResult.getAllSuggestions();
        // Views are updated only when there are at least two suggestions; with 0 or 1 the view is
        // left alone, though listeners are still notified.
        if (suggestionInfoList != null && suggestionInfoList.size() > 1) {
            if (type == TYPE_PHONE) {
                SearchSpeechView.topClick(convertSuggestionResult(suggestionResult));
            } else if (type == TYPE_CAR) {
                MirrorSearchView.topClick(convertSuggestionResult(suggestionResult));
            }
        }
        if (mCurrentSearchSugKeywords != null) {
            // The history entry holds only the keywords and an empty address.
            StoragePoiManager.get().addHistoryPoi(MainApplication.getInstance(), new StoragePoiInfo(0, 0, 0, mCurrentSearchSugKeywords, ""));
        }
    }

    public void registerSearchListener(OnSuggestionListener onSuggestionListener) {
        L.d(TAG, "registerSearchListener: " + onSuggestionListener);
        mSuggestionListenerImp.addListener(onSuggestionListener);
    }

    public void unRegisterListener(OnSuggestionListener onSuggestionListener) {
        L.d(TAG, "unRegisterListener: " + onSuggestionListener);
        mSuggestionListenerImp.removeListener(onSuggestionListener);
    }

    public int getType() {
        return mType;
    }

    /**
     * Stores keywords and type, notifies start, then checks in order the rate limit, empty
     * keywords or city, and missing location, each ending in an error notification before the
     * request is sent.
     */
    public void searchSuggestion(String keywords, @SearchType int type) {
        mCurrentSearchSugKeywords = keywords;
        mType = type;
        // Start is notified before any check, so every call gives listeners a start followed by
        // either an error or a later result.
        mSuggestionListenerImp.notifyAll(onSuggestionListener -> onSuggestionListener.OnSuggestionStart(keywords));

        // Example: last request sent at 1000 ms, call at 1300 ms gives 300 < 500, so the call is
        // rejected; at 1500 ms it passes.
        if (SystemClock.uptimeMillis() - mLastSearchTime < SEARCH_DELAY_TIME) {
            L.e(TAG, "skip searchSuggestion");
            mSuggestionListenerImp.notifyAll(onSuggestionListener -> onSuggestionListener.OnSuggestionError(mCurrentSearchSugKeywords, "The interval time is too short"));
            return;
        }
        String cityName = BdLocationManager.get().getCurrentCity();

        L.d(TAG, "searchSuggestion: city=" + cityName + " keywords=" + keywords + " , type=" + type);

        if (TextUtils.isEmpty(keywords) || TextUtils.isEmpty(cityName)) {
            mSuggestionListenerImp.notifyAll(onSuggestionListener -> onSuggestionListener.OnSuggestionError(mCurrentSearchSugKeywords, "keyWord is NULL or city is NULL"));
            return;
        }
        // The request is biased by the current latitude and longitude, so it needs location data
        // to exist.
        if (BdLocationManager.get().getMyLocationData() == null) {
            L.e(TAG, "This Current Location is NULL");
            mSuggestionListenerImp.notifyAll(onSuggestionListener -> onSuggestionListener.OnSuggestionError(mCurrentSearchSugKeywords, "This Current Location is NULL"));
            return;
        }
        SuggestionSearchOption suggestionSearchOption = new SuggestionSearchOption().city(cityName).keyword(keywords);
        suggestionSearchOption.location(new LatLng(BdLocationManager.get().getCurrentLat(), BdLocationManager.get().getCurrentLon()));
        // Every search destroys the previous search object, so its pending request no longer
        // reports, and attaches mGetSuggestionResultListener to a new one.
        mSuggestionSearch.destroy();
        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(mGetSuggestionResultListener);
        mSuggestionSearch.requestSuggestion(suggestionSearchOption);

        //开启新的检索，取消上一次的导航数据
        BdNaviDataManager.get().onExitRoutePlan();
        BdNaviDataManager.get().stopNavigation();

        // Stamped after the request is sent, so the next call must come at least 500 ms after this
        // point.
        mLastSearchTime = SystemClock.uptimeMillis();
    }

    /**
     * Returns the phone presenter's top child only when it is a SearchSpeechView, otherwise null.
     */
    private SearchSpeechView getSearchSpeechView() {
        FloatRootViewPresenter mPhoneFloatRootPresenter = FloatRootManager.get().getPhoneRootViewPresenter();
        if (mPhoneFloatRootPresenter == null) {
            L.e(TAG, "phoneFloatRootPresenter is NULL");
            return null;
        }
        BaseFloatChildView baseFloatChildView = mPhoneFloatRootPresenter.getTopView();
        if (!(baseFloatChildView instanceof SearchSpeechView)) {
            return null;
        }
        return (SearchSpeechView)baseFloatChildView;
    }

    /**
     * Same lookup for the car presenter's top child and MirrorSearchView.
     */
    private MirrorSearchView getMirrorSearchView() {
        FloatRootViewPresenter mCarFloatRootPresenter = FloatRootManager.get().getCarRootViewPresenter();
        if (mCarFloatRootPresenter == null) {
            L.e(TAG, "carFloatRootPresenter is NULL");
            return null;
        }
        BaseFloatChildView baseFloatChildView = mCarFloatRootPresenter.getTopView();
        if (!(baseFloatChildView instanceof MirrorSearchView)) {
            return null;
        }
        return (MirrorSearchView)baseFloatChildView;
    }

    /**
     * The phone view is tried first; the car view is used only when no phone search view is on
     * top; false when neither is shown.
     */
    public boolean searchPoiPageUp() {
        SearchSpeechView searchSpeechView = getSearchSpeechView();
        if (searchSpeechView != null) {
            return searchSpeechView.poiPageUp();
        }
        MirrorSearchView mirrorSearchView = getMirrorSearchView();
        if (mirrorSearchView != null) {
            return mirrorSearchView.poiPageUp();
        }
        return false;
    }

    public boolean searchPoiPageDown() {
        SearchSpeechView searchSpeechView = getSearchSpeechView();
        if (searchSpeechView != null) {
            return searchSpeechView.poiPageDown();
        }
        MirrorSearchView mirrorSearchView = getMirrorSearchView();
        if (mirrorSearchView != null) {
            return mirrorSearchView.poiPageDown();
        }
        return false;
    }

    /**
     * Without a shown view, falls back to the nodes of the last result, or null when there are
     * none.
     */
    public SuggestionNodeResult getSearchPoiResult() {
        SearchSpeechView searchSpeechView = getSearchSpeechView();
        if (searchSpeechView != null) {
            return searchSpeechView.getSuggestionNodeResult();
        }
        MirrorSearchView mirrorSearchView = getMirrorSearchView();
        if (mirrorSearchView != null) {
            return mirrorSearchView.getSuggestionNodeResult();
        }
        if (nodeList.size() > 0) {
            SuggestionNodeResult suggestionNodeResult = new SuggestionNodeResult();
            suggestionNodeResult.setAllNodeList(nodeList);
            return suggestionNodeResult;
        }
        return null;
    }

    /**
     * True only means a view received the index; the index itself is not checked here.
     */
    public boolean setSearchPoiSelect(int select) {
        L.d(TAG, "setSearchPoiSelect select=" + select);
        SearchSpeechView searchSpeechView = getSearchSpeechView();
        if (searchSpeechView != null) {
            searchSpeechView.onUpDatePoint(select);
            return true;
        }
        MirrorSearchView mirrorSearchView = getMirrorSearchView();
        if (mirrorSearchView != null) {
            mirrorSearchView.onUpDatePoint(select);
            return true;
        }
        return false;
    }

    /**
     * Type 0 reads the saved home place, 1 the company place; any other type or nothing saved
     * gives null.
     */
    public SuggestionNode queryItem(Context context, int type) {
        if (type == 0) {
            StoragePoiInfo storagePoiInfo = StoragePoiManager.get().getHomePoi(context);
            if (storagePoiInfo != null) {
                return new SuggestionNode.Builder().name(storagePoiInfo.getName())
                        .description(storagePoiInfo.getAddress())
                        .latitude(storagePoiInfo.getLatitude()).longitude(storagePoiInfo.getLongitude()).build();
            }
        } else if (type == 1) {
            StoragePoiInfo storagePoiInfo = StoragePoiManager.get().getCompanyPoi(context);
            if (storagePoiInfo != null) {
                return new SuggestionNode.Builder().name(storagePoiInfo.getName())
                        .description(storagePoiInfo.getAddress())
                        .latitude(storagePoiInfo.getLatitude()).longitude(storagePoiInfo.getLongitude()).build();
            }
        }

        return null;
    }

    public void updateAddress(Context context, int type, SuggestionNode suggestionNode) {
        if (suggestionNode == null) {
            return;
        }
        // The storage type set below differs per slot, 2 for home and 3 for company; other type
        // values build the object but save nothing.
        StoragePoiInfo storagePoiInfo = new StoragePoiInfo(2, suggestionNode.latitude, suggestionNode.longitude, suggestionNode.name, suggestionNode.description);
        if (type == 0) {
            storagePoiInfo.setStorageType(2);
            StoragePoiManager.get().saveHomePoi(context, storagePoiInfo);
        } else if (type == 1) {
            storagePoiInfo.setStorageType(3);
            StoragePoiManager.get().saveCompanyPoi(context, storagePoiInfo);
        }
    }

    public void refreshText(String text) {
        // Only the car search view receives the text.
        MirrorSearchView mirrorSearchView = getMirrorSearchView();
        if (mirrorSearchView != null) {
            mirrorSearchView.refreshText(text);
        }
    }

    public void callBackWhenVoiceDestroy() {
        BdRoutePlanManager.getInstance().callBackWhenVoiceDestroy();
        // After this, getSearchPoiResult returns null unless a search view is on top.
        nodeList.clear();
    }

    /**
     * UI上点击或语音播报选取了一个目的地，开启导航
     */
    public boolean setSearchPoiSelect(SuggestionNode suggestionNode) {
        // Passes the chosen node's coordinates, name and description straight to route planning
        // and returns its result.
        if (suggestionNode == null) {
            L.d(TAG, "setSearchPoiSelect suggestionNode==NULL");
            return false;
        }
        L.d(TAG, "setSearchPoiSelect suggestionNode:" + suggestionNode.toString() + " ,mType=" + mType);
        return BdRoutePlanManager.getInstance().planRoute(MainApplication.getInstance(), suggestionNode.latitude, suggestionNode.longitude, suggestionNode.name, suggestionNode.description, 1);
    }



    /**
     * 结束搜索POI
     */
    public void searchPoiFinish() {
        L.d(TAG, "searchPoiFinish");
        // Pops both search views on the main thread regardless of mType.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            SearchSpeechView.popClick();
            MirrorSearchView.popClick();
        });
    }

    /**
     * Mirrors the nodeList filtering, skipping suggestions without a point; null input gives an
     * empty PoiResult rather than null.
     */
    private PoiResult convertSuggestionResult(SuggestionResult suggestionResult) {
        PoiResult poiResult = new PoiResult();
        if (suggestionResult == null || suggestionResult.getAllSuggestions() == null) {
            L.d(TAG, "suggestionResult is null");
            return poiResult;
        }
        List<PoiInfo> poiInfoList = new ArrayList<>();
        for (SuggestionResult.SuggestionInfo suggestionInfo : suggestionResult.getAllSuggestions()) {
            if (suggestionInfo.pt == null) {
                L.w(TAG, "skip item location is null: " + suggestionInfo.key);
                continue;
            }
            PoiInfo poiInfo = new PoiInfo();
            poiInfo.setName(suggestionInfo.key);
            poiInfo.setAddress(suggestionInfo.address);
            poiInfo.setLocation(suggestionInfo.pt);
            poiInfoList.add(poiInfo);
        }
        poiResult.setPoiInfo(poiInfoList);
        return poiResult;
    }
}
