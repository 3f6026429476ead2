/*
 * Central entry point that voice commands and other callers use to act on the map and navigation
 * without knowing which screen is showing. Each command is first offered to the current
 * presentation (mirrored screen) where one exists, then to the top layer on the LayerManager
 * stack, with casts choosing the matching layer type. Destination and nearby searches use the
 * Baidu model when the engine reports Baidu, and otherwise the current location, saved home and
 * company entries, favorites and then an online search through the speech model. init must run
 * before any method that uses the stored context or the speech model.
 */
package net.fennora.sytaren.navi.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.baidumap.layer.GroupMapLayer;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.entity.MotoPathStrategy;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.inter.NaviActionListener;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.helper.model.BaiduMapModel;
import net.fennora.sytaren.navi.helper.model.SpeechModel;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorMapDriver;
import net.fennora.sytaren.navi.layer.MirrorMapDriverManager;
import net.fennora.sytaren.navi.layer.MirrorNaviSettingLayer;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.speech.CMDNAVI;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.navi.speech.SlaverNavi;
import net.fennora.sytaren.navi.speech.helper.MapHelper;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.inter.ITxzController;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.RxJavaNonNull;

public class MapEventManager {
    /**
     * Lazily created single instance shared by all callers; get() fills it under the class lock.
     */
    private static MapEventManager instance;

    /**
     * Application context kept for database and search calls; it stays null until init runs, and
     * the home and company checks report false in that case.
     */
    private Context context;

    /**
     * Performs the search and lookup calls for the non-Baidu path; created by init, so methods
     * using it need init to have run.
     */
    private SpeechModel speechModel;
    /**
     * Only created when the bridge enables Baidu, so it stays null otherwise.
     */
    private BaiduMapModel baiduMapModel;

    private MapEventManager() {
    }

    /**
     * The null check is repeated inside the lock so two threads racing on first use still create
     * only one instance.
     */
    public static MapEventManager get() {
        if (instance == null) {
            synchronized (MapEventManager.class) {
                if (instance == null)
                    instance = new MapEventManager();
            }
        }
        return instance;
    }

    /**
     * Must be called once before the speech search methods, because they use context and
     * speechModel directly.
     */
    public void init(Context context) {
        // The application context is stored rather than the passed one, so a caller Activity is
        // not held by this long-lived singleton.
        this.context = context.getApplicationContext();
        speechModel = new SpeechModel();
        // Without Baidu enabled baiduMapModel stays null, so the Baidu branches below are only
        // reached when the engine is Baidu.
        if (NaviBridge.getImpl().enableBaidu()) {
            baiduMapModel = new BaiduMapModel();
        }
    }

    //家/公司导航是否已设置
    public boolean isHomeAddressExist() {
        // Home counts as set only when a context exists and the DAO returns a non-null home
        // location.
        return context != null && UserDestinationsDao.get().getHomeLocation(context) != null;
    }

    public boolean isCompanyAddressExist() {
        return context != null && UserDestinationsDao.get().getCompanyLocation(context) != null;
    }

    //获取地图缩放级别
    public float getMapLevel() {
        // Both layers are looked up by tag anywhere in the stack, not just on top.
        Layer naviLayer = LayerManager.get().findLayerByTag("NaviLayer");
        Layer aMapLayer = LayerManager.get().findLayerByTag("AMapLayer");

        // NaviLayer wins when both exist, so during guidance its zoom level is reported instead of
        // the plain map's.
        if (naviLayer instanceof NaviLayer)
            return ((NaviLayer) naviLayer).getMapLevel();

        if (aMapLayer instanceof AMapLayer)
            return ((AMapLayer) aMapLayer).getMapLevel();

        // Sentinel for no map layer; callers comparing zoom levels get -1 in that case.
        return -1f;
    }

    public boolean isMapSmallest() {
        AMap aMap = getTopMap();
        // The level is floored before comparing, so a level of 3.7 with a minimum zoom of 3 counts
        // as smallest; with no top map the answer is false.
        return aMap != null && Math.floor(get().getMapLevel()) <= aMap.getMinZoomLevel();
    }

    public boolean isMapLargest() {
        AMap aMap = getTopMap();
        return aMap != null && Math.floor(get().getMapLevel()) >= aMap.getMaxZoomLevel();
    }

    //当前地图实时路况开关状态
    public boolean getCurrentMapTraffic(Context context) {
        // With no context to read settings the traffic layer is reported as on.
        if (context == null) return true;
        // Navigation and browsing keep separate traffic switches, so the active one depends on
        // whether guidance is running.
        if (NaviDataManager.isOnNavigation()) {
            return SettingsDao.getInstance(context).queryCurrentNaviTraffic(context);
        }
        return SettingsDao.getInstance(context).queryCurrentTraffic(context);
    }


    public void backHomeOrGoCompanyBySpeech(String requestId, String type, NaviActionListener listener) {
        // Resolves the saved home or company point asynchronously; a missing point reports failure
        // code -4 to the listener.
        speechModel.getCommonDestinationByType(context, type)
                .subscribe(rxJavaNonNull -> {
                    LatLng location = rxJavaNonNull.get();
                    if (location == null) {
                        listener.naviFail(requestId, -4);
                    } else {
                        double[] latLngArr = new double[]{location.latitude, location.longitude};
                        int strategy = 0;
                        // Any type other than "home" is treated as company, giving strategy 1; for
                        // example type "company" yields strategy 1 and the latitude and longitude
                        // array.
                        if (!"home".equals(type)) {
                            //公司
                            strategy = 1;
                        }
                        listener.naviSuccessAction(requestId, strategy, "", latLngArr);
                    }
                });
    }

    //根据关键字获取搜索目的地的建议
    public List<NaviSpeechItem> getDestinationBySpeech(String speechName) {
        // Baidu engine delegates the whole lookup, skipping the local home, company and favorite
        // handling below.
        if (MapEngineController.get().isPreMapTypeBd()) {
            return baiduMapModel.getDestinationBySpeech(speechName);
        }

        // Without a current location the method returns null, which callers treat as no result
        // rather than an empty list.
        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
        if (info != null) {
            // If the voice session has already ended, null is returned so no search is run for a
            // dead dialog.
            if (!VoicePresenter.getPresenter().isAlive()) return null;
            List<NaviSpeechItem> list = new ArrayList<>();
            //home
            if ("家".equalsIgnoreCase(speechName)) {
                // Home is stored at index 0 of the user destinations; an entry with no location
                // yields an empty list, not null.
                Destination destination = UserDestinationsDao.get().queryItem(context, 0);
                if (destination != null && destination.getLocation() != null) {
                    NaviSpeechItem item = new NaviSpeechItem();
                    item.setLat(destination.getLocation().getLatitude());
                    item.setLng(destination.getLocation().getLongitude());
                    item.setTitle(destination.getDest_address());
                    list.add(item);
                }
                return list;
            }
            //company
            else if ("公司".equalsIgnoreCase(speechName)) {
                // Company is stored at index 1, handled the same way as home.
                Destination destination = UserDestinationsDao.get().queryItem(context, 1);
                if (destination != null && destination.getLocation() != null) {
                    NaviSpeechItem item = new NaviSpeechItem();
                    item.setLat(destination.getLocation().getLatitude());
                    item.setLng(destination.getLocation().getLongitude());
                    item.setTitle(destination.getDest_address());
                    list.add(item);
                }
                return list;
            }
            //either end point
            else if ("目的地".equalsIgnoreCase(speechName) || "终点".equalsIgnoreCase(speechName)) {
                // A spoken "destination" or "end point" resolves to the end of the current route;
                // its title is left unset.
                LatLng pathEndPoint = NaviDataManager.get().getPathEndPoint();
                if (pathEndPoint != null) {
                    NaviSpeechItem item = new NaviSpeechItem();
                    item.setLat(pathEndPoint.latitude);
                    item.setLng(pathEndPoint.longitude);
                    list.add(item);
                }
                return list;
            }

            //从收藏夹中找地点
            List<NaviSpeechItem> favorList = speechModel.getDestinationByKeyWordSyncFromFavorite(context, speechName, info.point);
            if (favorList.size() > 0) {
                return favorList;
            }

            //接口获取地点
            List<NaviSpeechItem> resultList = speechModel.getDestinationByKeyWordSync(context, speechName, info.point);
            // The voice session is checked again after the blocking search, because it may have
            // ended while waiting.
            if (!VoicePresenter.getPresenter().isAlive()) return null;
            return resultList;
        }
        return null;
    }

    //根据名称搜索并回传指定目的地（终点）详情
    public void getNearbyByPoiSpeech(String requestId, String poiName, int dis, NaviActionListener listener) {
        // No location reports code -2 before any search starts.
        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
        if (info == null) {
            listener.naviFail(requestId, -2);
            return;
        }

        // An error is turned into a fresh wrapper so the subscriber, not an error handler,
        // receives it; whenever the wrapped list is null the listener gets code -1.
        speechModel.getNearbyByPoiName(context, poiName, info.point, dis)
                .onErrorReturn(throwable -> new RxJavaNonNull<>())
                .subscribe(rxJavaNonNull -> {
                    List<Map<String, String>> list = rxJavaNonNull.get();
                    if (list == null) {
                        listener.naviFail(requestId, -1);
                    } else {
                        listener.naviSuccess(requestId, list);
                    }
                });
    }

    public List<NaviSpeechItem> getNearbyByPoiSpeech(String poiName, String keyword, int dis) {
        if (MapEngineController.get().isPreMapTypeBd()) {
            return baiduMapModel.getNearbyByPoiSpeech(poiName, keyword, dis);
        }
        // The spoken place name is resolved first so the nearby search can be centred on it
        // instead of on the car.
        List<NaviSpeechItem> destinationBySpeech = getDestinationBySpeech(poiName);
        LatLng searchPoint;
        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
        if (info == null) {
            return null;
        }

        if (destinationBySpeech != null && destinationBySpeech.size() != 0) {
            // Results are sorted before taking the first, so the search centre is the best ranked
            // match after sorting.
            SlaverNavi.sortItems(destinationBySpeech);
            searchPoint = new LatLng(destinationBySpeech.get(0).getLat(), destinationBySpeech.get(0).getLng());
        } else {
            // When the name resolved to nothing, the search falls back to being centred on the
            // current location.
            searchPoint = info.point;
        }
        if (!VoicePresenter.getPresenter().isAlive()) return null;
        // Both the search centre and the current location are passed, so distances can be measured
        // from the car even when searching near another place.
        return speechModel.getNearbyByPoiNameSyn(context, keyword, searchPoint, info.point, dis);
    }

    //在目的地附近搜索poi
    public List<NaviSpeechItem> getNearbyByAddress(String poiName, String keyword, int dis) {
        if (MapEngineController.get().isPreMapTypeBd()) {
            return baiduMapModel.getNearbyByAddress(poiName, keyword, dis);
        }
        // Same resolution as the POI variant, but the first item is used unsorted and its area
        // code narrows the search.
        List<NaviSpeechItem> items = getDestinationBySpeech(poiName);
        String adCode = null;
        LatLng searchPoint;
        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
        if (info == null) {
            return null;
        }
        if (items == null || items.size() == 0) {
            // No match leaves adCode null and searches around the car.
            searchPoint = info.point;

        } else {
            NaviSpeechItem item = items.get(0);
            // A null first element aborts with null instead of searching around the car.
            if (item == null) {
                L.e("MapEventManager", "getNearbyByAddress item == null");
                return null;
            }
            searchPoint = new LatLng(item.getLat(), item.getLng());
            adCode = item.getAdCode();
            L.d("MapEventManager", "getNearbyByAddress item = " + item);
        }

        if (!VoicePresenter.getPresenter().isAlive()) return null;
        return speechModel.getNearbyByAddress(context, keyword, adCode, searchPoint, info.point, dis);
    }

    //导航过程中重新规划路径
    public void onSpeechFinishRoutePlan(int order_id, double[] start, double[] end, String address, String classFrom) {
        // Each array must be exactly [latitude, longitude]; for example start {31.2, 121.4}
        // becomes NaviLatLng(31.2, 121.4), while a null or wrong-length array is ignored without
        // feedback.
        if (start == null || end == null || start.length != 2 || end.length != 2) {
            return;
        }
        NaviLatLng naviStart = new NaviLatLng(start[0], start[1]);
        NaviLatLng naviEnd = new NaviLatLng(end[0], end[1]);
        stopOrAgainNavigate(order_id, naviStart, naviEnd, address, classFrom);
    }

    //导航过程中重新规划路径
    public void onSpeechFinishRoutePlan(int order_id, double latitude, double longitude, String address, String classFrom) {
        NaviLatLng start;
        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
        // The start is always the current location; without one a toast is shown and nothing is
        // planned.
        if (info == null) {
            CToast.show(R.string.current_location_has_failure);
            return;
        } else {
            start = info.naviPoint;
        }

        // A zero latitude or longitude is taken as no target and dropped silently; the location
        // check above runs first, so a missing location still shows its toast.
        if (latitude == 0 || longitude == 0) return;
        NaviLatLng naviEnd = new NaviLatLng(latitude, longitude);
        stopOrAgainNavigate(order_id, start, naviEnd, address, classFrom);
    }

    //退出车队
    public void exitRoom() {
        MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
        if (presentation instanceof MVWListener) {
            // The presentation's result is only logged here; the top layer below receives the same
            // command either way.
            if (((MVWListener) presentation).mvwSuccess("离开群", null)) {
                L.d("MapEventManager", "dispatch by presentation = " + presentation);
            }
        }

        // Speech overlay layers are skipped so the command reaches the map or group layer under
        // them.
        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        if (topLayer instanceof AMapLayer) {
            ((AMapLayer) topLayer).mvwSuccess("离开群", null);

        } else if (topLayer instanceof GroupMapLayer) {
            ((GroupMapLayer) topLayer).mvwSuccess("离开群", null);
        }
    }

    //预览群友
    public void seeAll() {
        MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
        if (presentation instanceof MVWListener) {
            if (((MVWListener) presentation).mvwSuccess("预览群友", null)) {
                L.d("MapEventManager", "dispatch by presentation = " + presentation);
            }
        }

        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        if (topLayer instanceof AMapLayer) {
            ((AMapLayer) topLayer).mvwSuccess("预览群友", null);

        } else if (topLayer instanceof GroupMapLayer) {
            ((GroupMapLayer) topLayer).mvwSuccess("预览群友", null);
        }
    }

    //退出预览
    public void exitSeeAll() {
        MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
        if (presentation instanceof MVWListener) {
            if (((MVWListener) presentation).mvwSuccess("退出预览群友", null)) {
                L.d("MapEventManager", "dispatch by presentation = " + presentation);
            }
        }

        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        if (topLayer instanceof AMapLayer) {
            ((AMapLayer) topLayer).mvwSuccess("退出预览群友", null);

        } else if (topLayer instanceof GroupMapLayer) {
            ((GroupMapLayer) topLayer).mvwSuccess("退出预览群友", null);
        }
    }

    private void stopOrAgainNavigate(int order_id, NaviLatLng naviStart, NaviLatLng naviEnd, String address, String classFrom) {
        // During guidance the new route request travels with the stop call as AgainNavigationData
        // instead of opening route selection at once.
        if (NaviDataManager.isOnNavigation()) {
            AgainNavigationData data = new AgainNavigationData();
            data.setOrder_id(order_id);
            data.setStart(naviStart);
            data.setEnd(naviEnd);
            data.setAddress(address);
            data.setClassFrom(classFrom);
            // The stop is recorded as a click from the home widget page.
            NaviDataManager.get().stopNavigation(NavigationPage.HOME_WIDGET, NavigationStopType.CLICK, data);
        } else {
            // With no guidance running, route selection opens directly with the same values.
            onAgainNavigation(order_id, naviStart, naviEnd, address, classFrom);
        }
    }

    public void onAgainNavigation(int order_id, NaviLatLng start, NaviLatLng end, String address, String classFrom) {
        // Coordinates are unpacked into plain latitude and longitude values for the route
        // selection screen.
        MapSwitchManager.get().toMapRouteSelect(order_id, start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(), address, classFrom);
    }

    public void favorAddress(SearchAddress address, LatLng latLng) {
        L.d("MapEventManager", "favorAddress  addrss === " + address + ", favorAddress  latLng ===" + latLng);
        // Exactly one of the two arguments must be set; both null or both set does nothing.
        if (latLng != null && address == null) {
            // A bare point is first reverse geocoded to an address before it can be saved as a
            // favorite.
            BaseSearchModel.getAddressByPoint(MainApplication.getInstance(), latLng).subscribe(item -> {
                // Code 0 saves the favorite, 404 is spoken as a network failure, and any other
                // code is ignored with no feedback.
                switch(item.code){
                    case 0:
                        BaseSearchModel.addFavorite(MainApplication.getInstance(), item).subscribe(result -> {
                            // A positive result from addFavorite counts as saved; zero or less
                            // shows the failure toast.
                            MToast.show(result > 0 ? "收藏成功" : "收藏失败");
                        }, throwable -> {
                            MToast.show("收藏失败");
                        });
                        break;

                    case 404:
                        TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("网络错误，收藏失败");
                        break;
                }
            });
        } else if (latLng == null && address != null) {
            // A given address is saved directly, with a failure toast for both a non-positive
            // result and an error.
            BaseSearchModel.addFavorite(MainApplication.getInstance(), address).subscribe(it -> {
                MToast.show(it > 0 ? "收藏成功" : "收藏失败");
            }, throwable -> {
                MToast.show("收藏失败");
            });
        }
    }

    /*************
     * MVW监听Start
     ***/
    public void onSpeechAgainPlanRoute() {
        // Replanning is only requested while guidance runs; otherwise the command is dropped.
        if (NaviDataManager.isOnNavigation()) {
            NaviDataManager.get().againPlanRoutes();
        }
    }

    /**
     * 屏幕显示路线变切换设置为预览全程
     */
    public void onPreviewRoute() {
        // The presentation's result is not checked here, so the top NaviLayer also gets the
        // preview request below.
        MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
        if (presentation instanceof MVWListener) {
            ((MVWListener) presentation).mvwSuccess("预览全程", null);
        }

        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        if (topLayer instanceof NaviLayer) {
            ((NaviLayer) topLayer).onSpeechPreview();
        }
    }

    public void onPreviewSwitch() {
        // Unlike the other commands, the presentation comes from the top Activity, and only when
        // it is a BaseActivity.
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity instanceof BaseActivity) {
            MirrorBasePresentation presentation = ((BaseActivity) activity).getPresentation();
            if (presentation instanceof MVWListener) {
                ((MVWListener) presentation).mvwSuccess("预览全程", null);
                // Returns whenever the presentation is an MVWListener, whether or not it handled
                // the command.
                return;
            }
        }

        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        if (topLayer instanceof NaviLayer) {
            ((NaviLayer) topLayer).onPreviewSwitch();
        }
    }

    public void onStartNav() {
        // Navigation only starts when the top map layer is showing a route driver, such as a route
        // selection screen.
        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        if (topLayer instanceof AMapLayer) {
            MirrorBaseDriver topDriver = ((AMapLayer) topLayer).getTopDriver();
            if (topDriver instanceof MirrorRouteDriver) {
                ((MirrorRouteDriver) topDriver).performStartNavigation();
            }
        }
    }

    public void setSinglePathStagy(CMDNAVI cmdnavi) {
        // Bicycle navigation ignores route preference commands.
        if (NaviDataManager.setting().isBicycleType()) {
            L.e("MapEventManager", "setSinglePathStagy:  bicycle isn't necessary");
            return;
        }
        NavigationSetting setting = NaviDataManager.get().getNavigationSetting();
        // The strategy is reset before copying, so the reset happens even when the command turns
        // out not to be one of the four handled below.
        setting.resetStrategy();
        PathStrategy curStrategy = setting.pathStrategy();
        PathStrategy strategy = new PathStrategy();
        // A copy is changed so the setting's own strategy object is not altered before
        // updatePathStrategy applies it.
        strategy.set(curStrategy);
        // Only the avoid toll, avoid congestion, avoid highway and prefer highway replan commands
        // change the strategy.
        boolean imp = cmdnavi == CMDNAVI.AGAIN_PLAN_AVOID_COST
                || cmdnavi == CMDNAVI.AGAIN_PLAN_AVOID_JAM
                || cmdnavi == CMDNAVI.AGAIN_PLAN_AVOID_HIGH_SPEED
                || cmdnavi == CMDNAVI.AGAIN_PLAN_HIGH_SPEED;
        if (imp) {
            MapHelper.impPathByStrategy(strategy, cmdnavi);
            NaviDataManager.get().updatePathStrategy(strategy);
        }
    }

    //语音调用-规划路线
    public void onSpeechChangeRoute(PathStrategy pathStrategy) {
        if (pathStrategy != null) {
            L.e("MapEventManager", "updatePathStrategyReRoute()  pathStrategy === " + pathStrategy);
            // getTop is used rather than getTopExcludeSpeech, so the settings layer must be the
            // very top layer.
            Layer top = LayerManager.get().getTop();
            if (top instanceof MirrorNaviSettingLayer) {
                ((MirrorNaviSettingLayer) top).setCarRoute(pathStrategy);
                // The settings layer applies the choice itself and is then closed.
                LayerManager.get().pop();
            } else {
                // Without the settings layer open, the strategy goes straight to the navigation
                // data with a null second argument.
                NaviDataManager.get().updatePathStrategy(pathStrategy, null);
            }
        }
    }

    public void onSpeechChangeRouteByMoto(MotoPathStrategy mosPathStrategy) {
        if (mosPathStrategy != null) {
            L.e("MapEventManager", "updatePathStrategyReRoute()  pathStrategy === " + mosPathStrategy);
            // Mirrors the car route handling above, for motorcycle strategies.
            Layer top = LayerManager.get().getTop();
            if (top instanceof MirrorNaviSettingLayer) {
                ((MirrorNaviSettingLayer) top).setMotoRoute(mosPathStrategy);
                LayerManager.get().pop();
            } else {
                NaviDataManager.get().updateMotoAgainRouteSetting(mosPathStrategy, null);
            }
        }
    }

    //语音调用-关于导航播报
    public void onSpeechNavigationBroadcast(boolean isOpen) {
        // Broadcast mode is passed as 1 for on and 0 for off, tagged as coming from speech, and
        // only during guidance.
        if (NaviDataManager.isOnNavigation())
            NaviDataManager.get().setBroadcastMode(isOpen ? 1 : 0, ActionFrom.FROM_SPEECH);
    }

    //语音调用-关于路况
    public void onSpeechMapTraffic(boolean isOpen) {
        // The switch changed matches the one getCurrentMapTraffic reads, guidance or plain map.
        if (NaviDataManager.isOnNavigation()) {
            NaviDataManager.get().setNavTrafficOpen(isOpen);
        } else {
            NaviDataManager.get().setMapTrafficOpen(isOpen);
        }
    }

    //语音调用-关于指北针
    public void onSpeechNorthUp() {
        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        Layer mapLayer = LayerManager.get().findLayerByTag("AMapLayer");

        Application app = MainApplication.getInstance();
        MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
        PXCForCar pxcForCar = PXCService.getInstance(app).getPXCForCar();

        // The presentation is only told when the car side reports a virtual map; the layer
        // handling below runs in either case.
        if (presentation instanceof MVWListener && pxcForCar.isVirtualMap()) {
            ((MVWListener) presentation).mvwSuccess(
                    MainApplication.getInstance().getString(R.string.north_up), null);
        }

        // Only layers that implement ITxzController can take the command.
        if (topLayer instanceof ITxzController) {
            L.d("MapEventManager", "fake control north up topLayer = " + topLayer + ",mapLayer = " + mapLayer);
            // When the map layer exists beneath another controller layer, the map layer's car mode
            // toggle is used instead of sending the text to the top layer.
            if (mapLayer instanceof AMapLayer && mapLayer != topLayer) {
                ((AMapLayer) mapLayer).onSpeechCarModeClick();

            } else {
                ((ITxzController) topLayer).mvwSuccess(
                        MainApplication.getInstance().getString(R.string.north_up), null);
            }
        }
    }

    //语音调用-关于鸟瞰视角
    public void onSpeech3DModel() {
        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        Layer mapLayer = LayerManager.get().findLayerByTag("AMapLayer");

        Application app = MainApplication.getInstance();
        MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
        PXCForCar pxcForCar = PXCService.getInstance(app).getPXCForCar();

        if (presentation instanceof MVWListener && pxcForCar.isVirtualMap()) {
            ((MVWListener) presentation).mvwSuccess(
                    MainApplication.getInstance().getString(R.string.navi_3d_model), null);
        }

        if (topLayer instanceof ITxzController) {
            L.d("MapEventManager", "fake control head up topLayer = " + topLayer + ",mapLayer = " + mapLayer);
            // Same routing as north up: a map layer beneath the top gets the car mode toggle,
            // otherwise the top layer gets the 3D text.
            if (mapLayer instanceof AMapLayer && mapLayer != topLayer) {
                ((AMapLayer) mapLayer).onSpeechCarModeClick();

            } else {
                ((ITxzController) topLayer).mvwSuccess(
                        MainApplication.getInstance().getString(R.string.navi_3d_model), null);
            }
        }
    }

    public void onSpeechZoomIn() {
        MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
        // A true result from the presentation means it zoomed, so the layers are not also zoomed.
        if (presentation instanceof MVWListener) {
            if (((MVWListener) presentation).mvwSuccess("放大地图", null)) {
                L.d("MapEventManager", "dispatch by presentation = " + presentation);
                return;
            }
        }

        // Only map and guidance layers zoom; any other top layer ignores the command.
        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        if (topLayer instanceof AMapLayer) {
            ((AMapLayer) topLayer).onSpeechZoomIn();

        } else if (topLayer instanceof NaviLayer) {
            ((NaviLayer) topLayer).onSpeechZoomIn();
        }
    }

    public void onSpeechZoomOut() {
        MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
        if (presentation instanceof MVWListener) {
            // A true result ends the command here, matching zoom in.
            if (((MVWListener) presentation).mvwSuccess("缩小地图", null)) {
                L.d("MapEventManager", "dispatch by presentation = " + presentation);
                return;
            }
        }

        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        if (topLayer instanceof AMapLayer) {
            ((AMapLayer) topLayer).onSpeechZoomOut();

        } else if (topLayer instanceof NaviLayer) {
            ((NaviLayer) topLayer).onSpeechZoomOut();
        }
    }

    //语音调用-车头朝上
    public void onSpeechHeadUp() {
        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        Layer mapLayer = LayerManager.get().findLayerByTag("AMapLayer");

        Application app = MainApplication.getInstance();
        MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
        PXCForCar pxcForCar = PXCService.getInstance(app).getPXCForCar();

        // As with north up, the presentation only hears the command on a virtual map.
        if (presentation instanceof MVWListener && pxcForCar.isVirtualMap()) {
            ((MVWListener) presentation).mvwSuccess(
                    MainApplication.getInstance().getString(R.string.head_up), null);
        }

        if (topLayer instanceof ITxzController) {
            L.d("MapEventManager", "fake control head up topLayer = " + topLayer + ",mapLayer = " + mapLayer);
            // Same car mode toggle as north up and 3D, so the resulting mode depends on the map
            // layer's state, not on this command.
            if (mapLayer instanceof AMapLayer && mapLayer != topLayer) {
                ((AMapLayer) mapLayer).onSpeechCarModeClick();

            } else {
                ((ITxzController) topLayer).mvwSuccess(
                        MainApplication.getInstance().getString(R.string.head_up), null);
            }
        }
    }

    public void onSpeechStopNavigation() {
        // The stop is recorded as coming from speech recognition, and only happens during
        // guidance.
        if (NaviDataManager.isOnNavigation())
            NaviDataManager.get().stopNavigation(NavigationPage.HOME_WIDGET, NavigationStopType.ASR);
    }
    /*************
     * MVW监听End
     ***/

    private AMap getTopMap() {
        // The very top layer is checked, including speech layers, so a speech overlay on top gives
        // no map.
        Layer top = LayerManager.get().getTop();
        if (top instanceof AMapLayer) {
            // For the map layer, the AMap comes from its topmost driver, and null is returned if
            // there is no driver manager or driver.
            MirrorMapDriverManager manager = ((AMapLayer) top).getmDriverManager();
            if (manager != null) {
                MirrorMapDriver topMap = manager.getTop();
                if (topMap != null) return topMap.getAMap();
            }
        }

        // A guidance layer exposes its AMap directly.
        if (top instanceof NaviLayer) {
            return ((NaviLayer) top).getAMap();
        }
        return null;
    }
}
