/*
 * Two styles of call share the code. getCommonDestinationByType and getNearbyByPoiName return
 * Observables that work on the io scheduler and deliver on the main thread; the other public
 * methods run on the caller's thread. Every AMap search builds a PoiSearch.Query of PAGE_SIZE
 * results and goes through search(), which can bound it to a circle and then turns the PoiResult
 * into NaviSpeechItem objects with toItems(). Favourites come from UserFavoriteDao instead and are
 * filtered and sorted locally.
 */
package net.fennora.sytaren.navi.helper.model;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.dao.UserFavoriteDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.RxJavaNonNull;

/**
 * Places for voice navigation (AMap): home / work, favourites whose name holds the spoken words,
 * and POI searches (by keyword, around a point). The *Sync methods block and must not run on the
 * main thread; an AMap error gives an empty list.
 */
public class SpeechModel {
    private static final String TAG = "SpeechModel";
    /** Results per voice search. */
    static final int PAGE_SIZE = 10;

    /** "home" gives slot 0, anything else work (slot 1). */
    public Observable<RxJavaNonNull<LatLng>> getCommonDestinationByType(Context context, String type) {
        final int orderId = "home".equals(type) ? 0 : 1;
        // A DAO failure becomes an empty RxJavaNonNull, so subscribers get a value instead of
        // onError.
        return Observable.fromCallable(() -> new RxJavaNonNull<>(UserDestinationsDao.get().getLocationByOrderId(context, orderId)))
                .onErrorReturn(throwable -> new RxJavaNonNull<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Favourites whose (re)name contains the keyword, nearest first. */
    public List<NaviSpeechItem> getDestinationByKeyWordSyncFromFavorite(Context context, String keyword, LatLng from) {
        List<NaviSpeechItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(keyword)) return items;
        for (SearchAddress address : UserFavoriteDao.get().queryAll(context)) {
            // A new_name, when set, takes priority over the POI name for both matching and the
            // title.
            String name = TextUtils.isEmpty(address.getNew_name()) ? address.getName() : address.getNew_name();
            // Favourites without coordinates are skipped, since the lat/lng and the distance need
            // them.
            if (name == null || !name.contains(keyword) || address.getLatLng() == null) continue;
            NaviSpeechItem item = new NaviSpeechItem();
            item.setTitle(name);
            item.setLocation(address.getDistrict());
            item.setLat(address.getLatLng().latitude);
            item.setLng(address.getLatLng().longitude);
            item.setAdCode(address.getAd_code());
            item.setPoiId(address.getPoi_id());
            if (from != null) {
                item.setDistance(MapUtil.calculateTowPointDistance(from, address.getLatLng()));
            }
            // This id is provisional and is rewritten after sorting.
            item.setId(items.size());
            items.add(item);
        }
        // Collections.sort is stable, so favourites with equal distances keep their database
        // order; this also holds when from is null and no distance is set.
        java.util.Collections.sort(items, (a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        for (int i = 0; i < items.size(); i++) {
            // Ids are reassigned so that each one equals the item's place in the sorted list; the
            // nearest item gets 0.
            items.get(i).setId(i);
        }
        return items;
    }

    /** Places for the keyword, searched nationwide and sorted by AMap's relevance. */
    public List<NaviSpeechItem> getDestinationByKeyWordSync(Context context, String keyword, LatLng from) {
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", "");
        query.setPageSize(PAGE_SIZE);
        // Only the first page is fetched. The four-argument search passes radius 0, so no bound is
        // set.
        query.setPageNum(0);
        return search(context, query, null, from);
    }

    /** Places of the kind within dis metres of point, as maps for the car's list (name, address, lat, lng, distance). */
    public Observable<RxJavaNonNull<List<Map<String, String>>>> getNearbyByPoiName(Context context, String poiName, LatLng point, int dis) {
        return Observable.fromCallable(() -> {
                    PoiSearch.Query query = new PoiSearch.Query(poiName, "", "");
                    query.setPageSize(PAGE_SIZE);
                    // point is both the circle centre and the distance origin, so distances are
                    // measured from the search centre.
                    List<NaviSpeechItem> items = search(context, query, point, point, dis);
                    List<Map<String, String>> list = new ArrayList<>();
                    for (NaviSpeechItem item : items) {
                        Map<String, String> map = new HashMap<>();
                        map.put("name", item.getTitle());
                        map.put("address", item.getLocation());
                        map.put("lat", String.valueOf(item.getLat()));
                        map.put("lng", String.valueOf(item.getLng()));
                        // The distance is truncated toward zero: 152.8 becomes "152".
                        map.put("distance", String.valueOf((int) item.getDistance()));
                        list.add(map);
                    }
                    return new RxJavaNonNull<>(list);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Places of the kind within dis metres of searchPoint; distances are from the user. */
    public List<NaviSpeechItem> getNearbyByPoiNameSyn(Context context, String keyword, LatLng searchPoint, LatLng userPoint, int dis) {
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", "");
        query.setPageSize(PAGE_SIZE);
        return search(context, query, searchPoint, userPoint, dis);
    }

    /** Like getNearbyByPoiNameSyn, limited to the district adCode when one is given. */
    public List<NaviSpeechItem> getNearbyByAddress(Context context, String keyword, String adCode, LatLng searchPoint, LatLng userPoint, int dis) {
        // A null adCode is passed as an empty string, as in the other queries.
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", adCode == null ? "" : adCode);
        query.setPageSize(PAGE_SIZE);
        return search(context, query, searchPoint, userPoint, dis);
    }

    private List<NaviSpeechItem> search(Context context, PoiSearch.Query query, LatLng center, LatLng userPoint, int dis) {
        try {
            PoiSearch search = new PoiSearch(context, query);
            // The bound applies only with a centre and a positive radius; dis of 0 or less
            // searches without one.
            if (center != null && dis > 0) {
                search.setBound(new PoiSearch.SearchBound(new LatLonPoint(center.latitude, center.longitude), dis));
            }
            // searchPOI() is AMap's blocking call and runs on the caller's thread. Any exception
            // it throws is logged and gives an empty list.
            return toItems(search.searchPOI(), userPoint);
        } catch (Exception e) {
            L.e(TAG, e);
            return new ArrayList<>();
        }
    }

    private List<NaviSpeechItem> search(Context context, PoiSearch.Query query, LatLng center, LatLng userPoint) {
        return search(context, query, center, userPoint, 0);
    }

    private static List<NaviSpeechItem> toItems(PoiResult result, LatLng userPoint) {
        List<NaviSpeechItem> items = new ArrayList<>();
        // A null result or a null POI list gives an empty list.
        if (result == null || result.getPois() == null) return items;
        for (PoiItem poi : result.getPois()) {
            LatLonPoint point = poi.getLatLonPoint();
            if (point == null) continue;
            NaviSpeechItem item = new NaviSpeechItem();
            // Ids come from the list size, so skipped POIs leave no gap: if the second POI has no
            // point, the third gets id 1.
            item.setId(items.size());
            item.setTitle(poi.getTitle());
            item.setLocation(poi.getSnippet());
            item.setLat(point.getLatitude());
            item.setLng(point.getLongitude());
            item.setAdCode(poi.getAdCode());
            item.setPoiId(poi.getPoiId());
            // Without userPoint, no distance is set.
            if (userPoint != null) {
                item.setDistance(MapUtil.calculateTowPointDistance(userPoint, new LatLng(point.getLatitude(), point.getLongitude())));
            }
            items.add(item);
        }
        return items;
    }
}
