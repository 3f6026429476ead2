/*
 * Runs the favorites page on the map. It creates a FavoriteDriverView, loads the saved addresses
 * when it is attached, keeps them in the favorites list sorted by stickComparator, and answers the
 * view's actions. Clicking an item resolves the address, fetching the POI by id when one is
 * stored. If the current location is known and the target is more than 200 m away, it builds a
 * RouteSelectDriverData and asks the map view to replace this driver. Rename, pin and delete are
 * saved through BaseSearchModel and the view is redrawn from favorites afterwards. The view is
 * added to the map parent in addSelfToMapView and removed in onRemove.
 */
package net.fennora.sytaren.navi.driver;

import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.PoiItem;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.bean.PoiItemSearchResult;
import net.fennora.sytaren.navi.driver.bean.RouteSelectDriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.view.FavoriteDriverView;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;

public class FavoriteDriver extends BaseMapDriver implements OnThemeChangedListener {

    private FavoriteDriverView view;
    // Pinned entries first (newest pin first), then the rest by time, newest first
    public static Comparator<SearchAddress> stickComparator = new Comparator<SearchAddress>() {
        @Override
        public int compare(SearchAddress o1, SearchAddress o2) {
            int o1IsStick = o1.getIsStick();
            int o2IsStick = o2.getIsStick();
            // Only isStick values 0 and 1 are handled. Any other value reaches the final return 0
            // and compares as equal to everything.
            if (o1IsStick == 0) {
                if (o2IsStick == 0) {
                    long o1Time = o1.getTime();
                    long o2Time = o2.getTime();
                    return o2Time > o1Time ? 1 : -1;
                } else if (o2IsStick == 1) {
                    return 1;
                }
            } else if (o1IsStick == 1) {
                if (o2IsStick == 0) {
                    return -1;
                } else if (o2IsStick == 1) {
                    long o1StickTime = o1.getStickTime();
                    long o2StickTime = o2.getStickTime();
                    // Two pinned entries with stick times 5 and 9: o2StickTime is greater, so the
                    // result is 1 and the entry pinned at 9 sorts ahead.
                    return o2StickTime > o1StickTime ? 1 : -1;
                }
            }
            return 0;
        }
    };
    /**
     * Stays null until the getFavorites subscriber in addSelfToMapView runs. The rename and pin
     * handlers look entries up by the index the view reports, so they assume this list is in the
     * same order as the rows on screen.
     */
    private List<SearchAddress> favorites;

    public FavoriteDriver(NewMapView mapView) { // 收藏夹管理

        // createView has to run before bindActionListener, because binding reads the view field
        // that createView sets.
        super(mapView);
        createView();
        bindActionListener();
    }

    private FavoriteDriverView.OnActionListener actionListener = new FavoriteDriverView.OnActionListener() {
        @Override
        public void onLoadingMore() {

        }

        @Override
        public void onAddClick() {

            // Nothing happens unless the base driver holds a DriverData. When it does, the data is
            // tagged and handed to the map view to switch drivers.
            DriverData mapDriverData = mDriverData;
            if (mapDriverData != null) {
                mapDriverData.setOrderId(7);
                mapDriverData.setFrom(8);
                mMapView.replaceDriver(3, mDriverData);
            }

        }

        @Override
        public void onBackClick() {
            onLeftDown(true);
        }

        @Override
        public void onFavoriteItemClick(boolean isEC, SearchAddress searchAddress) {

            if (searchAddress != null) {

                String poiId = searchAddress.getPoi_id();
                // With no stored POI id, the saved coordinates are used directly. Otherwise a
                // fresh POI is fetched by id before routing.
                if (poiId == null || poiId.length() == 0) {
                    startRouteSelect(searchAddress, isEC);
                } else {
                    MirrorBaseModel
                            .searchPoiItemById(mContext, searchAddress)
                            .doOnRequest(count -> SytarenDialogUtil.show(mContext.getString(R.string.searching)))
                            .subscribe(holder -> {
                                // The searching dialog is opened in doOnRequest when the
                                // subscription starts, and it is closed here as soon as any result
                                // arrives.
                                SytarenDialogUtil.dismiss();

                                PoiItemSearchResult poiItemSearchResult = holder.get();

                                // If the holder is empty, nothing is shown beyond closing the
                                // dialog.
                                if (poiItemSearchResult != null) {

                                    int code = poiItemSearchResult.getCode();
                                    // Only code 1000 reaches the POI. Every other code is turned
                                    // into a toast by toastSearchResult, with an empty keyword.
                                    if (code == 1000) {
                                        PoiItem poiItem = poiItemSearchResult.getPoiItem();
                                        if (poiItem == null) {
                                            CToast.show(R.string.search_result_null);
                                        } else {
                                            startRouteSelect(SearchResultUtil.convert(poiItem), isEC);
                                        }
                                    } else {
                                        BaseSearchModel.toastSearchResult(mContext, code, "");
                                    }
                                }

                            });

                }

            }

        }

        private void startRouteSelect(SearchAddress searchAddress, boolean isEC) {
            LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
            // Routing needs a current location as the start point. Without one, only a toast is
            // shown.
            if (locationInfo == null) {
                CToast.show(R.string.current_location_has_failure);
            } else {
                if (isEC) {
                    onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_FAVORITE_CLICK_ITEM_F.toString());
                }
                com.amap.api.navi.model.NaviLatLng starPoint = locationInfo.naviPoint;
                NaviLatLng endPoint = searchAddress.getExitNaviPoint();
                float des = MapUtil.calculateTowPointDistance(starPoint, endPoint);
                // Example: a favorite 150 m away gets the nearby toast, and one 350 m away opens
                // route selection.
                if (des <= 200) {
                    CToast.show(R.string.destination_is_nearby);
                } else {
                    // The runnable is built and then run at once on the calling thread, so route
                    // selection starts synchronously.
                    Runnable runnable = () -> {

                        RouteSelectDriverData selectDriverData = new RouteSelectDriverData();
                        selectDriverData.setStart(starPoint);
                        selectDriverData.setEnd(endPoint);
                        selectDriverData.setAddress(searchAddress.getName());
                        selectDriverData.setFavorite(searchAddress);
                        DriverData mapDriverData = mDriverData;
                        if (mapDriverData != null) {
                            mapDriverData.setRouteSelectDriverData(selectDriverData);
                            mapDriverData.setFrom(8);
                            mMapView.replaceDriver(5, mDriverData);
                        }
                    };
                    runnable.run();
                }
            }
        }

        @Override
        public void onFavoriteRenameClick(SearchAddress searchAddress, int index) {
            // The local entry is renamed before the database write. Because onErrorReturn maps a
            // failure to 0, the consumer still runs and the view shows the new name even if the
            // save failed.
            favorites.get(index).setNew_name(searchAddress.getNew_name());
            BaseSearchModel.updateFavorite(mContext, searchAddress)
                    .onErrorReturn(throwable -> 0)
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) {
                            view.notify(favorites);
                        }
                    });
        }

        @Override
        public void onFavoriteShowRenameView(SearchAddress searchAddress, int index) {
            view.showFavoriteRenameDialog(searchAddress, index);
        }

        @Override
        public void onFavoriteDeleteClick(SearchAddress searchAddress) {
            // The entry leaves the in-memory list only inside the consumer, after the removal
            // finishes or fails. The removal matches the entry by List.remove's equals check.
            BaseSearchModel.removeFavorite(mContext, searchAddress)
                    .onErrorReturn(new Function<Throwable, Integer>() {
                        @Override
                        public Integer apply(Throwable throwable) {
                            return 0;
                        }
                    })
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) {
                            favorites.remove(searchAddress);
                            view.notify(favorites);
                        }
                    });
        }

        @Override
        public void onBroadcastText(String text) {
            VoiceBridge.getImpl().ttsDirection(text);
        }

        @Override
        public void onFavoriteStickClick(SearchAddress searchAddress, boolean enableAction, int index) {

            // The pin flag and pin time are copied into the local entry first, so the re-sort
            // after saving sees them.
            favorites.get(index).setIsStick(searchAddress.getIsStick());
            favorites.get(index).setStickTime(searchAddress.getStickTime());
            BaseSearchModel
                    .updateFavorite(mContext, searchAddress)
                    .onErrorReturn(throwable -> 0)
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) {
                            // Re-sorting moves entries: pinning an unpinned item puts it ahead of
                            // all unpinned ones. The indices the view later reports must come from
                            // the list passed to notify.
                            Collections.sort(favorites, stickComparator);
                            view.notify(favorites);
                        }
                    });
        }

        @Override
        public void onCenter(boolean ec) {
            // The ec flag is ignored, and the map's home action is called with 0.
            mMapView.onLeftMenuHomeClick(0);
        }

        @Override
        public void onLeftDown(boolean longClick) {
            // Both a left press and the back button end up here and leave the page.
            exit();
        }

        @Override
        public void onLeftUp(boolean longClick) {}

        @Override
        public void onRightDown(boolean longClick) {}

        @Override
        public void onRightUp(boolean longClick) {}

    };

    private void bindActionListener() {
        view.setActionListener(actionListener);
    }

    private void createView() {
        view = new FavoriteDriverView(mContext);
    }

    @Override
    public void addSelfToMapView(DriverData mapDriverData) {
        super.addSelfToMapView(mapDriverData);
        mMapView.getMapViewParent().addView(view);
        // Loading is asynchronous, so the view is filled only when the list arrives, after the
        // view is already attached.
        BaseSearchModel.getFavorites(mContext).subscribe(addressList -> {
            favorites = addressList.get();
            Collections.sort(favorites, stickComparator);
            view.onAddToMap(addressList.get());
        });
    }

    @Override
    public void onEasyConnect(boolean connected) {
        view.onEasyConnected(connected);
    }

    @Override
    public void onRemove() {
        // The view gets its own onRemove before it is detached from the map parent.
        super.onRemove();
        view.onRemove();
        mMapView.getMapViewParent().removeView(view);
    }

    @Override
    public Page page() {
        return Page.MAP_FAVORITE;
    }

    @Override
    public int type() {
        return 8;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The base driver handles the theme first, then the view is restyled.
        super.onThemeChanged(theme);
        view.onThemeChanged(theme);
    }
}
