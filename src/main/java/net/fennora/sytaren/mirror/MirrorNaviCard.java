/*
 * A home-screen card that shows navigation status and sends the user into map or navigation
 * layers. When idle it shows a title with home and company buttons. While navigating it shows the
 * distance to the next maneuver, a turn icon, the next road name and a stop button. A callback
 * registered with NaviDataManager in onCreate and removed in onDestroy switches between these two
 * views. Its static methods pick which layer to put on the LayerManager from whether navigation is
 * running and what is on top, passing parameters through Bundle keys such as "Type" and
 * "search_type". Nearby searches and re-planning during navigation take two steps: navigation is
 * stopped with an AgainNavigationData tag, and a navigation-complete callback reads that tag and
 * starts the search or plan.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.driver.bean.NearbyBean;
import net.fennora.sytaren.navi.driver.bean.PoiResultData;
import net.fennora.sytaren.navi.driver.bean.SearchResultDriverData;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorDestinationDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorFollowDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorSearchDetailDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorSearchDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorSearchNewDriver;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.PSNChecker;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;

public class MirrorNaviCard extends IMirrorCard {
    /**
     * Color matrix that maps every RGB channel c to 255 - c and leaves alpha unchanged, so a
     * channel value of 200 becomes 55; it is applied to the turn icon only on light themes.
     */
    private static final float[] invertColorMatrix = new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    };

    private TextView titleView;
    private ImageView iconView;
    private TextView distanceView;
    private ImageView navIconView;
    private TextView roadView;
    private View blockView;
    private View goHomeView;
    private View goCompanyView;
    private ImageView homeIconView;
    private ImageView companyIconView;
    private View stopView;
    private ImageView stopIconView;
    private View dividerView;

    /**
     * Drives the card between idle and navigating views; it is created and registered in onCreate,
     * then unregistered and cleared in onDestroy.
     */
    private NavigationDataCallback navigationCallback;

    /**
     * Runs action once fine location is usable. The current location is read before any prompt. If
     * permission is already granted, the action runs at once, even when no location is known yet.
     * If a prompt is needed and that earlier location was null, a granted prompt triggers one LBS
     * fix and the action runs on its first result. When the user denies the prompt, the action
     * never runs.
     */
    private static void runWithLocationPermission(final Runnable action) {
        final LocationInfo localInfo = LocationProviderProxy.get().getCurrentLocation();
        if (!PermissionCheck.checkPermissionGrant("android.permission.ACCESS_FINE_LOCATION")) {
            PermissionCheck.startCheckPermission(6, grant -> {
                if (grant) {
                    if (localInfo == null) {
                        LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener() {
                            @Override
                            public void onLbsLocationProvider(LocationInfo locationInfo) {
                                // Removes this one-shot listener before acting so later fixes do
                                // not run the action again.
                                LocationProviderProxy.get().removeLbsLocationProviderListener(this);
                                action.run();
                            }
                        });
                    } else {
                        action.run();
                    }
                }
            });
        } else {
            action.run();
        }
    }

    public MirrorNaviCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.NAVI;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout is chosen once by orientation; onThemeChanged repeats the same orientation
        // check to pick matching backgrounds.
        IMirrorCard.inflate(getContext(), (OrientationManager.get().isLand(getContext())) ? R.layout.mirror_navi_card_land : R.layout.mirror_navi_card_port, this);
        titleView = findViewById(R.id.tv_title);
        iconView = findViewById(R.id.iv_icon);
        distanceView = findViewById(R.id.tv_navi_distance);
        navIconView = findViewById(R.id.iv_navi_icon);
        roadView = findViewById(R.id.tv_navi_road);
        goHomeView = findViewById(R.id.v_navi_go_home);
        goCompanyView = findViewById(R.id.v_navi_go_company);
        stopView = findViewById(R.id.v_navi_stop);
        homeIconView = findViewById(R.id.iv_home);
        companyIconView = findViewById(R.id.iv_company);
        stopIconView = findViewById(R.id.iv_stop);
        dividerView = findViewById(R.id.v_divider);
        blockView = findViewById(R.id.v_navi_block);
        blockView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // fromHome is true only when the card's context is an Activity, which lets
                // switchLayer flag layers for the moto home flow.
                performTopClick(getContext() instanceof Activity);
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "导航");
            }
        });
        goHomeView.setOnClickListener(new OnSingleClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                // The PSN check runs first, and the plan and analytics run only through its
                // callback; classify 0 is passed for this button, the same value bottomLeftClick
                // uses.
                PSNChecker.checkCarMotoPSN(EcManager.getManager().getHttpResponseCallback().getCallback(), () -> {
                    checkPlan(getContext(), 0);
                    MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "导航-回家");
                });
            }
        });
        goCompanyView.setOnClickListener(new OnSingleClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                // Same flow as the home button, but with classify 1, matching bottomRightClick.
                PSNChecker.checkCarMotoPSN(EcManager.getManager().getHttpResponseCallback().getCallback(), () -> {
                    checkPlan(getContext(), 1);
                    MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "导航-去公司");
                });
            }
        });
        stopView.setOnClickListener(new OnSingleClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                // The stop button acts only while navigation is running, so a click after it has
                // ended does nothing.
                if (NaviDataManager.isOnNavigation()) {
                    NaviDataManager.get().stopNavigation(NavigationPage.MIRROR_HOME, NavigationStopType.CLICK);
                    MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "导航-结束");
                }
            }
        });

        navigationCallback = new NavigationDataCallback() {
            @Override
            public void onNaviInfoUpdate(NavigationPathData pathData, AMapNaviLocation location, NavigationInfo info) {
                // An empty formatted distance leaves the previous text in place rather than
                // blanking it, and any slash is removed from non-empty text before display.
                String remainDistance = MapUtil.getFormatDistance(getContext(), info.getCurStepRetainDistance());
                if (remainDistance.length() > 0) {
                    distanceView.setText(remainDistance.replace("/", ""));
                }
                Bitmap iconBitmap = info.getRoadCrossIcon(getContext());
                // A null cross icon keeps the last icon shown instead of clearing it.
                if (iconBitmap != null) {
                    navIconView.setImageBitmap(iconBitmap);
                }
                roadView.setText(info.getNextRoadName());
            }

            @Override
            public void onNavigationStart(NavigationPathData pathData) {
                super.onNavigationStart(pathData);
                showNavigatingState();
            }

            @Override
            public void onNavigationFinish(AgainNavigationData data) {
                super.onNavigationFinish(data);
                showIdleState();
            }

            @Override
            public void onNavigationComplete(NavigationCompleteData data) {
                super.onNavigationComplete(data);
                // A null result does nothing. Without AgainNavigationData, the top layer is
                // finished only if it is a NaviLayer. With it, all layers are popped and the
                // classFrom tag set by searchNearby picks the nearby search to start; any other
                // tag starts nothing here.
                if (data != null) {
                    AgainNavigationData againNaviData = data.getAgainNaviData();
                    if (againNaviData == null) {
                        Layer topLayer = LayerManager.get().getTop();
                        if (topLayer instanceof NaviLayer) {
                            ((NaviLayer) topLayer).finishByNavigationStop();
                        }
                    } else {
                        LayerManager.get().popAll();
                        String classFrom = againNaviData.getClassFrom();
                        if ("ECP_APP_PAGE_NAVI_GAS_STATION".equalsIgnoreCase(classFrom)) {
                            // 35000 is the radius in meters, so a search with no results reports
                            // 35 in its toast.
                            searchNearbyPoi(getContext(), new NearbyBean(R.drawable.driver_nearby_item_gas_station, getResources().getString(R.string.gas_station), 35000, 1));
                        } else if ("ECP_APP_PAGE_NAVI_CAR_PARK".equalsIgnoreCase(classFrom)) {
                            searchNearbyPoi(getContext(), new NearbyBean(R.drawable.driver_nearby_item_park, getResources().getString(R.string.park), 35000, 1));
                        }
                    }
                }
            }
        };
        // Registered before the refresh request below, so data that the request delivers to
        // registered callbacks can reach this card.
        NaviDataManager.get().registerDataCallback(navigationCallback);
        // The theme is applied only after every view is found, because onThemeChanged uses them
        // all.
        onThemeChanged(ThemeManager.get().getTheme());
        // The initial state follows whether navigation is already running when the card is
        // created, since a navigation begun earlier will not deliver onNavigationStart to this
        // callback.
        if (NaviDataManager.isOnNavigation()) {
            showNavigatingState();
            NaviDataManager.get().refreshNavigationData();
        } else {
            showIdleState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops NaviDataManager from updating the views of a destroyed card.
        NaviDataManager.get().unRegisterDataCallback(navigationCallback);
        navigationCallback = null;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // A null filter on dark themes shows the icon in its own colors.
        navIconView.setColorFilter(theme.isLight() ? new ColorMatrixColorFilter(invertColorMatrix) : null);
        iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_nav));
        titleView.setTextColor(theme.color(R.color.c_t1));
        distanceView.setTextColor(theme.color(R.color.c_t1));
        roadView.setTextColor(theme.color(R.color.c_t5));
        if (OrientationManager.get().isLand(getContext())) {
            blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_top));
            goHomeView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_left));
            goCompanyView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_right));
            stopView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom));
        } else {
            blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_left));
            goHomeView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_top));
            goCompanyView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_bottom));
            stopView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right));
        }
        homeIconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_home));
        companyIconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_company));
        stopIconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_cancel));
        // dividerView is treated as optional: findViewById returns null when the inflated layout
        // lacks it, so every use is null-checked.
        if (dividerView != null) {
            dividerView.setBackgroundColor(theme.color(R.color.c_l6));
        }
    }

    /**
     * Opens the map side of the app without stacking duplicates. While navigating, it replaces all
     * layers with one NaviLayer unless a NaviLayer is already on top. When idle, it leaves the
     * stack alone if the top AMapLayer shows one of the six listed drivers. Otherwise it runs the
     * moto home logic below, or replaces all layers with a fresh AMapLayer.
     */
    private static void switchLayer(boolean fromHome) {
        if (NaviDataManager.isOnNavigation()) {
            if (LayerManager.get().getTop() instanceof NaviLayer) {
                return;
            }
            NaviLayer to = new NaviLayer();
            // The new NaviLayer is flagged only when moto home support and fromHome both hold.
            if (KeyConfig.sdkConfig().supportMotoHome() && fromHome) {
                to.setFromMotoHome(true);
            }
            LayerManager.get().replaceAll(to);
        } else {
            Layer top = LayerManager.get().getTop();
            if (top instanceof AMapLayer) {
                MirrorBaseDriver topDriver = ((AMapLayer) top).getTopDriver();
                if (topDriver instanceof MirrorFollowDriver || topDriver instanceof MirrorRouteDriver || topDriver instanceof MirrorSearchNewDriver ||
                        topDriver instanceof MirrorDestinationDriver || topDriver instanceof MirrorSearchDriver || topDriver instanceof MirrorSearchDetailDriver) {
                    return;
                }
            }
            if (KeyConfig.sdkConfig().supportMotoHome() && fromHome) {
                // Only the first NaviLayer or AMapLayer in getAllLayer order is flagged
                // fromMotoHome; the scan stops there.
                List<Layer> layers = LayerManager.get().getAllLayer();
                // Navigation state is read again here; it was false just above in this branch.
                // Example: if the first match is an AMapLayer or none is found, hasNavigationLayer
                // false equals onNavigation false and popAll is called. If the first match is a
                // NaviLayer, the flags differ and all layers are replaced with a new AMapLayer.
                boolean onNavigation = NaviDataManager.isOnNavigation();
                boolean hasNavigationLayer = false;
                if (layers != null) {
                    for (Layer layer : layers) {
                        if (layer instanceof NaviLayer) {
                            hasNavigationLayer = true;
                            ((NaviLayer) layer).setFromMotoHome(true);
                            break;
                        } else if (layer instanceof AMapLayer) {
                            hasNavigationLayer = false;
                            ((AMapLayer) layer).setFromMotoHome(true);
                            break;
                        }
                    }
                }
                LayerManager manager = LayerManager.get();
                if (hasNavigationLayer == onNavigation) {
                    manager.popAll();
                } else {
                    manager.replaceAll(onNavigation ? new NaviLayer() : new AMapLayer());
                }
            } else {
                // Without moto home handling, all layers are replaced with a fresh AMapLayer.
                LayerManager.get().replaceAll(new AMapLayer());
            }
        }
    }

    /**
     * Idle view: the title, icon, and home and company buttons are shown, and the guidance and
     * stop views are hidden. The turn icon and texts are reset so a later navigation does not
     * briefly show old guidance before its first update.
     */
    private void showIdleState() {
        titleView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
        navIconView.setImageResource(R.drawable.transparent);
        distanceView.setText(R.string.nullstring);
        roadView.setText(R.string.nullstring);
        distanceView.setVisibility(View.GONE);
        navIconView.setVisibility(View.GONE);
        roadView.setVisibility(View.GONE);
        goHomeView.setVisibility(View.VISIBLE);
        homeIconView.setVisibility(View.VISIBLE);
        goCompanyView.setVisibility(View.VISIBLE);
        companyIconView.setVisibility(View.VISIBLE);
        stopView.setVisibility(View.GONE);
        stopIconView.setVisibility(View.GONE);
        if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries nearby POIs on the io scheduler and handles the result on the main thread. A null
     * result is ignored. Code 1000 with a non-empty list replaces all layers with an AMapLayer
     * carrying the results under SEARCH_DATA. Code 1000 with an empty or null list shows a toast,
     * and any other code goes to mirrorToastSearchResult.
     */
    private static void searchNearbyPoi(Context context, NearbyBean nearby) {
        MirrorBaseModel.queryByNearby(context, nearby.getName(), nearby.getRadiusInMeters(), 1, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            PoiResultData poiResultData = result.get();
            if (poiResultData == null) {
                return;
            }
            int errCode = poiResultData.getCode();
            if (errCode == 1000) {
                List<SearchAddress> addressList = poiResultData.getAddresses();
                if (addressList != null && addressList.size() > 0) {
                    SearchResultDriverData driverData = new SearchResultDriverData();
                    driverData.setKeyWord(nearby.getName());
                    driverData.setPoiItems(addressList);
                    Bundle bundle = new Bundle();
                    bundle.putInt("Type", 8);
                    bundle.putInt("search_type", 2);
                    bundle.putParcelable("SEARCH_DATA", driverData);
                    LayerManager.get().replaceAll(new AMapLayer(), bundle);
                } else {
                    // The radius is converted with integer division, so 35000 m shows as 35 and
                    // 1500 m would show as 1.
                    String message = String.format(context.getString(R.string.no_search_nearby), Integer.toString(nearby.getRadiusInMeters() / 1000), nearby.getName());
                    MToast.show(message);
                }
            } else {
                MirrorBaseModel.mirrorToastSearchResult(context, errCode, nearby.getName());
            }
        });
    }

    /**
     * Navigating view, the exact mirror of showIdleState: every view hidden there is shown here
     * and every view shown there is hidden here.
     */
    private void showNavigatingState() {
        titleView.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        distanceView.setVisibility(View.VISIBLE);
        navIconView.setVisibility(View.VISIBLE);
        roadView.setVisibility(View.VISIBLE);
        goHomeView.setVisibility(View.GONE);
        homeIconView.setVisibility(View.GONE);
        goCompanyView.setVisibility(View.GONE);
        companyIconView.setVisibility(View.GONE);
        stopView.setVisibility(View.VISIBLE);
        stopIconView.setVisibility(View.VISIBLE);
        if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Same as performTopClick(false), so layers are never flagged for the moto home flow from this
     * entry point.
     */
    public static void performTopClick() {
        performTopClick(false);
    }

    /**
     * 打开导航或地图图层；fromHome 表示从摩托车首页进入。
     */
    public static void performTopClick(boolean fromHome) {
        PSNChecker.checkCarMotoPSN(EcManager.getManager().getHttpResponseCallback().getCallback(), () -> switchLayer(fromHome));
    }

    /**
     * Alias that passes its arguments straight to getIntoMap.
     */
    public static void setAMapLayerTo(int type, int action) {
        getIntoMap(type, action);
    }

    /**
     * Like switchLayer but with no moto home handling. While navigating it only opens a NaviLayer.
     * When idle, only a MirrorFollowDriver on top blocks it, and type and action are handed to the
     * new AMapLayer under "Type" and "KEY_TYPE_FOLLOW".
     */
    public static void getIntoMap(int type, int action) {
        if (NaviDataManager.isOnNavigation()) {
            if (LayerManager.get().getTop() instanceof NaviLayer) {
                return;
            }
            NaviLayer layer = new NaviLayer();
            LayerManager.get().replaceAll(layer);
        } else {
            Layer topLayer = LayerManager.get().getTop();
            if (topLayer instanceof AMapLayer) {
                MirrorBaseDriver topDriver = ((AMapLayer) topLayer).getTopDriver();
                if (topDriver instanceof MirrorFollowDriver) {
                    return;
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("Type", type);
            bundle.putInt("KEY_TYPE_FOLLOW", action);
            LayerManager.get().replaceAll(new AMapLayer(), bundle);
        }
    }

    /**
     * Needs a network connection; without one only a toast is shown. A key of 8 selects gas
     * stations and any other value selects parking. While navigating, the search is not run here:
     * navigation is stopped with a classFrom tag, and the card's onNavigationComplete starts the
     * search. When idle, the search runs at once.
     */
    public static void searchNearby(Context context, int key) {
        if (NetUtils.isOpenNetWork(context)) {
            if (NaviDataManager.isOnNavigation()) {
                // Layers are popped here, and again in onNavigationComplete, before the search
                // results replace them.
                LayerManager.get().popAll();
                AgainNavigationData data = new AgainNavigationData();
                data.setClassFrom(key == 8 ? "ECP_APP_PAGE_NAVI_GAS_STATION" : "ECP_APP_PAGE_NAVI_CAR_PARK");
                NaviDataManager.get().stopNavigation(NavigationPage.HOME_WIDGET, NavigationStopType.CLICK, data);
            } else {
                searchNearbyPoi(context, key == 8 ?
                        new NearbyBean(R.drawable.driver_nearby_item_gas_station,
                                context.getString(R.string.gas_station),
                                35000,
                                1) :
                        new NearbyBean(R.drawable.driver_nearby_item_park,
                                context.getString(R.string.park),
                                35000,
                                1));
            }
        } else {
            MToast.show(context, R.string.stander_network_avoid);
        }
    }

    /**
     * Static callback shared by all checkAgainPlan calls; it is built only when null, and it
     * unregisters and clears itself the first time navigation completes.
     */
    private static NavigationDataCallback againPlanCallback;

    /**
     * Plans to a saved destination, first ending any running navigation. While navigating,
     * classify travels as order_id in the stop request. On DA products the static callback reads
     * it back on completion and calls checkPlan, but only for 0 or 1. When idle, a missing saved
     * destination opens a destination search through replaceAll. A saved one goes through
     * routePlan, after all layers are replaced with an AMapLayer if fine location is not yet
     * granted.
     */
    public static void checkAgainPlan(Context context, int classify) {
        if (NaviDataManager.isOnNavigation()) {
            LayerManager.get().popAll();
            if (MediaProjectService.getInstance().isDAProduct()) {
                if (againPlanCallback == null) {
                    againPlanCallback = new NavigationDataCallback() {
                        @Override
                        public void onNavigationComplete(NavigationCompleteData data) {
                            super.onNavigationComplete(data);
                            NaviDataManager.get().unRegisterDataCallback(againPlanCallback);
                            againPlanCallback = null;
                            if (data != null) {
                                AgainNavigationData againNaviData = data.getAgainNaviData();
                                if (againNaviData != null) {
                                    int nextClassify = againNaviData.getOrder_id();
                                    if (nextClassify == 0 || nextClassify == 1) {
                                        // The application context is passed, so checkPlan's moto
                                        // home branch, which needs an Activity context, is never
                                        // taken from here.
                                        checkPlan(MainApplication.getInstance(), nextClassify);
                                    }
                                }
                            }
                        }
                    };
                }
                NaviDataManager.get().registerDataCallback(againPlanCallback);
            }
            AgainNavigationData data = new AgainNavigationData();
            data.setOrder_id(classify);
            NaviDataManager.get().stopNavigation(NavigationPage.HOME_WIDGET, NavigationStopType.CLICK, data);
        } else {
            Destination destination = UserDestinationsDao.get().queryItem(context, classify);
            if (destination == null) {
                Bundle bundle = new Bundle();
                bundle.putInt("Type", 7);
                bundle.putInt("search_type", classify);
                LayerManager.get().replaceAll(new AMapLayer(), bundle);
            } else {
                if (!PermissionCheck.checkPermissionGrant("android.permission.ACCESS_FINE_LOCATION")) {
                    Bundle bundle = new Bundle();
                    // isRemainLast simply mirrors whether moto home is supported.
                    bundle.putBoolean("isRemainLast", KeyConfig.sdkConfig().supportMotoHome());
                    LayerManager.get().replaceAll(new AMapLayer(), bundle);
                }
                SearchAddress searchAddress = new SearchAddress();
                searchAddress.setPoint_latitude(String.valueOf(destination.getLocation().getLatitude()));
                searchAddress.setPoint_longitude(String.valueOf(destination.getLocation().getLongitude()));
                searchAddress.setName(destination.getDest_name());
                searchAddress.setDistrict(destination.getDest_address());
                routePlan(classify, searchAddress, destination.getLocation());
            }
        }
    }

    /**
     * Entry point using classify 0, the value the home button passes.
     */
    public void bottomLeftClick() {
        checkPlan(getContext(), 0);
    }

    /**
     * Entry point using classify 1, the value the company button passes.
     */
    public void bottomRightClick() {
        checkPlan(getContext(), 1);
    }

    /**
     * Plans to the saved destination for classify, and does nothing while navigating. With no
     * saved entry it opens a destination search layer. That layer is pushed on top with the moto
     * home flag when moto home is supported and the context is an Activity; otherwise it replaces
     * all layers. With a saved entry, the coordinates are copied into a SearchAddress as strings
     * and handed to routePlan.
     */
    public static void checkPlan(Context context, int classify) {
        if (NaviDataManager.isOnNavigation())
            return;
        Destination destination = UserDestinationsDao.get().queryItem(context,classify);
        final AMapLayer layer;
        if (destination == null) {
            layer = new AMapLayer();
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 7);
            bundle.putInt("search_type", classify);
            if (KeyConfig.sdkConfig().supportMotoHome() && context instanceof Activity) {
                layer.setFromMotoHome(true);
                LayerManager.get().add(layer, bundle);
            } else {
                LayerManager.get().replaceAll(layer, bundle);
            }
        } else {
            SearchAddress searchAddress = new SearchAddress();
            searchAddress.setPoint_latitude(String.valueOf(destination.getLocation().getLatitude()));
            searchAddress.setPoint_longitude(String.valueOf(destination.getLocation().getLongitude()));
            searchAddress.setName(destination.getDest_name());
            searchAddress.setDistrict(destination.getDest_address());
            routePlan(classify, searchAddress,destination.getLocation());
        }
    }

    /**
     * Opens route planning from the current position to searchAddress, and is skipped while
     * navigating or when location is null. The current location is read again inside the action
     * because the permission flow may have just obtained it; if it is still null, a toast is
     * shown. The route layer is pushed with add rather than replaceAll, so existing layers stay
     * beneath it.
     */
    public static void routePlan(int type, SearchAddress searchAddress, NaviLatLng location) {
        if (NaviDataManager.isOnNavigation()) {
            return;
        }
        if (location != null) {
            runWithLocationPermission(() -> {
                LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
                if (locationInfo == null) {
                    MToast.show(R.string.current_location_has_failure);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("Type", 6);
                    bundle.putInt("search_type", type);
                    bundle.putParcelable("ROUTE_START", locationInfo.naviPoint);
                    bundle.putParcelable("ROUTE_END", searchAddress.getNaviPoint());
                    bundle.putParcelable("ROUTE_DESTINATION_INFO", searchAddress);
                    LayerManager.get().add(new AMapLayer(), bundle);
                }
            });
        }
    }
}
