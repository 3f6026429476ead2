/*
 * Wraps AMap search services and the local favorite, history and home/company destination stores
 * in RxJava streams for the driver screens. Each remote lookup (input tips, forward and reverse
 * geocoding, nearby POI search) is started inside a create block on the io scheduler, and its
 * listener emits a single result before completing. Results are delivered on the main thread.
 * Remote failures come back as result codes rather than stream errors, and toastSearchResult maps
 * those codes to messages. DAO-backed reads use RxJavaNonNull wrappers so that an absent row can
 * still be emitted, since RxJava 3 streams cannot carry null.
 */
package net.fennora.sytaren.navi.driver.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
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

import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.dao.UserFavoriteDao;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.FollowNewData;
import net.fennora.sytaren.navi.driver.bean.MapPoiData;
import net.fennora.sytaren.navi.driver.bean.PoiResultData;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.speech.DestinationUpdateEntity;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.RxJavaNonNull;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused", "WeakerAccess"})
public class BaseSearchModel {


    // Emits one PoiResultData and then completes. The code is always set to the AMap result code,
    // and addresses are set only on success with a non-empty tip list.
    @NonNull
    static Flowable<PoiResultData> getInputTips(@NonNull Context context, @NonNull SearchAddress address) {
        return Flowable.<PoiResultData>create(emitter -> {

            // An address without its own ad code falls back to the city code saved in preferences,
            // so the tips query is still scoped to a city.
            String adCode = address.getAd_code();
            if (TextUtils.isEmpty(adCode)) {
                adCode = SpUtil.getCityCode(context);
            }

            InputtipsQuery query = new InputtipsQuery(address.getName(), adCode);
            // When a current fix exists, it is added to the query so tips can be biased toward the
            // user's position; without a fix, the query runs on keyword and city alone.
            LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
            if (location != null) {
                query.setLocation(new LatLonPoint(location.latitude, location.longitude));
            }
            Inputtips inputtips = new Inputtips(context, query);
            // The request is asynchronous, so this listener is the only place that emits. The
            // emitter stays open until AMap calls back.
            inputtips.setInputtipsListener((tips, rCode) -> {
                PoiResultData result = new PoiResultData();
                result.setCode(rCode);
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                    if (tips != null && !tips.isEmpty()) {
                        SearchResultUtil.printTips(tips);
                        ArrayList<SearchAddress> addresses = new ArrayList<>();
                        for (Tip tip : tips) {
                            // Only tips that SearchResultUtil accepts as POIs are converted, so
                            // the address list can be empty even when AMap returned tips.
                            if (SearchResultUtil.isPoi(tip)) {
                                addresses.add(SearchResultUtil.convert(tip));
                            }
                        }
                        result.setAddresses(addresses);
                        emitter.onNext(result);
                        emitter.onComplete();
                        return;
                    }
                }
                // Reached on a failure code, or on success with null or empty tips; the emitted
                // result then carries only the code.
                emitter.onNext(result);
                emitter.onComplete();
            });
            // These timeouts (5000 ms) are set on the shared ServiceSettings singleton before the
            // request starts. Each search method here sets them again before its own request.
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            ServiceSettings.getInstance().setSoTimeOut(5000);
            inputtips.requestInputtipsAsyn();
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Builds a favorite from a located point. Coordinates are stored as decimal strings, and
    // info.point must be non-null. The work is handed to the SearchAddress overload.
    public static Observable<Integer> addFavorite(@NonNull Context context, @NonNull LocationInfo info) {
        SearchAddress address = new SearchAddress();
        address.setName(info.address);
        address.setPoint_latitude(Double.toString(info.point.latitude));
        address.setPoint_longitude(Double.toString(info.point.longitude));
        address.setAd_code(info.cityCode);

        address.setDistrict(SearchResultUtil.getDistrict(info));
        return addFavorite(context, address);
    }

    public static void deleteHistory(@NonNull Context context, @Nullable SearchAddress address) {
        UserHistoryDao.get().delete(context, address);
    }

    public static void deleteHistory(@NonNull Context context, @Nullable List<SearchAddress> addresses) {
        UserHistoryDao.get().deleteList(context, addresses);
    }

    // Forward geocodes text within cityCode. Emits the same LocationInfo twice: first as a code-1
    // placeholder before the request, then after the callback, mutated to code 0 with a point, or
    // to 404.
    public static Observable<LocationInfo> getAddressByName(Context context, String text, String cityCode) {
        L.d("BaseSearchModel", "getAddressByName() keywords: " + text + " city: " + cityCode);
        return Observable.<LocationInfo>create(emitter -> {
            // This instance is emitted now and mutated later, so a subscriber that keeps the first
            // emission will see the later changes too.
            final LocationInfo info = new LocationInfo(1);
            emitter.onNext(info);
            GeocodeSearch geocodeSearch = new GeocodeSearch(context);
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                }

                public void onGeocodeSearched(GeocodeResult result, int rCode) {
                    if(rCode == AMapException.CODE_AMAP_SUCCESS) {
                        if (result != null) {
                            List<GeocodeAddress> address = result.getGeocodeAddressList();
                            if(address != null && address.size() > 0) {
                                // Only the first geocode match is used. If that match has no
                                // point, the code stays 1, and the second emission looks like the
                                // placeholder.
                                GeocodeAddress geocodeAddress = address.get(0);
                                LatLonPoint point = geocodeAddress.getLatLonPoint();
                                if(point != null) {
                                    String addressName = geocodeAddress.getFormatAddress();
                                    String province = geocodeAddress.getProvince();
                                    String city = geocodeAddress.getCity();
                                    String district = geocodeAddress.getDistrict();

                                    // Strips the province+city+district prefix from the formatted
                                    // address. For example, with province "P", city "C", district
                                    // "D" and formatted "PCDRoad 8", the result is "Road 8". If
                                    // nothing remains, the prefix itself becomes the address and
                                    // the region fields are left unset.
                                    info.address = addressName.replace((province + city + district), "");
                                    if(TextUtils.isEmpty(info.address)) {
                                        info.address = province + city + district;
                                    } else {
                                        info.province = province;
                                        info.city = city;
                                        info.district = district;
                                    }
                                    info.setPoint(new LatLng(point.getLatitude(), point.getLongitude()));
                                    info.code = 0;
                                }
                            } else {
                                info.code = 404;
                            }
                        } else {
                            info.code = 404;
                        }
                    } else {
                        info.code = 404;
                    }
                    // Emits on every callback path, success or 404, so the stream always ends
                    // after two items.
                    emitter.onNext(info);
                    emitter.onComplete();
                }
            });
            ServiceSettings.getInstance().setSoTimeOut(5000);
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            geocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(text, cityCode));
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Reverse geocodes a point. Emits a code-1 placeholder carrying the "in the query" text, then
    // the same mutated instance with code 0 and address fields, or 404 with an error description.
    public static Observable<LocationInfo> getAddressByPoint(@NonNull Context context, @NonNull LatLng point) {
        return Observable.<LocationInfo>create(emitter -> {
            final LocationInfo info = new LocationInfo();
            info.code = 1;
            info.errorDescription = context.getString(R.string.in_the_query);
            emitter.onNext(info);
            ServiceSettings.getInstance().setSoTimeOut(5000);
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            GeocodeSearch.OnGeocodeSearchListener listener = new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                }

                @Override
                public void onRegeocodeSearched(RegeocodeResult regecodeResult, int rCode) {
                    if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                        if (regecodeResult != null) {
                            RegeocodeAddress address = regecodeResult.getRegeocodeAddress();
                            if (address != null) {
                                String addressName = address.getFormatAddress();
                                String province = address.getProvince();
                                String city = address.getCity();
                                String district = address.getDistrict();
                                String adCode = address.getCityCode();
                                // getStreetNumber() is dereferenced without a check, once for the
                                // number and once for the street name.
                                String streetNum = address.getStreetNumber().getNumber();
                                String street = address.getStreetNumber().getStreet();
                                String poiName = address.getBuilding();
                                // A result with every field empty counts as an unsupported
                                // location. It gets a different message from the network-failure
                                // branches below.
                                if (TextUtils.isEmpty(addressName)
                                        && TextUtils.isEmpty(province)
                                        && TextUtils.isEmpty(city)
                                        && TextUtils.isEmpty(district)
                                        && TextUtils.isEmpty(adCode)
                                        && TextUtils.isEmpty(streetNum)
                                        && TextUtils.isEmpty(street)
                                        && TextUtils.isEmpty(poiName)) {
                                    info.code = 404;
                                    info.errorDescription = context.getString(R.string.geo_query_not_support);
                                } else {
                                    // Uses the same prefix stripping as getAddressByName. On
                                    // success it also fills city code, street, street number and
                                    // building, and keeps the caller's point rather than one from
                                    // AMap.
                                    info.address = addressName.replace((province + city + district), "");
                                    if (TextUtils.isEmpty(info.address)) {
                                        info.address = province + city + district;
                                    } else {
                                        info.province = province;
                                        info.city = city;
                                        info.district = district;
                                    }
                                    info.cityCode = adCode;
                                    info.setPoint(point);
                                    info.street = street;
                                    info.streetNum = streetNum;
                                    info.poiName = poiName;
                                    info.code = 0;
                                }
                            } else {
                                info.code = 404;
                                info.errorDescription = context.getString(R.string.xd_stander_network_avoid);
                            }
                        } else {
                            info.code = 404;
                            info.errorDescription = context.getString(R.string.xd_stander_network_avoid);
                        }
                    } else {
                        info.code = 404;
                        info.errorDescription = context.getString(R.string.xd_stander_network_avoid);
                    }
                    emitter.onNext(info);
                    emitter.onComplete();
                }
            };
            GeocodeSearch geocodeSearch = new GeocodeSearch(context);
            geocodeSearch.setOnGeocodeSearchListener(listener);
            // Asks for the address at the given point with search radius 1, using AMap's own
            // coordinate system.
            geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(point.latitude, point.longitude), 1, GeocodeSearch.AMAP));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Looks up the stored favorite matching address. On a hit, it copies the stored id and stick
    // flag onto the caller's address and marks it as a favorite, changing the passed object. It
    // always emits that address, unchanged on a miss or an error.
    public static Observable<RxJavaNonNull<SearchAddress>> getFavorite(@NonNull Context context, @NonNull SearchAddress address) {
        // The DAO query runs on subscription, on the io scheduler, so its errors reach
        // onErrorReturn.
        return Observable.fromCallable(() -> new RxJavaNonNull<>(UserFavoriteDao.get().query(context, address)))
                .map(addRXJJ -> {
                    SearchAddress info = addRXJJ.get();
                    if (info != null) {
                        address.set_id(info.get_id());
                        address.setFavorite(true);
                        address.setIsStick(info.getIsStick());
                    }
                    return new RxJavaNonNull<>(address);
                }).subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> new RxJavaNonNull<>(address))
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Unlike getFavorite, emits the stored row itself. A miss gives a wrapper holding null, and an
    // error gives an empty wrapper.
    public static Observable<RxJavaNonNull<SearchAddress>> getFavoriteByMirror(@NonNull Context context, @NonNull SearchAddress address) {
        return Observable.fromCallable(() -> new RxJavaNonNull<>(UserFavoriteDao.get().query(context, address)))
                .onErrorReturn(throwable -> new RxJavaNonNull<>())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    // Emits all stored favorites, or an empty wrapper if the query throws.
    public static Observable<RxJavaNonNull<List<SearchAddress>>> getFavorites(@NonNull Context context) {
        return Observable.fromCallable(() -> new RxJavaNonNull<>(UserFavoriteDao.get().queryAll(context)))
                .onErrorReturn(throwable -> new RxJavaNonNull<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Builds the lookup key from a LocationInfo. The district is built by joining province, city
    // and district, and no ad code is set; info.point must be non-null.
    public static @NonNull
    Observable<Integer> removeFavorite(@NonNull Context context, @NonNull LocationInfo info) {
        SearchAddress address = new SearchAddress();
        address.setName(info.address);
        address.setPoint_latitude(Double.toString(info.point.latitude));
        address.setPoint_longitude(Double.toString(info.point.longitude));
        address.setDistrict(info.province + info.city + info.district);
        return removeFavorite(context, address);
    }

    // Searches keywords within radius of the current location and emits one PoiResultData. Code
    // 10091 marks "no current location", and toastSearchResult gives that code its own message.
    static Flowable<PoiResultData> searchNearbyPois(@NonNull Context context, @NonNull String keywords, int radius) {
        return Flowable.<PoiResultData>create(emitter -> {
            PoiResultData poiResult = new PoiResultData();
            LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
            // With no location fix, the method emits and completes immediately, and no AMap
            // request is made.
            if (info == null) {
                // no current location
                poiResult.setCode(10091);
                emitter.onNext(poiResult);
                emitter.onComplete();
            } else {
                PoiSearch.Query query = new PoiSearch.Query(keywords, "", "");

                // Only the first page of up to 10 POIs is requested, so more distant matches
                // beyond ten are not returned.
                query.setPageSize(10);// set the number of POI's results on each page
                query.setPageNum(0);// set query page

                PoiSearch poiSearch = new PoiSearch(context, query);
                // The search is limited to a circle of the given radius around the current fix.
                poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(info.latitude, info.longitude), radius));
                poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                    public void onPoiSearched(PoiResult result, int resultCode) {
                        poiResult.setCode(resultCode);
                        if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
                            // result is read only on the success code. Other codes emit a result
                            // with just the code set.
                            ArrayList<PoiItem> items = result.getPois();
                            if (items != null && !items.isEmpty()) {
                                poiResult.setAddresses(SearchResultUtil.convertPoiList(items));
                            }
                        }
                        emitter.onNext(poiResult);
                        emitter.onComplete();
                    }

                    public void onPoiItemSearched(PoiItem item, int rCode) {

                    }
                });//设置数据返回的监听器
                ServiceSettings.getInstance().setConnectionTimeOut(5000);
                ServiceSettings.getInstance().setSoTimeOut(5000);
                poiSearch.searchPOIAsyn();//开始搜索
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Stores a home (id 0) or company (id 1) destination, posts an EventBus update, and then emits
    // a Destination read back from the DAO. Errors become an empty wrapper.
    private static Observable<RxJavaNonNull<Destination>> updateDestination(Context context, int id, double latitude, double longitude, String address) {
        return Observable.<RxJavaNonNull<Destination>>create(emitter -> {
            // Both coordinates must be strictly positive. The SearchAddress callers pass 0,0 when
            // the point is missing, so no update happens and an empty wrapper is emitted.
            if (latitude > 0 && longitude > 0) {
                UserDestinationsDao.get().update(context, id, latitude, longitude, address);
                DestinationUpdateEntity entity = new DestinationUpdateEntity(id,  -1, address);
                // The event code follows the id: 1100 for home (id 0) and 1101 for company (id 1).
                EventCenter<DestinationUpdateEntity> center = new EventCenter<>(id == 0 ? 1100 : 1101, entity);
                EventBus.getDefault().post(center);
                // queryItem is called with 1 after a home update and with 0 after a company
                // update.
                emitter.onNext(new RxJavaNonNull<>(UserDestinationsDao.get().queryItem(context, id == 0 ? 1 : 0)));
            } else {
                emitter.onNext(new RxJavaNonNull<>());
            }
            emitter.onComplete();
        })
                .onErrorReturn(throwable -> new RxJavaNonNull<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Shows a toast for a search result code. Success shows nothing, and 10091 comes from
    // searchNearbyPois.
    public static void toastSearchResult(@NonNull Context context, int rCode, @Nullable String keywords) {
                switch (rCode) {
                    // These five codes all share the generic failure message, with no code shown.
                    case 1802:
                    case 1804:
                    case 1806:
                    case 1102:
                    case 1103:
                        CToast.show(R.string.search_failure);
                        break;
                    // no current location
                    case 10091:
                        // keywords is put into the no-location message; a null keywords is
                        // formatted as "null".
                        CToast.show(String.format(context.getString(R.string.search_nearby_error_no_current_location), keywords));
                        break;
                    case AMapException.CODE_AMAP_SUCCESS:
                        break;
                    // Any other code appends the number. For example, 1901 shows the
                    // failure-with-code text followed by " 1901".
                    default:
                        CToast.show(context.getString(R.string.search_failure_withCode) + " " + rCode);
                }
    }

    public static Observable<Integer> updateFavorite(@NonNull Context context, @NonNull SearchAddress address) {
        // The DAO update runs on subscription, on the io scheduler. Errors thrown there are
        // turned into 0 by onErrorReturn.
        return Observable.fromCallable(() -> UserFavoriteDao.get().update(context, address))
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> 0)
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Company is id 1 in updateDestination; info.point must be non-null.
    public static Observable<RxJavaNonNull<Destination>> setCompanyDestination(@NonNull Context context, @NonNull LocationInfo info) {
        LatLng point = info.point;
        return updateDestination(context, 1, point.latitude, point.longitude, info.address);
    }

    // A missing point leaves 0,0, which updateDestination treats as invalid and so skips.
    public static Observable<RxJavaNonNull<Destination>> setCompanyDestination(@NonNull Context context, @NonNull SearchAddress address) {
        LatLonPoint point = address.getPoint();
        double latitude = 0;
        double longitude = 0;
        if (point != null) {
            latitude = point.getLatitude();
            longitude = point.getLongitude();
        }
        return updateDestination(context, 1, latitude, longitude, address.getName());
    }


    // Home is id 0 in updateDestination, which also picks event code 1100 for it.
    public static Observable<RxJavaNonNull<Destination>> setHomeDestination(@NonNull Context context, @NonNull LocationInfo info) {
        LatLng point = info.point;
        return updateDestination(context, 0, point.latitude, point.longitude, info.address);
    }

    public static Observable<RxJavaNonNull<Destination>> setHomeDestination(@NonNull Context context, @NonNull SearchAddress address) {
        LatLonPoint point = address.getPoint();
        double latitude = 0;
        double longitude = 0;
        if (point != null) {
            latitude = point.getLatitude();
            longitude = point.getLongitude();
        }
        return updateDestination(context, 0, latitude, longitude, address.getName());
    }

    // Builds a favorite from a followed route's end point. The district is set only when
    // non-empty, so the SearchAddress default is kept otherwise.
    public static Observable<Integer> addFavorite(@NonNull Context context, @NonNull FollowNewData followNewData) {
        SearchAddress address = new SearchAddress();
        address.setName(followNewData.getAddressName());
        address.setPoint_latitude(Double.toString(followNewData.getEndPoint().latitude));
        address.setPoint_longitude(Double.toString(followNewData.getEndPoint().longitude));
        address.setAd_code(followNewData.getCityCode());

        String district = followNewData.getDistrict();
        if (!TextUtils.isEmpty(district)) {
            address.setDistrict(district);
        }
        return addFavorite(context, address);
    }

    // Unlike the add variant, also copies the stored row id, along with the POI id. A null point
    // leaves the coordinate strings unset.
    public static @NonNull
    Observable<Integer> removeFavorite(@NonNull Context context, @NonNull MapPoiData data) {
        SearchAddress address = new SearchAddress();
        address.setName(data.getName());
        LatLng point = data.getPoint();
        if (point != null) {
            address.setPoint_latitude(Double.toString(point.latitude));
            address.setPoint_longitude(Double.toString(point.longitude));
        }
        address.setAd_code(data.getCityCode());
        String district = data.getDistrict();
        if (!TextUtils.isEmpty(district)) {
            address.setDistrict(district);
        }
        address.setPoi_id(data.getPoiId());
        address.set_id(data.get_id());
        return removeFavorite(context, address);
    }

    // Copies name, coordinates (when the point is non-null), ad code, POI id and a non-empty
    // district. The row id is left unset.
    public static Observable<Integer> addFavorite(@NonNull Context context, @NonNull MapPoiData data) {
        SearchAddress address = new SearchAddress();
        address.setName(data.getName());
        LatLng point = data.getPoint();
        if (point != null) {
            address.setPoint_latitude(Double.toString(point.latitude));
            address.setPoint_longitude(Double.toString(point.longitude));
        }
        address.setAd_code(data.getCityCode());
        address.setPoi_id(data.getPoiId());
        String district = data.getDistrict();
        if (!TextUtils.isEmpty(district)) {
            address.setDistrict(district);
        }
        return addFavorite(context, address);
    }

    public static @NonNull
    Observable<Integer> removeFavorite(@NonNull Context context, @NonNull SearchAddress address) {

        // Observable.just receives an already computed value, so the DAO remove runs here, on the
        // calling thread, when this method is invoked. The chain only delivers that count.
        return Observable.just(UserFavoriteDao.get().remove(context, address))
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> 0)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Integer> addFavorite(@NonNull Context context, @NonNull SearchAddress address) {
        // As with removeFavorite, the DAO add runs when this method is called, on the calling
        // thread. The Integer it returns is then delivered on the main thread.
        return Observable.just(UserFavoriteDao.get().add(context, address))
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> 0)
                .observeOn(AndroidSchedulers.mainThread());
    }

}
