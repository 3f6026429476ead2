/*
 * Drives the route-choice screen on the mirrored map: it plans routes between the start, end and
 * way points found in its arguments, draws each route as a styled overlay with an end marker,
 * lists the routes in a GroupRadio, and starts navigation on the route whose recommend flag is
 * set. Map taps, list taps and voice all select a route through selectRoute, which moves the
 * recommend flag and then redraws styles, markers, bounds and list. Planning goes through
 * startPlan into NaviDataManager, and MirrorRouteListener turns the outcome into the planning,
 * result or error panels, then into voice setup and an auto-start countdown. Way points live as
 * map markers, are added through a destination driver opened for result and removed from an
 * address card, and their positions feed every new plan. onDestroy removes the overlays and
 * markers this screen added and unregisters its data callback and voice listeners.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapRestrictionInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.RouteOverlayOptions;
import com.amap.api.navi.view.RouteOverLay;
import com.amap.api.services.core.LatLonPoint;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.bridge.NaviBridgeInterface;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorNaviProtocolDialog;
import net.fennora.sytaren.common.base.mirror.SpeechBaseLayer;
import net.fennora.sytaren.common.entity.MotoPathStrategy;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.inter.IPhoneListener;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.driver.model.RouteSelectDriverModel;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorMapDriverManager;
import net.fennora.sytaren.navi.layer.MirrorMapView;
import net.fennora.sytaren.navi.layer.MirrorNaviSettingLayer;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.layer.view.GroupRadio;
import net.fennora.sytaren.navi.layer.view.MirrorRouteItem;
import net.fennora.sytaren.navi.layer.view.MirrorRouteLandItem;
import net.fennora.sytaren.navi.layer.view.MirrorRoutePortItem;
import net.fennora.sytaren.navi.layer.view.MirrorTrafficView;
import net.fennora.sytaren.navi.layer.view.PlanErrorView;
import net.fennora.sytaren.navi.manager.TxzMapTools;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.presenter.inter.listener.IPlanRoutesListener;
import net.fennora.sytaren.navi.presenter.overlay.AMapRouteOverLay;
import net.fennora.sytaren.navi.speech.NaviRouteSelectItem;
import net.fennora.sytaren.navi.speech.SlaverRouteSelect;
import net.fennora.sytaren.navi.state.CarType;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.PSNChecker;
import net.fennora.sytaren.navi.view.RouteStrategySelectedView;
import net.fennora.sytaren.navi.view.RouteTypeSelectedView;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.mirror.SlideSpeechLayer;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.txz.OnTxzCancelListener;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorRouteDriver extends MirrorBaseDriver implements SpeechChoiceActionListener, OnTxzCancelListener, MVWListener {

    /**
     * Argument keys read from getArguments(): KEY_START and KEY_END hold the NaviLatLng endpoints,
     * KEY_DESTINATION_INFO the serialized destination SearchAddress, and KEY_FROM the entry
     * source, where "voice" turns on speech-driven selection and performStartNavigation overwrites
     * it with "click".
     */
    public static final String KEY_ADDRESS = "ROUTE_ADDRESS";
    public static final String KEY_START = "ROUTE_START";
    public static final String KEY_END = "ROUTE_END";
    public static final String KEY_FROM = "ROUTE_FROM";
    public static final String KEY_NEED_COUNT_DOWN = "NEED_COUNT_DOWN";
    public static final String KEY_DESTINATION_INFO = "ROUTE_DESTINATION_INFO";
    public static final String KEY_IS_FAVORITE_DATA = "KEY_IS_FAVORITE_DATA";
    /**
     * Voice phrase matchers for the engine where EngineManager.isTxz() holds; each is used with
     * matches(), so the whole utterance must fit. ORDINAL_PATTERN captures what lies between "第"
     * and a closing "个" or "条", PLAN_PATTERN captures everything after "方案", and the captured text
     * goes to SpeechUtils.getIndexFromString. START_NAV_PATTERN and SETTING_PATTERN accept fixed
     * start-navigation and open-settings phrasings.
     */
    private static final Pattern ORDINAL_PATTERN = Pattern.compile("第(.*)(个|条)");
    private static final Pattern PLAN_PATTERN = Pattern.compile("方案(.*)");
    private static final Pattern START_NAV_PATTERN = Pattern.compile("(((开始)|(立即)|(准备))导航)|(现在出发)");
    private static final Pattern SETTING_PATTERN = Pattern.compile("((打开)|(我的))设置");
    private RouteTypeSelectedView routeTypeView;
    private RouteStrategySelectedView routeStrategyView;
    private ImageView backButton;
    private TextView titleText;
    private ImageView settingButton;
    private View titleBg;
    private View contentBg;
    private View rightView;
    private TextView pointText;
    private View titleLine;
    private MirrorTrafficView trafficView;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView addWayPointButton;
    private LinearLayout addWayPointLayout;
    private ProgressBar planProgress;
    private TextView preplanHintText;
    private ScrollView routeScrollView;
    private GroupRadio routeGroupRadio;
    private TextView startNavButton;
    /**
     * Set in onPause and cleared in onResume; while it is true startCountdown returns at once, so
     * a plan that finishes while the screen is paused does not begin an auto-start countdown.
     */
    private boolean paused = false;
    /**
     * Running countdown ticker, or null. stopCountdown disposes it and sets it back to null, and
     * startCountdown subscribes a new ticker only when this is null.
     */
    private Disposable countdownDisposable;
    /**
     * Seconds left before auto-start; each tick decrements it before the label is redrawn, and
     * reaching zero or below triggers performStartNavigation.
     */
    private long countdownTime;
    /**
     * Routes of the last successful plan, in the order returned by
     * RouteSelectDriverModel.executeMultipleRoutes. Voice indexes are 1-based positions in this
     * list, and the recommend flag on an entry marks the selected route: it drives overlay style,
     * the end marker, the forbidden hint and which route checkStartNavigation starts.
     */
    private final List<RouteData> routeDatas = new ArrayList<>();
    /**
     * Voice processor for choosing a route; the init-complete event adds it to the VoicePresenter
     * only for the ROUTE speech source, and onDestroy removes it.
     */
    private final SlaverRouteSelect slaverRouteSelect = new SlaverRouteSelect();
    private final VoicePresenterInitCompleteEvent initCompleteEvent = new VoicePresenterInitCompleteEvent(this);
    /**
     * True only while a voice-started screen still has a choice to offer; initVoice clears it
     * during a phone call or when just one route came back, and performStartNavigation,
     * cancelRouteSpeech and onDestroy clear it too. It decides where back leads and whether the
     * countdown starts.
     */
    private boolean fromSpeech;
    /**
     * Way-point markers, at most three because addWayPoint refuses a fourth. Each carries its
     * SearchAddress as marker object, and their positions, in list order, become the way points of
     * every plan.
     */
    private final List<Marker> wayMarkers = new ArrayList<>();
    /**
     * One listener reused for every plan; startPlan sets its firstVoicePlaning flag before each
     * request.
     */
    private final MirrorRouteListener routeListener = new MirrorRouteListener(true);
    private PlanErrorView planErrorView;
    /**
     * Set once NaviDataManager reports it is ready to start navigation; onDestroy then delays
     * unregistering navigationDataCallback so onNavigationStart can still arrive and swap in the
     * navigation layer.
     */
    boolean startingNavi = false;
    private SearchAddress endAddress;
    /**
     * Whether onDestroy tears the VoicePresenter down. The back button sets it true, initVoice
     * sets it false for non-voice entry, onVoiceState sets it false when speech ends on the
     * isTxz() engine, and exitSpeechMultiPage, onDomainCancel and setDestroyVoicePresenter take
     * the caller's value.
     */
    private boolean destroyVoicePresenter = true;
    /**
     * A touch anywhere on the map cancels the auto-start countdown, as the buttons and list taps
     * do.
     */
    private final AMap.OnMapTouchListener mapTouchListener = motionEvent -> stopCountdown();
    /**
     * Consumes every marker click by returning true. A marker whose object is a RouteData selects
     * that route; otherwise a marker found in wayMarkers opens its address card, and any other
     * marker is ignored.
     */
    private final AMap.OnMarkerClickListener markerClickListener = marker -> {
        stopCountdown();
        Object object = marker.getObject();
        if (object instanceof RouteData) {
            RouteData routeData = (RouteData) object;
            selectRoute(routeData);
            return true;
        }
        for (Marker wayMarker : wayMarkers) {
            if (wayMarker.equals(marker)) {
                showWayAddressCard(marker);
                break;
            }
        }
        return true;
    };
    /**
     * Map POI taps matter only for way points: the tapped POI's id is compared with each way
     * marker's SearchAddress poi_id and the first match opens that marker's address card. A null
     * POI or an empty wayMarkers list does nothing.
     */
    private final AMap.OnPOIClickListener poiClickListener = poi -> {
        L.d(TAG(), "onPOIClick() poi: " + poi);
        if (poi == null) return;
        if (wayMarkers.size() > 0) {
            for (Marker wayMarker : wayMarkers) {
                Object object = wayMarker.getObject();
                if (object instanceof SearchAddress) {
                    if (TextUtils.equals(poi.getPoiId(), ((SearchAddress) object).getPoi_id())) {
                        MirrorRouteDriver.this.showWayAddressCard(wayMarker);
                        break;
                    }
                }
            }
        }
    };
    /**
     * Protocol dialog currently opened by checkStartNavigation, or null; its dismiss listener
     * resets this, and checkStartNavigation ignores start requests while it is showing.
     */
    MirrorNaviProtocolDialog naviProtocolDialog;
    /**
     * Registered in onCreate to receive navigation start and setting updates from NaviDataManager.
     */
    private final NavigationDataCallback navigationDataCallback = new NavigationDataCallback() {

        @Override
        public void onNavigationStart(NavigationPathData pathData) {
            super.onNavigationStart(pathData);
            // Navigation has begun, so the starting flag is cleared and this callback removes
            // itself from NaviDataManager.
            MirrorRouteDriver.this.startingNavi = false;
            NaviDataManager.get().unRegisterDataCallback(this);
            // fromMotoHome must be read from the current top layer before replaceAll removes it;
            // the value is then copied onto the new NaviLayer.
            Layer topLayer = LayerManager.get().getTop();
            boolean fromMotoHome = topLayer instanceof AMapLayer && ((AMapLayer) topLayer).isFromMotoHome();
            NaviLayer naviLayer = new NaviLayer();
            Bundle args = new Bundle();
            args.putBoolean("isNotRemainLast", true);
            // 删除所有页面，只保留导航页
            LayerManager.get().replaceAll(naviLayer, args);
            naviLayer.setFromMotoHome(fromMotoHome);
        }

        @Override
        public void onUpdateNaviSetting(NavigationSetting setting) {
            super.onUpdateNaviSetting(setting);
            // Mirrors the stored traffic setting onto both the map and the traffic button; nothing
            // changes when the map is not available.
            boolean isCurrentTrafficOpen = setting.isCurrentTrafficOpen();
            AMap aMap = MirrorRouteDriver.this.getAMap();
            if (aMap != null) {
                aMap.setTrafficEnabled(isCurrentTrafficOpen);
                MirrorRouteDriver.this.setTrafficEnabled(isCurrentTrafficOpen);
            }
        }
    };

    /**
     * List taps select the RouteData of the checked MirrorRouteItem and stop the countdown; a
     * checked child of another type is ignored.
     */
    private final GroupRadio.OnCheckedChangeListener checkedChangeListener = (radioButton, index) -> {
        stopCountdown();
        View checkedChild = radioButton.getCheckedChild(index);
        if (checkedChild instanceof MirrorRouteItem) {
            selectRoute(((MirrorRouteItem) checkedChild).getRouteData());
        }
    };
    private View planLayout;
    /**
     * Cached span of every point of every route; startPlan and onPlanSuccess reset it to null so
     * zoomToRouteBounds rebuilds it from the new routes.
     */
    private LatLngBounds routeBounds;
    /**
     * Camera fit that can wait for the map to load and for rightView to be laid out; see
     * Zoom2SpanRunnable.
     */
    private final Zoom2SpanRunnable zoomToSpanRunnable = new Zoom2SpanRunnable();
    private View wayAddressCard;
    private ImageView closeButton;
    private ImageView wayAddressIcon;
    private TextView nameText;
    private TextView districtText;
    private TextView distanceText;
    private TextView deleteText;
    private Marker endMarker;
    /**
     * Way marker whose address card is open; the delete button removes exactly this marker.
     */
    private Marker selectedWayMarker;
    private NaviBridgeInterface.OnMotoLoginListener motoLoginListener;

    /**
     * A ringing or answered call dismisses route speech and ends voice selection; it is registered
     * only when the screen starts from voice and removed in onDestroy.
     */
    private final IPhoneListener phoneListener = new IPhoneListener() {
        @Override
        public void onPhoneAnswer(String number) {
            MirrorRouteDriver.this.cancelRouteSpeech();
        }

        @Override
        public void onPhoneRinging(String number) {
            MirrorRouteDriver.this.cancelRouteSpeech();
        }

        @Override
        public void onPhoneEnd() {

        }
    };
    /**
     * True when the settings layer reported that a replan is due but should wait; the next return
     * from the way-point picker then replans instead of restoring the old routes, and startPlan
     * clears it.
     */
    private boolean waitingAgainPlan;

    /**
     * Builds one AMapRouteOverLay per route, styles it as selected or not, puts it on the map and
     * stores it on the RouteData, where refreshRouteStyles, setRouteOverlaysVisible and
     * clearRoutes find it later. An empty route list adds nothing.
     */
    static void addRouteOverlays(@NonNull MirrorRouteDriver mirrorRouteDriver) {
        Resources resources = mirrorRouteDriver.getResources();
        if (mirrorRouteDriver.routeDatas.size() > 0) {
            for (RouteData routeData : mirrorRouteDriver.routeDatas) {
                AMapRouteOverLay routeOverLay = new AMapRouteOverLay(mirrorRouteDriver.getAMap(), routeData.getAMapNaviPath(), mirrorRouteDriver.getContext());
                updateOptions(resources, routeOverLay, routeData.isRecommend());
                routeOverLay.addToMap();
                routeData.setRouteOverLay(routeOverLay);
            }
        }
    }

    /**
     * Hands the route-choice processor to the VoicePresenter when it initialises for the ROUTE
     * source and takes it away for any other source. The driver is held through a WeakReference,
     * so a registration left on the presenter does not keep a destroyed driver reachable, and a
     * cleared reference turns the callback into a no-op.
     */
    static class VoicePresenterInitCompleteEvent implements VoicePresenter.IOnInitCompleteEvent {
        private final WeakReference<MirrorRouteDriver> driverRef;

        VoicePresenterInitCompleteEvent(MirrorRouteDriver driver) {
            driverRef = new WeakReference<>(driver);
        }

        @Override
        public void onInitComplete(VoicePresenter presenter, SpeechSource speechSource) {
            MirrorRouteDriver driver = driverRef.get();
            if (driver != null && driver.slaverRouteSelect != null) {
                if (speechSource == SpeechSource.ROUTE) {
                    presenter.addProcessor(driver.slaverRouteSelect);
                } else {
                    presenter.removeProcessor(driver.slaverRouteSelect);
                }
            }
        }
    }

    /**
     * Opens the destination picker to add a way point. It refuses while a plan is running or when
     * three way points already exist, closes the address card, ends any voice session, hides the
     * current routes and markers, and starts MirrorDestinationDriver for result with request code
     * 35, which onLayerResult handles.
     */
    static void addWayPoint(MirrorRouteDriver mirrorRouteDriver) {
        if (NaviDataManager.get().isPlaning()) {
            MToast.show(MainApplication.getInstance().getString(R.string.speech_is_route_planing));
            return;
        }
        if (mirrorRouteDriver.wayMarkers.size() >= 3) {
            MToast.show(R.string.add_way_point_max);
            return;
        }
        mirrorRouteDriver.hideWayAddressCard();
        // A slide speech layer, if present, is removed in the background and KEY_FROM is dropped
        // so the screen no longer counts as voice-started; without one, a live VoicePresenter is
        // destroyed instead.
        Layer speechLayer = LayerManager.get().findLayerByTag("SlideSpeechLayer");
        if (speechLayer instanceof SpeechBaseLayer) {
            L.d(mirrorRouteDriver.TAG(), "remove SpeechBaseLayer");
            mirrorRouteDriver.getArguments().remove(KEY_FROM);
            LayerManager.get().removeBackground(speechLayer);
        } else if (VoicePresenter.getPresenter().isAlive()) {
            L.d(mirrorRouteDriver.TAG(), "destroy voice");
            VoicePresenter.getPresenter().destroy(true);
        } else {
            L.d(mirrorRouteDriver.TAG(), "destroy voice do nothing");
        }
        // Routes stay hidden while the picker is open; each path back through onLayerResult either
        // shows them again or replans.
        mirrorRouteDriver.setRouteOverlaysVisible(false);
        Bundle args = new Bundle();
        args.putInt("search_type", 9);
        if (mirrorRouteDriver.getDriverManager() != null) {
            mirrorRouteDriver.getDriverManager().startForResult(new MirrorDestinationDriver(), args, 35);
        }
    }

    /**
     * Rebuilds the route list from routeDatas. Landscape stacks full-width MirrorRouteLandItem
     * rows of height R.dimen.L_2; portrait puts MirrorRoutePortItem cells side by side with equal
     * weight. Each item's view id is its route id, and the checked-change listener is attached
     * again after the rebuild. Without a context nothing is rebuilt.
     */
    private void updateRouteViews() {
        Context context = getContext();
        L.e(TAG(), "updateRouteData mRouteDatas.size() = " + routeDatas.size());
        if (context != null) {
            routeGroupRadio.removeAllViews();
            LinearLayout.LayoutParams layoutParams;
            // Without resources, landscape adds no items, so the list stays empty after
            // removeAllViews.
            if (OrientationManager.get().isLand(getContext())) {
                Resources resources = getResources();
                if (resources != null) {
                    int height = resources.getDimensionPixelSize(R.dimen.L_2);
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    for (RouteData routeData : routeDatas) {
                        MirrorRouteLandItem mirrorRouteLandItem = new MirrorRouteLandItem(context, routeData);
                        mirrorRouteLandItem.setId(routeData.getRouteId());
                        routeGroupRadio.addView(mirrorRouteLandItem, layoutParams);
                    }
                } else {
                    L.e(TAG(), "resources = null");
                }
            } else {
                layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                for (RouteData routeData : routeDatas) {
                    MirrorRoutePortItem mirrorRoutePortItem = new MirrorRoutePortItem(context, routeData);
                    mirrorRoutePortItem.setId(routeData.getRouteId());
                    routeGroupRadio.addView(mirrorRoutePortItem, layoutParams);
                }
            }
            routeGroupRadio.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            L.e(TAG(), "context = null");
        }
    }

    /**
     * Rebuilds the list and re-enables both zoom buttons; selectRoute calls it as its last step.
     */
    private void updateRouteData() {
        updateRouteViews();
        onZoomInEnabled(true);
        onZoomOutEnabled(true);
    }

    /**
     * Applies selected or unselected styling to one overlay. showRouteStart, showRouteEnd,
     * showViaMarker, traffic lights and the navigation arrow are turned off, while
     * showStartMarker, showEndMarker and showForbiddenMarker follow isRecommend. The recommended
     * route gets MapUtil.getMapSelectedRouteWidth, the full traffic textures and z-index 0; the
     * others get getMapRouteWidth, the unselected textures and z-index -1, so the chosen line is
     * drawn above the rest. Each call decodes all fourteen bitmaps whichever branch uses them;
     * null resources skip styling.
     */
    public static void updateOptions(Resources resources, AMapRouteOverLay aMapRouteOverLay, boolean isRecommend) {
        if (resources == null) {
            L.d("MirrorRouteDriver", "updateOptions() resources null");
            return;
        }
        Bitmap unknownTraffic = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture);
        Bitmap smoothTraffic = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_green);
        Bitmap slowTraffic = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_slow);
        Bitmap badTraffic = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_bad);
        Bitmap seriousTraffic = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_grayred);
        Bitmap arrowTexture = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_dott_gray);

        Bitmap unknownTrafficUnselected = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_no_unselected);
        Bitmap smoothTrafficUnselected = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_green_unselected);
        Bitmap slowTrafficUnselected = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_slow_unselected);
        Bitmap badTrafficUnselected = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_bad_unselected);
        Bitmap seriousTrafficUnselected = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_serious_unselected);
        Bitmap arrowTextureUnselected = BitmapFactory.decodeResource(resources, R.drawable.ec_amap_navi_lbs_custtexture_dott_gray_unselected);
        Bitmap start = BitmapFactory.decodeResource(resources, R.drawable.theme_ivi_map_img_start);
        Bitmap end = BitmapFactory.decodeResource(resources, R.drawable.theme_ivi_map_img_end);

        aMapRouteOverLay.setStartPointBitmap(start);
        aMapRouteOverLay.setEndPointBitmap(end);
        aMapRouteOverLay.showRouteStart(false);
        aMapRouteOverLay.showRouteEnd(false);
        aMapRouteOverLay.showViaMarker(false);
        aMapRouteOverLay.setLightsVisible(false);
        aMapRouteOverLay.setNaviArrowVisible(false);
        aMapRouteOverLay.setArrowOnRoute(false);

        RouteOverlayOptions options = new RouteOverlayOptions();
        aMapRouteOverLay.showStartMarker(isRecommend);
        aMapRouteOverLay.showEndMarker(isRecommend);
        aMapRouteOverLay.showForbiddenMarker(isRecommend);
        if (isRecommend) {
            options.setLineWidth(MapUtil.getMapSelectedRouteWidth(resources));

            options.setUnknownTraffic(unknownTraffic);
            options.setSmoothTraffic(smoothTraffic);
            options.setSlowTraffic(slowTraffic);
            options.setJamTraffic(badTraffic);
            options.setVeryJamTraffic(seriousTraffic);
            options.setFairWayRes(arrowTexture);
            aMapRouteOverLay.setZindex(0);
        } else {
            options.setLineWidth(MapUtil.getMapRouteWidth(resources));

            options.setSmoothTraffic(smoothTrafficUnselected);
            options.setUnknownTraffic(unknownTrafficUnselected);
            options.setSlowTraffic(slowTrafficUnselected);
            options.setJamTraffic(badTrafficUnselected);
            options.setVeryJamTraffic(seriousTrafficUnselected);
            options.setFairWayRes(arrowTextureUnselected);
            aMapRouteOverLay.setZindex(-1);
        }
        aMapRouteOverLay.setRouteOverlayOptions(options);
    }

    /**
     * Voice asked to leave the multi-choice page: only a voice-started screen reacts, saving
     * whether onDestroy should tear the VoicePresenter down and replacing all layers with a fresh
     * AMapLayer.
     */
    @Override
    public void exitSpeechMultiPage(boolean destroyVoicePresenter) {
        if (fromSpeech) {
            this.destroyVoicePresenter = destroyVoicePresenter;
            LayerManager.get().replaceAll(new AMapLayer());
        }
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"navigation_path_choice"};
    }

    /**
     * Screen type 1 selects the wide landscape layout; otherwise the orientation picks the
     * landscape or portrait layout.
     */
    @Override
    public int getLayoutId() {
        int type = OrientationManager.get().getMirrorScreenType(getContext());
        if (type == 1) {
            return R.layout.driver_mirror_route_land_wide;
        }
        return OrientationManager.get().isLand(getContext()) ? R.layout.driver_mirror_route_land : R.layout.driver_mirror_route_port;
    }

    /**
     * These wake words are offered only while a VoicePresenter is alive; they cover start, three
     * route positions, back and cancel, and four strategy phrases, all handled in mvwSuccess.
     * Otherwise the base driver's words apply.
     */
    @Override
    public List<String> getMvwWords() {
        return VoicePresenter.getPresenter().isAlive() ? Arrays.asList("开始导航", "第一个", "推荐路线", "方案一", "第一条",
                "第二个", "方案二", "第二条", "第三个", "方案三", "第三条", "返回", "取消", "退出",
                "躲避拥堵", "不走高速", "避免收费", "高速优先") : super.getMvwWords();
    }

    /**
     * Reports the routes as one page, so voice paging sees a single page holding routeDatas.size()
     * items.
     */
    @Override
    public PageDataInfo getPageInfo() {
        PageDataInfo info = new PageDataInfo();
        info.countInPage = routeDatas.size();
        info.pageTotal = 1;
        return info;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public void resetSelectIndex() {
    }

    @Override
    public int refreshItemData(int direction, int type) {
        return 0;
    }

    @Override
    public void setItemData(List<SpeechConstant.ItemEntry> itemEntries, SpeechConstant.CustomItem customTitle, int selectIndex, int maxCount) {
    }

    @Override
    public String TAG() {
        return "MirrorRouteDriver";
    }

    public SearchAddress getEndAddress() {
        return endAddress;
    }

    public List<RouteData> getmRouteDatas() {
        return routeDatas;
    }

    public boolean isFromSpeech() {
        return fromSpeech;
    }

    /**
     * Handles a recognised phrase and returns true when this screen consumed it. When
     * MvWDispatcher.supportMvwBreak() is true and isIFlytek() holds, fixed phrases start
     * navigation, pick routes 1 to 3, cancel, or switch strategy; when isTxz() holds, the patterns
     * above match freer phrasings. Anything unhandled goes to the base driver. Button and
     * selection work is posted onto a view's message queue rather than run inside this callback.
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        final VoicePresenter voicePresenter = VoicePresenter.getPresenter();
        L.d(TAG(), "words = " + text + ",isSpeaking = " + voicePresenter.isSpeaking());
        int index = -1;
        if (MvWDispatcher.get().supportMvwBreak() && EngineManager.isIFlytek()) {
            if ("开始导航".equalsIgnoreCase(text)) {
                backButton.post(this::performStartNavigation);
                return true;
            } else if ("第一个".equalsIgnoreCase(text) || "推荐路线".equalsIgnoreCase(text) || "方案一".equalsIgnoreCase(text) || "第一条".equalsIgnoreCase(text)) {
                index = 1;
            } else if ("第二个".equalsIgnoreCase(text) || "方案二".equalsIgnoreCase(text) || "第二条".equalsIgnoreCase(text)) {
                index = 2;
            } else if ("第三个".equalsIgnoreCase(text) || "方案三".equalsIgnoreCase(text) || "第三条".equalsIgnoreCase(text)) {
                index = 3;
            } else if ("返回".equalsIgnoreCase(text) || "取消".equalsIgnoreCase(text) || "退出".equalsIgnoreCase(text)) {
                // Back phrases are always consumed; only while speech is playing on a
                // voice-started screen are they fed back to the presenter as a fake recognition
                // result carrying the same text.
                if (voicePresenter.isSpeaking() && fromSpeech) {
                    SRData data = new SRData();
                    data.isFakeResult = true;
                    data.setRawText(text);
                    VoicePresenter.getPresenter().fakeAsrSuccess(data);
                }
                return true;
            } else if ("躲避拥堵".equalsIgnoreCase(text)) {
                // Strategy phrases act only while the presenter is speaking: speech is stopped and
                // a fresh PathStrategy with that one option turned on goes to applyStrategy, which
                // replans only if it differs from the current strategy.
                if (voicePresenter.isSpeaking()) {
                    VoicePresenter.getPresenter().stopSpeak();
                    PathStrategy strategy = new PathStrategy();
                    strategy.setAvoidCongestion(true);
                    applyStrategy(strategy, text);
                }
                return true;
            } else if ("不走高速".equals(text)) {
                if (voicePresenter.isSpeaking()) {
                    VoicePresenter.getPresenter().stopSpeak();
                    PathStrategy strategy = new PathStrategy();
                    strategy.setAvoidHighSpeed(true);
                    applyStrategy(strategy, text);
                }
                return true;
            } else if ("避免收费".equals(text)) {
                if (voicePresenter.isSpeaking()) {
                    VoicePresenter.getPresenter().stopSpeak();
                    PathStrategy strategy = new PathStrategy();
                    strategy.setAvoidCost(true);
                    applyStrategy(strategy, text);
                }
                return true;
            } else if ("高速优先".equals(text)) {
                if (voicePresenter.isSpeaking()) {
                    VoicePresenter.getPresenter().stopSpeak();
                    PathStrategy strategy = new PathStrategy();
                    strategy.setPriorityHighSpeed(true);
                    applyStrategy(strategy, text);
                }
                return true;
            }
            // An index is honoured only if such a route exists: "第三个" with two routes gives index
            // 3, and 3 - 1 = 2 is not below 2, so the phrase falls through to the later checks.
            if (index > 0 && index - 1 < routeDatas.size()) {
                VoicePresenter.getPresenter().stopSpeak();
                NaviRouteSelectItem item = new NaviRouteSelectItem();
                item.setIndex(index);
                backButton.post(() -> speechStartClick(item, true));
                return true;
            }
        }
        // 兼容同行者处理语音命令
        if (EngineManager.isTxz()) {
            L.d(TAG(), "text = " + text);
            // Back, start and settings phrasings become clicks on the matching buttons, so they
            // follow the same path as a touch, including the single-click guard.
            if (IVoiceController.BACK.matcher(text).matches()) {
                backButton.post(() -> backButton.performClick());
                return true;
            } else if (START_NAV_PATTERN.matcher(text).matches()) {
                startNavButton.post(() -> startNavButton.performClick());
                return true;
            } else if (SETTING_PATTERN.matcher(text).matches()) {
                settingButton.post(() -> settingButton.performClick());
                return true;
            } else {
                // The plan pattern is tried before the ordinal pattern; only a positive index from
                // SpeechUtils.getIndexFromString is acted on, and the route count is checked later
                // inside speechStartClick.
                Matcher planMatcher = PLAN_PATTERN.matcher(text);
                Matcher ordinalMatcher = ORDINAL_PATTERN.matcher(text);
                if (planMatcher.matches()) {
                    index = SpeechUtils.getIndexFromString(planMatcher.group(1));
                } else if (ordinalMatcher.matches()) {
                    index = SpeechUtils.getIndexFromString(ordinalMatcher.group(1));
                }
                if (index > 0) {
                    NaviRouteSelectItem item = new NaviRouteSelectItem();
                    item.setIndex(index);
                    backButton.post(() -> speechStartClick(item, true));
                    return true;
                }
            }
        }
        return super.mvwSuccess(text, interceptor);
    }

    /**
     * In portrait an open way-address card is closed first and the back press is consumed;
     * otherwise the base driver handles back.
     */
    @Override
    public boolean onBackPressed() {
        if (OrientationManager.get().isPort(getContext()) && wayAddressCard.getVisibility() == View.VISIBLE) {
            hideWayAddressCard();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Binds views and listeners, registers the navigation data callback and voice listeners,
     * records the destination in history, syncs the SDK navigation mode, and finally runs the
     * route type setup and the first plan, possibly through PSNChecker.checkCarMotoPSN.
     */
    @Override
    public void onCreate(View v) {
        super.onCreate(v);
        changeCardConstrainRadio(v, R.id.view_content_bg);
        changeCardConstrainRadio(v, R.id.view_route_strategy);

        routeScrollView = v.findViewById(R.id.scroll_view);

        ImageView zoomBounds = v.findViewById(R.id.iv_bounds);
        backButton = v.findViewById(R.id.iv_back);
        titleText = v.findViewById(R.id.tv_title);
        settingButton = v.findViewById(R.id.iv_setting);
        titleBg = v.findViewById(R.id.view_title_bg);
        contentBg = v.findViewById(R.id.view_content_bg);
        rightView = v.findViewById(R.id.v_right);
        pointText = v.findViewById(R.id.tv_point);
        titleLine = v.findViewById(R.id.line_title);
        planProgress = v.findViewById(R.id.pb_preplan);
        preplanHintText = v.findViewById(R.id.tv_preplan_hint);
        // A moto login attempt only closes the address card; the listener is cleared in onDestroy.
        motoLoginListener = success -> hideWayAddressCard();
        planErrorView = v.findViewById(R.id.pev_moto);
        // Error panel actions: retry replans with the current way points, and a manual bind
        // confirmation replans with canOneRoute set to true.
        planErrorView.setListener(new PlanErrorView.OnActionListener() {
            @Override
            public void rePlan() {
                restartPlan(MirrorRouteDriver.this, false);
            }

            @Override
            public void onMotoLogin() {
                NaviBridge.getImpl().toMotoLogin(motoLoginListener);
            }

            @Override
            public void onMotoStartConnect() {

            }

            @Override
            public void onManualConfirmBind() {
                startPlan(false, true);
            }
        });

        addWayPointLayout = v.findViewById(R.id.ll_add_way_point);

        // Back from a voice-started screen dismisses a sliding speech layer on top, marks the
        // VoicePresenter for teardown and replaces everything with the follow driver, or with an
        // AMapLayer when there is no driver manager; otherwise it is an ordinary mirrored back
        // press.
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                stopCountdown();
                if (fromSpeech) {
                    destroyVoicePresenter = true;
                    if (EngineManager.getTop() instanceof SlideSpeechLayer) {
                        EngineManager.dismissAllSpeech();
                    }
                    MirrorMapDriverManager driverManager = getDriverManager();
                    if (driverManager != null) {
                        driverManager.replaceAll(new MirrorFollowDriver());
                    } else {
                        LayerManager.get().replaceAll(new AMapLayer());
                    }
                } else {
                    LayerManager.get().pressMirrorBack();
                }
            }
        });

        trafficView = v.findViewById(R.id.iv_traffic);
        zoomInButton = v.findViewById(R.id.iv_zoomin);
        zoomOutButton = v.findViewById(R.id.iv_zoomout);
        addWayPointButton = v.findViewById(R.id.tv_add_way_point);

        trafficView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                stopCountdown();
                MirrorMapView mapView = getMapView();
                if (mapView != null) {
                    mapView.toggleTraffic();
                }
            }
        });
        zoomInButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                stopCountdown();
                MirrorMapView mapView = getMapView();
                if (mapView != null) {
                    mapView.zoomIn();
                }
            }
        });
        zoomOutButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                stopCountdown();
                MirrorMapView mapView = getMapView();
                if (mapView != null) {
                    mapView.zoomOut();
                }
            }
        });
        addWayPointLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                addWayPoint(MirrorRouteDriver.this);
            }
        });

        routeGroupRadio = v.findViewById(R.id.group_radio);
        startNavButton = v.findViewById(R.id.tv_navigation);
        startNavButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                performStartNavigation();
            }
        });

        // The traffic button starts out matching the map's current traffic state.
        AMap aMap = getAMap();
        if (aMap != null) {
            boolean isTrafficEnabled = aMap.isTrafficEnabled();
            setTrafficEnabled(isTrafficEnabled);
        }
        // Opens navigation settings as page type 2 for the current vehicle type. The settings
        // layer can request a replan: with waitingAgainPlan false it replans at once, with true
        // the replan waits for the next way-point result. It can also start adding a way point.
        settingButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                stopCountdown();
                MirrorNaviSettingLayer naviSettingLayer = new MirrorNaviSettingLayer();
                naviSettingLayer.setAgainPlanRunnable(waitingAgainPlan -> {
                    L.d(TAG(), "againPlanRunnable run() waitingAgainPlan:" + waitingAgainPlan);
                    MirrorRouteDriver.this.waitingAgainPlan = waitingAgainPlan;
                    if (!waitingAgainPlan) {
                        restartPlan(MirrorRouteDriver.this, false);
                    }
                });
                naviSettingLayer.setClickAddWayPointRunnable(() -> addWayPoint(MirrorRouteDriver.this));
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_PAGE_TYPE", 2);
                bundle.putString("KEY_CAR_TYPE", NaviDataManager.setting().getCurrentCarType().type());
                LayerManager.get().add(naviSettingLayer, bundle);
            }
        });
        // Removed again in onNavigationStart or in onDestroy, whichever runs first.
        NaviDataManager.get().registerDataCallback(navigationDataCallback);
        //语音相关
        VoiceBridge.getImpl().registerSpeechChoiceAction(this);

        EngineManager.getInstance().addCancelListener(this);

        if (EngineManager.isIFlytek()) {
            MvWDispatcher.get().addPageBreakListener(this);
        }
        // Runs once after the first layout and then removes itself, moving the map's center point
        // to a spot derived from the measured panels. Landscape uses the horizontal middle of
        // rightView shifted right by contentBg's width and half of contentBg's height; portrait
        // uses the middle of rightView. For example a 600 px content card and a 1200 px rightView
        // give x = 600 + 600 = 1200.
        rightView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int x;
                int y;
                if (OrientationManager.get().isLand(getContext())) {
                    x = (int) ((rightView.getMeasuredWidth() / 2F) + contentBg.getMeasuredWidth());
                    y = (int) (contentBg.getMeasuredHeight() / 2F);
                } else {
                    x = (int) (rightView.getMeasuredWidth() / 2F);
                    y = (int) (rightView.getMeasuredHeight() / 2F);
                }

                MirrorMapView mapView = getMapView();
                if (mapView != null) {
                    mapView.setPointToCenter(x, y);
                }
            }
        });

        planLayout = v.findViewById(R.id.cl_plan);
        wayAddressCard = v.findViewById(R.id.cl_way_address_card);
        closeButton = v.findViewById(R.id.iv_close);
        wayAddressIcon = v.findViewById(R.id.iv_icon);
        nameText = v.findViewById(R.id.tv_name);
        districtText = v.findViewById(R.id.tv_district);
        distanceText = v.findViewById(R.id.tv_distance);
        deleteText = v.findViewById(R.id.tv_delete);
        routeStrategyView = v.findViewById(R.id.view_route_strategy);

        routeTypeView = v.findViewById(R.id.view_route_type);

        if (closeButton != null) {
            closeButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    hideWayAddressCard();
                }
            });
        }

        // Deleting needs a selected way marker that is still in wayMarkers; only then is it
        // removed from the map, the card closed and a new plan started without that point.
        deleteText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (selectedWayMarker != null && (selectedWayMarker.getObject() instanceof SearchAddress)) {
                    boolean remove = wayMarkers.remove(selectedWayMarker);
                    L.d(TAG(), "remove wayAddress ret:" + remove);
                    if (remove) {
                        selectedWayMarker.remove();
                        selectedWayMarker = null;
                        hideWayAddressCard();
                        restartPlan(MirrorRouteDriver.this, false);
                        MToast.show(R.string.deleted_way_point);
                    }
                }
            }
        });

        // The destination goes to search history unless the screen was started by voice or the
        // destination's name is "家" or "公司".
        SearchAddress endAddress = (SearchAddress) getArguments().getSerializable(KEY_DESTINATION_INFO);
        boolean isSpeech = "voice".equals(getArguments().getString(KEY_FROM));

        if (endAddress != null && !(isSpeech || "家".equals(endAddress.getName()) || "公司".equals(endAddress.getName()))) {
            UserHistoryDao.get().addHistory(getContext(), endAddress);
        }

        // Strategy changes replan: a moto strategy is saved and replanned directly, while a car
        // strategy is saved with replanAfterCarStrategy as the callback that replans.
        routeStrategyView.setOnMotoStrategyChangedListener(this::onMotoStrategyChanged);
        routeStrategyView.setOnCarStrategyChangedListener(strategy -> {
            L.d(TAG(), "onCarPathStrategyChanged() strategy: " + strategy);
            NaviDataManager.setting().getCarSettings().setPathStrategy(strategy, this::replanAfterCarStrategy);
            return null;
        });

        // In SDK builds the navigation mode from the SDK config overrides the stored one when they
        // differ, before supportSelectNaviType is read below.
        int supportNaviMode = KeyConfig.sdkConfig().supportNaviMode();
        if (Config.isSdk() && supportNaviMode != NaviDataManager.setting().getSupportNaviMode()) {
            NaviDataManager.get().setSupportNaviMode(supportNaviMode);
        }
        boolean supportSelectNaviType = NaviDataManager.setting().supportSelectNaviType();

        // In portrait the route type bar hides while the strategy detail is shown, and also
        // whenever vehicle type selection is not supported.
        routeStrategyView.setOnStrategyDetailVisibilityListener(aBoolean -> {
            stopCountdown();
            if (routeTypeView != null && OrientationManager.get().isPort(getContext())) {
                routeTypeView.setVisibility(aBoolean || !supportSelectNaviType ? View.GONE : View.VISIBLE);
            }
            return null;
        });
        // When the context is an Activity the zoom buttons are hidden.
        if (getContext() instanceof Activity) {
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
        }
        // With vehicle type selection the first plan is handed to PSNChecker.checkCarMotoPSN as a
        // runnable; without it, it runs immediately.
        Runnable initRunnable = () -> this.initRouteTypeAndStrategy(supportSelectNaviType);
        if (supportSelectNaviType) {
            PSNChecker.checkCarMotoPSN(null, initRunnable);
        } else {
            initRunnable.run();
        }
    }

    /**
     * Tears down what this screen put up: countdown, route overlays, end and way markers, the
     * NaviDataManager callback, voice components, and the phone and cancel listeners. A live
     * VoicePresenter is destroyed only when destroyVoicePresenter allows it, with a second
     * destroy(false) while references remain; a presenter that is not alive is still destroyed
     * with false while its reference count is above zero.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        motoLoginListener = null;
        stopCountdown();
        clearRoutes();
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
        if (wayMarkers.size() > 0) {
            for (Marker wayMarker : wayMarkers) {
                wayMarker.remove();
            }
            wayMarkers.clear();
        }
        // If navigation is about to start, the data callback stays registered for another 2000 ms
        // on CBThreadPoolExecutor so onNavigationStart can still replace the layers with
        // NaviLayer.
        Runnable unReg = () -> NaviDataManager.get().unRegisterDataCallback(navigationDataCallback);
        if (!startingNavi) {
            unReg.run();
        } else {
            L.d(TAG(), "ready to start Navi but MirrorRouteDriver destroy !");
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(unReg, 2000);
        }
        VoicePresenter.getPresenter().removeProcessor(slaverRouteSelect);
        VoicePresenter.getPresenter().removeOnInitComplete(initCompleteEvent);
        VoiceBridge.getImpl().unRegisterMulSpeechChoiceAction(this);
        MvWDispatcher.get().removePageBreakListener(this);
        // KEY_FROM is read again here, so a voice-started screen that later started navigation
        // from a click, which writes "click", does not clear the scene session.
        if ("voice".equals(getArguments().getString(KEY_FROM))) {
            VoicePresenter.getPresenter().clearSceneSession();
        }

        if (VoicePresenter.getPresenter().isAlive()) {
            if (destroyVoicePresenter) {
                VoicePresenter.getPresenter().destroy(true);
                if (VoicePresenter.getPresenter().getReferenceCount() > 0) {
                    VoicePresenter.getPresenter().destroy(false);
                }
            } else {
                L.d(TAG(), "onDestroy() destroyVoicePresenter false wait tts end destroy VoicePresenter");
            }
        } else if (VoicePresenter.getPresenter().getReferenceCount() > 0) {
            VoicePresenter.getPresenter().destroy(false);
        }
        fromSpeech = false;
        PhoneListenerUtils.getInstance(getContext()).removePhoneListener(phoneListener);

        EngineManager.getInstance().removeCancelListener(this);
    }

    /**
     * Voice domain cancel: stops the countdown, records the teardown choice and, during a
     * multi-select session with a driver manager present, replaces the top layer with an
     * AMapLayer.
     */
    @Override
    public void onDomainCancel(boolean destroyVoicePresenter) {
        stopCountdown();
        this.destroyVoicePresenter = destroyVoicePresenter;
        if (getDriverManager() != null && VoicePresenter.getPresenter().isMultiSelect()) {
            LayerManager.get().replace(new AMapLayer());
        }
    }

    /**
     * Handles the way-point picker's result under request code 35. A point within 200 of the
     * start, the end or an existing way point, as measured by MapUtil.calculateTowPointDistance,
     * is rejected with a toast, and so is any point while the network is down. A rejected or
     * cancelled pick restores the hidden routes, or replans when a replan is pending; an accepted
     * one adds a hidden way marker and replans. Every path returns false.
     */
    @Override
    public boolean onLayerResult(int requestCode, int resultCode, Bundle args) {
        super.onLayerResult(requestCode, resultCode, args);
        if (requestCode == 35) {
            if (resultCode == Activity.RESULT_OK && args != null) {
                SearchAddress searchAddress = args.getParcelable("KEY_WAY_POINT");
                L.d(TAG(), "wayPoint = " + searchAddress);
                if (searchAddress == null) {
                    MToast.show(R.string.im_network_error);
                    restoreRoutesAfterWayPoint();
                    return false;
                }
                NaviLatLng naviPoint = searchAddress.getExitNaviPoint();
                L.d(TAG(), "naviPoint = " + naviPoint);
                if (naviPoint == null) {
                    restoreRoutesAfterWayPoint();
                    return false;
                }
                // A candidate 150 from the start is nearby at once and the end and way-point
                // checks are skipped; one 250 from the start and the end but 180 from an existing
                // way point is caught by the last check.
                boolean isNearby = false;
                Bundle arguments = getArguments();
                NaviLatLng start = arguments.getParcelable(KEY_START);
                final float DISTANCE_MAX = 200;
                if (MapUtil.calculateTowPointDistance(start, naviPoint) <= DISTANCE_MAX) {
                    isNearby = true;
                    MToast.show(R.string.way_point_nearby_start);
                }
                if (!isNearby) {
                    NaviLatLng end = arguments.getParcelable(KEY_END);
                    if (MapUtil.calculateTowPointDistance(end, naviPoint) <= DISTANCE_MAX) {
                        isNearby = true;
                        MToast.show(R.string.way_point_nearby_end);
                    }
                }
                if (!isNearby) {
                    for (Marker wayMarker : wayMarkers) {
                        LatLng suggestPoint = wayMarker.getPosition();
                        if (suggestPoint != null) {
                            NaviLatLng suggest = new NaviLatLng(suggestPoint.latitude, suggestPoint.longitude);
                            if (MapUtil.calculateTowPointDistance(suggest, naviPoint) <= DISTANCE_MAX) {
                                isNearby = true;
                                MToast.show(R.string.way_point_nearby_way_point);
                                break;
                            }
                        }
                    }
                }
                // A too-close point adds nothing; besides restoring the routes as
                // restoreRoutesAfterWayPoint does, this path also refits the camera.
                if (isNearby) {
                    if (waitingAgainPlan) {
                        startPlan(false, false);
                    } else {
                        setRouteOverlaysVisible(true);
                        refreshRouteStyles();
                        zoomToRouteBounds();
                    }
                    return false;
                }
                boolean isNetworkConnected = NetUtils.isOpenNetWork(getContext());
                if (isNetworkConnected) {
                    MToast.show(R.string.added_way_point);
                    if (getAMap() != null) {
                        LatLng latLng = searchAddress.getLatLng();
                        if (latLng != null) {
                            // The new marker starts invisible; onPlanSuccess shows the way markers
                            // once the plan that includes it succeeds.
                            Marker marker = getAMap().addMarker(new MarkerOptions().position(latLng).visible(false).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.theme_ivi_map_img_after))));
                            marker.setObject(searchAddress);
                            wayMarkers.add(marker);
                        }
                    }
                    startPlan(false, false);
                } else {
                    MToast.show(R.string.stander_network_avoid);
                    restoreRoutesAfterWayPoint();
                }
            } else {
                // A cancelled pick gets the same restore as restoreRoutesAfterWayPoint.
                if (waitingAgainPlan) {
                    startPlan(false, false);
                } else {
                    setRouteOverlaysVisible(true);
                    refreshRouteStyles();
                }
            }
        }
        return false;
    }

    /**
     * Completes a camera fit that zoomToRouteBounds parked because the map had not loaded yet.
     */
    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        L.d(TAG(), "onMapLoaded() ->>>>");
        if (zoomToSpanRunnable.fitPending) {
            zoomToSpanRunnable.setFitPending(false);
            zoomToSpanRunnable.run();
        }
    }

    /**
     * Detaches the map listeners so map taps stop reaching this screen while it is paused, and
     * sets paused. The countdown keeps running only when a sliding speech layer is now on top.
     */
    @Override
    public void onPause() {
        super.onPause();
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setOnPOIClickListener(null);
            aMap.removeOnMarkerClickListener(markerClickListener);
            aMap.removeOnMapTouchListener(mapTouchListener);
            L.d(TAG(), "removeOnMarkerClickListener() mMarkerClickListener: " + markerClickListener);
        }
        Layer top = LayerManager.get().getTop();
        if (!(top instanceof SlideSpeechLayer)) {
            stopCountdown();
        }
        paused = true;
    }

    /**
     * Reattaches the map listeners, refreshes navigation settings, shows overlays and markers
     * again and, when a plan result with bounds exists, restyles and refits it.
     */
    @Override
    public void onResume() {
        super.onResume();
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setOnPOIClickListener(poiClickListener);
            aMap.addOnMarkerClickListener(markerClickListener);
            aMap.addOnMapTouchListener(mapTouchListener);
            L.d(TAG(), "addOnMarkerClickListener() " + AMap.OnMarkerClickListener.class.hashCode() + " mMarkerClickListener: " + markerClickListener);
        }
        NaviDataManager.get().refreshNavigationSetting();
        if (OrientationManager.get().isPort(getContext())) {
            getAMap();
        }
        setRouteOverlaysVisible(true);
        if (routeDatas.size() > 0 && routeBounds != null) {
            refreshRouteStyles();
            zoomToRouteBounds();
        }
        paused = false;
    }

    @Override
    public void onSpeechZoomIn() {
        if (zoomInButton != null) {
            zoomInButton.performClick();
        }
    }

    @Override
    public void onSpeechZoomOut() {
        if (zoomOutButton != null) {
            zoomOutButton.performClick();
        }
    }

    /**
     * When the split mirror stops, the routes are fitted again to the current view sizes.
     */
    @Override
    public void onSplitMirrorStop() {
        super.onSplitMirrorStop();
        zoomToRouteBounds();
    }

    /**
     * Reapplies theme colors and drawables to the views this screen owns; landscape and portrait
     * use different card and button backgrounds, and the portrait divider is posted to run after
     * pending view work. Route items, the error view, the type bar and the strategy bar theme
     * themselves.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        pointText.setTextColor(theme.color(R.color.c_t1));
        settingButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_setting));
        trafficView.onThemeChanged(theme);
        zoomInButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_enlarge));
        zoomOutButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_lessen));
        addWayPointButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_button_ic_add));
        if (titleLine != null) {
            titleLine.setBackgroundColor(theme.color(R.color.c_l));
        }
        preplanHintText.setTextColor(theme.color(R.color.c_t1));
        Drawable drawable = theme.drawable(getContext(), R.drawable.theme_ivi_common_loading_ic_cartoon);
        planProgress.setIndeterminateDrawable(drawable);
        planProgress.setProgressDrawable(drawable);
        if (titleBg != null) {
            titleBg.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card4));
        }
        if (OrientationManager.get().isLand(getContext())) {
            contentBg.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
            startNavButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_button));
            deleteText.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_button));
        } else {
            contentBg.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card5));
            startNavButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_route_button_start_navi_port));
            deleteText.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_route_button_start_navi_port));
            if (getResources() != null) {
                routeGroupRadio.post(() -> routeGroupRadio.setDividerDrawable(theme.drawable(getContext(), R.drawable.theme_line_route_port_item_divider)));
            }
        }
        startNavButton.setTextColor(theme.color(R.color.c_t3));

        int childCount = routeGroupRadio.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View childAt = routeGroupRadio.getChildAt(i);
                if (childAt instanceof OnThemeChangedListener) {
                    ((OnThemeChangedListener) childAt).onThemeChanged(theme);
                }
            }
        }
        if (closeButton != null) {
            closeButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_close));
        }
        if (wayAddressIcon != null) {
            wayAddressIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_img_nav));
        }
        nameText.setTextColor(theme.color(R.color.c_t1));
        districtText.setTextColor(theme.color(R.color.c_t2));
        distanceText.setTextColor(theme.color(R.color.c_t2));
        deleteText.setTextColor(theme.color(R.color.c_t3));
        NaviDataManager.get().refreshNavigationSetting();
        // The end marker is rebuilt with a freshly drawn arrival-time bitmap.
        updateEndMarker();
        if (planErrorView != null) {
            planErrorView.onThemeChanged(theme);
        }
        if (routeTypeView != null) {
            routeTypeView.onThemeChanged(theme);
        }
        routeStrategyView.onThemeChanged(theme);
    }

    /**
     * Speaking stops the countdown. When speech ends on the isTxz() engine, a still-referenced
     * presenter is destroyed here and onDestroy will no longer destroy it; on other engines
     * MVWPresenter.updatePageDomain() is called.
     */
    @Override
    public void onVoiceState(boolean isSpeaking) {
        if (isSpeaking) {
            stopCountdown();
        } else {
            if (EngineManager.isTxz()) {
                if (VoicePresenter.getPresenter().getReferenceCount() > 0) {
                    VoicePresenter.getPresenter().destroy(true);
                }
                destroyVoicePresenter = false;
            } else {
                MVWPresenter.getInstance().updatePageDomain();
            }
        }
    }

    @Override
    public void onZoomInEnabled(boolean enabled) {
        if (zoomInButton != null) {
            zoomInButton.setEnabled(enabled);
        }
    }

    @Override
    public void onZoomOutEnabled(boolean enabled) {
        if (zoomOutButton != null) {
            zoomOutButton.setEnabled(enabled);
        }
    }

    /**
     * Starts navigation from a click, the countdown or voice: ends voice-driven selection, stamps
     * KEY_FROM as "click", dismisses speech, stops the countdown and asks checkStartNavigation to
     * start the selected route. It then reports an event with the selected route's strategy text
     * and the restriction and path-strategy settings of the active vehicle kind.
     */
    public void performStartNavigation() {
        L.d(TAG(), "performStartNavigation()");
        fromSpeech = false;
        getArguments().putString(KEY_FROM, "click");
        cancelRouteSpeech();
        stopCountdown();
        checkStartNavigation();
        String recommendRouteText = null;
        // The strategy text of the last route flagged recommend is reported; an empty text leaves
        // the key out.
        for (RouteData routeData : routeDatas) {
            if (routeData.isRecommend()) {
                recommendRouteText = routeData.getStrategyText();
            }
        }
        HashMap<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(recommendRouteText)) {
            map.put("Navi_Route_Plan", recommendRouteText);
        }
        // Moto settings are reported for moto type and car settings for every other type; the
        // restriction state is written as "开" or "关".
        if (NaviDataManager.setting().isMotoType()) {
            MotoPathStrategy motoPathStrategy = NaviDataManager.setting().getMotoSettings().getPathStrategy();
            map.put("Navi_Route_Setting_TrafficControl", NaviDataManager.setting().getMotoSettings().isRestrictions() ? "开" : "关");
            map.put("Navi_Route_Setting_like", motoPathStrategy.toStatusString());
        } else {
            PathStrategy carPathStrategy = NaviDataManager.setting().getCarSettings().getPathStrategy();
            map.put("Navi_Route_Setting_TrafficControl", NaviDataManager.setting().getCarSettings().isRestrictions() ? "开" : "关");
            map.put("Navi_Route_Setting_like", carPathStrategy.toStatusString());
        }
        MobclickAgent.onAction(NewMotion.NAVI_ROUTE, map);
    }

    public void setDestroyVoicePresenter(boolean destroyVoicePresenter) {
        this.destroyVoicePresenter = destroyVoicePresenter;
    }

    /**
     * State -2 from voice stops the countdown; other states are ignored.
     */
    @Override
    public void setSelectedByVoice(int selectedState) {
        if (selectedState == -2) {
            stopCountdown();
        }
    }

    @Override
    public void setTrafficEnabled(boolean isTrafficEnabled) {
        trafficView.setTrafficEnabled(isTrafficEnabled);
    }

    /**
     * Voice route choice. Index -2 matches the item's description against each route's strategy
     * text, -1 picks the route flagged recommend, and any other index is a 1-based position, so 2
     * selects routeDatas.get(1) when at least two routes exist. The chosen route is selected and,
     * if startNavi is true, navigation starts. A null item, an empty description with -2, or an
     * index past the list end does nothing.
     */
    public void speechStartClick(NaviRouteSelectItem item, boolean startNavi) {
        if (item != null) {
            if (item.getIndex() == -2) {
                if (TextUtils.isEmpty(item.getDesc())) {
                    return;
                }
                for (RouteData routeData : routeDatas) {
                    String strategyText = routeData.getStrategyText();
                    if (strategyText.equals(item.getDesc())) {
                        selectRoute(routeData);
                        if (startNavi) {
                            performStartNavigation();
                        }
                        break;
                    }
                }
            } else if (routeDatas.size() > 0) {
                if (item.getIndex() == -1) {
                    for (RouteData routeData : routeDatas) {
                        if (routeData.isRecommend()) {
                            selectRoute(routeData);
                            if (startNavi) {
                                performStartNavigation();
                            }
                            break;
                        }
                    }
                } else {
                    if (item.getIndex() - 1 < routeDatas.size()) {
                        selectRoute(routeDatas.get(item.getIndex() - 1));
                        if (startNavi) {
                            performStartNavigation();
                        }
                    }
                }
            }
        }
    }

    public void speechStartNavi() {
        checkStartNavigation();
    }

    /**
     * Resets the button label to its plain text, then disposes and forgets the ticker; without a
     * running countdown it only resets the label.
     */
    public void stopCountdown() {
        updateCountdownText(0);
        if (countdownDisposable != null) {
            if (!countdownDisposable.isDisposed()) {
                countdownDisposable.dispose();
            }
            countdownDisposable = null;
        }
    }

    /**
     * Dismisses every speech layer and ends voice-driven selection; the phone listener and
     * performStartNavigation rely on it.
     */
    public void cancelRouteSpeech() {
        EngineManager.dismissAllSpeech();
        fromSpeech = false;
    }

    /**
     * Runs on the main thread. While the protocol dialog is showing, repeated starts are ignored.
     * Otherwise the first route flagged recommend is passed with KEY_END to
     * NaviDataManager.startNavigation, whose callback either flags that navigation is starting or
     * asks for the protocol dialog; confirming that dialog starts the same route and end.
     */
    private void checkStartNavigation() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (naviProtocolDialog != null && naviProtocolDialog.isShowing()){
                L.w(TAG(), "checkStartNavigation() mNaviProtocolDialog isShowing");
                return;
            }
            for (RouteData data : routeDatas) {
                if (data.isRecommend()) {
                    NaviLatLng end = getArguments().getParcelable(KEY_END);
                    NaviDataManager.get().startNavigation(data.getRouteId(), end, new NaviDataManager.NaviProtocolCallback() {
                        @Override
                        public void readyStartNavigation() {
                            super.readyStartNavigation();
                            startingNavi = true;
                        }

                        @Override
                        public void showNaviProtocol() {
                            // All dialogs are dismissed first so the protocol dialog stands alone;
                            // its dismiss listener clears the field so the next start attempt is
                            // not blocked.
                            DialogFactory.dismissAll();
                            MirrorRouteDriver.this.naviProtocolDialog = DialogFactory.createDialog(getContext(), MirrorNaviProtocolDialog.class);
                            MirrorNaviProtocolDialog protocolDialog = MirrorRouteDriver.this.naviProtocolDialog;
                            if (protocolDialog != null) {
                                protocolDialog.setActionListener(new MirrorNaviProtocolDialog.OnActionListener() {
                                    @Override
                                    public void onSure() {
                                        startNavigation(data.getRouteId(), end);
                                    }
                                });
                                protocolDialog.setOnDismissListener(dialog -> {
                                    MirrorRouteDriver.this.naviProtocolDialog = null;
                                });
                                protocolDialog.show();
                            }
                        }
                    });
                    break;
                }
            }
        });
    }

    /**
     * Sets up voice after a successful plan. Voice selection stays on only if the screen came from
     * voice, no call is active and more than one route exists. When isIFlytek() holds, the route
     * processor is prepared; voice entry then listens for calls and starts speech 500 ms later,
     * while a first plan without voice destroys any live or referenced presenter. The countdown
     * starts only on the first plan without voice: 3 seconds for one route, 10 for several.
     */
    private void initVoice(boolean isFirstVoicePlaning) {
        fromSpeech = "voice".equals(getArguments().getString(KEY_FROM));
        if (fromSpeech) {
            // An active call or a single route cancels the voice-driven selection
            if (PhoneListenerUtils.getInstance(getContext()).isOutcoming() || PhoneListenerUtils.getInstance(getContext()).isIncoming()) {
                fromSpeech = false;
            } else if (routeDatas.size() == 1) {
                fromSpeech = false;
            }
        }
        if (EngineManager.isIFlytek()) {
            slaverRouteSelect.setAgainPlanRunnable(this::replan);
            slaverRouteSelect.initSlaverRouteSelect(getContext(), this);
            VoicePresenter.getPresenter().addOnInitComplete(initCompleteEvent);

            if (fromSpeech) {
                PhoneListenerUtils.getInstance(getContext()).addPhoneListener(phoneListener);
                slaverRouteSelect.setRouteCount(routeDatas.size());
                titleText.postDelayed(this::startVoiceSpeech, 500);
            } else if (isFirstVoicePlaning) {
                if (VoicePresenter.getPresenter().isAlive() || VoicePresenter.getPresenter().getReferenceCount() > 0) {
                    L.d(TAG(), "init destroy voice");
                    VoicePresenter.getPresenter().destroy(true);
                }
            }
        }
        if (routeDatas.size() > 0 && !fromSpeech && isFirstVoicePlaning) {
            startCountdown(routeDatas.size() == 1 ? 3 : 10);
        }
        if (!fromSpeech) {
            destroyVoicePresenter = false;
        }
    }

    /**
     * needPlan carries the vehicle-type support flag: when set, the type bar shows the stored type
     * and supported modes and reacts to a new choice. The first plan follows with
     * firstVoicePlaning true, which is what lets the countdown start, and the strategy bar is
     * hidden for bicycles.
     */
    private void initRouteTypeAndStrategy(boolean needPlan) {
        if (needPlan && routeTypeView != null) {
            final Context appContext = MainApplication.getInstance();
            routeTypeView.setCurrentType(NaviDataManager.setting().getCurrentCarType());
            routeTypeView.showType(NaviDataManager.setting().getSupportNaviMode());
            routeTypeView.setOnSelectedListener((carType -> {
                onCarTypeChanged(appContext, carType);
                return null;
            }));
            routeTypeView.setVisibility(View.VISIBLE);
        }
        startPlan(true, false);
        routeStrategyView.post(() -> routeStrategyView.setVisibility(NaviDataManager.setting().isBicycleType() ? View.GONE : View.VISIBLE));
        syncStrategyView();
    }

    /**
     * Posted to the type bar's queue; planning disables it, and a plan success or failure enables
     * it again.
     */
    private void setRouteTypeClickable(boolean enable) {
        L.d(TAG(), "routeModeTypeEnable: enable = " + enable);
        if (routeTypeView != null) {
            routeTypeView.post(() -> routeTypeView.setClickEnable(enable));
        }
    }

    private void replanAfterCarStrategy() {
        startPlan(false, false);
    }

    private void replanAfterPathStrategy() {
        startPlan(false, false);
    }

    /**
     * Saves the moto strategy and replans; returns null to satisfy the Kotlin Unit callback.
     */
    private Unit onMotoStrategyChanged(MotoPathStrategy strategy) {
        L.d(TAG(), "onMotoPathStrategyChanged() strategy: " + strategy);
        NaviDataManager.setting().getMotoSettings().setPathStrategy(strategy);
        startPlan(false, false);
        return null;
    }

    /**
     * Re-applies selected or unselected styling to each route that has an overlay, after the
     * recommend flags change.
     */
    private void refreshRouteStyles() {
        Resources resources = getResources();
        for (RouteData routeData : routeDatas) {
            AMapRouteOverLay aMapRouteOverLay = routeData.getRouteOverLay();
            if (aMapRouteOverLay != null) {
                updateOptions(resources, aMapRouteOverLay, routeData.isRecommend());
            }
        }
    }

    /**
     * Builds the route bounds once per plan from every point of every route, skipping routes
     * without points, then fits the camera. Before the map has loaded the fit is parked as pending
     * and onMapLoaded runs it. With no routes and no cached bounds nothing happens.
     */
    private void zoomToRouteBounds() {
        if (routeBounds == null && routeDatas.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (RouteData routeData : routeDatas) {
                List<LatLng> points = routeData.getPoints();
                if (points == null || points.isEmpty()) {
                    continue;
                }
                for (LatLng point : points) {
                    builder.include(point);
                }
            }
            routeBounds = builder.build();
        }
        if (routeBounds != null) {
            boolean mapLoaded = isMapLoaded();
            L.d(TAG(), "onMapLoaded() ->>>> isMapLoaded: " + mapLoaded);
            zoomToSpanRunnable.setBounds(routeBounds);
            if (mapLoaded) {
                zoomToSpanRunnable.run();
            } else {
                zoomToSpanRunnable.setFitPending(true);
            }
        }
    }

    /**
     * Fits the camera to the route bounds with padding that keeps the routes clear of the plan
     * panel. If rightView has no size yet, the fit waits for the next global layout and removes
     * that listener after its single call.
     */
    private class Zoom2SpanRunnable implements Runnable {
        private LatLngBounds bounds;
        private boolean fitPending;

        @Override
        public void run() {
            int rightViewWidth = rightView.getWidth();
            int rightViewHeight = rightView.getHeight();
            L.d(TAG(), "zoom2Span() width: " + rightViewWidth + " height: " + rightViewHeight);
            if (rightViewWidth > 0 && rightViewHeight > 0) {
                zoomToFit();
            } else {
                rightView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        zoomToFit();
                    }
                });
            }
        }

        void setBounds(LatLngBounds bounds) {
            this.bounds = bounds;
        }

        void setFitPending(boolean fitPending) {
            this.fitPending = fitPending;
        }

        /**
         * Padding in pixels around the bounds. Landscape: left = container width minus rightView
         * width plus 48 dp, top 60 dp, right 96 dp, bottom 24 dp; a 1920 px container, a 1200 px
         * rightView and density 1 give left = 768, leaving 1920 - 768 - 96 = 1056 px for the
         * routes. Portrait: 60 dp on each side, top = R.dimen.L_t plus 48 dp, bottom = 24 dp plus
         * contentBg's height, held in the local named rightViewHeight.
         */
        private void zoomToFit() {
            int rightViewWidth = rightView.getWidth();
            int rightViewHeight = contentBg.getHeight();
            int left;
            int right;
            int top;
            int bottom;
            if (OrientationManager.get().isLand(getContext())) {
                left = getContainerSize().width() - rightViewWidth + DimenUtil.dp2PixelSize(getContext(), 48);
                top = DimenUtil.dp2PixelSize(getContext(), 60);
                right = DimenUtil.dp2PixelSize(getContext(), 96);
                bottom = DimenUtil.dp2PixelSize(getContext(), 24);
            } else {
                left = DimenUtil.dp2PixelSize(getContext(), 60);
                top = DimenUtil.getDimensionPixelSize(getContext(), R.dimen.L_t) + DimenUtil.dp2PixelSize(getContext(), 48);
                right = DimenUtil.dp2PixelSize(getContext(), 60);
                bottom = DimenUtil.dp2PixelSize(getContext(), 24) + rightViewHeight;
            }
            AMap aMap = getAMap();
            if (aMap != null) {
                L.d(TAG(), String.format("left:%s right:%s top:%s bottom:%s", left, right, top, bottom));
                aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, left, right, top, bottom));
            }
        }
    }

    /**
     * Replaces the end marker with one at the end point of the recommended route, drawn from
     * MapUtil.createArriveTimeBitmap and anchored at its top centre (0.5, 0), so the bitmap hangs
     * below the point. Routes without a path or end point, or a missing map, add no marker.
     */
    private void updateEndMarker() {
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
        for (RouteData data : routeDatas) {
            if (data.isRecommend()) {
                AMapNaviPath path = data.getAMapNaviPath();
                if (path != null) {
                    NaviLatLng end = path.getEndPoint();
                    if (end != null) {
                        Bitmap bitmap = MapUtil.createArriveTimeBitmap(getContext(), data);
                        if (getAMap() != null) {
                            endMarker = getAMap().addMarker(new MarkerOptions().position(new LatLng(end.getLatitude(), end.getLongitude())).anchor(0.5F, 0F).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the forbidden hint for the first recommended route when its path has forbidden infos
     * or its restriction title type is 3, 4, 5, 6 or 8, and hides it otherwise. Routes not flagged
     * recommend are not examined.
     */
    private void updateForbiddenVisibility() {
        for (RouteData routeData : routeDatas) {
            if (routeData.isRecommend()) {
                AMapNaviPath aMapNaviPath = routeData.getAMapNaviPath();
                if (aMapNaviPath != null) {
                    List<?> forbiddenInfos = aMapNaviPath.getForbiddenInfos();
                    if (forbiddenInfos != null && forbiddenInfos.size() > 0) {
                        routeStrategyView.setForbiddenVisibility(View.VISIBLE);
                        return;
                    }
                    AMapRestrictionInfo restrictionInfo = aMapNaviPath.getRestrictionInfo();
                    if (restrictionInfo != null) {
                        int titleType = restrictionInfo.getTitleType();
                        if (titleType == 3 || titleType == 4 || titleType == 5 || titleType == 6 || titleType == 8) {
                            routeStrategyView.setForbiddenVisibility(View.VISIBLE);
                            return;
                        }
                    }
                }
                routeStrategyView.setForbiddenVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Fills the address card from the marker's SearchAddress and swaps it in for the plan panel.
     * The distance is measured from KEY_START and shown only when both points exist and the
     * distance is above zero; otherwise the distance text is empty.
     */
    private void showWayAddressCard(Marker marker) {
        SearchAddress addressInfo = (SearchAddress) marker.getObject();
        nameText.setText(addressInfo.getName());
        districtText.setText(addressInfo.getDistrict());
        Context context = getContext();
        NaviLatLng start = getArguments().getParcelable(KEY_START);
        LatLonPoint latLonPoint = addressInfo.getPoint();
        float distance;
        String distanceText = "";
        if (start != null && latLonPoint != null && (distance = MapUtil.calculateTowPointDistance(start, new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()))) > 0) {
            distanceText = MapUtil.getFormatDistance(context, (int) distance);
            if (distanceText.length() <= 0) {
                distanceText = "";
            }
        }
        this.distanceText.setText(distanceText);
        wayAddressCard.setVisibility(View.VISIBLE);
        selectedWayMarker = marker;
        planLayout.setVisibility(View.GONE);
    }

    /**
     * Adds or removes each route overlay and shows or hides the way markers and end marker; with
     * no routes nothing is touched, the markers included.
     */
    private void setRouteOverlaysVisible(boolean visible) {
        if (routeDatas.size() > 0) {
            for (RouteData routeData : routeDatas) {
                RouteOverLay routeOverLay = routeData.getRouteOverLay();
                if (routeOverLay != null) {
                    if (visible) {
                        routeOverLay.addToMap();
                    } else {
                        routeOverLay.removeFromMap();
                    }
                }
            }
            for (Marker wayMarker : wayMarkers) {
                wayMarker.setVisible(visible);
            }
            if (endMarker != null) {
                endMarker.setVisible(visible);
            }
        }
    }

    /**
     * Stores the new vehicle type, syncs the strategy bar and replans only when the network is up,
     * locking the type bar meanwhile; bicycles hide the strategy bar.
     */
    private Unit onCarTypeChanged(Context appContext, CarType carType) {
        NaviDataManager.setting().setCurrentCarType(carType);
        stopCountdown();
        syncStrategyView();
        if (NetUtils.isOpenNetWork(appContext)) {
            setRouteTypeClickable(false);
            startPlan(false, false);
        }
        routeStrategyView.post(() -> routeStrategyView.setVisibility(carType == CarType.BICYCLE ? View.GONE : View.VISIBLE));
        return null;
    }

    /**
     * The way-point pick gave nothing usable: replan if a replan is pending, else show the hidden
     * routes again with fresh styles.
     */
    private void restoreRoutesAfterWayPoint() {
        if (waitingAgainPlan) {
            startPlan(false, false);
        } else {
            setRouteOverlaysVisible(true);
            refreshRouteStyles();
        }
    }

    /**
     * Swaps the plan panel back in for the address card.
     */
    private void hideWayAddressCard() {
        wayAddressCard.setVisibility(View.GONE);

        planLayout.setVisibility(View.VISIBLE);
    }

    static void setWayMarkersVisible(MirrorRouteDriver mirrorRouteDriver, boolean visible) {
        for (Marker wayMarker : mirrorRouteDriver.wayMarkers) {
            wayMarker.setVisible(visible);
        }
    }

    private void replan() {
        startPlan(false, false);
    }

    /**
     * Removes the end marker from the map and clears the field; a missing marker is a no-op.
     */
    static void clearEndMarker(MirrorRouteDriver mirrorRouteDriver) {
        Marker marker = mirrorRouteDriver.endMarker;
        if (marker != null) {
            marker.remove();
            mirrorRouteDriver.endMarker = null;
        }
    }

    /**
     * Result state: scroll view, list and start button shown; progress, hint and error view
     * hidden.
     */
    static void showRouteResult(MirrorRouteDriver mirrorRouteDriver) {
        mirrorRouteDriver.routeScrollView.setVisibility(View.VISIBLE);

        mirrorRouteDriver.routeGroupRadio.setVisibility(View.VISIBLE);
        mirrorRouteDriver.startNavButton.setVisibility(View.VISIBLE);
        mirrorRouteDriver.planProgress.setVisibility(View.GONE);
        mirrorRouteDriver.preplanHintText.setVisibility(View.GONE);
        mirrorRouteDriver.planErrorView.setVisibility(View.GONE);
    }

    private void replanIfNeeded(boolean browsingRouteResult) {
        if (browsingRouteResult) {
            startPlan(false, false);
        }
    }

    /**
     * Starts route speech only if the view is still attached, since it runs 500 ms after
     * initVoice. When the car side supports showing speech text the VoicePresenter is initialised
     * for the ROUTE source; otherwise a SlideSpeechLayer is shown with speechSource "route".
     */
    private void startVoiceSpeech() {
        if (getView() == null || !getView().isAttachedToWindow()) {
            L.d(TAG(), "null or not attach");
            return;
        }
        PXCService pxcService = PXCService.getInstance(MainApplication.getInstance());
        if (pxcService.getPXCForCar().isSupportSpeechVrShowText()) {
            VoicePresenter.getPresenter().init(MainApplication.getInstance(), VoiceStateProxy.get(), SpeechSource.ROUTE, 2);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("speechSource", "route");
            EngineManager.showSpeech(new SlideSpeechLayer(), bundle);
        }
    }

    /**
     * Planning state: progress and hint shown with the planning text; list, start button and error
     * view hidden, while the scroll view keeps its visibility.
     */
    static void showPlanning(MirrorRouteDriver mirrorRouteDriver) {
        mirrorRouteDriver.planProgress.setVisibility(View.VISIBLE);
        mirrorRouteDriver.preplanHintText.setVisibility(View.VISIBLE);
        mirrorRouteDriver.preplanHintText.setText(MainApplication.getInstance().getString(R.string.ec_route_planing));
        mirrorRouteDriver.routeGroupRadio.setVisibility(View.GONE);
        mirrorRouteDriver.startNavButton.setVisibility(View.GONE);
        mirrorRouteDriver.planErrorView.setVisibility(View.GONE);
    }

    /**
     * needRecalculate is passed as startPlan's first argument, the firstVoicePlaning flag, with
     * canOneRoute false.
     */
    static void restartPlan(MirrorRouteDriver mirrorRouteDriver, boolean needRecalculate) {
        mirrorRouteDriver.startPlan(needRecalculate, false);
    }

    /**
     * Destroys each route's overlay and empties routeDatas; way markers and the end marker are
     * left alone.
     */
    private void clearRoutes() {
        for (RouteData routeData : routeDatas) {
            RouteOverLay routeOverLay = routeData.getRouteOverLay();
            if (routeOverLay != null) {
                routeOverLay.destroy();
            }
        }
        routeDatas.clear();
    }

    /**
     * Starts a route plan when a map view exists. It shows an error instead when there is no
     * network (type 2) or a plan is already running (type 1). Otherwise start, end and destination
     * come from the arguments, cached bounds are dropped, the destination is handed to
     * NaviDataManager and the way-marker positions become way points. firstVoicePlaning goes to
     * routeListener, and canOneRoute passes through to planRoutes.
     */
    private void startPlan(boolean firstVoicePlaning, boolean canOneRoute) {
        TextureMapView textureMapView = getMapView();
        if (textureMapView != null) {
            Context context = textureMapView.getContext();
            // From here any pending replan counts as handled, and the countdown is stopped before
            // the routes can change.
            waitingAgainPlan = false;
            stopCountdown();
            if (!NetUtils.isOpenNetWork(context)) {
                showPlanError(2, getString(R.string.stander_network_avoid_2line));
            } else if (NaviDataManager.get().isPlaning()) {
                showPlanError(1, getString(R.string.speech_is_route_planing));
            } else {
                Bundle arguments = getArguments();
                NaviLatLng start = arguments.getParcelable(KEY_START);
                NaviLatLng end = arguments.getParcelable(KEY_END);
                endAddress = (SearchAddress) arguments.getSerializable(KEY_DESTINATION_INFO);
                routeListener.setFirstVoicePlaning(firstVoicePlaning);
                String poid = null;
                routeBounds = null;
                if (endAddress != null) {
                    NaviDataManager.get().setEndAddress(endAddress);
                    poid = endAddress.getPoi_id();
                }
                ArrayList<NaviLatLng> wayPoints = new ArrayList<>();
                if (wayMarkers.size() > 0) {
                    for (Marker wayMarker : wayMarkers) {
                        LatLng suggestPoint = wayMarker.getPosition();
                        wayPoints.add(new NaviLatLng(suggestPoint.latitude, suggestPoint.longitude));
                    }
                }
                NaviDataManager.get().planRoutes(context, start, end, poid, wayPoints, canOneRoute, routeListener);
            }
        }
    }

    /**
     * The label follows the vehicle type; a positive time appends "(n)", so 7 gives the start text
     * followed by "(7)" and 0 gives the plain text.
     */
    private void updateCountdownText(long time) {
        L.d(TAG(), "updateCountdownTime() time:" + countdownTime + ", time = " + time);
        if (startNavButton != null) {
            String message;
            if (NaviDataManager.setting().isMotoType()) {
                message = getString(R.string.moto_start_navigation);
            } else if (NaviDataManager.setting().isBicycleType()) {
                message = getString(R.string.bicycle_start_navigation);
            } else {
                message = getString(R.string.start_navigation);
            }
            if (time > 0) {
                message += String.format("(%s)", time);
            }
            L.d(TAG(), "message = " + message);
            startNavButton.setText(message);
        }
    }

    /**
     * Replans only when the requested strategy differs from the current one: the current strategy
     * is reset, the new one stored, and replanAfterPathStrategy runs as the callback. An unchanged
     * strategy with no live presenter speaks R.string.speech_current_is_goal filled with the
     * spoken text.
     */
    private void applyStrategy(@NonNull PathStrategy pathStrategy, String text) {
        if (NaviDataManager.get().getNavigationSetting().pathStrategy().different(pathStrategy)) {
            NaviDataManager.get().getNavigationSetting().resetStrategy();
            NaviDataManager.get().updatePathStrategy(pathStrategy, this::replanAfterPathStrategy);
        } else if (!VoicePresenter.getPresenter().isAlive()) {
            VoiceBridge.getImpl()
                    .ttsDirection(MainApplication.getInstance().getString(R.string.speech_current_is_goal, text));
        }
    }

    /**
     * The strategy bar shows the moto strategy for moto type and the car strategy for any other
     * type.
     */
    private void syncStrategyView() {
        if (NaviDataManager.setting().getCurrentCarType() == CarType.MOTO) {
            routeStrategyView.setMotoPathStrategy(NaviDataManager.setting().getMotoSettings().getPathStrategy());
        } else {
            routeStrategyView.setCarPathStrategy(NaviDataManager.setting().getCarSettings().getPathStrategy());
        }
    }

    /**
     * Selection is kept in the recommend flag: only the route whose id matches keeps it. That flag
     * then drives overlay styling, the end marker, the forbidden hint and the list, and the camera
     * is refitted.
     */
    private void selectRoute(@NonNull RouteData routeData) {
        for (RouteData r : routeDatas) {
            r.setRecommend(r.getRouteId() == routeData.getRouteId());
        }
        refreshRouteStyles();
        updateEndMarker();
        updateForbiddenVisibility();
        zoomToRouteBounds();
        updateRouteData();
    }

    /**
     * Error state: the error view is shown with the code and message, and the rest of the plan
     * panel is hidden.
     */
    private void showPlanError(int errorCode, String errorMessage) {
        planErrorView.setVisibility(View.VISIBLE);
        routeScrollView.setVisibility(View.GONE);
        routeGroupRadio.setVisibility(View.GONE);
        startNavButton.setVisibility(View.GONE);
        planProgress.setVisibility(View.GONE);
        preplanHintText.setVisibility(View.GONE);

        planErrorView.setErrorType(errorCode, errorMessage);
    }

    /**
     * Starts or restarts the auto-start countdown unless paused. The label shows the full count at
     * once; a ticker on the io scheduler, observed on the main thread, decrements once per second,
     * so a count of 3 shows "(3)", "(2)", "(1)" and then the plain label as navigation starts. A
     * running ticker is kept and only the remaining time reset, and a stream error becomes one
     * last tick before the stream ends.
     */
    private void startCountdown(long countdown) {
        if (paused) {
            return;
        }
        countdownTime = countdown;
        updateCountdownText(countdown);
        if (countdownDisposable == null) {
            countdownDisposable = Observable.interval(1, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorReturn(throwable -> 0L).subscribe(aLong -> {
                updateCountdownText(--countdownTime);
                if (countdownTime <= 0) {
                    performStartNavigation();
                }
            });
        }
    }

    /**
     * Plan callbacks for this screen. firstVoicePlaning marks the first plan after opening, which
     * alone may start the countdown or destroy a leftover presenter; moto plans clear it in
     * onPrePlan.
     */
    private class MirrorRouteListener extends IPlanRoutesListener {
        boolean firstVoicePlaning = true;

        public MirrorRouteListener(boolean firstVoicePlaning) {
            super(firstVoicePlaning);
        }

        public void setFirstVoicePlaning(boolean firstVoicePlaning) {
            this.firstVoicePlaning = firstVoicePlaning;
        }

        /**
         * Switches to the planning panel and locks the type bar until the plan ends.
         */
        @Override
        public void onPrePlan(boolean prePlan) {
            if (NaviDataManager.setting().isMotoType()) {
                this.firstVoicePlaning = false;
            }
            MirrorRouteDriver.showPlanning(MirrorRouteDriver.this);
            setRouteTypeClickable(false);
        }

        /**
         * Ignored once the view is gone. Otherwise unlocks the type bar and shows the error; a
         * first plan also destroys any live or referenced presenter, and on the isTxz() engine the
         * path request is answered with null.
         */
        @Override
        public void onPlanFailure(int errorCode, String message) {
            L.d(TAG(), "onPlanFailure() code: " + errorCode + " message: " + message);
            if (getView() == null) {
                return;
            }
            setRouteTypeClickable(true);
            showPlanError(errorCode, message);

            if (this.firstVoicePlaning && (VoicePresenter.getPresenter().isAlive() || VoicePresenter.getPresenter().getReferenceCount() > 0)) {
                VoicePresenter.getPresenter().destroy(true);
            }
            if (EngineManager.isTxz()) {
                TxzMapTools.getInstance(getContext()).callBackPathPlan(null);
            }
        }

        /**
         * Ignored once destroyed. Replaces the old overlays and end marker with the new routes,
         * then draws overlays, end marker, forbidden hint, bounds, way markers and list, and sets
         * up voice if the view is attached. On the isTxz() engine the route list, empty or not, is
         * returned through TxzMapTools.
         */
        @Override
        public void onPlanSuccess(List<RouteData> list) {
            L.d(TAG(), "onPlanSuccess " + list);
            if (isDestroyed()) {
                L.w(TAG(), "onPlanSuccess() isDestroyed true");
                return;
            }
            setRouteTypeClickable(true);
            clearRoutes();
            clearEndMarker(MirrorRouteDriver.this);
            showRouteResult(MirrorRouteDriver.this);
            routeDatas.clear();
            // RouteSelectDriverModel.executeMultipleRoutes builds the RouteData list from the raw
            // result and the current path strategy list.
            routeDatas.addAll(RouteSelectDriverModel.executeMultipleRoutes(list, NaviDataManager.get().getPathStrategyList()));

            if (routeDatas.size() > 0) {
                // 画路
                addRouteOverlays(MirrorRouteDriver.this);
                // 终点marker
                updateEndMarker();
                // 更新禁行
                updateForbiddenVisibility();
                // Bounds are reset so the fit covers the new routes rather than the previous plan.
                routeBounds = null;
                zoomToRouteBounds();
                // 显示途经点图标
                setWayMarkersVisible(MirrorRouteDriver.this, true);
                // 更新底部UI
                updateRouteViews();
                // initVoice schedules speech on titleText and reads the context, so it runs only
                // while the view is attached.
                if (getView() != null && getView().isAttachedToWindow()) {
                    initVoice(this.firstVoicePlaning);
                }
            }
            if (EngineManager.isTxz()) {
                //到这从发起的那块返回路径数据
                L.d(TAG(), "SpeechConfig.isTXZ()");
                TxzMapTools.getInstance(getContext()).callBackPathPlan(routeDatas);
            }
        }
    }
}
