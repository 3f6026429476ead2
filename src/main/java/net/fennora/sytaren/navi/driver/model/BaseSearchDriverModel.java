/*
 * Turns a picked address or a typed keyword into a scene switch on the wrapped driver. displayPoi
 * and searchPoiByKeyWord put a SearchResultDriverData into the driver data and replace the driver
 * with scene 4. navigationPoi resolves the address, looking it up again by POI id when it has one,
 * and hands it to routeToAddress. routeToAddress builds a RouteSelectDriverData from the current
 * location and replaces the driver with scene 5. Each switch happens only when the driver's data
 * object exists, and a result code of 1000 is the success case in both search callbacks.
 */
package net.fennora.sytaren.navi.driver.model;

import android.content.Context;

import com.amap.api.services.core.PoiItem;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.BaseMapDriver;
import net.fennora.sytaren.navi.driver.bean.PoiItemSearchResult;
import net.fennora.sytaren.navi.driver.bean.RouteSelectDriverData;
import net.fennora.sytaren.navi.driver.bean.SearchResultDriverData;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.RxJavaNonNull;

public class BaseSearchDriverModel extends BaseSearchModel {

    /**
     * Shared by every method: its driver data receives the origin code and the scene payload, and
     * replaceDriver performs the switch.
     */
    protected BaseMapDriver mDriver;

    public BaseSearchDriverModel(BaseMapDriver driver) {
        mDriver = driver;
    }

    /**
     * Builds a one-item result list from the address itself, with its name as the keyword, so no
     * search request is made.
     */
    public void displayPoi(final Context context, SearchAddress searchAddress, int from, boolean saveToHistory) {
        SearchResultDriverData searchData = new SearchResultDriverData();
        searchData.setKeyWord(searchAddress.getName());
        searchData.setPoiItems(Collections.singletonList(searchAddress));
        if (mDriver.getDriverData() != null) {
            mDriver.getDriverData().setFrom(from);
            mDriver.getDriverData().setSearchResultDriverData(searchData);
            // 4: search result scene
            mDriver.replaceDriver(4, mDriver.getDriverData());
        }
        if (saveToHistory) {
            Observable.just(UserHistoryDao.get().addHistory(context, searchAddress))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
    }

    public Observable<RxJavaNonNull<List<SearchAddress>>> getAllHistory(Context context) {
        // queryAll runs on the io scheduler when the chain is subscribed, and onErrorReturn turns
        // a failing query into an empty wrapper.
        return Observable.fromCallable(() -> new RxJavaNonNull<List<SearchAddress>>(UserHistoryDao.get().queryAll(context)))
                .onErrorReturn(throwable -> new RxJavaNonNull<>())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Needs an open network before anything else, and without one it shows a toast and returns. An
     * address with a null or empty POI id is routed from its stored points. One with an id is
     * first fetched by id, so the route uses the converted lookup result.
     */
    public void navigationPoi(Context context, SearchAddress searchAddress, int from, boolean saveToHistory) {
        if (!NetUtils.isOpenNetWork(context)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        String poiId = searchAddress.getPoi_id();
        if (poiId == null || poiId.length() == 0) {
            routeToAddress(context, searchAddress, from, saveToHistory);
        } else {
            // The searching dialog appears when the subscriber requests data and is dismissed
            // first thing in the result callback. A null result wrapper leaves nothing more to do.
            MirrorBaseModel.searchPoiItemById(context, searchAddress)
                    .doOnRequest(s -> SytarenDialogUtil.show(context.getString(R.string.searching)))
                    .subscribe(rxJavaNonNull -> {
                        SytarenDialogUtil.dismiss();
                        PoiItemSearchResult poiItemSearchResult = rxJavaNonNull.get();
                        if (poiItemSearchResult != null) {
                            int result = poiItemSearchResult.getCode();
                            if (result == 1000) {
                                PoiItem poiItem = poiItemSearchResult.getPoiItem();
                                if (poiItem == null) {
                                    CToast.show(R.string.search_result_null);
                                } else {
                                    routeToAddress(context, SearchResultUtil.convert(poiItem), from, saveToHistory);
                                }
                            } else {
                                // Any code other than 1000 goes to toastSearchResult with an empty
                                // extra text.
                                toastSearchResult(context, result, "");
                            }
                        }
                    });
        }
    }

    /**
     * Runs the input-tip search for nearby and shows every returned address in scene 4, with
     * nearby's name as the keyword.
     */
    public void searchPoiByKeyWord(Context context, SearchAddress nearby, int from, boolean saveToHistory) {
        BaseSearchModel.getInputTips(context, nearby)
                .doOnRequest(s -> SytarenDialogUtil.show(context.getString(R.string.searching)))
                .map(searchAddressRXJavaResult -> searchAddressRXJavaResult)
                .onErrorReturn(throwable -> null)
                .subscribe(searchAddressRXJavaResult -> {
                    // Both this callback and the error callback dismiss the dialog, so it closes
                    // whichever way the search ends.
                    SytarenDialogUtil.dismiss();
                    if (searchAddressRXJavaResult == null) {
                        return;
                    }
                    int result = searchAddressRXJavaResult.getCode();
                    if (searchAddressRXJavaResult.getCode() == 1000) {
                        List<SearchAddress> searchAddresses = searchAddressRXJavaResult.getAddresses();
                        if (searchAddresses == null || searchAddresses.isEmpty()) {
                            CToast.show(R.string.search_result_null);
                        } else {
                            // The entry is added to history only once the search has returned
                            // addresses, so a keyword with no hits is not recorded.
                            if (saveToHistory) {
                                UserHistoryDao.get().addHistory(context, nearby);
                            }
                            SearchResultDriverData searchData = new SearchResultDriverData();
                            searchData.setKeyWord(nearby.getName());
                            searchData.setPoiItems(searchAddresses);
                            if (mDriver.getDriverData() != null) {
                                mDriver.getDriverData().setFrom(from);
                                mDriver.getDriverData().setSearchResultDriverData(searchData);
                                mDriver.replaceDriver(4, mDriver.getDriverData());
                            }
                        }
                    } else {
                        toastSearchResult(context, result, "");
                    }
                }, throwable -> SytarenDialogUtil.dismiss());
    }

    /**
     * Needs a current location from LocationProviderProxy; without one, a toast is shown instead
     * of a route.
     */
    private void routeToAddress(Context context, SearchAddress searchAddress, int from, boolean saveToHistory) {
        LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
        if (locationInfo == null) {
            CToast.show(R.string.current_location_has_failure);
        } else {
            // The nearby check measures to getNaviPoint, while the route end below is
            // getExitNaviPoint. A distance of 150 gives the nearby toast and no route, and 350
            // goes on to route selection, since only values above 200 pass.
            float distance = MapUtil.calculateTowPointDistance(locationInfo.naviPoint, searchAddress.getNaviPoint());
            if (distance <= 200) {
                CToast.show(R.string.destination_is_nearby);
            } else {
                RouteSelectDriverData routeSelectData = new RouteSelectDriverData();
                routeSelectData.setStart(locationInfo.naviPoint);
                routeSelectData.setEnd(searchAddress.getExitNaviPoint());
                routeSelectData.setAddress(searchAddress.getName());
                if (mDriver.getDriverData() != null) {
                    mDriver.getDriverData().setFrom(from);
                    mDriver.getDriverData().setRouteSelectDriverData(routeSelectData);
                    // 5: route selection scene
                    mDriver.replaceDriver(5, mDriver.getDriverData());
                }
                // History is saved only when the distance check has passed, even if the driver
                // data was missing and no scene switch happened.
                if (saveToHistory) {
                    Observable.just(UserHistoryDao.get().addHistory(context, searchAddress))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                }
            }
        }
    }
}
