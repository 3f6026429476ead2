/*
 * Drives a navigation card through INaviCardUI, held by a WeakReference that is checked for null
 * before each use. create() registers a NaviDataManager callback and builds the location helper
 * before startLocating runs, so it must come before resume(); destroy() unregisters the callback.
 * Navigation start and finish switch the card between the guidance and default states, and info
 * updates fill the turn fields. A nearby search for gas stations or car parks runs
 * NearbyDriverModel on an IO thread and handles the result on the main thread. During active
 * navigation the search instead stops navigation with a category tag, and onNavigationComplete
 * runs the search when the completed navigation carries one of those two tags.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.driver.bean.NearbyBean;
import net.fennora.sytaren.navi.driver.model.BaseSearchDriverModel;
import net.fennora.sytaren.navi.driver.model.NearbyDriverModel;
import net.fennora.sytaren.navi.helper.LbsLocationHelper;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.manager.MapEventManager;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.system.fragment.CommonInformationSettingFragment;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class NaviCardPresenter {
    private WeakReference<INaviCardUI> uiRef;
    private Context appContext;
    private LbsLocationHelper locationHelper;
    /**
     * A successful fix only switches the card to the default state; the location itself is not
     * used here.
     */
    private LbsLocationHelper.Callback locationCallback = new LbsLocationHelper.Callback() {
        @Override
        public void onLbsLocationSuccess(LocationInfo locationInfo) {
            showDefaultUi();
        }
    };
    private NavigationDataCallback navigationCallback = new NavigationDataCallback() {
        @Override
        public void onNavigationStart(NavigationPathData navigationPathData) {
            super.onNavigationStart(navigationPathData);
            showNaviUi();
        }

        @Override
        public void onNaviInfoUpdate(NavigationPathData navigationPathData, AMapNaviLocation location, NavigationInfo info) {
            INaviCardUI ui = uiRef.get();
            if (ui == null) {
                return;
            }
            Context context = appContext;
            if (context != null) {
                String distance = MapUtil.getFormatDistance(context, info.getCurStepRetainDistance());
                if (distance != null && distance.length() > 0) {
                    ui.setNextCrossDistance(distance.replace("/", ""));
                }
                Bitmap crossIcon = info.getRoadCrossIcon(context);
                if (crossIcon != null) {
                    ui.setNextCrossIcon(crossIcon);
                }
                String name = info.getNextRoadName();
                if (name != null && name.length() > 0) {
                    ui.setNextRoadName(name);
                }
            }
        }

        @Override
        public void onNavigationFinish(AgainNavigationData againData) {
            super.onNavigationFinish(againData);
            showDefaultUi();
        }

        // Gas-station and car-park tags start a nearby search with a 35000-metre radius; any other
        // tag is handed to MapEventManager to navigate again with the stored order, start, end and
        // address.
        @Override
        public void onNavigationComplete(NavigationCompleteData completeData) {
            super.onNavigationComplete(completeData);
            if (completeData != null) {
                AgainNavigationData againData = completeData.getAgainNaviData();
                if (againData != null) {
                    String classFrom = againData.getClassFrom();
                    // The tags are compared without regard to case.
                    if ("ECP_APP_PAGE_NAVI_GAS_STATION".equalsIgnoreCase(classFrom)
                            || "ECP_APP_PAGE_NAVI_CAR_PARK".equalsIgnoreCase(classFrom)) {//加油站&停车场
                        Context context = appContext;
                        if (context != null) {
                            Resources resources = context.getResources();
                            NearbyBean bean;
                            if ("ECP_APP_PAGE_NAVI_GAS_STATION".equalsIgnoreCase(againData.getClassFrom())) {
                                bean = new NearbyBean(R.drawable.driver_nearby_item_gas_station,
                                        resources.getString(R.string.gas_station), 35000, 1);
                            } else {
                                bean = new NearbyBean(R.drawable.driver_nearby_item_park,
                                        resources.getString(R.string.park), 35000, 1);
                            }
                            queryNearby(bean);
                        }
                    } else {
                        MapEventManager.get().onAgainNavigation(againData.getOrder_id(),
                                againData.getStart(), againData.getEnd(), againData.getAddress(),
                                againData.getClassFrom());
                    }
                }
            }
        }
    };

    public NaviCardPresenter(Context context, INaviCardUI ui) {
        this.appContext = context;
        this.uiRef = new WeakReference<>(ui);
    }

    /**
     * Registration and the helper must exist before startLocating, whose no-fix branch calls
     * locationHelper.
     */
    public void create() {
        NaviDataManager.get().registerDataCallback(navigationCallback);
        locationHelper = new LbsLocationHelper(appContext);
        startLocating();
    }

    /**
     * Requires create() to have run first, because locationHelper is built there.
     */
    public void resume() {
        startLocating();
    }

    public void destroy() {
        NaviDataManager.get().unRegisterDataCallback(navigationCallback);
    }

    public void topClick() {
        MapSwitchManager.get().toMap();
    }

    public void homeClick() {
        navigateToSavedDestination(0);
    }

    public void companyClick() {
        navigateToSavedDestination(1);
    }

    /**
     * The home and company long clicks both open the same settings fragment.
     */
    public void companyLongClick() {
        ActivityBridge.getImpl().addFragment(new CommonInformationSettingFragment());
    }

    public void homeLongClick() {
        ActivityBridge.getImpl().addFragment(new CommonInformationSettingFragment());
    }

    private void startLocating() {
        // While navigating, the guidance state is shown and a refresh is requested so the fields
        // fill without waiting for the next update. Otherwise the default state is shown, and a
        // cached location either drives the callback directly or a new fix is requested.
        if (NaviDataManager.isOnNavigation()) {
            INaviCardUI ui = uiRef.get();
            if (ui != null) {
                ui.showNavi();
            }
            NaviDataManager.get().refreshNavigationData();
        } else {
            showDefaultUi();
            LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
            if (info == null) {
                L.p("NaviCardPresenter", "首次未定位成功");
                locationHelper.startLbsLocation(locationCallback);
            } else {
                L.p("NaviCardPresenter", "首次定位成功:" + info);
                locationCallback.onLbsLocationSuccess(info);
            }
        }
    }

    /**
     * Does nothing during navigation or without a context. A saved destination with a location
     * opens route selection from the current position, a missing current position shows a toast,
     * and no saved destination calls toMap(2, index).
     */
    private void navigateToSavedDestination(int index) {
        if (NaviDataManager.isOnNavigation()) {
            return;
        }
        Context context = appContext;
        if (context == null) {
            return;
        }

        Destination destination = UserDestinationsDao.get().queryItem(context, index);
        if (destination != null && destination.getLocation() != null) {
            NaviLatLng endLatLng = destination.getLocation();
            if (endLatLng != null) {
                LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
                if (info == null) {
                    CToast.show(R.string.current_location_has_failure);
                    return;
                }
                MapSwitchManager.get().toMapRouteSelect(index,
                        info.latitude, info.longitude, endLatLng.getLatitude(), endLatLng.getLongitude(), "", "HOME_CARD");
            }
        } else {
            MapSwitchManager.get().toMap(2, index);
        }
    }

    /**
     * Unlike stopClick, this stops only when navigation is active and reports whether it did.
     */
    public boolean onBackPressed() {
        if (NaviDataManager.isOnNavigation()) {
            NaviDataManager.get().stopNavigation(NavigationPage.HOME_WIDGET, NavigationStopType.CLICK);
            return true;
        }
        return false;
    }

    /**
     * Calls stopNavigation with no navigation-state check.
     */
    public void stopClick() {
        NaviDataManager.get().stopNavigation(NavigationPage.HOME_WIDGET, NavigationStopType.CLICK);
    }

    private void showNaviUi() {
        INaviCardUI ui = uiRef.get();
        if (ui != null) {
            ui.showNavi();
        }
    }

    private void showDefaultUi() {
        INaviCardUI ui = uiRef.get();
        if (ui != null) {
            ui.showDefault();
        }
    }

    /**
     * Index 8 means gas stations and any other value means car parks; for example, index 8 while
     * not navigating queries gas stations within 35000 m. When offline, only a toast is shown.
     */
    public void searchNearby(int index) {
        Context context = appContext;
        if (context == null) {
            return;
        }
        if (NetUtils.isOpenNetWork(context)) {
            if (NaviDataManager.isOnNavigation()) {
                AgainNavigationData data = new AgainNavigationData();
                if (index == 8) {
                    data.setClassFrom("ECP_APP_PAGE_NAVI_GAS_STATION");
                } else {
                    data.setClassFrom("ECP_APP_PAGE_NAVI_CAR_PARK");
                }
                // The category tag travels with the stop request, and onNavigationComplete reads
                // it to start the search.
                NaviDataManager.get().stopNavigation(NavigationPage.HOME_WIDGET, NavigationStopType.CLICK, data);
            } else {
                NearbyBean bean;
                if (index == 8) {
                    bean = new NearbyBean(R.drawable.driver_nearby_item_gas_station,
                            appContext.getString(R.string.gas_station), 35000, 1);
                } else {
                    bean = new NearbyBean(R.drawable.driver_nearby_item_park,
                            appContext.getString(R.string.park), 35000, 1);
                }
                queryNearby(bean);
            }
        } else {
            CToast.show(R.string.stander_network_avoid);
        }
    }

    private void queryNearby(NearbyBean nearbyBean) {
        Context context = appContext;
        if (context == null) {
            return;
        }
        // The query runs on an IO scheduler and the result is handled on the main thread, where
        // the map and toasts are touched.
        NearbyDriverModel.getNearbyByPoiName(context, nearbyBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    int resultCode = result.getCode();
                    // Only code 1000 is handled as success; every other code goes to
                    // toastSearchResult.
                    if (resultCode == 1000) {
                        List list = result.getAddresses();
                        if (list != null && list.size() > 0) {
                            // The results are copied into an ArrayList before being passed to
                            // toMapSearchResult.
                            ArrayList addressList = new ArrayList<>(list);
                            MapSwitchManager.get().toMapSearchResult(nearbyBean.getName(), addressList);
                        } else {
                            // The radius is shown in whole kilometres by integer division, so
                            // 35000 becomes "35" and 1500 would become "1".
                            CToast.show(String.format(appContext.getString(R.string.no_search_nearby),
                                    Integer.toString(nearbyBean.getRadiusInMeters() / 1000), nearbyBean.getName()));
                        }
                    } else {
                        BaseSearchDriverModel.toastSearchResult(appContext, resultCode, nearbyBean.getName());
                    }
                });
    }
}
