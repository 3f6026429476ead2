/*
 * Wraps AMap search services and the local search-history store in RxJava streams for the
 * navigation layers, and starts route planning toward a chosen address. Each search method builds
 * an AMap query, registers a listener, sets the shared ServiceSettings timeouts and fires an
 * asynchronous request. The listener then emits one result wrapped in RxJavaNonNull or
 * PoiResultData and completes the stream. Work is subscribed on the io scheduler and delivered on
 * the Android main thread. The instance method navigation is the only member that uses the stored
 * driver: after checks on location and distance, it adds a MirrorRouteDriver through that driver's
 * manager.
 */
package net.fennora.sytaren.navi.layer.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.PoiItemSearchResult;
import net.fennora.sytaren.navi.driver.bean.PoiResultData;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.RxJavaNonNull;
import net.fennora.sytaren.utils.SpUtil;

/**
 * The static search helpers can be called without an instance. An instance is needed only to reach
 * mDriver when starting navigation.
 */
public class MirrorBaseModel {
    /**
     * navigation reads it to get the driver manager. It is protected so subclasses can use the
     * same driver.
     */
    protected MirrorBaseDriver mDriver;

    public MirrorBaseModel(MirrorBaseDriver mDriver) {
        this.mDriver = mDriver;
    }

    /**
     * 查询搜索历史记录，结果在主线程回调
     */
    public static Observable<RxJavaNonNull<List<SearchAddress>>> getAllHistory(Context context) {
        // queryAll runs on the io scheduler when the chain is subscribed, and onErrorReturn
        // turns a failing query into an empty result.
        return Observable.fromCallable(() -> new RxJavaNonNull<List<SearchAddress>>(UserHistoryDao.get().queryAll(context)))
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> new RxJavaNonNull<List<SearchAddress>>())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 按距离排序搜索指定点周边的POI
     */
    public static Flowable<RxJavaNonNull<PoiResultData>> getNearbyByPoi(Context context, LatLonPoint latLonPoint, String keyWord, int pageNum, int mCurrentRadius) {
        // Emits exactly one item and then completes. BUFFER holds that item if the subscriber has
        // not yet requested it. Unlike getPoiByKeyWord, this chain has no timeout, so it waits as
        // long as the AMap callback takes.
        return Flowable.<RxJavaNonNull<PoiResultData>>create(emitter -> {
            PoiResultData poiResultData = new PoiResultData();
            // The current location is only checked for presence. The search centre is the caller's
            // latLonPoint, not this location.
            LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
            RxJavaNonNull<PoiResultData> data = new RxJavaNonNull<>(poiResultData);
            if (info == null) {// 获取不到当前精确位置
                // 10091 is a local code rather than an AMap result. mirrorToastSearchResult turns
                // it into the "no current location" message.
                poiResultData.setCode(10091);
                emitter.onNext(data);
                emitter.onComplete();
                return;
            }

            // Empty type and city strings leave the search limited only by the bound set below.
            PoiSearch.Query query = new PoiSearch.Query(keyWord, "", "");
            query.setPageSize(10);
            query.setPageNum(pageNum);
            query.setDistanceSort(true);//是否按距离排序
            PoiSearch poiSearch = new PoiSearch(context, query);
            // Restricts results to mCurrentRadius around latLonPoint. Together with distance
            // sorting, page 1 holds the 10 nearest matches.
            poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, mCurrentRadius));

            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult poiResult, int code) {
                    // The code is recorded even on failure so callers can pass it to
                    // mirrorToastSearchResult. Addresses stay unset when code 1000 comes back with
                    // no POIs, so success can arrive with no addresses.
                    poiResultData.setCode(code);
                    if (code == 1000) {
                        List<PoiItem> pois = poiResult.getPois();
                        if (pois != null && !pois.isEmpty()) {
                            poiResultData.setAddresses(SearchResultUtil.convertPoiList(pois));
                        }
                    }
                    // data wraps the same poiResultData object filled in above, so the emitted
                    // wrapper carries the final code and addresses.
                    emitter.onNext(data);
                    emitter.onComplete();
                }

                @Override
                public void onPoiItemSearched(final PoiItem poiItem, final int i) {
                }
            });
            // ServiceSettings is a process-wide singleton. These 5000 ms timeouts therefore also
            // apply to any other AMap search, and they must be set before the request below
            // starts.
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            ServiceSettings.getInstance().setSoTimeOut(5000);

            // Returns immediately. The stream is completed later from the listener, not from this
            // lambda.
            poiSearch.searchPOIAsyn();
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 查询关键字搜索列表
     */
    public static Observable<PoiResultData> getPoiByKeyWord(final Context context, SearchAddress searchQueryHistory) {
        // Has no onErrorReturn, so when the 5500 ms timeout below fires, the subscriber receives a
        // TimeoutException as an error. That limit sits just above the 5000 ms socket timeouts.
        return Observable.<PoiResultData>create(emitters -> {
            String ad_code = searchQueryHistory.getAd_code();
            // A history record without an area code falls back to the saved city code.
            if (TextUtils.isEmpty(ad_code)) {
                ad_code = SpUtil.getCityCode(context);
            }

            InputtipsQuery inputTip = new InputtipsQuery(searchQueryHistory.getName(), ad_code);
            LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
            // A location is optional here and only biases the tips toward the user. Without one,
            // the query still runs.
            if (info != null) {
                inputTip.setLocation(new LatLonPoint(info.latitude, info.longitude));
            }
            Inputtips inputTips = new Inputtips(context, inputTip);
            inputTips.setInputtipsListener((tipList, code) -> {
                PoiResultData resultData = new PoiResultData();
                resultData.setCode(code);
                if (code == 1000) {
                    if (tipList != null && !tipList.isEmpty()) {
                        SearchResultUtil.printTips(tipList);
                        ArrayList<SearchAddress> addresses = new ArrayList<>();
                        for (Tip tip : tipList) {
                            // Only tips accepted by isPoi are kept. For example, 5 tips of which 2
                            // are POIs yield 2 addresses, and a list with none yields an empty
                            // list with code 1000.
                            if (SearchResultUtil.isPoi(tip)) {
                                SearchAddress searchAddr = SearchResultUtil.convert(tip);
                                addresses.add(searchAddr);
                            }
                        }
                        resultData.setAddresses(addresses);
                        emitters.onNext(resultData);
                        emitters.onComplete();
                    } else {
                        emitters.onNext(resultData);
                        emitters.onComplete();
                    }
                } else {
                    emitters.onNext(resultData);
                    emitters.onComplete();
                }

            });
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            ServiceSettings.getInstance().setSoTimeOut(5000);
            inputTips.requestInputtipsAsyn();
        })
                .subscribeOn(Schedulers.io())
                // 为防止高德请求无响应，超时后自动结束
                .timeout(5500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Code 1000 means success and shows nothing. For 10091, poiName is formatted into the message.
     * Any code not listed shows its raw value; for example, 3000 shows "code:3000".
     */
    public static void mirrorToastSearchResult(Context context, int searchResultCode, String poiName) {
        if (searchResultCode == 1000) {
            return;
        }

        switch (searchResultCode) {
            case 1802:
            case 1804:
            case 1806:
            case 1102:
            case 1103:
                MToast.show(context, R.string.search_failure);
                break;
            case 10091:// 获取不到当前位置
                MToast.show(context, String.format(MainApplication.getInstance().getString(R.string.search_nearby_error_no_current_location), poiName));
                break;
            default:
                MToast.show(context, "code:" + searchResultCode);
                break;
        }
    }

    /**
     * Works like getNearbyByPoi, but it centres on the current location and lets the caller choose
     * the page size.
     */
    public static Flowable<RxJavaNonNull<PoiResultData>> queryByNearby(Context context, String poiName, int range, int pageNum, int pageSize) {
        return Flowable.<RxJavaNonNull<PoiResultData>>create(emitter -> {
            PoiResultData poiResultData = new PoiResultData();
            LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
            RxJavaNonNull<PoiResultData> data = new RxJavaNonNull<>(poiResultData);
            if (location == null) {// 获取不到当前精确位置
                poiResultData.setCode(10091);
                emitter.onNext(data);
                emitter.onComplete();
                return;
            }

            PoiSearch.Query query = new PoiSearch.Query(poiName, "", "");
            query.setPageSize(pageSize); // 每页显示数量
            query.setPageNum(pageNum); // 当前页
            query.setDistanceSort(true);//是否按距离排序
            PoiSearch poiSearch = new PoiSearch(context, query);
            // With range 1000 and pageSize 20, page 1 holds the 20 nearest matches within 1000 of
            // the current position.
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(location.latitude, location.longitude), range));

            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult poiResult, int code) {
                    poiResultData.setCode(code);
                    if (code == 1000) {
                        List<PoiItem> pois = poiResult.getPois();
                        if (pois != null && !pois.isEmpty()) {
                            poiResultData.setAddresses(SearchResultUtil.convertPoiList(pois));
                        }
                    }
                    emitter.onNext(data);
                    emitter.onComplete();
                }

                @Override
                public void onPoiItemSearched(final PoiItem poiItem, final int i) {
                }
            });
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            ServiceSettings.getInstance().setSoTimeOut(5000);
            poiSearch.searchPOIAsyn();
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 利用onErrorReturn设置回调，异常时预设值，防止异常闪退
     *
     * @param context             应用上下文
     * @param searchQueryHistory searchQueryHistory
     */
    public static Flowable<RxJavaNonNull<PoiItemSearchResult>> searchPoiDetail(Context context, SearchAddress searchQueryHistory) {
        String poiId = searchQueryHistory.getPoi_id();
        String poiName = searchQueryHistory.getName();
        LatLng latLng = searchQueryHistory.getLatLng();
        PoiItemSearchResult result = null;
        // When the id or name is missing but coordinates exist, a PoiItem is built locally with
        // code 1000 and no network call. When latLng is null, finalResult stays null and the
        // stream emits a wrapper around null.
        if (TextUtils.isEmpty(poiId) || TextUtils.isEmpty(poiName) || latLng == null) {
            L.e("MirrorBaseModel", String.format("searchPoiItemById() error poiId:%s, name:%s, latLng:%s", poiId, poiName, latLng));
            if (latLng != null) {
                result = new PoiItemSearchResult();
                result.setCode(1000);
                result.setPoiItem(new PoiItem(searchQueryHistory.getPoi_id(), new LatLonPoint(latLng.latitude, latLng.longitude), poiName, searchQueryHistory.getDistrict()));
            }
            final PoiItemSearchResult finalResult = result;
            return Flowable.<RxJavaNonNull<PoiItemSearchResult>>create(emitter -> {
                emitter.onNext(new RxJavaNonNull<>(finalResult));
                emitter.onComplete();
            }, BackpressureStrategy.BUFFER)
                    .onErrorReturn(e -> new RxJavaNonNull<>())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

        // latLng is known to be non-null here because of the check above.
        return searchPoiById(context, poiId, poiName, latLng.latitude, latLng.longitude, searchQueryHistory.getDistrict());
    }

    /**
     * 利用onErrorReturn设置回调，异常时预设值，防止异常闪退
     *
     * @param context             应用上下文
     * @param searchQueryHistory searchQueryHistory
     */
    public static Flowable<RxJavaNonNull<PoiItemSearchResult>> searchPoiItemById(Context context, SearchAddress searchQueryHistory) {
        String poiId = searchQueryHistory.getPoi_id();
        String poiName = searchQueryHistory.getName();
        LatLng latLng = searchQueryHistory.getLatLng();
        // Unlike searchPoiDetail, a missing id, name or position gives no local fallback, and an
        // empty wrapper is emitted instead.
        if (TextUtils.isEmpty(poiId) || TextUtils.isEmpty(poiName) || latLng == null) {
            L.e("MirrorBaseModel", String.format("searchPoiItemById() error poiId:%s, name:%s, latLng:%s", poiId, poiName, latLng));
            return Flowable.<RxJavaNonNull<PoiItemSearchResult>>create(emitter -> {
                emitter.onNext(new RxJavaNonNull<>());
                emitter.onComplete();
            }, BackpressureStrategy.BUFFER)
                    .onErrorReturn(e -> new RxJavaNonNull<>())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

        return searchPoiById(context, poiId, poiName, latLng.latitude, latLng.longitude, searchQueryHistory.getDistrict());
    }

    /**
     * 利用onErrorReturn设置回调，异常时预设值，防止异常闪退
     *
     * @param context          应用上下文
     * @param searchHomeOffice searchHomeOffice
     */
    public static Flowable<RxJavaNonNull<PoiItemSearchResult>> searchPoiItemById(Context context, NaviSpeechItem searchHomeOffice) {
        // No field is checked here. The subtitle becomes the fallback snippet if the lookup
        // returns no item.
        String poiId = searchHomeOffice.getPoiId();
        String poiName = searchHomeOffice.getTitle();
        double latitude = searchHomeOffice.getLat();
        double longitude = searchHomeOffice.getLng();
        return searchPoiById(context, poiId, poiName, latitude, longitude, searchHomeOffice.getSubTitle());
    }

    /**
     * 利用onErrorReturn设置回调，异常时预设值，防止异常闪退
     *
     * @param context context
     * @param poiItem poiItem
     */
    public static Flowable<RxJavaNonNull<PoiItemSearchResult>> searchPoiItemById(Context context, final Poi poiItem) {
        String poiId = poiItem.getPoiId();
        String poiName = poiItem.getName();
        double latitude = poiItem.getCoordinate().latitude;
        double longitude = poiItem.getCoordinate().longitude;
        // A map Poi carries no district, so the fallback item gets an empty subtitle.
        return searchPoiById(context, poiId, poiName, latitude, longitude, "");
    }

    /**
     * 利用onErrorReturn设置回调，异常时预设值，防止异常闪退
     *
     * @param context app context
     * @param poiId   poiId
     * @param name    poiName
     * @param lat     lat
     * @param lng     lng
     */
    private static Flowable<RxJavaNonNull<PoiItemSearchResult>> searchPoiById(Context context, String poiId, String name, double lat, double lng, final String subTitle) {
        // The result arrives in onPoiItemSearched, not onPoiSearched. onErrorReturn turns any
        // exception in the chain into an empty wrapper instead of an error.
        return Flowable.<RxJavaNonNull<PoiItemSearchResult>>create(emitter -> {
            // The query only carries the id. The lookup itself is made by searchPOIIdAsyn(poiId)
            // below.
            PoiSearch.Query query = new PoiSearch.Query(poiId, null);
            query.setExtensions("all");
            PoiSearch poiSearch = new PoiSearch(context, query);
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult poiResult, int i) {
                }

                @Override
                public void onPoiItemSearched(PoiItem item, int code) {
                    PoiItemSearchResult poiItemSearchResult = new PoiItemSearchResult();
                    poiItemSearchResult.setCode(code);
                    // On success with a null item, a PoiItem is built from the caller's id, name,
                    // coordinates and subtitle, so subscribers still get a position. On failure
                    // only the code is set.
                    if (code == 1000) {
                        poiItemSearchResult.setPoiItem(item != null ? item
                                : new PoiItem(poiId, new LatLonPoint(lat, lng), name, subTitle));
                    }
                    emitter.onNext(new RxJavaNonNull<>(poiItemSearchResult));
                    emitter.onComplete();
                }
            });
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            ServiceSettings.getInstance().setSoTimeOut(5000);
            poiSearch.searchPOIIdAsyn(poiId);
        }, BackpressureStrategy.BUFFER)
                .onErrorReturn(e -> new RxJavaNonNull<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Shows a toast and returns without routing when there is no current location or the
     * destination is too close.
     */
    public void navigation(Context context, SearchAddress searchAddr, boolean alternative) {
        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
        if (info == null) {// 获取不到当前精确位置
            MToast.show(context, R.string.current_location_has_failure);
            return;
        }

        // Destinations within 200 of the current point by MapUtil's distance are rejected. For
        // example, a distance of 150 shows the "nearby" toast, while 250 goes on to route
        // planning.
        if (MapUtil.calculateTowPointDistance(info.naviPoint, searchAddr.getNaviPoint())
                <= 200.0F) {// 距离过近不算路
            MToast.show(context, R.string.destination_is_nearby);
            return;
        }

        // The route ends at the address's exit point, which may differ from the point used in the
        // distance check.
        final NaviLatLng endPoint = searchAddr.getExitNaviPoint();
        // The runnable is run at once on the calling thread, so the route driver is added
        // synchronously.
        Runnable r = () -> {
            Bundle params = new Bundle();
            params.putParcelable("ROUTE_START", info.naviPoint);
            params.putParcelable("ROUTE_END", endPoint);
            params.putParcelable("ROUTE_DESTINATION_INFO", searchAddr);
            // If the driver has no manager, nothing happens and no toast is shown.
            if (mDriver.getDriverManager() != null) {
                mDriver.getDriverManager().add(new MirrorRouteDriver(), params);
            }
        };
        r.run();
    }

}
