/*
 * Converts POI data between the speech layer and AMap search, and keeps no state between calls.
 * formatNaviSpeechItemsFromShowingObject parses a shown list into speech items. saveResult turns
 * an AMap PoiResult into speech items, plus JSON copies for the speech search result. The two
 * search methods start asynchronous keyword searches, one within a city and one within a radius,
 * and their results reach the caller's listener.
 */
package net.fennora.sytaren.navi.presenter;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiItemExtension;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.manager.TxzMapTools;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.navi.speech.TxzNavSpeechItem;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.speech.txz.TxzShowingObject;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataCityPoiSearchParam;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataNearbyPoiSearchParam;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPoi;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPoiSearchResult;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class TxzMapToolHelper {
    /**
     * Fills result.page, result.mSelectIndex and result.object from the showing object's JSON;
     * page and select are set only when they are present.
     */
    public void formatNaviSpeechItemsFromShowingObject(TxzShowingObject showingObject, TxzMapTools.MapToolResult result) {
        List<NaviSpeechItem> naviSpeechItems = new ArrayList<>();
        JsonObject jsonObject = showingObject.getObject();
        try {
            if (jsonObject.has("page")) {
                result.page = jsonObject.get("page").getAsInt();
            }
            if (jsonObject.has("select")) {
                result.mSelectIndex = jsonObject.get("select").getAsInt();
            }

            if (jsonObject.has("poi")) {
                JsonArray array = jsonObject.getAsJsonArray("poi");
                for (int i = 0; i < array.size(); i++) {
                    // Each element is re-serialized and parsed with Gson, and its id is its
                    // position in the array, starting at 0.
                    String poi = array.get(i).toString();
                    TxzNavSpeechItem naviSpeechItem = GsonUtils.fromJson(poi, TxzNavSpeechItem.class);
                    naviSpeechItem.setId(i);
                    naviSpeechItems.add(naviSpeechItem);
                }
            }
        } catch (Exception e) {
            L.e("TxzMapToolHelper", "exception = " + e);
        }
        result.object = naviSpeechItems;
    }

    /**
     * Appends to the given list instead of replacing it; a null or empty POI list adds nothing.
     */
    public void saveResult(PoiResult result, ITmpDataPoiSearchResult searchResult, List<NaviSpeechItem> naviSpeechItems) {
        ArrayList<PoiItem> poiItems = result.getPois();
        if (poiItems != null && poiItems.size() > 0) {
            LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
            LatLng startPoint;
            // Without a current location, start coordinates and distance stay unset for every
            // item.
            startPoint = locationInfo != null ? locationInfo.point : null;
            for (int i = 0; i < poiItems.size(); i++) {
                PoiItem poiItem = poiItems.get(i);
                TxzNavSpeechItem naviSpeechItem = new TxzNavSpeechItem();
                naviSpeechItem.setTitle(poiItem.getTitle());
                naviSpeechItem.setLocation(SearchResultUtil.getDistrict(poiItem));
                naviSpeechItem.setPoiId(poiItem.getPoiId());
                naviSpeechItem.setAdCode(poiItem.getAdCode());
                PoiItemExtension extension = poiItem.getPoiExtension();
                if (extension != null) {
                    naviSpeechItem.setScore(extension.getmRating());
                    naviSpeechItem.setPrice(extension.getmRating());
                }
                List<String> keywords = new ArrayList<String>();
                // The subtitle is never set in this method, so the second keyword is whatever
                // TxzNavSpeechItem holds by default.
                keywords.add(naviSpeechItem.getTitle());
                keywords.add(naviSpeechItem.getSubTitle());
                naviSpeechItem.setKeywords(keywords);
                LatLonPoint point = poiItem.getLatLonPoint();
                if (point != null) {
                    naviSpeechItem.setLat(point.getLatitude());
                    naviSpeechItem.setLng(point.getLongitude());
                    if (startPoint != null) {
                        naviSpeechItem.setStartLat(startPoint.latitude);
                        naviSpeechItem.setStartLon(startPoint.longitude);
                        // Distance from the current location to the POI; it is truncated to an int
                        // before formatting, so 1234.7 is formatted as 1234.
                        float distance = MapUtil.calculateTowPointDistance(startPoint, point);
                        naviSpeechItem.setDistance(distance);
                        naviSpeechItem.setDistanceDes(MapUtil.getFormatDistance(MainApplication.getInstance(), (int) distance));
                    }
                }
                // Ids are indexes within this result page, so they start again at 0 on each call.
                naviSpeechItem.setId(i);
                naviSpeechItems.add(naviSpeechItem);
                try {
                    // The item reaches a JSONObject through its Gson string; if that fails, the
                    // item stays in naviSpeechItems but is missing from searchResult, so the two
                    // can differ in length.
                    String itemStr = GsonUtils.toJson(naviSpeechItem);
                    searchResult.addPoi(ITmpDataPoi.createCopyJson(new JSONObject(itemStr)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 城市内搜索
    public void searCityPoi(ITmpDataCityPoiSearchParam param, PoiSearch.OnPoiSearchListener listener) {
        String cityCode = param.getCity();
        String poiName = param.getKeywords();
        String type = param.getKeywordsType();
        // A missing type, or the literal text null, becomes an empty type string.
        type = type == null || "null".equalsIgnoreCase(type) ? "" : type;
        L.d("TxzMapToolHelper", "searCityPoi() cityCode: " + cityCode + ",keywords: " + poiName
                + ",type = " + type);
        PoiSearch.Query query = new PoiSearch.Query(poiName, type, cityCode);
        query.setPageSize(10);// 设置每页最多返回多少条poiItem
        query.setPageNum(0);// 设置查第一页
        // Requests extended POI details, which the nearby search does not ask for.
        query.setExtensions("all");
        try {
            PoiSearch poiSearch = new PoiSearch(MainApplication.getInstance(), query);
            poiSearch.setOnPoiSearchListener(listener);
            // Both timeouts are 5000 ms and are set on the shared ServiceSettings instance, so
            // they also apply to later searches made through it.
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            ServiceSettings.getInstance().setSoTimeOut(5000);
            // Results arrive later through the listener; if building the search throws
            // AMapException, the error is only logged and the listener is never called.
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {
            L.e("TxzMapToolHelper", e);
        }
    }

    // 附近搜索
    public void searchNearBy(LatLonPoint latLonPoint, ITmpDataNearbyPoiSearchParam param, PoiSearch.OnPoiSearchListener listener) {
        String poiName = param.getKeywords();
        String type = param.getKeywordsType();
        int radius = param.getRadius();
        int maxLimit = 50000;
        // A radius of 0 or less becomes 50000: for example, 0 gives 50000 while 3000 is kept. The
        // search area is a circle of this radius around latLonPoint.
        radius = radius > 0 ? radius : maxLimit;
        type = type == null || "null".equalsIgnoreCase(type) ? "" : type;
        L.d("TxzMapToolHelper", "searchNearby poiName = " + poiName + ", radius: " + radius + ",type = " + type);
        PoiSearch.Query query = new PoiSearch.Query(poiName, type);
        query.setPageSize(10);// 设置每页最多返回多少条poiItem
        query.setPageNum(0);// 设置查第一页
        PoiSearch.SearchBound bound = new PoiSearch.SearchBound(latLonPoint, radius);
        try {
            PoiSearch poiSearch = new PoiSearch(MainApplication.getInstance(), query);
            poiSearch.setBound(bound);
            poiSearch.setOnPoiSearchListener(listener);
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            ServiceSettings.getInstance().setSoTimeOut(5000);
            // Same timeouts and error handling as searCityPoi.
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {
            L.e("TxzMapToolHelper", e);
        }
    }
}
