/*
 * Central singleton for in-car navigation: it drives the AMapNavi engine to plan routes, run
 * guidance, and run the aimless (cruise) and follow modes, then fans engine events out to weakly
 * held page callbacks on the main thread. It also forwards guidance to a connected car as status,
 * HUD, lane and junction-picture commands. Shared state (the static navigating flag, the planning
 * flag, the follow and aimless mode flags, the current fix, the path and the live navigation info)
 * ties these paths together. The expected order is: init; planRoutes, whose answer arrives later
 * in onPlanMultipleRoutesSuccess or onRouteFailure; startNavigation on a returned route id; then
 * stopNavigation, which ends in onNavigationComplete. Settings changes can trigger againPlanRoutes
 * while guidance is running.
 */
package net.fennora.sytaren.navi.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import cn.trinea.android.common.util.FileUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.model.CrossOverlay;
import com.amap.api.maps.model.CrossOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AimlessModeListener;
import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.enums.TravelStrategy;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapCarInfo;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviForbiddenInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapRestrictionInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.NaviPoi;
import com.amap.api.navi.view.DriveWayView;
import com.amap.api.reflect.AMapReflectUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.NaviDataBridge;
import net.fennora.sytaren.common.Constant;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.entity.EcMotoAuthUser;
import net.fennora.sytaren.common.entity.MotoPathStrategy;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.hud.HUDManager;
import net.fennora.sytaren.navi.inter.GeographicInfoListener;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.presenter.bean.ServiceAreaInfo;
import net.fennora.sytaren.navi.presenter.inter.INaviDataManager;
import net.fennora.sytaren.navi.presenter.inter.callback.INavigationBarCallback;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationTtsCallback;
import net.fennora.sytaren.navi.presenter.inter.listener.IAgainPlanRouteListener;
import net.fennora.sytaren.navi.presenter.inter.listener.IAimlessModeListener;
import net.fennora.sytaren.navi.presenter.inter.listener.IFollowLocationListener;
import net.fennora.sytaren.navi.presenter.inter.listener.IPlanRoutesListener;
import net.fennora.sytaren.navi.presenter.model.NaviDataManagerModel;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.navi.state.CarType;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.navi.state.RoutePlanType;
import net.fennora.sytaren.navi.utils.AMapLicenseUtil;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.NaviRingPlayUtil;
import net.fennora.sytaren.navi.utils.NavigationUtil;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_NAVI_STATUS;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PHONE_HUDINFO;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.utils.BitmapCompressUtils;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MyUuid;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.ViewConvertUtils;

public class NaviDataManager implements INaviDataManager {

    public static final int WAY_POINT_MAX_SIZE = 3;

    /**
     * Static so isOnNavigation works without an instance. In the code shown it becomes true only
     * in onStartNavigation, on the first start of a session, and false in onNavigationComplete and
     * destroy.
     */
    private static final AtomicBoolean onNavigating = new AtomicBoolean(false);

    public static boolean isOnNavigation() {
        return onNavigating.get();
    }

    /**
     * Passes the playing state straight to the engine's static flag.
     */
    public static void setTtsPlaying(boolean playing) {
        AMapNavi.setTtsPlaying(playing);
    }

    /**
     * True from the moment a route request is issued (calculateRoutes, againPlanRoutes) until a
     * success or failure result, the replan timeout task, or navigation completion clears it.
     */
    private final AtomicBoolean planning = new AtomicBoolean(false);

    /**
     * Starts as true, so the HUD reports a weak signal until onGpsSignalWeak(false) arrives.
     */
    private final AtomicBoolean gpsSignalWeak = new AtomicBoolean(true);

    private static NaviDataManager instance;

    /**
     * Last lane guidance shown. It is kept so refreshNavigationData can replay it to a page that
     * registers later, and it is nulled on hide and on completion.
     */
    private AMapLaneInfo laneInfo;

    private IAgainPlanRouteListener againPlanRouteListener;

    /**
     * Follow mode stays on while at least one follow listener remains registered; aimless works
     * the same way with its own list.
     */
    private boolean following = false;
    private boolean aimless = false;
    /**
     * True once the engine has delivered non-null aimless statistics. Until then, voice prompts
     * are dropped in aimless mode (see onPlayNavigationText).
     */
    private boolean aimlessStatsValid = false;
    /**
     * Weak references let a page that has gone away drop out of the list. Each dispatch iterates
     * over a copy, so a listener may register or unregister during delivery.
     */
    private final Vector<WeakReference<IFollowLocationListener>> followListeners = new Vector<>();
    private final Vector<WeakReference<IAimlessModeListener>> aimlessListeners = new Vector<>();
    private final Vector<WeakReference<NavigationDataCallback>> dataCallbacks = new Vector<>();
    /**
     * Becomes YAW on an off-route recalculation and returns to NORMAL when the replanned route
     * arrives.
     */
    private RoutePlanType routePlanType = RoutePlanType.NORMAL;
    /**
     * Counts off-route recalculations in one guidance session; onNavigationComplete resets it to
     * 0.
     */
    private int reCalcCount = 0;
    private final NavigationInfo navigationInfo = new NavigationInfo();
    /**
     * Set once a 3D junction overlay has been added. onHideModeCross sends a hide to the car only
     * while it is true, and clears it when it does.
     */
    private final AtomicBoolean modelCrossShowing = new AtomicBoolean(false);
    private int satelliteCount;
    /**
     * Whether a real speed has been pushed to the pages since GPS last had a fix.
     * updateNavigationInfoBar keeps the bar hidden while this is false.
     */
    private boolean hasSpeedUpdate;

    /**
     * Set by againPlanRoutes so that the recalculation it starts is not counted as an off-route
     * event by onReCalculateRouteForYaw. The result handlers clear it.
     */
    private boolean againPlanPending;

    /**
     * Scheduled 30 s after againPlanRoutes. If a result never arrives while guidance is running,
     * it clears planning so the flag does not stay set.
     */
    private final Runnable planningTimeoutTask = () -> {
        L.d(TAG, "isPlaning = " + isPlaning() + ", isOnNavigation = " + isOnNavigation());
        if (isPlaning() && isOnNavigation()) {
            planning.set(false);
        }
    };

    /**
     * Set by a voice request to navigate. While it is true, startAimless refuses to start; it
     * clears itself after 5 s or when guidance starts.
     */
    private boolean readyToNaviByVoice = false;

    /**
     * Latest fix. It comes from follow-mode GPS, from the engine's onLocationChange, or is seeded
     * in onStartNavigation. It is nulled when GPS closes, when a mode ends, and on completion.
     */
    private AMapNaviLocation currentLocation;

    /**
     * Gates the per-tick NaviDataBridge update in onNaviInfoUpdate.
     */
    private boolean canSendBleHudInfo = false;

    /**
     * Set when the engine starts with naviType 2. While it is set, the pages get a fixed emulator
     * speed instead of GPS speed.
     */
    private boolean emulating;

    private Context context;

    /**
     * Engine handle. It is obtained in planRoutes or startAimless and released on a worker thread
     * by destroyAMapNavi2.
     */
    private AMapNavi mAMapNavi;

    /**
     * The one junction overlay currently on a map. It is removed before a new one is added and
     * again when its image has been generated.
     */
    public CrossOverlay tempCo;

    /**
     * Time of the last HUD send, used to limit car HUD updates to one per 500 ms.
     */
    private long lastHudTime = System.currentTimeMillis();

    /**
     * The same listener instance is passed to every startGps and stopGps call, so a stop always
     * matches the registration made by a start.
     */
    private final LocationProviderProxy.ILocationListener gpsLocationListener = new LocationProviderProxy.ILocationListener() {
        @Override
        public void onGpsLocationProvider(AMapLocation location) {
            // Outside guidance and aimless mode, a raw fix is converted and shown only in follow
            // mode. During guidance or aimless mode, each fix is fed to the engine as external GPS
            // (enabled with setIsUseExtraGPSData(true)), and the engine reports it back through
            // onLocationChange.
            if (!isOnNavigation() && !aimless) {
                if (following) {
                    currentLocation = new AMapNaviLocation();
                    currentLocation.setCoord(new NaviLatLng(location.getLatitude(), location.getLongitude()));
                    currentLocation.setAccuracy(location.getAccuracy());
                    currentLocation.setAltitude(location.getAltitude());
                    // m/s to km/h
                    currentLocation.setSpeed(location.getSpeed() * 3.6F);
                    currentLocation.setBearing(location.getBearing());
                    currentLocation.setTime(location.getTime());
                    // The lambda reads the field when it runs on the main thread, so a newer fix
                    // may be delivered in place of this one.
                    dispatchToCallbacks(followListeners, listener -> listener.onGpsLocationProvider(currentLocation));
                    LocationProviderProxy.get().sendImGpsLocation(currentLocation);
                }
            } else if (mAMapNavi != null) {
                try {
                    // An exception here is printed and swallowed, so one rejected fix does not
                    // stop later fixes reaching the engine.
                    mAMapNavi.setExtraGPSData(2, location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGpsSatellitesUpdate(int count) {
            // Stored so refreshNavigationData can replay the count to pages; that replay happens
            // only when the count is above zero.
            satelliteCount = count;
            dispatchToCallbacks(dataCallbacks, c -> c.onUpdateSatellites(satelliteCount));
        }

        @Override
        public void onGpsSwitchClose() {
            // Drops the fix and satellite count, updates the navigation pages, and stops GPS. It
            // then tells only one mode's listeners, and aimless wins over follow. The aimless list
            // can be used here because IAimlessModeListener is a subtype of
            // IFollowLocationListener.
            gpsOpen = false;
            currentLocation = null;
            satelliteCount = 0;
            notifyGpsState();
            LocationProviderProxy.get().stopGps(gpsLocationListener);
            if (aimless) {
                dispatchToCallbacks(aimlessListeners, IFollowLocationListener::onGpsSwitchClose);
            } else if (following) {
                dispatchToCallbacks(followListeners, IFollowLocationListener::onGpsSwitchClose);
            }
        }

        @Override
        public void onGpsSwitchOpen() {
            gpsOpen = true;
            notifyGpsState();
            // GPS is restarted only when some mode still needs fixes. Otherwise the switch-on is
            // only recorded and shown.
            if (following || aimless || isOnNavigation()) {
                LocationProviderProxy.get().startGps(gpsLocationListener);
            }
        }
    };

    /**
     * Adapters built around this manager. The same instances are added to the engine and later
     * removed from it.
     */
    private final AMapNaviListener naviListener = new AMapNaviListenerImpl(this);
    private final ParallelRoadListenerImpl parallelRoadListenerImpl = new ParallelRoadListenerImpl(this);
    private final AMapAimlessModeListenerImpl aMapAimlessModeListenerImpl = new AMapAimlessModeListenerImpl(this);
    private final NavigationSetting navigationSetting = new NavigationSetting(MainApplication.getInstance());
    private final NaviDataManagerModel model = new NaviDataManagerModel(this);

    /**
     * Goes through get(), so calling it creates the singleton if it does not exist yet.
     */
    public static NavigationSetting setting() {
        return get().navigationSetting;
    }

    public static boolean supportMotoDriver() {
        return setting().supportMotoDriver();
    }

    /**
     * Route being guided or previewed. It is created on demand when a route is selected or a
     * replan arrives during guidance, refreshed from the engine's current path, and nulled by
     * clearPathData.
     */
    private NavigationPathData pathData;

    private SearchAddress endAddress;

    private NavigationTtsCallback ttsCallback;

    private NaviRingPlayUtil ringPlayUtil;

    private GeographicInfoListener locationListener;

    private INavigationBarCallback navigationBarCallback;

    private AMapLicenseUtil licenseUtil;

    private boolean gpsOpen;

    private Handler handler;

    private boolean gpsEnabled;

    private BroadcastReceiver locationReceiver;

    /**
     * Creates the instance lazily under the class lock. Because destroy sets instance to null, the
     * next get() builds a new object whose context is null, so init must run again before use.
     */
    public static NaviDataManager get() {
        synchronized (NaviDataManager.class) {
            if (null == instance) {
                synchronized (NaviDataManager.class) {
                    if (null == instance) {
                        instance = new NaviDataManager();
                    }
                }
            }
            return instance;
        }
    }

    private NaviDataManager() {
    }

    /**
     * The delayed task checks the flag again, so a flag already cleared by onStartNavigation is
     * left alone.
     */
    public void setReadyToNaviByVoice() {
        readyToNaviByVoice = true;
        // the flag resets itself after 5 s
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
            if (readyToNaviByVoice) {
                L.e(TAG, "reset isReadyToNaviByVoice");
                readyToNaviByVoice = false;
            }
        }, 5000);
    }

    public void setCanStartSendBleHudInfo(boolean canStartSendBleHudInfo) {
        L.d(TAG, "setCanStartSendBleHudInfo :  canStartSendBleHudInfo = " + canStartSendBleHudInfo);
        this.canSendBleHudInfo = canStartSendBleHudInfo;
    }

    public void setEndAddress(SearchAddress endPoint) {
        endAddress = endPoint;
    }

    public SearchAddress getEndAddress() {
        return endAddress;
    }

    public void setLocationListener(GeographicInfoListener locationListener) {
        this.locationListener = locationListener;
    }

    public List<Boolean> getPathStrategyList() {
        return navigationSetting.getPathStrategyList();
    }

    /**
     * Only a call made while context is still null does the setup; later calls only log. The
     * application context is stored so the singleton does not hold an Activity. planRoutes uses
     * licenseUtil without a null check, so init must come first.
     */
    public void init(Context context, int mode) {
        long start = System.currentTimeMillis();
        if (null == this.context) {
            this.context = context.getApplicationContext();
            setSupportNaviMode(mode);
            // 注册位置变化广播
            synchronized (this) {
                if (null != this.context && null == locationReceiver) {
                    // Baseline for LocationReceiver, which reacts only when the GPS provider state
                    // differs from this value.
                    gpsEnabled = NetUtils.isOpenGPS(this.context);
                    locationReceiver = new LocationReceiver();
                    // From API level O the receiver is registered with an explicit exported flag;
                    // older levels use the two-argument overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.context.registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), Context.RECEIVER_EXPORTED);
                    } else {
                        this.context.registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                    }
                }
            }
            // Main-looper handler, used only for the delayed engine refresh; destroy and
            // stopNavigation clear it.
            handler = new Handler(Looper.getMainLooper());
            ringPlayUtil = new NaviRingPlayUtil();
            licenseUtil = new AMapLicenseUtil();
        }
        L.d(TAG, "init() mode: " + mode + " cost: " + (System.currentTimeMillis() - start) + " deviceid : " + AMapNavi.getDeviceId(this.context));
    }

    /**
     * Turns the system's provider-changed broadcast into gpsLocationListener open and close calls,
     * but only on a real transition. For example, with gpsEnabled true, a broadcast that still
     * finds GPS on returns without doing anything.
     */
    private class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (!action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                return;
            }
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // A missing LocationManager counts as GPS off.
                boolean gpsOn = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsOn == gpsEnabled) {
                    return;
                }
                gpsEnabled = gpsOn;
                if (gpsEnabled) {
                    gpsLocationListener.onGpsSwitchOpen();
                } else {
                    gpsLocationListener.onGpsSwitchClose();
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    }

    /**
     * Returns false before init, because licenseUtil is still null then.
     */
    public boolean isBindMotoDriver() {
        return licenseUtil != null && licenseUtil.isBindMoto();
    }

    public boolean isPlaning() {
        return planning.get();
    }

    public boolean isHeadUp() {
        return navigationSetting.isHeadUp();
    }

    public boolean isHeadUp_3D() {
        return navigationSetting.isHeadUp_3d();
    }

    /**
     * Guidance and the plain map keep separate traffic-layer settings; the one returned depends on
     * whether guidance is running.
     */
    public boolean isTrafficOpen() {
        if (isOnNavigation()) {
            return navigationSetting.isNaviTrafficOpen();
        }
        return navigationSetting.isCurrentTrafficOpen();
    }

    /**
     * Compares against the first live entry in the list only; cleared references before it are
     * skipped and logged. registerDataCallback with a location other than -1 puts a callback in
     * that first slot.
     */
    public boolean isOnTop(NavigationDataCallback callback) {
        for (WeakReference<NavigationDataCallback> reference : dataCallbacks) {
            if (reference != null && reference.get() != null) {
                return callback == reference.get();
            }
            L.d(TAG, "isOnTop callback = " + null);
        }
        return false;
    }

    /**
     * The first matching flag wins, in this order: avoid high speed, avoid cost, prefer high
     * speed; if none is set, 2001 is returned. For example, with both avoid-high-speed and
     * avoid-cost set, the result is 2002, and smart-recommend alone also gives 2001.
     */
    public int calculateMotoStrategy(MotoPathStrategy strategy) {
        if (strategy.isAvoidHighSpeed()) {
            return 2002;
        }
        if (strategy.isAvoidCost()) {
            return 2004;
        }
        if (strategy.isPriorityHighSpeed()) {
            return 2003;
        }
        return 2001;
    }

    public LatLng getCurrentPoint() {
        // The field is copied to a local once, so a concurrent reset to null cannot land between
        // the check and the use.
        AMapNaviLocation location = currentLocation;
        if (location != null) {
            NaviLatLng coord = location.getCoord();
            if (coord != null) {
                return new LatLng(coord.getLatitude(), coord.getLongitude());
            }
        }
        return null;
    }

    public LatLng getPathEndPoint() {
        NavigationPathData data = pathData;
        if (data != null) {
            return data.getEndPoint();
        }
        return null;
    }

    public LatLng getPathStartPoint() {
        NavigationPathData data = pathData;
        if (data != null) {
            return data.getStartPoint();
        }
        return null;
    }

    /**
     * Returns an empty string unless remaining distance and time are both positive. Under 60 s it
     * uses the distance-only template. For example, 5000 m with 45 s gives the distance-only text,
     * while 5000 m with 600 s includes the formatted time.
     */
    public String getPreviewTTS() {
        int retainAllDistance = navigationInfo.getRetainAllDistance();
        int retainAllTime = navigationInfo.getRetainAllTime();
        if (retainAllDistance > 0 && retainAllTime > 0) {
            String distance = MapUtil.getNaviFormatDistance(context, retainAllDistance);
            if (retainAllTime < 60L) {
                return String.format(context.getResources().getString(R.string.retain_distance_no_time), distance);
            }
            String time = MapUtil.getPhoneNaviFormatTime(context, retainAllTime);
            return String.format(context.getResources().getString(R.string.retain_distance_and_time), distance, time);
        }
        return "";
    }

    /**
     * @param type 1: remaining time, 2: remaining distance
     */
    public int getPreviewTimeOrDistance(int type) {
        if (type == 1) {
            return navigationInfo.getRetainAllTime();
        }
        if (type == 2) {
            return navigationInfo.getRetainAllDistance();
        }
        return 0;
    }

    /**
     * Null outside guidance; during guidance it returns the list last stored by
     * onServiceAreaUpdate.
     */
    public List<ServiceAreaInfo> getServiceAreaInfo() {
        if (isOnNavigation()) {
            return navigationInfo.getServiceAreaInfo();
        }
        return null;
    }

    /**
     * Overload with no destination name; it also has dynamicSwitch off.
     */
    @Override
    public void planRoutes(Context context, NaviLatLng startPoint, NaviLatLng endPoint,
                           List<NaviLatLng> wayPoints, IPlanRoutesListener listener) {
        planRoutes(context, startPoint, endPoint, null, wayPoints, listener);
    }

    /**
     * Before init this only logs, and the user is not kept.
     */
    public void setMotoAuthUser(EcMotoAuthUser authUser, String deviceId) {
        if (licenseUtil != null) {
            licenseUtil.setMotoAuthUser(authUser, deviceId);
        } else {
            L.e(TAG, "setMotoAuthUser() not init");
        }
    }

    public void planRoutes(Context context, NaviLatLng startPoint, NaviLatLng endPoint,
                           String endPointName, List<NaviLatLng> wayPoints, IPlanRoutesListener listener) {
        planRoutes(context, startPoint, endPoint, endPointName, wayPoints, false, listener);
    }

    /**
     * The answer is delivered through the listener and arrives asynchronously. Order: without
     * network, onPlanFailure(-1) is called at once. Otherwise the old path is cleared and prePlan
     * is told whether the licensed motorcycle flow applies. Way points and both ends are then
     * built and the engine instance is fetched; a null engine fails with 911. Motorcycle mode must
     * finish license binding before routes are calculated, and a binding failure goes to
     * planFailure.
     */
    public void planRoutes(final Context context, final NaviLatLng startPoint, final NaviLatLng endPoint,
                           final String endPointName, final List<NaviLatLng> wayPoints,
                           final boolean dynamicSwitch, final IPlanRoutesListener listener) {
        boolean netOpen = NetUtils.isOpenNetWork(context);
        if (!netOpen) {
            listener.onPlanFailure(-1, context.getString(R.string.stander_network_avoid));
            return;
        }
        // The old path is cleared before the new request, so nothing can show a route that belongs
        // to the previous plan.
        clearPathData();
        listener.prePlan(licenseUtil.supportLicense() && navigationSetting.isMotoType());
        List<NaviPoi> naviPois = null;
        // A null or empty way-point list is passed to the engine as null.
        if (null != wayPoints && wayPoints.size() > 0) {
            naviPois = new ArrayList<>();
            for (NaviLatLng latLng : wayPoints) {
                LatLng latLng1 = new LatLng(latLng.getLatitude(), latLng.getLongitude());
                NaviPoi naviPoi = new NaviPoi("途径", latLng1, null);
                naviPois.add(naviPoi);
            }
        }
        NaviPoi naviStartPoint;
        NaviPoi naviEndPoint;
        // When NavigationUtil returns a test pair, it replaces both the given start and end, and
        // the end loses its name.
        Pair<NaviLatLng, NaviLatLng> testCoordinate = NavigationUtil.getTestCoordinate();
        if (testCoordinate == null) {
            LatLng startLatLng = new LatLng(startPoint.getLatitude(), startPoint.getLongitude());
            LatLng endLatLng = new LatLng(endPoint.getLatitude(), endPoint.getLongitude());
            naviStartPoint = new NaviPoi("起点", startLatLng, null);
            naviEndPoint = new NaviPoi("终点", endLatLng, endPointName);
        } else {
            LatLng startLatLng = new LatLng(testCoordinate.first.getLatitude(), testCoordinate.first.getLongitude());
            LatLng endLatLng = new LatLng(testCoordinate.second.getLatitude(), testCoordinate.second.getLongitude());
            naviStartPoint = new NaviPoi("起点", startLatLng, null);
            naviEndPoint = new NaviPoi("终点", endLatLng, null);
        }
        // This straight-line distance is only logged.
        float distance = MapUtil.calculateTowPointDistance(naviStartPoint, naviEndPoint);
        L.d(TAG, "_planRoutes() distance: " + distance);
        long start = System.currentTimeMillis();
        try {
            // getInstance can throw; the exception is logged and the null check below turns it
            // into a 911 failure.
            mAMapNavi = AMapNavi.getInstance(context);
        } catch (AMapException e) {
            L.e(TAG, e);
        }
        L.d(TAG, "AMapNavi newInstance cost: " + (System.currentTimeMillis() - start));
        if (mAMapNavi == null) {
            listener.planFailure(911, "planRoutes() AMapNavi is null");
            return;
        }
        if (navigationSetting.isMotoType()) {
            final NaviPoi finalSrc = naviStartPoint;
            final NaviPoi finalDst = naviEndPoint;
            final List<NaviPoi> finalWayPoints = naviPois;
            licenseUtil.setupBinding(mAMapNavi, dynamicSwitch, new AMapLicenseUtil.OnResultCallBack() {
                @Override
                public void onSuccess() {
                    calculateRoutes(finalSrc, finalDst, finalWayPoints, listener);
                }

                @Override
                public void onFailure(int code, String errorMsg) {
                    listener.planFailure(code, errorMsg);
                }
            });
        } else {
            calculateRoutes(naviStartPoint, naviEndPoint, naviPois, listener);
        }
    }

    /**
     * Throws if the engine is missing; the callers check this first. The listener is stored for
     * the asynchronous result. Listeners, multi-route mode, external GPS, the voice source, 5 s
     * network timeouts and the current car info are set before each request, so changed settings
     * apply. planning becomes true even when the request call returns false.
     */
    private void calculateRoutes(final NaviPoi src, final NaviPoi dst, List<NaviPoi> wayPoints, final IPlanRoutesListener listener) {
        if (mAMapNavi == null) {
            throw new RuntimeException("mAMapNavi is null");
        }
        planRoutesListener = listener;
        mAMapNavi.addAMapNaviListener(naviListener);
        mAMapNavi.addParallelRoadListener(parallelRoadListenerImpl);
        mAMapNavi.setMultipleRouteNaviMode(true);
        mAMapNavi.setIsUseExtraGPSData(true);
        // With TTS by navigation supported, the engine's own voice is used; otherwise the other
        // voice option is chosen.
        if (KeyConfig.sdkConfig().supportBroadcastTTSByNav()) {
            mAMapNavi.setUseInnerVoice(true, false);
        } else {
            mAMapNavi.setUseInnerVoice(false, true);
        }
        mAMapNavi.setSoTimeout(5000);
        mAMapNavi.setConnectionTimeout(5000);
        AMapCarInfo AMapCarInfo = navigationSetting.buildCarInfo();
        L.d(TAG, "_planRoutes() restrictionsAMapCarInfo：" + AMapCarInfo);
        mAMapNavi.setCarInfo(AMapCarInfo);
        mAMapNavi.getNaviSetting().setScreenAlwaysBright(false);
        // Bicycle mode uses the ride call, whose way-point argument comes before the destination,
        // with the fixed multiple-route travel strategy. All other modes take the drive call with
        // the strategy from settings.
        if (navigationSetting.isBicycleType()) {
            boolean ret = mAMapNavi.calculateRideRoute(src, wayPoints, dst, TravelStrategy.MULTIPLE);
            L.d(TAG, String.format("_planRoutes() start:%s, way:%s, end:%s, mAMapNavi.calculateRideRoute() ret:%s",
                    NavigationUtil.formatNaviPoi(src), NavigationUtil.formatNaviPoi(wayPoints), NavigationUtil.formatNaviPoi(dst), ret));
        } else {
            int routeStrategy = getRouteStrategy2();
            boolean ret = mAMapNavi.calculateDriveRoute(src, dst, wayPoints, routeStrategy);
            L.d(TAG, String.format("_planRoutes() start:%s, way:%s, end:%s, mAMapNavi.calculateDriveRoute() ret:%s",
                    NavigationUtil.formatNaviPoi(src), NavigationUtil.formatNaviPoi(wayPoints), NavigationUtil.formatNaviPoi(dst), ret));
        }
        planning.set(true);
    }

    /**
     * Motorcycle strategy comes from calculateMotoStrategy. Car strategy comes from the engine's
     * strategyConvert using five flags read from the saved car settings, and the avoid-congestion
     * flag is computed rather than stored.
     */
    private int getRouteStrategy2() {
        if (mAMapNavi == null) {
            throw new RuntimeException("getRouteStrategy() mAMapNavi null");
        }
        int strategy;
        if (navigationSetting.isMotoType()) {
            MotoPathStrategy settingPathStrategy = navigationSetting.getMotoSettings().getPathStrategy();
            boolean smartRecommend = settingPathStrategy.isSmartRecommend();
            boolean avoidHighSpeed = settingPathStrategy.isAvoidHighSpeed();
            boolean avoidCost = settingPathStrategy.isAvoidCost();
            boolean priorityHighSpeed = settingPathStrategy.isPriorityHighSpeed();
            strategy = calculateMotoStrategy(settingPathStrategy);
            L.d(TAG, String.format("moto getRouteStrategy() smartRecommend:%s, avoidHighway:%s, avoidCost:%s, prioritiseHighway:%s, strategy:%s",
                    smartRecommend, avoidHighSpeed, avoidCost, priorityHighSpeed, strategy));
        } else {
            PathStrategy settingPathStrategy = navigationSetting.getCarSettings().getPathStrategy();
            boolean avoidCongestion = settingPathStrategy.computeAvoidCongestion();
            boolean avoidHighway = settingPathStrategy.isAvoidHighSpeed();
            boolean avoidCost = settingPathStrategy.isAvoidCost();
            boolean priorityHighSpeed = settingPathStrategy.isPriorityHighSpeed();
            boolean multiPath = settingPathStrategy.isMultiPath();
            strategy = mAMapNavi.strategyConvert(avoidCongestion, avoidHighway, avoidCost, priorityHighSpeed, multiPath);
            L.d(TAG, String.format("car getRouteStrategy() settingPathStrategy:%s avoidCongestion:%s avoidHighway:%s avoidCost:%s prioritiseHighway:%s multipleRoute:%s, mAMapNavi.strategyConvert() strategy:%s",
                    settingPathStrategy, avoidCongestion, avoidHighway, avoidCost, priorityHighSpeed, multiPath, strategy));
        }
        return strategy;
    }

    /**
     * 再次规划路线
     */
    @Override
    public void againPlanRoutes() {
        againPlanRoutes(context);
    }

    /**
     * 再次规划路线
     */
    public void againPlanRoutes(final Context context) {
        IAgainPlanRouteListener listener = new IAgainPlanRouteListener() {

            @Override
            public void onPrePlan() {
                TTSPresenter.getPresenter(MainApplication.getInstance()).stopSpeak();
                playTts(3, context.getString(R.string.replanning_routes));
            }

            @Override
            public void onAgainPlanSuccess() {
            }

            @Override
            public void onAgainPlanFailure(int errorCode, String errorMsg) {
                if (errorCode == 3) {
                    playTts(1, context.getString(R.string.recommend_fast_route_gps_fail));
                } else {
                    playTts(1, context.getString(R.string.recommend_fast_route_fail));
                }
            }
        };
        if (mAMapNavi == null) {
            listener.onAgainPlanFailure(911, "againPlanRoutes() mAMapNavi is null");
            return;
        }
        // Set before the request, so an off-route callback caused by this recalculation is
        // recognised and ignored.
        againPlanPending = true;
        listener.prePlan();
        this.againPlanRouteListener = listener;
        AMapCarInfo AMapCarInfo = navigationSetting.buildCarInfo();
        L.d(TAG, "againPlanRoutes() restrictionsAMapCarInfo：" + AMapCarInfo);
        mAMapNavi.setCarInfo(AMapCarInfo);
        boolean ret = mAMapNavi.reCalculateRoute(getRouteStrategy2());
        L.d(TAG, "mAMapNavi.reCalculateRoute() ret: " + ret);
        planning.set(true);

        // Any earlier timeout is removed first, so only one 30 s timeout is pending, and it counts
        // from the latest replan.
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(planningTimeoutTask);
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(planningTimeoutTask, 30000);
    }

    /**
     * Does nothing outside guidance. In emulation it pushes the fixed emulator speed. With no fix
     * it marks speed as not updated and shows GPS open or closed. With a fix it pushes the real
     * speed, which lets the info bar show.
     */
    private void notifyGpsState() {
        if (!isOnNavigation()) {
            return;
        }
        // 模拟状态, 直接更新模拟速度
        if (emulating) {
            dispatchOnMainThread(dataCallbacks, c -> c.onUpdateSpeed(Constant.EMULATOR_NAVIGATION_SPEED), false);
            return;
        }
        if (currentLocation == null) {
            hasSpeedUpdate = false;
            dispatchOnMainThread(dataCallbacks, c -> {
                if (gpsOpen) {
                    c.onGpsOpen();
                } else {
                    c.onGpsClose();
                }
            }, false);
        } else {
            hasSpeedUpdate = true;
            dispatchOnMainThread(dataCallbacks, c -> c.onUpdateSpeed(currentLocation.getSpeed()), false);
        }
    }

    @Override
    public void refreshNavigationData() {
        if (isOnNavigation()) {
            L.d(TAG, "refreshNavigationData() ->>>>>");
            notifyGpsState();
            dispatchOnMainThread(dataCallbacks, c -> {
                c.onNaviInfoUpdate(pathData, currentLocation, navigationInfo);
                c.onTrafficStatusUpdate(pathData, navigationInfo);
                int count = satelliteCount;
                if (count > 0) {
                    c.onUpdateSatellites(count);
                }
                c.onUpdateNaviSetting(navigationSetting);
                AMapLaneInfo laneInfo = this.laneInfo;
                if (laneInfo != null) {
                    c.onShowLaneInfo(laneInfo);
                }
            }, false);
            updateNavigationInfoBar();
        } else {
            dispatchOnMainThread(dataCallbacks, NavigationDataCallback::noNavigation, false);
        }
    }

    @Override
    public void destroy() {
        onNavigating.set(false);
        clearPathData();
        navigationSetting.onDestroy();
        LocationProviderProxy.get().stopGps(gpsLocationListener);
        destroyAMapNavi2();
        model.stopRecordNavigationTime();
        synchronized (this) {
            try {
                if (null != context && null != locationReceiver) {
                    context.unregisterReceiver(locationReceiver);
                    locationReceiver = null;
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        instance = null;
        readyToNaviByVoice = false;
    }

    @Override
    public void onArriveDestination() {
        get().stopNavigation(NavigationPage.HOME_WIDGET, NavigationStopType.AUTO);
    }

    @Override
    public void onEmulatorNavigationFinish() {
        get().stopNavigation(NavigationPage.HOME_WIDGET, NavigationStopType.AUTO);
    }

    @Override
    public void onGpsSignalWeak(boolean signalWeak) {
        gpsSignalWeak.set(signalWeak);
        int num;
        if (signalWeak) {
            num = 0;
        } else {
            num = 4;
        }
        gpsLocationListener.onGpsSatellitesUpdate(num);
    }

    /**
     * Runs on a worker thread and reads the field there. Listeners are detached and the field is
     * nulled before the static destroy, so later calls see no engine.
     */
    private void destroyAMapNavi2() {
        if (mAMapNavi == null) {
            return;
        }
        CBThreadPoolExecutor.runOnSubThread(() -> {
            try {
                long start = System.currentTimeMillis();
                mAMapNavi.removeAMapNaviListener(naviListener);
                mAMapNavi.removeParallelRoadListener(parallelRoadListenerImpl);
                mAMapNavi.removeAimlessModeListener(aMapAimlessModeListenerImpl);
                mAMapNavi = null;
                AMapNavi.destroy();
                L.d(TAG, "destroyAMapNavi() cost: " + (System.currentTimeMillis() - start));
            } catch (Exception e) {
                L.e(TAG, e);
            }
        });
    }

    @Override
    public void onTrafficStatusUpdate() {
        if (isOnNavigation() && pathData != null && mAMapNavi != null) {
            AMapNaviPath naviPath = mAMapNavi.getNaviPath();
            if (naviPath != null) {
                pathData.updatePath(naviPath);
                dispatchOnMainThread(dataCallbacks, c -> c.onTrafficStatusUpdate(pathData, navigationInfo), false);
                updateNavigationInfoBar();
            }
        }
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
        LocationProviderProxy.get().sendImGpsLocation(location);
        currentLocation = location;
        if (aimless) {
            ArrayList<WeakReference<IAimlessModeListener>> arrayList = new ArrayList<>(aimlessListeners);
            for (WeakReference<IAimlessModeListener> weakReference : arrayList) {
                IFollowLocationListener listener = weakReference.get();
                if (listener != null) {
                    listener.onGpsLocationProvider(location);
                }
            }
            return;
        }
        if (emulating) {
            return;
        }
        if (isOnNavigation()) {
            hasSpeedUpdate = true;
            dispatchOnMainThread(dataCallbacks, c -> c.onUpdateSpeed(location.getSpeed()), false);
        }
    }

    @Override
    public void onPlayNavigationText(int type, String text) {
        if (following) {
            return;
        }
        if (!isOnNavigation() && !(aimless && aimlessStatsValid)) {
            return;
        }
        if (navigationSetting.isBroadcastMute()) {
            return;
        }
        if (null != ttsCallback) {
            ttsCallback.onPlayTts(type, text);
        }
    }

    /**
     * Listener of the plan now pending. It is cleared after one success or failure, so each plan
     * gets a single answer.
     */
    private IPlanRoutesListener planRoutesListener;

    /**
     * Lets a page that has left drop its listener, so a late result is not delivered to it.
     */
    public void resetRoutesListener() {
        planRoutesListener = null;
    }

    @Override
    public void onPlanMultipleRoutesSuccess(AMapCalcRouteResult result) {
        planning.set(false);
        if (mAMapNavi == null) {
            L.w(TAG, "onPlanMultipleRoutesSuccess() mAMapNavi is null");
            return;
        }
        int errorCode = result.getErrorCode();
        L.d(TAG, "onPlanMultipleRoutesSuccess() isOnNavigation: " + isOnNavigation());
        if (isOnNavigation()) {
            AMapNaviPath naviPath = mAMapNavi.getNaviPath();
            if (naviPath == null) {
                L.w(TAG, "startNavigation() naviPath is null");
                return;
            }
            // pathData can be null here if the path was cleared but a replan still arrived.
            if (null == pathData) {
                pathData = new NavigationPathData(context);
            }
            pathData.updatePath(naviPath);
            dispatchOnMainThread(dataCallbacks, c -> c.onNaviInfoUpdate(pathData, currentLocation, navigationInfo), false);
            if (routePlanType == RoutePlanType.YAW) {
                routePlanType = RoutePlanType.NORMAL;
            }
            if (null != againPlanRouteListener) {
                againPlanRouteListener.againPlanSuccess();
                againPlanRouteListener = null;
                againPlanPending = false;
            }
        } else {
            if (errorCode == 0) {
                // Routes are listed in the map's own iteration order, keyed by the engine's route
                // id. startNavigation later selects by that id.
                HashMap<Integer, AMapNaviPath> naviPaths = mAMapNavi.getNaviPaths();
                L.d("terra", "onCalculateRouteSuccess: naviPaths = " + naviPaths.toString());
                if (naviPaths.isEmpty()) {
                    result.setErrorCode(-999);
                    onRouteFailure(result);
                    return;
                }
                ArrayList<RouteData> datas = new ArrayList<>();
                for (Map.Entry<Integer, AMapNaviPath> entry : naviPaths.entrySet()) {
                    Integer key = entry.getKey();
                    AMapNaviPath value = entry.getValue();
                    RouteData routeData = new RouteData();
                    routeData.setRouteId(key);
                    routeData.setAMapNaviPath(value);
                    routeData.setAllTime(context, value.getAllTime());
                    routeData.setAllDistance(context, value.getAllLength());
                    routeData.setTrafficStatuses(value.getTrafficStatuses());
                    routeData.setPoints(value.getCoordList());
                    routeData.setTrafficLightCount(value.getTrafficLightCount());
                    routeData.setTollCost(value.getTollCost());
                    routeData.setEngineType(mAMapNavi.getEngineType());
                    routeData.setStrategyText(value.getLabels());
                    datas.add(routeData);
                    // Restriction and forbidden-road details are only logged and are not copied
                    // into RouteData.
                    AMapRestrictionInfo AMapRestrictionInfo = value.getRestrictionInfo();
                    if (null != AMapRestrictionInfo) {
                        String restrictionTitle = AMapRestrictionInfo.getRestrictionTitle();
                        int titleType = AMapRestrictionInfo.getTitleType();
                        int cityCode = AMapRestrictionInfo.getCityCode();
                        String tips = AMapRestrictionInfo.getTips();
                        L.d(TAG, String.format("restrictionTitle:%s,titleType:%s,cityCode:%s,tips:%s", restrictionTitle, titleType, cityCode, tips));
                    }
                    List<AMapNaviForbiddenInfo> forbiddenInfo = value.getForbiddenInfos();
                    if (null != forbiddenInfo && forbiddenInfo.size() > 0) {
                        for (AMapNaviForbiddenInfo info : forbiddenInfo) {
                            String carType = info.carType;
                            String forbiddenTime = info.forbiddenTime;
                            int forbiddenType = info.forbiddenType;
                            String roadName = info.roadName;
                            L.d(TAG, String.format("roadName:%s,forbiddenType:%s,forbiddenTime:%s,carType:%s", roadName, forbiddenType, forbiddenTime, carType));
                        }
                    }
                    L.d(TAG, String.format("routeId:%s,allTime:%s,allLength:%s,labels:%s", key, value.getAllTime(), value.getAllLength(), value.getLabels()));
                }
                if (null != planRoutesListener) {
                    planRoutesListener.planSuccess(datas);
                    planRoutesListener = null;
                }
            } else {
                onRouteFailure(result);
            }
        }
    }

    @Override
    public void notifyParallelRoad(AMapNaviParallelRoadStatus parallelRoadStatus) {
        if (isOnNavigation()) {
            dispatchOnMainThread(dataCallbacks, c -> c.notifyParallelRoad(parallelRoadStatus), false);
        }
    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {
        aimlessStatsValid = aimLessModeStat != null;
        dispatchOnMainThread(aimlessListeners, c -> ((AimlessModeListener) c).updateAimlessModeStatistics(aimLessModeStat), false);
    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {
        dispatchOnMainThread(aimlessListeners, c -> ((AimlessModeListener) c).updateAimlessModeCongestionInfo(aimLessModeCongestionInfo), false);
    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {
        // Stored so sendHudInfo2Car can choose a camera to send to the car.
        navigationInfo.updateCameraInfo(aMapNaviCameraInfos);
        dispatchOnMainThread(dataCallbacks, c -> c.onUpdateCamera(aMapNaviCameraInfos), false);
    }

    @Override
    public void onServiceAreaUpdate(final AMapServiceAreaInfo[] areaInfos) {
        // Stored for getServiceAreaInfo.
        navigationInfo.updateServiceAreaInfo(areaInfos);
        dispatchOnMainThread(dataCallbacks, c -> c.onServiceAreaUpdate(areaInfos), false);
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {
        dispatchOnMainThread(dataCallbacks, c -> c.onUpdateIntervalCameraInfo(aMapNaviCameraInfo, aMapNaviCameraInfo1, i), false);
    }

    @Override
    public void onUpdateAimlessModeElecCameraInfo(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {
        dispatchOnMainThread(aimlessListeners, c -> ((AimlessModeListener) c).onUpdateAimlessModeElecCameraInfo(aMapNaviTrafficFacilityInfos), false);
    }

    @Override
    public void onUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {
        dispatchOnMainThread(aimlessListeners, c -> ((AimlessModeListener) c).onUpdateTrafficFacility(aMapNaviTrafficFacilityInfos), false);
    }

    @Override
    public void onUpdateCarUpwards(boolean carUpwards, boolean changed) {
        dispatchOnMainThread(followListeners, c -> c.onUpdateCarUpwards(carUpwards, changed), false);
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
        if (isOnNavigation()) {
            navigationInfo.updateNaviInfo(naviInfo);
            dispatchOnMainThread(dataCallbacks, c -> c.onNaviInfoUpdate(pathData, currentLocation, navigationInfo), false);
            if (emulating) {
                // Emulated guidance shows 100 when Config.isLHU() is true, and the shared emulator
                // speed otherwise.
                dispatchOnMainThread(dataCallbacks, c -> c.onUpdateSpeed(Config.isLHU() ? 100.0F : Constant.EMULATOR_NAVIGATION_SPEED), false);
            }
            updateNavigationInfoBar();
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastHudTime > 500L) {
                lastHudTime = currentTime;
                sendHudInfo2Car();
                if (canSendBleHudInfo) {
                    NaviDataBridge.getImpl().onNaviUpdate(naviInfo);
                }
            }
            MapEngineController.get().switchNaviEngine(10);
        }
    }

    /**
     * The bar is shown only after a real speed update and when the current step has 0 to 300 m
     * left. For example, 250 m shows it, while 400 m or -1 hides it.
     */
    private void updateNavigationInfoBar() {
        if (navigationBarCallback != null) {
            int remain = navigationInfo.getCurStepRetainDistance();
            if (hasSpeedUpdate) {
                if (remain < 0 || remain > 300) {
                    navigationBarCallback.onNavigationInfoHide();
                } else {
                    navigationBarCallback.onNavigationInfoUpdate(navigationInfo);
                }
            } else {
                // GPS没有定位时隐藏
                navigationBarCallback.onNavigationInfoHide();
            }
        }
    }

    public synchronized void setNavigationBarCallback(INavigationBarCallback navigationBarCallback) {
        this.navigationBarCallback = navigationBarCallback;
    }

    @Override
    public void onRouteFailure(AMapCalcRouteResult result) {
        L.p(TAG, "planRoutes---->>>>>>>>>>> failure result:" + GsonUtils.toJson(result));
        int errorCode = result.getErrorCode();
        Context context = this.context;
        int messageId = R.string.multiple_route_plan_failure;
        switch (errorCode) {
            case 20:
                messageId = R.string.error_path_too_long;
                break;
            case 3:
                messageId = R.string.error_start_point;
                break;
            case 6:
                messageId = R.string.error_end_point;
                break;
            default:
                break;
        }
        String errorMsg = context.getString(messageId);
        if (isOnNavigation()) {
            if (null != againPlanRouteListener) {
                againPlanRouteListener.againPlanFailure(errorCode, errorMsg);
                againPlanRouteListener = null;
                againPlanPending = false;
            }
        } else {
            if (null != planRoutesListener) {
                planRoutesListener.planFailure(errorCode, errorMsg);
                planRoutesListener = null;
            }
        }
        // Cleared after the listener has been notified, so while it runs the listener still sees
        // planning as true.
        planning.set(false);
    }

    /**
     * Asks the engine to speak the current guidance info; does nothing outside guidance or without
     * an engine.
     */
    public void readNaviInfo() {
        if (isOnNavigation()) {
            if (null != mAMapNavi) {
                boolean ret = mAMapNavi.readNaviInfo();
                L.d(TAG, "mAMapNavi.readNaviInfo() ret: " + ret);
            }
        }
    }

    @Override
    public void onStartNavigation(int naviType) {
        satelliteCount = 0;
        L.d(TAG, "onStartNavigation() isOnNavigation: " + isOnNavigation() + " naviType: " + naviType);
        if (processEmulator(naviType)) return;
        if (mAMapNavi == null) {
            L.e(TAG, "onStartNavigation() mAMapNavi is null");
            return;
        }
        if (pathData != null) {
            pathData.updatePath(mAMapNavi.getNaviPath());
        }

        if (!isOnNavigation()) {
            onNavigating.set(true);
            int amapNaviBroadcastMode = navigationSetting.convertBroadcastMode();
            boolean ret = mAMapNavi.setBroadcastMode(amapNaviBroadcastMode);
            L.d(TAG, "onStartNavigation() mAMapNavi setAMapNaviBroadcastMode: " + (amapNaviBroadcastMode == 2 ? "BroadcastMode.DETAIL" : amapNaviBroadcastMode == 1 ? "BroadcastMode.CONCISE" : "") + " ret: " + ret);
            // Seeds the last known proxy location so pages and HUD bearing have a point before the
            // engine's first fix. This seed has coordinates and time only, with no speed.
            if (currentLocation == null) {
                LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
                if (locationInfo != null) {
                    currentLocation = new AMapNaviLocation();
                    currentLocation.setCoord(new NaviLatLng(locationInfo.latitude, locationInfo.longitude));
                    currentLocation.setTime(locationInfo.time);
                }
            }
            MyUuid.getUuid(context);
            if (null != pathData) {
                dispatchOnMainThread(dataCallbacks, c -> {
                    long dispatchTime = System.currentTimeMillis();
                    c.onNavigationStart(pathData);
                    L.v(TAG, "onStartNavigation() callback: " + c + " cost: " + (System.currentTimeMillis() - dispatchTime));
                }, false);
            }
            if (null != navigationBarCallback) {
                navigationBarCallback.onNavigationStart();
            }
            sendNavigationStatus2Car();
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            // Audio is requested only when the car link is up, phone TTS audio is not already sent
            // to the car, and a Bluetooth A2DP or headset device is connected. The current music
            // state is passed along.
            if (pxcForCar.isConnecting() && !pxcForCar.isPhoneTTSAudioDownload2Car() && BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected()) {
                pxcForCar.sendAcquireBtA2dpCommand("startNavi", MusicPlayerStatusManager.isOriginalPlaying());
            }
        }
        // The refresh runs 600 ms later, after any earlier pending work on the handler has been
        // cleared.
        refreshNavigationDelayed(600L);
        gpsOpen = NetUtils.isOpenGPS(context);
        notifyGpsState();
        onTrafficStatusUpdate();
        readyToNaviByVoice = false;
        MobclickAgent.onAction(NewMotion.GLOBAL_NAVIGATION, Motion.MAP_NAVIGATION.toString());
        MobclickAgent.onAction(NewMotion.GLOBAL_CONNECTED_USE_FUNCTION, NewMotion.GLOBAL_NAVIGATION.toString() + (MediaProjectService.isDataReceiving() ? "-Connected" : "-NotConnected"));
    }

    /**
     * @return true if the navigation type is neither GPS (1) nor emulator (2)
     */
    private boolean processEmulator(int naviType) {
        switch (naviType) {
            case 2:
                // Falls through, so an emulator start is otherwise treated like a GPS start.
                emulating = true;
                // no break
            case 1:
                break;
            default:
                return true;
        }
        return false;
    }

    @Override
    public void onPlayRing(int type) {
        if (null != ttsCallback && null != ringPlayUtil) {
            NaviRingPlayUtil.RingData ringData = ringPlayUtil.getRingData(context, type);
            if (ringData != null && ringData.data != null && ringData.data.length > 0) {
                ttsCallback.onPlayRing(ringData);
            }
        }
    }

    @Override
    public void onReCalculateRouteForYaw() {
        if (againPlanPending) {
            againPlanPending = false;
            return;
        }
        routePlanType = RoutePlanType.YAW;
        reCalcCount += 1;
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onRecordNavigationTimeArrive() {
        if (isOnNavigation()) {
            playTts(2, MainApplication.getInstance().getString(EngineManager.isIFlytek()
                    ? R.string.navigation_time_arrive_for_ifytek : R.string.navigation_time_arrive));
        }
    }

    /**
     * Compares the strategy, restrictions and plate against the saved car settings, and returns if
     * none differ. Restrictions and plate are saved first. A changed strategy is saved with a
     * completion step; otherwise that step runs at once. The step updates the pages and then
     * either runs the given runnable or, when it is null and guidance is running, replans.
     */
    public void updateAgainRouteSetting(PathStrategy pathStrategy, boolean restrictions, String carNumber, Runnable runnable) {
        // 更新数据和重新规划 线路
        // 更新了pathStrategy，要重新规划
        if (pathStrategy == null) {
            return;
        }
        // 更新数据到setting
        CarSettings settings = navigationSetting.getCarSettings();
        boolean computedPathStrategy = settings.differentPathStrategy(pathStrategy);
        boolean computedRestrictions = settings.differentRestrictions(restrictions);
        boolean computedCarNumber = settings.differentCarNumber(carNumber);
        if (!computedPathStrategy && !computedRestrictions && !computedCarNumber) {
            return;
        }
        Runnable tempRunnable = () -> {
            applyCarSettingThen(runnable);
        };
        if (computedRestrictions) {
            settings.setRestrictions(restrictions);
        }
        if (computedCarNumber) {
            settings.setCarNumber(carNumber);
        }
        if (computedPathStrategy) {
            settings.setPathStrategy(pathStrategy, tempRunnable);
        } else {
            tempRunnable.run();
        }
    }

    private void clearPathData() {
        if (null != pathData) {
            pathData = null;
        }
    }

    /**
     * Returns early without an engine or when guidance is already running. A route that cannot be
     * selected is only logged. Starting ends aimless and follow modes and clears their listeners,
     * since guidance takes over the GPS listener. The navigating flag is not set here but in
     * onStartNavigation.
     */
    private void startNavigationInternal(int pathId, NaviLatLng destination) {
        if (mAMapNavi == null) {
            L.w(TAG, "startNavigation() mAMapNavi is null");
            return;
        }
        if (isOnNavigation()) {
            L.w(TAG, "startNavigation() return because isOnNavigation");
            return;
        }
        if (mAMapNavi.selectRouteId(pathId)) {
            AMapNaviPath naviPath = mAMapNavi.getNaviPath();
            if (naviPath == null) {
                return;
            }
            if (null == pathData) {
                pathData = new NavigationPathData(context);
            }
            pathData.updatePath(naviPath);

            if (aimless) {
                aimless = false;
                aimlessListeners.clear();
                mAMapNavi.removeAimlessModeListener(aMapAimlessModeListenerImpl);
                mAMapNavi.stopAimlessMode();
            }

            if (following) {
                following = false;
                followListeners.clear();
            }
            // GPS is started for guidance so fixes reach the engine as external data.
            LocationProviderProxy.get().startGps(gpsLocationListener);

            mAMapNavi.setTrafficStatusUpdateEnabled(true);
            // The debug emulation switch decides between an emulator start at the fixed speed and
            // a GPS start.
            if (DebugManager.get().isEmulateNavigation()) {
                mAMapNavi.setEmulatorNaviSpeed(Constant.EMULATOR_NAVIGATION_SPEED);
                boolean ret = mAMapNavi.startNavi(2);
                L.d(TAG, "startNavi(NaviType.EMULATOR) ret: " + ret);
            } else {
                boolean ret = mAMapNavi.startNavi(1);
                L.d(TAG, "mAMapNavi.startNavi(NaviType.GPS) ret: " + ret);
            }
            model.startRecordNavigationTime();
        } else {
            L.w(TAG, String.format("startNavigation()->>> mAMapNavi.selectRouteId(%s) error", pathId));
        }
    }

    @Override
    public void stopNavigation(NavigationPage page, NavigationStopType stopType, AgainNavigationData againNaviData) {
        if (null == mAMapNavi) {
            L.w(TAG, "stopNavigation() mAMapNavi is null");
            return;
        }
        L.ps(TAG, "stopNavigation");
        int ordinal = stopType.ordinal();
        String finishType;
        if (ordinal != 0) {
            if (ordinal == 1 || ordinal == 3) {
                NavigationTtsCallback navigationTtsCallback = ttsCallback;
                if (null != navigationTtsCallback) {
                    navigationTtsCallback.onNavigationStop();
                }
            }
            finishType = "手动";
        } else {
            finishType = "自动";
        }
        MobclickAgent.onAction(NewMotion.NAVI_NAVIGATING_FINISHTYPE, finishType);
        mAMapNavi.stopNavi();
        // Drops the pending delayed refresh so it cannot ask a stopped engine to refresh.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
        CBThreadPoolExecutor.runOnMainThread(() -> {
            NavigationCompleteData completeData = new NavigationCompleteData();
            completeData.setAuto(stopType == NavigationStopType.AUTO);
            completeData.setAgainNaviData(againNaviData);
            completeData.setModel(null);
            onNavigationComplete(completeData);
        });
        boolean needHintStop = (stopType != NavigationStopType.REFUSE_NAVI_PROTOCOL
                && stopType != NavigationStopType.PXC
                && stopType != NavigationStopType.AUTO
                && stopType != NavigationStopType.ASR
        );
        if (needHintStop) {
            playTts(3, context.getString(R.string.navigation_end));
        }
    }

    @Override
    public void onNavigationComplete(NavigationCompleteData data) {
        onNavigating.set(false);
        reCalcCount = 0;
        routePlanType = RoutePlanType.NORMAL;
        currentLocation = null;
        laneInfo = null;
        navigationInfo.reset();
        readyToNaviByVoice = false;
        clearPathData();
        if (mAMapNavi != null) {
            // The engine keeps running for later plans; only this manager's listeners are
            // detached. calculateRoutes adds them again.
            mAMapNavi.removeAMapNaviListener(naviListener);
            mAMapNavi.removeParallelRoadListener(parallelRoadListenerImpl);
        }
        model.stopRecordNavigationTime();
        LocationProviderProxy.get().stopGps(gpsLocationListener);
        onHideCross();
        onHideModeCross();

        long start = System.currentTimeMillis();
        dispatchOnMainThread(dataCallbacks, c -> {
            long time = System.currentTimeMillis();
            c.onNavigationComplete(data);
            L.v(TAG, "onNavigationComplete() dispatchData2TopCallback() callback: " + c + " cost: " + (System.currentTimeMillis() - time));
        }, true);
        dispatchOnMainThread(dataCallbacks, c -> {
            long time = System.currentTimeMillis();
            c.onNavigationFinish(data.getAgainNaviData());
            L.v(TAG, "onNavigationFinish() dispatchData2AllCallback callback: " + c + " cost: " + (System.currentTimeMillis() - time));
        }, false);
        if (null != navigationBarCallback) {
            navigationBarCallback.onNavigationStop();
        }
        sendNavigationStatus2Car();
        sendHudInfo2Car();
        NaviDataBridge.getImpl().onNavigationComplete();
        if (planning.get()) {
            planning.set(false);
            L.e(TAG, "clear planing state");
        }
        L.d(TAG, "onNavigationComplete() cost: " + (System.currentTimeMillis() - start));
    }

    @Override
    public AMapNaviLocation getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void onHideLaneInfo() {
        laneInfo = null;
        dispatchOnMainThread(dataCallbacks, NavigationDataCallback::onHideLaneInfo, false);
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isEnableDownloadLaneGuidancePicture()) {
            PXCForCar pxc = PXCService.getInstance(context).getPXCForCar();
            ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE cmd = new ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE(context);
            cmd.hide();
            pxc.addSendCmdIfConnected(cmd);
        }
    }

    @Override
    public void onShowLaneInfo(AMapLaneInfo laneInfo) {
        this.laneInfo = laneInfo;
        dispatchOnMainThread(dataCallbacks, c -> c.onShowLaneInfo(laneInfo), false);
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isEnableDownloadLaneGuidancePicture()) {
            DriveWayView driveWayView = new DriveWayView(context);
            driveWayView.loadDriveWayBitmap(laneInfo);
            Bitmap laneInfoBitmap = ViewConvertUtils.convertViewToBitmap(driveWayView);
            if (laneInfoBitmap != null) {
                File file = BitmapCompressUtils.convertJpg(laneInfoBitmap, "laneInfo");
                L.d(TAG, "onShowLaneInfo size : imageFile = " + FileUtils.readableFileSize(file.length()));
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                PXCForCar pxc = PXCService.getInstance(context).getPXCForCar();
                ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE cmd = new ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE(context);
                cmd.show(bitmap);
                pxc.addSendCmdIfConnected(cmd);
            }
        }
    }

    @Override
    public void onHideCross() {
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isDownloadRoadPicture2Car()) {
            sendHideRoadPicture2Car();
        }
        dispatchOnMainThread(dataCallbacks, NavigationDataCallback::onHideCross, false);
    }

    @Override
    public void onHideModeCross() {
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isDownloadRoadPicture2Car() && modelCrossShowing.get()) {
            modelCrossShowing.set(false);
            sendHideRoadPicture2Car();
        }
        dispatchOnMainThread(dataCallbacks, NavigationDataCallback::onHideModelCross, false);
    }

    @Override
    public void onShowCross(AMapNaviCross aMapNaviCross) {
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isDownloadRoadPicture2Car()) {
            if (aMapNaviCross != null) {
                Bitmap bitmap = aMapNaviCross.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    sendShowRoadPicture2Car(bitmap);
                }
            }
        }
        dispatchOnMainThread(dataCallbacks, c -> c.onShowCross(aMapNaviCross), false);
    }

    /**
     * Runs when the overlay has rendered its image. The overlay is removed because only its bitmap
     * is needed. Event 0 shows the bitmap on pages and the car; any other event hides it. For a
     * non-zero event, each live callback triggers a call to onHideModeCross.
     */
    private class OnCreateBitmapListener implements CrossOverlay.GenerateCrossImageListener {

        @Override
        public void onGenerateComplete(Bitmap bitmap, int event) {
            L.d(TAG, "onGenerateComplete bitmap = " + bitmap.getWidth() + "  " + bitmap.getHeight());
            if (null != tempCo) {
                tempCo.remove();
                tempCo = null;
            }
            if (event == 0) {
                dispatchToCallbacks(dataCallbacks, c -> c.onShowModelCross(bitmap));
            } else {
                dispatchToCallbacks(dataCallbacks, c -> onHideModeCross());
            }
            if (event == 0) {
                sendShowRoadPicture2Car(bitmap);
            } else {
                sendHideRoadPicture2Car();
            }
        }
    }

    @Override
    public void onShowModeCross(AMapModelCross aMapModelCross) {
        Rect rect = new Rect(0, 0, 1000, 640);

        if (aMapModelCross != null && aMapModelCross.getPicBuf1() != null && aMapModelCross.getPicBuf1().length > 0) {
            ArrayList<WeakReference<NavigationDataCallback>> arrayList = new ArrayList<>(dataCallbacks);
            for (int i = arrayList.size() - 1; i >= 0; i--) {
                NavigationDataCallback callback = arrayList.get(i).get();
                L.d(TAG, "onShowModeCross i = " + i + ", callback = " + callback);
                if (callback != null) {
                    AMap aMap = callback.getVisibleNaviPageAMap();
                    L.d(TAG, "onShowModeCross aMap = " + aMap);
                    if (aMap != null) {
                        if (null != tempCo) {
                            tempCo.remove();
                            tempCo = null;
                        }
                        CrossOverlayOptions options = AMapReflectUtil.getModelCrossOverlayOptions(context, aMap, rect);
                        if (null != options) {
                            modelCrossShowing.set(true);
                            tempCo = aMap.addCrossOverlay(options);
                            tempCo.setImageMode(true);
                            tempCo.setData(aMapModelCross.getPicBuf1());
                            tempCo.setGenerateCrossImageListener(new OnCreateBitmapListener());
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onShowLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void refreshNavigationSetting() {
        navigationSetting.loadSettings(this::notifyNaviSettingChanged);
    }

    private void notifyNaviSettingChanged() {
        dispatchOnMainThread(dataCallbacks, c -> c.onUpdateNaviSetting(navigationSetting), false);
    }

    /**
     * Tells the pages that a setting was changed outside the manager.
     */
    public void onSaveNaviSetting() {
        notifyNaviSettingChanged();
    }

    public void onUpdateLockStatus() {
        dispatchOnMainThread(dataCallbacks, NavigationDataCallback::onUpdateLockStatus, false);
    }

    /**
     * Pages are told about the reloaded plate only during guidance.
     */
    public void onCarNumberSettingChanged() {
        navigationSetting.reloadCarNumber();
        if (isOnNavigation()) {
            dispatchOnMainThread(dataCallbacks, c -> c.onUpdateNaviSetting(navigationSetting), false);
        }
    }

    /**
     * During guidance the route is recalculated so the new plate's restrictions apply.
     */
    public void setCarNumber(String province, String number) {
        navigationSetting.setCarNumber(province, number);
        dispatchOnMainThread(dataCallbacks, c -> c.onUpdateNaviSetting(navigationSetting), false);
        if (isOnNavigation()) {
            againPlanRoutes();
        }
    }

    /**
     * Saves the value and then reloads all settings, which notifies the pages.
     */
    public void setHeadUp(boolean headUp) {
        L.d(TAG, "setHeadUp = " + headUp);
        navigationSetting.setHeadUp(headUp);
        refreshNavigationSetting();
    }

    public void setHeadUp_3D(boolean headUp3D) {
        L.d(TAG, "setHeadUp_3D = " + headUp3D);
        navigationSetting.setHeadUp3d(headUp3D);
        refreshNavigationSetting();
    }

    public void setMapMode(ThemeMode mode) {
        navigationSetting.setMapMode(mode);
    }

    /**
     * Ignored during guidance, because the map view's traffic setting is separate from the
     * guidance one (see isTrafficOpen).
     */
    public void setMapTrafficOpen(boolean open) {
        if (!isOnNavigation()) {
            navigationSetting.setCurrentTrafficOpen(open);
            L.d(TAG, "setMapTrafficOpen mNaviDataCallbackContainer = " + dataCallbacks);
            dispatchOnMainThread(dataCallbacks, c -> c.onUpdateNaviSetting(navigationSetting), false);
        }
    }

    /**
     * Ignored outside guidance.
     */
    public void setNavTrafficOpen(boolean open) {
        if (isOnNavigation()) {
            navigationSetting.setNavTrafficOpen(open);
            L.d(TAG, "setNavTrafficOpen mNaviDataCallbackContainer = " + dataCallbacks);
            dispatchOnMainThread(dataCallbacks, c -> c.onUpdateNaviSetting(navigationSetting), false);
        }
    }

    @Override
    public void setCurrentCarType(CarType currentCarType) {
        navigationSetting.setCurrentCarType(currentCarType);
    }

    @Override
    public void setBroadcastMode(int mode, ActionFrom from) {
        navigationSetting.setBroadcastMode(mode, this::syncBroadcastMode);
    }

    /**
     * Pages are updated even when there is no engine. A saved mode of 1 becomes engine mode 2, and
     * any other value becomes 1. The engine and the mute callback are updated only during
     * guidance.
     */
    private void syncBroadcastMode() {
        dispatchOnMainThread(dataCallbacks, c -> c.onUpdateNaviSetting(navigationSetting), false);
        if (mAMapNavi == null) {
            L.e(TAG, "setBroadcastMode() mAMapNavi is null");
            return;
        }
        int mode = navigationSetting.broadcastMode() == 1 ? 2 : 1;
        if (isOnNavigation()) {
            mAMapNavi.setBroadcastMode(mode);
            if (navigationSetting.isBroadcastMute()) {
                if (null != ttsCallback) {
                    ttsCallback.onBroadcastMute();
                }
            }
        }
    }

    public void stopNavigation(NavigationPage page, NavigationStopType stopType) {
        stopNavigation(page, stopType, null);
    }

    /**
     * 启动导航
     *
     * @param pathId 规划的路径Id
     */
    public void startNavigation(int pathId, NaviLatLng destination, NaviProtocolCallback callback) {
        if (null != callback) {
            boolean showNaviProtocol = SpUtil.getBoolean(context, "SHOW_NAVI_PROTOCOL", true);
            if (showNaviProtocol) {
                callback.showNaviProtocol();
            } else {
                callback.startNavigation(pathId, destination);
            }
        } else {
            startNavigationInternal(pathId, destination);
        }
    }

    /**
     * Starts navigation on a planned route at once (the phone route page, whose agreement was
     * already accepted) and tells the page whether it could start.
     */
    public void startNavigation(int pathId, NaviLatLng destination, RequestMapBarEventCallback callback) {
        if (callback == null) {
            startNavigationInternal(pathId, destination);
            return;
        }
        // Only a missing engine is reported as a failure; in every other case success is reported
        // once startNavigationInternal returns.
        if (mAMapNavi == null) {
            callback.onStartNavFailed(911, "startNavigation() mAMapNavi is null");
            return;
        }
        startNavigationInternal(pathId, destination);
        callback.onStartNavSuccess();
    }

    /**
     * Reloads the plate before guidance starts, so restrictions use the one just entered.
     */
    public void startCalculateCarNumber() {
        navigationSetting.reloadCarNumber();
    }

    public static abstract class RequestMapBarEventCallback extends NaviProtocolCallback {

        /** The phone's route page starts at once; its agreement was accepted before. */
        @Override
        public void showNaviProtocol() {
        }

        public abstract void onStartNavSuccess();

        public abstract void onStartNavFailed(int errorCode, String msg);
    }

    /**
     * 导航过程中切换平行路或者高架路
     */
    public void switchParallelRoad(AMapNaviParallelRoadStatus parallelRoadStatus) {
        if (!isOnNavigation() || mAMapNavi == null || parallelRoadStatus == null) {
            return;
        }
        if (parallelRoadStatus.getmParallelRoadStatusFlag() != 0) {
            mAMapNavi.switchParallelRoad(1);
            L.d(TAG, "mAMapNavi.switchParallelRoad(1)");
        }
    }

    /**
     * Same guards as switchParallelRoad, but it reads the elevated-road flag and sends the other
     * switch value.
     */
    public void switchElevatedRoad(AMapNaviParallelRoadStatus parallelRoadStatus) {
        if (!isOnNavigation() || mAMapNavi == null || parallelRoadStatus == null) {
            return;
        }
        if (parallelRoadStatus.getmElevatedRoadStatusFlag() != 0) {
            mAMapNavi.switchParallelRoad(2);
            L.d(TAG, "mAMapNavi.switchParallelRoad(2)");
        }
    }

    /**
     * Clears every pending handler message first, so only the latest refresh runs. It checks again
     * when it fires, so a refresh after stop does nothing.
     */
    private void refreshNavigationDelayed(long delay) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                if (isOnNavigation() && mAMapNavi != null) {
                    L.d(TAG, "refreshNavigation() ->>");
                    mAMapNavi.refreshNaviInfo();
                }
            }, delay);
        }
    }

    /**
     * Dropped silently when no TTS callback is set.
     */
    private void playTts(int type, String text) {
        if (null != ttsCallback) {
            ttsCallback.onPlayTts(type, text);
        }
    }

    /**
     * Changes the detection mode only while aimless mode is running.
     */
    public void setAimlessMode(int mode) {
        if (mAMapNavi != null && aimless) {
            mAMapNavi.startAimlessMode(mode);
            L.d(TAG, "setAimlessMode() mode: " + aimlessModeName(mode));
        }
    }

    @Override
    public boolean startAimless(int mode, IAimlessModeListener listener) {
        if (isOnNavigation()) {
            L.w(TAG, "startAimlessMode() return because onNavigation");
            return false;
        }
        if (readyToNaviByVoice) {
            L.w(TAG, "startAimlessMode() return because isReadyToNaviByVoice");
            return false;
        }
        boolean contains = false;
        for (WeakReference<IAimlessModeListener> weakReference : aimlessListeners) {
            if (weakReference != null) {
                IAimlessModeListener aimlessModeListener = weakReference.get();
                if (aimlessModeListener != null && aimlessModeListener.equals(listener)) {
                    contains = true;
                    break;
                }
            }
        }
        if (!contains) {
            aimlessListeners.add(new WeakReference<>(listener));
        }
        if (!aimless) {
            aimless = true;
            aimlessStatsValid = false;
            long start = System.currentTimeMillis();
            try {
                mAMapNavi = AMapNavi.getInstance(context);
            } catch (AMapException e) {
                L.e(TAG, e);
            }
            L.v(TAG, "AMapNavi newInstance cost: " + (System.currentTimeMillis() - start));
            if (mAMapNavi == null) {
                L.e(TAG, "AMapNavi newInstance null");
                return false;
            }
            mAMapNavi.addAimlessModeListener(aMapAimlessModeListenerImpl);
            mAMapNavi.addAMapNaviListener(naviListener);
            mAMapNavi.setIsUseExtraGPSData(true);
            if (KeyConfig.sdkConfig().supportBroadcastTTSByNav()) {
                // Both branches choose the same voice option for aimless mode.
                mAMapNavi.setUseInnerVoice(false, true);
            } else {
                mAMapNavi.setUseInnerVoice(false, true);
            }
            mAMapNavi.setSoTimeout(5000);
            mAMapNavi.setConnectionTimeout(5000);
            mAMapNavi.startAimlessMode(mode);
            mAMapNavi.getNaviSetting().setScreenAlwaysBright(false);
            L.d(TAG, "startAimless() mode: " + aimlessModeName(mode));
            LocationProviderProxy.get().startGps(gpsLocationListener);
        }
        return true;
    }

    /**
     * Removes one matching listener. When none remain, aimless mode ends: GPS stops unless follow
     * mode still needs it, and the engine's detection stops. It does nothing during guidance.
     */
    @Override
    public void stopAimless(IAimlessModeListener listener) {
        if (isOnNavigation()) {
            L.w(TAG, "stopAimless() return because onNavigation");
            return;
        }
        if (aimless) {
            Iterator<WeakReference<IAimlessModeListener>> iterator = aimlessListeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<IAimlessModeListener> w = iterator.next();
                IAimlessModeListener l = w.get();
                if (l != null && l.equals(listener)) {
                    iterator.remove();
                    break;
                }
            }
            if (aimlessListeners.size() <= 0) {
                if (!following) {
                    LocationProviderProxy.get().stopGps(gpsLocationListener);
                }
                currentLocation = null;
                aimless = false;
                L.d(TAG, "stopAimless() isPlaning: " + isPlaning() + ", isOnFollow:" + following);
                if (null != mAMapNavi) {
                    mAMapNavi.removeAimlessModeListener(aMapAimlessModeListenerImpl);
                    mAMapNavi.stopAimlessMode();
                }
            }
        }
    }

    /**
     * Readable name for logs; unknown modes give an empty string.
     */
    private static String aimlessModeName(int mode) {
        String ret = "";
        switch (mode) {
            case 1:
                ret = "CAMERA_DETECTED";
                break;
            case 2:
                ret = "SPECIALROAD_DETECTED";
                break;
            case 3:
                ret = "CAMERA_AND_SPECIALROAD_DETECTED";
                break;
        }
        return ret;
    }

    @Override
    public boolean startFollow(IFollowLocationListener listener) {
        if (isOnNavigation()) {
            L.w(TAG, "startFollow() return because onNavigation");
            return false;
        }
        if (aimless) {
            L.w(TAG, "startFollow() return because onAimless");
            return false;
        }
        boolean contains = false;
        for (WeakReference<IFollowLocationListener> weakReference : followListeners) {
            if (weakReference != null) {
                IFollowLocationListener followLocationListener = weakReference.get();
                if (followLocationListener != null && followLocationListener.equals(listener)) {
                    contains = true;
                    break;
                }
            }
        }
        if (!contains) {
            followListeners.add(new WeakReference<>(listener));
        }
        if (!following) {
            following = true;
            LocationProviderProxy.get().startGps(gpsLocationListener);
            L.d(TAG, "startFollow()");
        }
        return true;
    }

    @Override
    public void stopFollow(IFollowLocationListener listener) {
        if (isOnNavigation()) {
            L.w(TAG, "stopFollow() return because onNavigation isOnFollow: " + following);
            return;
        }
        if (aimless) {
            L.w(TAG, "stopFollow() return because onAimless isOnFollow: " + following);
            return;
        }
        if (following) {
            Iterator<WeakReference<IFollowLocationListener>> iterator = followListeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<IFollowLocationListener> w = iterator.next();
                IFollowLocationListener l = w.get();
                if (l != null && l.equals(listener)) {
                    iterator.remove();
                    break;
                }
            }
            if (followListeners.size() <= 0) {
                LocationProviderProxy.get().stopGps(gpsLocationListener);
                currentLocation = null;
                following = false;
                L.d(TAG, "stopFollow()");
            }
        }
    }

    /**
     * Unlike stopFollow, this runs in any mode and never stops GPS; it only clears follow state
     * when the list becomes empty.
     */
    public void removeFollowListener(IFollowLocationListener listener) {
        Iterator<WeakReference<IFollowLocationListener>> iterator = followListeners.iterator();
        while (iterator.hasNext()) {
            IFollowLocationListener l = iterator.next().get();
            if (l != null && l.equals(listener)) {
                iterator.remove();
                break;
            }
        }
        if (followListeners.size() <= 0) {
            currentLocation = null;
            following = false;
            L.d(TAG, "removeFollowListener()");
        }
    }

    public synchronized void registerDataCallback(NavigationDataCallback callback) {
        registerDataCallback(-1, callback);
    }

    /**
     * Duplicates are detected by identity and skipped. A location of -1 appends the callback,
     * which makes it the top for top-only dispatches. Any other value inserts it first. A null or
     * duplicate callback only logs the current list.
     */
    public synchronized void registerDataCallback(int location, final NavigationDataCallback callback) {
        if (callback != null) {
            boolean hasContained = false;
            for (WeakReference<NavigationDataCallback> temp : dataCallbacks) {
                if (temp != null
                        && temp.get() != null
                        && temp.get() == callback) {
                    hasContained = true;
                    break;
                }
            }
            if (!hasContained) {
                if (location == -1) {
                    dataCallbacks.add(new WeakReference<>(callback));
                } else {
                    dataCallbacks.add(0, new WeakReference<>(callback));
                }
                return;
            }
        }
        L.d(TAG, "skip add callback = " + callback);
        for (WeakReference<NavigationDataCallback> temp : dataCallbacks) {
            if (temp == null || temp.get() == null) {
                L.d(TAG, "printAllItem callback = " + null);
            } else {
                L.d(TAG, "printAllItem callback = " + temp.get());
            }
        }
    }

    /**
     * Removes the first live entry equal to the callback; cleared references are left in the list.
     */
    public synchronized void unRegisterDataCallback(NavigationDataCallback callback) {
        if (callback == null) {
            return;
        }
        for (int i = 0; i < dataCallbacks.size(); i++) {
            WeakReference<NavigationDataCallback> w = dataCallbacks.get(i);
            if (w == null) {
                continue;
            }
            NavigationDataCallback item = w.get();
            if (item == null) {
                continue;
            }
            if (item.equals(callback)) {
                dataCallbacks.remove(w);
                break;
            }
        }
    }

    public void setSupportNaviMode(int mode) {
        L.d(TAG, "setSupportNaviMode() mode: " + mode);
        navigationSetting.setSupportNaviMode(mode);
    }

    public void setNavigationTtsCallback(NavigationTtsCallback ttsCallback) {
        this.ttsCallback = ttsCallback;
    }

    public NavigationSetting getNavigationSetting() {
        return navigationSetting;
    }

    /**
     * Restarts GPS updates when an activity starts during guidance.
     */
    public void onActivityStart() {
        if (isOnNavigation()) {
            LocationProviderProxy.get().resumeGps();
        }
    }

    public void updatePathStrategy(PathStrategy strategy) {
        updatePathStrategy(strategy, null);
    }

    /**
     * Does nothing if the strategy is null or unchanged. After the change is saved, the pages are
     * updated and either the runnable runs or, during guidance, the route is replanned.
     */
    public void updatePathStrategy(PathStrategy strategy, Runnable runnable) {
        if (strategy == null) {
            return;
        }
        // 更新数据到setting
        CarSettings settings = navigationSetting.getCarSettings();
        boolean computedPathStrategy = settings.differentPathStrategy(strategy);
        if (computedPathStrategy) {
            settings.setPathStrategy(strategy, () -> {
                applyPathSettingThen(runnable);
            });
        }
    }

    /**
     * Unlike the car version, the four values are saved synchronously. Any change updates the
     * pages and then runs the runnable or, when it is null and guidance is running, replans.
     */
    public void updateMotoAgainRouteSetting(MotoPathStrategy pathStrategy, boolean restrictions, String carNumber, int motorcycleCC, Runnable runnable) {
        // 更新数据和重新规划
        // 更新了pathStrategy，要重新规划
        if (pathStrategy == null) {
            return;
        }
        // 更新数据到setting
        MotoSettings settings = navigationSetting.getMotoSettings();
        boolean computedPathStrategy = settings.differentPathStrategy(pathStrategy);
        boolean computedRestrictions = settings.differentRestrictions(restrictions);
        boolean computedCarNumber = settings.differentCarNumber(carNumber);
        boolean computedMotorcycleCC = settings.differentMotorcycleCC(motorcycleCC);
        if (computedPathStrategy) {
            settings.setPathStrategy(pathStrategy);
        }
        if (computedRestrictions) {
            settings.setRestrictions(restrictions);
        }
        if (computedCarNumber) {
            settings.setCarNumber(carNumber);
        }
        if (computedMotorcycleCC) {
            settings.setMotorcycleCC(motorcycleCC);
        }
        if (computedPathStrategy || computedRestrictions || computedCarNumber || computedMotorcycleCC) {
            dispatchOnMainThread(dataCallbacks, c -> c.onUpdateNaviSetting(navigationSetting), false);
            if (runnable == null) {
                if (isOnNavigation()) {
                    againPlanRoutes();
                }
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Strategy-only version of the motorcycle update, with the same follow-up.
     */
    public void updateMotoAgainRouteSetting(MotoPathStrategy pathStrategy, Runnable runnable) {
        // 更新数据和重新规划
        // 更新了pathStrategy，要重新规划
        if (pathStrategy == null) {
            return;
        }
        // 更新数据到setting
        MotoSettings settings = navigationSetting.getMotoSettings();
        boolean computedPathStrategy = settings.differentPathStrategy(pathStrategy);
        if (computedPathStrategy) {
            settings.setPathStrategy(pathStrategy);
        }
        if (computedPathStrategy) {
            dispatchOnMainThread(dataCallbacks, c -> c.onUpdateNaviSetting(navigationSetting), false);
            if (runnable == null) {
                if (isOnNavigation()) {
                    againPlanRoutes();
                }
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Runs after a saved path strategy: pages first, then the given step or a replan during
     * guidance.
     */
    private void applyPathSettingThen(Runnable runnable) {
        dispatchOnMainThread(dataCallbacks, c -> c.onUpdateNaviSetting(navigationSetting), false);
        if (runnable == null) {
            if (isOnNavigation()) {
                againPlanRoutes();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Completion step used by updateAgainRouteSetting, run after the car settings have been
     * changed.
     */
    private void applyCarSettingThen(Runnable runnable) {
        dispatchOnMainThread(dataCallbacks, c -> c.onUpdateNaviSetting(navigationSetting), false);
        if (runnable == null) {
            if (isOnNavigation()) {
                againPlanRoutes();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Tells a connected car whether guidance is running, read from the static flag at send time.
     */
    public void sendNavigationStatus2Car() {
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting()) {
            ECP_P2C_NAVI_STATUS ecpP2CNaviStatus = new ECP_P2C_NAVI_STATUS(context);
            ecpP2CNaviStatus.setNaviStatus(isOnNavigation());
            pxcForCar.addSendCmdIfConnected(ecpP2CNaviStatus);
        }
    }

    /**
     * During guidance it fills the HUD with status 0 and sends it only if it is valid. Otherwise
     * it sends status 1 unconditionally, as the end of guidance. Nothing is sent unless the car is
     * connected and takes phone HUD data.
     */
    public void sendHudInfo2Car() {
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isPhoneHUDDownload2Car()) {
            ECP_P2C_PHONE_HUDINFO ecp_p2c_phone_hudinfo = new ECP_P2C_PHONE_HUDINFO(context);
            ECP_P2C_PHONE_HUDINFO.HUDINFO hudinfo = new ECP_P2C_PHONE_HUDINFO.HUDINFO();
            ecp_p2c_phone_hudinfo.setHudinfo(hudinfo);
            if (isOnNavigation()) {
                hudinfo.setStatus(0);
                if (currentLocation != null) {
                    hudinfo.setCarDirection((int) currentLocation.getBearing());
                }
                List<AMapNaviCameraInfo> cameraInfos = navigationInfo.getCameraInfo();
                if (cameraInfos != null && cameraInfos.size() > 0) {
                    // send the first camera whose type is at most 5
                    for (AMapNaviCameraInfo info : cameraInfos) {
                        int cameraType = info.getCameraType();
                        int cameraSpeed = info.getCameraSpeed();
                        int cameraDistance = info.getCameraDistance();
                        if (cameraType > 5) {
                            continue;
                        }
                        hudinfo.setCameraType(cameraType);
                        hudinfo.setCameraSpeed(cameraSpeed);
                        hudinfo.setCameraDistance(cameraDistance);
                        break;
                    }
                }
                hudinfo.setCurrentRoad(navigationInfo.getCurrentRoadName());
                hudinfo.setNaviIcon(HUDManager.convertPxcSendIcon(navigationInfo.getCrossIconType()));
                hudinfo.setNextRoad(navigationInfo.getNextRoadName());
                hudinfo.setRoadRemainingDistance(navigationInfo.getCurStepRetainDistance());
                hudinfo.setRoadRemainingTime(navigationInfo.getCurStepRetainTime());
                hudinfo.setDestinationRemainingDistance(navigationInfo.getRetainAllDistance());
                hudinfo.setDestinationRemainingTime(navigationInfo.getRetainAllTime());
                // The HUD signal field carries the weak-signal flag rather than a satellite count.
                hudinfo.setSignalIntensity(gpsSignalWeak.get());
                if (ecp_p2c_phone_hudinfo.isValid()) pxcForCar.addSendCmdIfConnected(ecp_p2c_phone_hudinfo);
            } else {
                hudinfo.setStatus(1);
                pxcForCar.addSendCmdIfConnected(ecp_p2c_phone_hudinfo);
            }
        }
    }

    public void sendShowRoadPicture2Car(final Bitmap bitmap) {
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isDownloadRoadPicture2Car()) {
            L.w(TAG, "send");
            // Halves the bitmap size before sending, to keep the command smaller.
            Bitmap compress = BitmapCompressUtils.scaleBitmap(bitmap, 0.5f);
            ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE cmd = new ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE(context);
            cmd.show(compress);
            pxcForCar.addSendCmdIfConnected(cmd);
        } else {
            L.e(TAG, "sendShowRoadPicture2Car: !(pxcForCar.isConnecting() && pxcForCar.isDownloadRoadPicture2Car())");
        }
    }

    public void sendHideRoadPicture2Car() {
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isDownloadRoadPicture2Car()) {
            L.w(TAG, "hide");
            ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE cmd = new ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE(context);
            cmd.hide();
            pxcForCar.addSendCmdIfConnected(cmd);
        } else {
            L.e(TAG, "sendHideRoadPicture2Car: !(pxcForCar.isConnecting() && pxcForCar.isDownloadRoadPicture2Car())");
        }
    }

    /**
     * Same as a non-top dispatch on the main thread.
     */
    private static <T> void dispatchToCallbacks(List<WeakReference<T>> list, Dispatcher<T> dispatcher) {
        dispatchOnMainThread(list, dispatcher, false);
    }

    /**
     * @param top true: only the last registered callback, false: every callback
     */
    private static <T> void dispatchOnMainThread(final List<WeakReference<T>> list, final Dispatcher<T> dispatcher, boolean top) {
        // The list is read on the main thread when the task runs, so registrations made before
        // then are included.
        CBThreadPoolExecutor.runOnMainThread(() -> dispatchToList(list, top, dispatcher));
    }

    /**
     * One delivery step, applied to each live callback.
     */
    private interface Dispatcher<T> {
        void callback(T callback);
    }

    /**
     * Lets a page decide whether to show the navigation agreement first.
     */
    public static abstract class NaviProtocolCallback {

        public NaviProtocolCallback() {
        }

        public abstract void showNaviProtocol();

        /**
         * Stores that the agreement was accepted, runs the readyStartNavigation hook, then starts
         * guidance on the given route id through the singleton.
         */
        public final void startNavigation(int naviType, NaviLatLng endPoint) {
            Context context = get().context;
            SpUtil.put(context, "SHOW_NAVI_PROTOCOL", false);
            readyStartNavigation();
            get().startNavigationInternal(naviType, endPoint);
        }

        public void readyStartNavigation() {

        }

    }

    /**
     * Works on a copy of the list. With top, only the last element is used, so if its reference
     * has been cleared nothing is delivered. Otherwise each live referent gets the callback in
     * list order, and cleared entries are skipped. An empty list does nothing.
     */
    private static void dispatchToList(List list, boolean top, Dispatcher dispatcher) {
        if (list.size() > 0) {
            ArrayList<WeakReference<? extends Object>> l = new ArrayList<>(list);
            if (top) {
                WeakReference<? extends Object> w = l.get(l.size() - 1);
                if (w != null) {
                    Object data = w.get();
                    if (data != null) {
                        dispatcher.callback(data);
                    }
                }
            } else {
                for (WeakReference<? extends Object> w : l) {
                    if (w != null) {
                        Object data = w.get();
                        if (data != null) {
                            dispatcher.callback(data);
                        }
                    }
                }
            }
        }
    }

}
