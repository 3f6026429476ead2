/*
 * A route-planning screen on the Baidu navigation SDK's map view. It shows route option cards, a
 * route preference picker, zoom buttons and a start-navigation button. init finds the views, wires
 * listeners, registers for preference changes and binds the SDK's map view. Route results arrive
 * through refreshRoutePlan, or errorRoutePlan on failure, and two ViewState flags decide whether
 * the route cards or the preference layout are shown. Route selection syncs both ways: tapping a
 * card selects that route in the SDK, and SDK route taps come back through a listener that is set
 * in onResume and cleared in onPause.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNRouteResultManager;
import com.baidu.navisdk.adapter.struct.BNRoutePlanItem;

import java.lang.ref.WeakReference;
import java.util.List;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseMapView;
import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.bridge.EngineBaiduBridgeInterface;
import net.sytaren.baidumap.inter.ApiLocationCallBack;
import net.sytaren.baidumap.inter.RoutePreferenceChangeListener;
import net.sytaren.baidumap.route.BdRoutePlanManager;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdNaviDataManager;
import net.sytaren.baidumap.utils.RadioGroupUtil;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class SytarenRoutePlanView extends BaseMapView implements RadioGroupUtil.OnViewSelected, RoutePreferenceChangeListener {
    private static final String TAG = "SytaRenRoutePlanView";

    private MapView mapview;
    private BaiduMap mBaiduMap;

    private View startNavi;

    /**
     * Holds the two flags that refreshLayout combines. It is created first in init because the
     * later calls in init read it.
     */
    private ViewState mViewState;
    private RadioGroupUtil routeGroup;
    private TextView routePreference;
    private View routePlanContainer;
    private OnRoutePlanStateListener routePlanStateListener;
    private RoutePlanStateView routePlanStateView;
    private View preference_layout;

    /**
     * Used only when the map finishes loading before any location is known. From then on, each
     * location report is pushed into the map. It is unregistered in onDestroy.
     */
    private final ApiLocationCallBack apiLocationCallBack = new ApiLocationCallBack() {
        @Override
        public void onReceiveLocation(MyLocationData myLocationData, boolean isMoveTo) {
            L.d(TAG, "onReceiveLocation");
            if (mBaiduMap != null) {
                mBaiduMap.setMyLocationData(myLocationData);
            }
        }
    };

    public SytarenRoutePlanView(Context context) {
        super(context);
    }

    public SytarenRoutePlanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SytarenRoutePlanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_route_plan_portrait;
    }

    @Override
    protected void init() {
        L.d(TAG, "init()");
        mViewState = new ViewState();
        setVisibility(GONE);

        routePlanContainer = findViewById(R.id.route_plan_container);
        routePlanStateView = findViewById(R.id.route_plan_state_view);

        routePreference = findViewById(R.id.route_plan_preference);
        ViewGroup routePlan = findViewById(R.id.route_plan_route);
        routeGroup = new RadioGroupUtil(routePlan);
        routeGroup.setOnViewSelected(this);
        routeGroup.selectedView(0);

        startNavi = findViewById(R.id.route_plan_start_Navi);
        // The start button first shows the navigation protocol. Agreeing starts navigation through
        // the listener. Refusing exits route planning and also tells BdNaviDataManager that the
        // protocol was refused.
        startNavi.setOnClickListener(v -> EngineBaiduBridge.getImpl().showNaviProtocol(new EngineBaiduBridgeInterface.OnActionListener() {
            @Override
            public void onAgree() {
                if (routePlanStateListener != null) {
                    routePlanStateListener.onStartNavi();
                }
            }

            @Override
            public void onRefuse() {
                if (routePlanStateListener != null) {
                    routePlanStateListener.onExitRoutePlan();
                }
                BdNaviDataManager.get().onRefuseProtocol();
            }
        }));

        findViewById(R.id.route_plan_back).setOnClickListener(v -> {
            L.d(TAG, "route_plan_back,finishLayout()");
            if (routePlanStateListener != null) {
                routePlanStateListener.onExitRoutePlan();
            }
        });
        preference_layout = findViewById(R.id.preference_layout);
        hidePreferenceLayout();
        preference_layout.setOnClickListener(v -> hidePreferenceLayout());
        findViewById(R.id.preference_back).setOnClickListener(v -> hidePreferenceLayout());
        routePreference.setOnClickListener(v -> showPreferenceLayout());
        findViewById(R.id.refresh_route_plan).setOnClickListener(v -> onRoutePreferenceChange());
        preferenceGroupInit();
        // Starts in the empty state: loading indicator shown, start button hidden, all route cards
        // GONE.
        refreshRoutePlan(null);
        // Lets preference changes made elsewhere trigger onRoutePreferenceChange; removed in
        // onDestroy.
        BdRoutePlanManager.getInstance().addPreferenceChangeListener(this);
        initZoomInOutButton();
        initMap();

    }

    /**
     * Binds to the map view held by the navigation SDK rather than one from this layout. The zoom
     * buttons and location updates act on this instance.
     */
    private void initMap() {
        mapview = BaiduNaviManagerFactory.getMapManager().getMapView();
        mBaiduMap = mapview.getMap();


        MyLocationConfiguration locationConfig = new MyLocationConfiguration.Builder(MyLocationConfiguration.LocationMode.NORMAL, true)
                .setCustomMarker(null)
                .setAnimation(true)
                .setMarkerRotation(true)
                .build();

        mBaiduMap.setMyLocationConfiguration(locationConfig);
        // My-location is enabled only once the map has loaded. A location already held by
        // BdLocationManager is applied at once; otherwise apiLocationCallBack is registered to
        // apply the next one.
        mBaiduMap.setOnMapLoadedCallback(() -> {
            L.d(TAG, "onMapLoaded");
            mBaiduMap.setMyLocationEnabled(true);
            MyLocationData myLocationData = BdLocationManager.get().getMyLocationData();
            L.d(TAG, "setOnMapLoadedCallback myLocationData:" + myLocationData);

            if (myLocationData == null) {

                BdLocationManager.get().registerListener(apiLocationCallBack);

            } else {

                mBaiduMap.setMyLocationData(myLocationData);
            }
        });
    }

    /**
     * Route margins are pushed to the SDK only when both dimensions are EXACTLY. When
     * SytarenBaiduMapSdk.island is set, the left margin adds the p_295dp panel width to the right
     * margin, leaving room for the side panel.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // AT_MOST or UNSPECIFIED passes leave the SDK's route margins untouched. Every exact pass
        // sends them again.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            if (SytarenBaiduMapSdk.island) {
                int routeMarginRight = (int) getResources().getDimension(R.dimen.p_81dp);
                int routeMarginLeft = (int) getResources().getDimension(R.dimen.p_295dp) + routeMarginRight;

                BaiduNaviManagerFactory.getRouteResultSettingManager().setRouteMargin(routeMarginLeft, 0, routeMarginRight, 0);
            } else {

                // Without the side panel, the route keeps 60dp on the left and right, 66dp at the
                // top and 178dp at the bottom, using the p_ dimensions.
                int routeMarginTop = (int) getResources().getDimension(R.dimen.p_66dp);
                int routeMarginLeft = (int) getResources().getDimension(R.dimen.p_60dp);
                int routeMarginRight = routeMarginLeft;
                int routeMarginBottom = (int) getResources().getDimension(R.dimen.p_178dp);
                L.d(TAG, "setRouteMargin= left:" + routeMarginLeft + " ,top:" + routeMarginTop + " ,right:" + routeMarginRight + " ,bottom:" + routeMarginBottom);
                BaiduNaviManagerFactory.getRouteResultSettingManager().setRouteMargin(routeMarginLeft, routeMarginTop, routeMarginRight, routeMarginBottom);
            }
        }

        L.d(TAG, "widthSize = " + widthSize + " ,heightSize = " + heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void showPreferenceLayout() {
        mViewState.showRoutePreference = true;
        refreshLayout(mViewState);
    }

    private void hidePreferenceLayout() {
        mViewState.showRoutePreference = false;
        refreshLayout(mViewState);
    }

    /**
     * The route container is VISIBLE only when routes are loaded and the preference layout is
     * hidden; otherwise it is INVISIBLE, so it keeps its space. For example, routes loaded with
     * preferences open gives a hidden container and a VISIBLE preference layout. The loading view
     * is switched to success only when the container becomes visible. preference_layout is used
     * without a null check.
     */
    private void refreshLayout(ViewState viewState) {
        boolean isShowRouteContainer = !viewState.showRoutePreference && viewState.showRouteContainer;
        L.d(TAG, "refreshLayout isShowRouteContainer=" + isShowRouteContainer);
        if (routePlanContainer != null) {
            routePlanContainer.setVisibility(isShowRouteContainer ? VISIBLE : INVISIBLE);
        }
        if (routePlanStateView != null && isShowRouteContainer) {
            routePlanStateView.loadRoutePlanSuccess();
        }
        preference_layout.setVisibility(viewState.showRoutePreference ? VISIBLE : GONE);
    }


    private void initZoomInOutButton() {
        MapZoomButtonView mapZoomButtonView = findViewById(R.id.map_zoom_button_view);
        mapZoomButtonView.setOnClickButton(new MapZoomButtonView.OnClickButton() {
            @Override
            public void clickZoomInButton() {
                if (mapview != null) {
                    mapview.getMap().animateMapStatus(MapStatusUpdateFactory.zoomIn());
                }
            }

            @Override
            public void clickZoomOutButton() {
                if (mapview != null) {
                    mapview.getMap().animateMapStatus(MapStatusUpdateFactory.zoomOut());
                }
            }
        });

    }

    /**
     * Each of the six preference views must carry a String tag matching one of the six cases
     * below; otherwise selecting it throws. A selection updates the label text and stores the tag
     * through BdRoutePlanManager, and only a click closes the layout.
     */
    private void preferenceGroupInit() {
        RadioGroupUtil preferenceGroup = new RadioGroupUtil(preference_layout,
                R.id.preference_0, R.id.preference_1, R.id.preference_2,
                R.id.preference_3, R.id.preference_4, R.id.preference_5);
        preferenceGroup.setOnViewSelected((v, isClick) -> {
            Object tagObj = v.getTag();
            if (!(tagObj instanceof String)) throw new RuntimeException("preference tag 未配置");

            int textResId;
            switch (tagObj.toString()) {
                case "DEFAULT":
                    textResId = R.string.map_p_default;
                    break;
                case "TIME_FIRST":
                    textResId = R.string.map_p_time_first;
                    break;
                case "ROAD_FIRST":
                    textResId = R.string.map_p_road_first;
                    break;
                case "NOHIGHWAY":
                    textResId = R.string.map_p_no_highway;
                    break;
                case "AVOID_TRAFFIC_JAM":
                    textResId = R.string.map_p_avoid_traffic_jam;
                    break;
                case "NOTOLL":
                    textResId = R.string.map_p_notoll;
                    break;
                default:
                    throw new RuntimeException("preference tag 未配置");
            }
            routePreference.setText(getResources().getString(textResId));
            BdRoutePlanManager.getInstance().setPreference(v.getContext(), tagObj.toString());

            if (isClick) {
                hidePreferenceLayout();
            }
        });

        // Selects the view whose tag equals the stored preference string. If none matches, the
        // first view is selected.
        View[] views = preferenceGroup.getViews();
        String routePreferenceStr = BdRoutePlanManager.getInstance().getRoutePreferenceStr(getContext());
        View targetView = views[0];
        for (View view : views) {
            if (view.getTag() != null && TextUtils.equals(view.getTag().toString(), routePreferenceStr)) {
                targetView = view;
                break;
            }
        }
        preferenceGroup.selectedView(targetView);
    }

    @Override
    public void onStart() {
        L.d(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume()");

        // The SDK route-tap listener is active only between onResume and onPause.
        BaiduNaviManagerFactory.getRouteResultManager().setRouteClickedListener(mRouteClickedListener);
    }

    /**
     * Always shows the loading state first. A non-empty list selects route 0 in the SDK, fits it
     * to the screen, shows the start button and marks routes as loaded. refreshLayout then
     * switches to success, unless the preferences are open. Null or empty input hides the start
     * button and leaves loading shown.
     */
    public void refreshRoutePlan(List<BNRoutePlanItem> routePlanItems) {
        L.d(TAG, "refreshRoutePlan: " + routePlanItems);
        setVisibility(VISIBLE);
        if (routePlanStateView != null) {
            routePlanStateView.loadRoutePlanLoading();
        }

        if (routePlanItems != null && !routePlanItems.isEmpty()) {
            BaiduNaviManagerFactory.getRouteResultManager().selectRoute(0);
            BaiduNaviManagerFactory.getRouteResultManager().fullView();
            startNavi.setVisibility(VISIBLE);
            mViewState.showRouteContainer = true;
        } else {
            startNavi.setVisibility(GONE);
            mViewState.showRouteContainer = false;
        }

        if (routePlanContainer != null)
            refreshLayout(mViewState);
        View[] childAll = routeGroup.getViews();

        // Card i shows item i. For example, two routes and three cards fill cards 0 and 1 and hide
        // card 2; routes beyond the number of cards are not shown. Every child of the route group
        // must be a RoutePlanItemView for this cast.
        for (int i = 0; i < childAll.length; i++) {
            RoutePlanItemView routePlanItemView = ((RoutePlanItemView) childAll[i]);

            if (routePlanItems != null && routePlanItems.size() > i) {
                BNRoutePlanItem routePlanItem = routePlanItems.get(i);
                routePlanItemView.setVisibility(VISIBLE);
                routePlanItemView.setPassTimeText(routePlanItem.getPassTimeStr());
                routePlanItemView.setLengthText(routePlanItem.getLength(), routePlanItem.getLengthStr());

                routePlanItemView.setPusLabelNameText(routePlanItem.getPusLabelName());
                routePlanItemView.setTollText(String.valueOf(routePlanItem.getToll()));
                routePlanItemView.setLightsText(routePlanItem.getLength(), String.valueOf(routePlanItem.getLights()));
            } else {
                routePlanItemView.setVisibility(GONE);
            }
        }

        // Keeps the highlighted card in step with the selectRoute(0) above.
        routeGroup.selectedView(0);
    }

    /**
     * Shows the failure state with a retry action that re-runs onRoutePreferenceChange. Container
     * visibility uses the same rule as refreshLayout, but without marking the load as successful.
     */
    public void errorRoutePlan(int error, String message) {
        setVisibility(VISIBLE);
        if (routePlanContainer != null) {
            boolean isShowRouteContainer = !mViewState.showRoutePreference && mViewState.showRouteContainer;
            routePlanContainer.setVisibility(isShowRouteContainer ? VISIBLE : INVISIBLE);
        }
        if (routePlanStateView != null) {
            routePlanStateView.loadRoutePlanFailed(message, v -> onRoutePreferenceChange());
        }
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause()");
        BaiduNaviManagerFactory.getRouteResultManager().setRouteClickedListener(null);
    }

    @Override
    public void onStop() {
        L.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy()");
        BdRoutePlanManager.getInstance().removePreferenceChangeListener(this);

        BdLocationManager.get().unRegisterListener(apiLocationCallBack);
    }

    /**
     * Holds this view only weakly, so registering it with the SDK does not keep the view alive.
     */
    private final DefIRouteClickedListener mRouteClickedListener = new DefIRouteClickedListener(this);

    /**
     * Maps an SDK route index to the card at the same index. This relies on refreshRoutePlan
     * filling card i from route item i.
     */
    public void routeClicked(int id) {
        L.d(TAG, "routeClicked: " + id);
        routeGroup.selectedView(id);
    }

    /**
     * Always reports the back press as not handled.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onViewSelected(View v, boolean isClick) {
        int selIndex = routeGroup.indexOf(v);
        L.d(TAG, "selIndex = " + selIndex + " ，isClick = " + isClick);
        if (isClick) {
            BaiduNaviManagerFactory.getRouteResultManager().selectRoute(selIndex);
            BaiduNaviManagerFactory.getRouteResultManager().fullView();
        }
    }

    @Override
    public void onRoutePreferenceChange() {
        refreshRoutePlan(null);
        BdRoutePlanManager.getInstance().refreshPlanRoute();
    }

    public void setRoutePlanStateListener(OnRoutePlanStateListener routePlanStateListener) {
        this.routePlanStateListener = routePlanStateListener;
    }

    /**
     * showRoutePreference tracks whether the preference layout is open, and showRouteContainer
     * whether the last refresh had routes.
     */
    private static class ViewState {
        public boolean showRoutePreference = false;
        public boolean showRouteContainer = false;
    }

    /**
     * Static so it holds no implicit reference to the view. Taps that arrive after the view has
     * been collected are dropped.
     */
    private static class DefIRouteClickedListener implements IBNRouteResultManager.IRouteClickedListener {
        private final WeakReference<SytarenRoutePlanView> wrSytaRenRoutePlanView;

        public DefIRouteClickedListener(SytarenRoutePlanView sytaRenRoutePlanView) {
            wrSytaRenRoutePlanView = new WeakReference<>(sytaRenRoutePlanView);
        }

        @Override
        public void routeClicked(int id) {
            L.d(TAG, "routeClicked = " + id);
            SytarenRoutePlanView sytaRenRoutePlanView = wrSytaRenRoutePlanView.get();
            if (sytaRenRoutePlanView != null) {
                sytaRenRoutePlanView.routeClicked(id);
            }
        }
    }

    /**
     * onStartNavi fires after the protocol is agreed. onExitRoutePlan fires from the back button
     * or when the protocol is refused.
     */
    public interface OnRoutePlanStateListener {
        void onStartNavi();

        void onExitRoutePlan();
    }

}
