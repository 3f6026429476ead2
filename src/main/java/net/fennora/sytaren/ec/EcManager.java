/*
 * Acts as one process-wide front door between the host app and the car-link (PXC) machinery. The
 * host calls one of the preInit overloads, which run initSdk, from its Application, then calls
 * init() to register receivers and start the reconnect scan. After that, link code calls the
 * package-private hooks such as onPxcConnected2, onPxcDisconnected, onMirrorProjectionSuccess and
 * the onReceive* methods; these update atomic flags and the ecStatus integer and forward each
 * event to whichever host callback is registered. displayService exists only between init() and
 * onDestroy(), and the methods that delegate to it do nothing or return false outside that window.
 * Each HTTP helper builds a fresh API object bound to getHttpResponseCallback().
 */
package net.fennora.sytaren.ec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.amap.api.reflect.AMapReflectUtil;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import me.weishu.reflection.ReflectionU;

import net.fennora.sytaren.AccessoryManager;
import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.AppStackChecker;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.PreInit;
import net.fennora.sytaren.TalkSdkBrige;
import net.fennora.sytaren.TrueMirrorService;
import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.BleRespBridge;
import net.fennora.sytaren.bridge.HttpPsnResponseImpl;
import net.fennora.sytaren.bridge.HttpSyncBridge;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.bridge.NaviBridgeInterface;
import net.fennora.sytaren.bridge.OpenMirrorAppBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.MirrorDialogCallback;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.common.base.WifiDirectHandler;
import net.fennora.sytaren.common.base.WifiDirectScanner;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.entity.EcMotoAuthUser;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.HttpPsnActivateFunctionApi;
import net.fennora.sytaren.common.httpapi.HttpPsnApiBase;
import net.fennora.sytaren.common.httpapi.HttpPsnBuyApiBase;
import net.fennora.sytaren.common.httpapi.HttpPsnDeviceApiBase;
import net.fennora.sytaren.common.httpapi.model.RecordOrderModel;
import net.fennora.sytaren.common.httpapi.request.LoginRequestOnSdk;
import net.fennora.sytaren.common.httpapi.request.LoginResponseUser;
import net.fennora.sytaren.common.httpapi.request.LoginTalkRequest;
import net.fennora.sytaren.common.httpapi.response.LoginResponseOnSdk;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.config.EcConfig;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.config.ThirdKeyConfig;
import net.fennora.sytaren.config.local.EcThemeConfig;
import net.fennora.sytaren.ec.bluetooth.BluetoothConnectManager;
import net.fennora.sytaren.ec.bluetooth.IBluetoothConnectManager;
import net.fennora.sytaren.ec.group.EcGroupCallback;
import net.fennora.sytaren.ec.group.EcGroups;
import net.fennora.sytaren.ec.group.IEcGroups;
import net.fennora.sytaren.ec.mcu.IMCUManager;
import net.fennora.sytaren.ec.mcu.MCUManager;
import net.fennora.sytaren.ec.music.IMusicControlManager;
import net.fennora.sytaren.ec.music.MusicControlManager;
import net.fennora.sytaren.ec.protocol.CustomProtocolManager;
import net.fennora.sytaren.ec.protocol.ICustomProtocolManager;
import net.fennora.sytaren.ec.settings.EcSettings;
import net.fennora.sytaren.ec.settings.IEcSettings;
import net.fennora.sytaren.ec.twinspace.ITwinSpaceManager;
import net.fennora.sytaren.ec.twinspace.TwinSpaceManager;
import net.fennora.sytaren.ecsdk.DisplayService;
import net.fennora.sytaren.ecsdk.NetworkReceiver;
import net.fennora.sytaren.ecsdk.SDKDispatcher;
import net.fennora.sytaren.ecsdk.inter.EcInitCallback;
import net.fennora.sytaren.http.EcHttpSDK;
import net.fennora.sytaren.http.interceptor.MidetoInterceptor;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.view.HintSoundPlayer;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;
import net.fennora.sytaren.mirror.custom.CustomScreenDefaultLand;
import net.fennora.sytaren.mirror.custom.CustomScreenDefaultPort;
import net.fennora.sytaren.mirror.custom.CustomScreenLandList;
import net.fennora.sytaren.mirror.custom.CustomScreenPhonePort;
import net.fennora.sytaren.mirror.custom.CustomScreenSmallMapWideLand;
import net.fennora.sytaren.mirror.custom.CustomScreenWideLand;
import net.fennora.sytaren.mirror.custom.WidgetAirConditioner;
import net.fennora.sytaren.mirror.custom.WidgetAirConditioner3_2;
import net.fennora.sytaren.mirror.custom.WidgetCarControl;
import net.fennora.sytaren.mirror.custom.WidgetMapBig;
import net.fennora.sytaren.mirror.custom.WidgetMapHud;
import net.fennora.sytaren.mirror.custom.WidgetMapInfo;
import net.fennora.sytaren.mirror.custom.WidgetMapSmall;
import net.fennora.sytaren.mirror.custom.WidgetMirror;
import net.fennora.sytaren.mirror.custom.WidgetMusic;
import net.fennora.sytaren.mirror.custom.WidgetMusic_32;
import net.fennora.sytaren.mirror.custom.WidgetTirePressure;
import net.fennora.sytaren.mirror.custom.WidgetTwin;
import net.fennora.sytaren.mirror.custom.WidgetWeather;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_JSON_STRING;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_STATUS;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_STOP_SERVICE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_TALK_TEAM_UP_STATUS;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.tts.IMVoicePlayer;
import net.fennora.sytaren.system.EcDebugActivity;
import net.fennora.sytaren.system.EcDebugReceiver;
import net.fennora.sytaren.system.model.imodel.ILoginFragmentModel;
import net.fennora.sytaren.system.model.imodel.impl.LoginFragmentModel;
import net.fennora.sytaren.theme.CustomThemeConfig;
import net.fennora.sytaren.theme.CustomWallpaperConfig;
import net.fennora.sytaren.theme.ThemeLog;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.BleConnectHelper;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LogOutPutCallback;
import net.fennora.sytaren.utils.MutePlayManager;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WifiUtls;
import net.fennora.sytaren.view.model.EcRecordOrderModel;
import net.fennora.sytaren.view.response.EcAcquireRightResponse;
import net.fennora.sytaren.view.response.EcGetDeviceFunctionResponse;
import net.fennora.sytaren.view.response.OrderListResponse;
import net.fennora.custom.home.CustomHomeSdk;
import net.fennora.custom.home.LogUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * sdk 管理类
 */
public class EcManager implements IEcManager {

    /**
     * Lets the host build the OkHttp RequestBody for a given content string and media type;
     * setIOkHttpCallback installs it into HttpApiBase.
     */
    public interface IOkHttpCallback {
        RequestBody buildRequestBody(String content, MediaType mediaType);
    }
    /**
     * Lazily created by getManager(); the constructor is private, so getManager() and the static
     * accessors built on it are the only way to reach an instance.
     */
    private static EcManager instance;
    /**
     * Counts Wi-Fi discoveries since the last disconnect; only the first one triggers
     * onDeviceFound, and onPxcDisconnected resets it to 0 so the next search round reports again.
     */
    private AtomicInteger wifiFoundCount;
    /**
     * Same role as wifiFoundCount for Wi-Fi P2P discoveries, counted and reset separately, so one
     * search round can report onDeviceFound once per transport.
     */
    private AtomicInteger p2pFoundCount;
    /**
     * Asked to show a login screen by showMotoLogin; while this is null, showMotoLogin does
     * nothing.
     */
    private EcMotoAuthCallBack mEcMotoAuthCallBack;
    private ILoginFragmentModel loginFragmentModel;
    private EcGroupCallback mEcGroupCallback;
    private HttpPsnResponseImpl mHttpResponseCallback;
    /**
     * One-shot listener: stored by showMotoLogin, invoked and cleared by setMotoUser, and dropped
     * in onDestroy.
     */
    private NaviBridgeInterface.OnMotoLoginListener mOnMotoLoginListener;
    /**
     * True from onPxcConnected2 until onPxcDisconnected; the reconnect timeout reads it to decide
     * whether to report failure.
     */
    private final AtomicBoolean pxcConnected;
    private EcDataCallback mEcDataCallback;
    private EcActionCallback mEcActionCallback;
    private EcAuthCallback mEcAuthCallback;
    private EcStatusCallback mEcStatusCallback;
    private EcTrackStateCallback mEcTrackStateCallback;
    private final EcSettings ecSettings;
    private final EcGroups ecGroups;
    private final TwinSpaceManager twinSpaceManager;
    private LoginRequestOnSdk loginRequest;
    private LoginTalkRequest loginTalkRequest;
    private EcToastCallback mEcToastCallback;
    /**
     * Set by the first initSdk call; later calls skip the one-time setup but still run the
     * per-process part of initSdk.
     */
    private final AtomicBoolean initialized;
    /**
     * Guards requestIgnoreBatteryOptimization: set before the system request starts and cleared in
     * its result callback; a call made while it is set returns without calling its callback.
     */
    private final AtomicBoolean ignoreBatteryRequesting;
    /**
     * Same guard for requestAlertWindowPermission, cleared when that request reports its result.
     */
    private final AtomicBoolean alertWindowRequesting;
    /**
     * Guard for the media projection prompt in requestMirrorProjection2; only set when
     * requestPermission is true, always cleared when the prompt returns.
     */
    private final AtomicBoolean mirrorProjectionRequesting;
    /**
     * True while reconnectedEc is waiting, cleared by onPxcConnected2 or the reconnect timeout;
     * while true, the mirror dialog wrapper's needShowDialog returns false.
     */
    private final AtomicBoolean reconnecting;
    private final AtomicBoolean mirrorPending;
    /**
     * Set when onMirrorProjectionSuccess moves the app to the back; appBackgroundCallback reads it
     * for its log line and clears it.
     */
    private final AtomicBoolean moveTaskToBackPending;
    /**
     * Status reported to mEcStatusCallback after each change. Values set here: 2 at construction,
     * on disconnect and on destroy; 1 on connect; 3 on virtual projection or screen off; 4 when
     * mirror projection succeeds.
     */
    private final AtomicInteger ecStatus;
    /**
     * Created in init() only if absent and destroyed then nulled in onDestroy(); startPXC,
     * stopPXC, setAllowMirror, isAllowMirror and the lock-timer method all check it for null
     * first.
     */
    private DisplayService displayService;
    private EcDialogCallback mEcDialogCallback;
    /**
     * Timeout task scheduled by reconnectedEc; onPxcConnected2 removes it from the pool and nulls
     * it, so a successful connect never reports -2.
     */
    private Runnable reconnectTimeoutRunnable;
    /**
     * Fallback used by getHttpResponseCallback when no host callback is set. Each method logs and
     * then re-checks mHttpResponseCallback, so a request started before the host set a callback
     * still reaches that host callback when it completes.
     */
    private HttpPsnResponseImpl defaultHttpResponseCallback;
    private final MusicControlManager musicControlManager;
    private final BluetoothConnectManager bluetoothConnectManager;
    private final CustomProtocolManager customProtocolManager;
    private final MCUManager mcuManager;
    /**
     * Host-supplied body builder; the lambda installed in setIOkHttpCallback reads this field at
     * call time.
     */
    public IOkHttpCallback mIOkHttpCallback;
    /**
     * Registered with WifiDirectConnectHelper in init() and unregistered in onDestroy().
     */
    private WifiDirectConnectHelper.OnConnectStateListener connectStateListener;
    /**
     * Registered with AccessoryManager in init() and unregistered in onDestroy().
     */
    private AccessoryManager.UsbConnectCallback usbConnectCallback;

    /**
     * Installed in the main process by initSdk and removed by onDestroy. Each time the app goes to
     * the background it logs link and permission state together with the pending move-to-back
     * flag, then clears that flag, so a flag set by one mirror start affects only the next
     * background transition.
     */
    private final ActivityStackManager.OnAppBackgroundCallback appBackgroundCallback = new ActivityStackManager.OnAppBackgroundCallback() {
        @Override
        public void onBackground(Activity activity) {
            boolean connected = EcManager.getManager().isPxcConnected();
            boolean hasAlertWindowPermission = EcManager.getEcSettings().hasAlertWindowPermission();
            boolean hasIgnoreBatteryOptimization = EcManager.getEcSettings().hasIgnoreBatteryOptimization();
            boolean executeMoveTaskToBack = moveTaskToBackPending.get();
            L.d("EcManager", "onBackground() activity:" + activity + ", pxcConnected:" + connected
                    + ", hasAlertWindowPermission:" + hasAlertWindowPermission
                    + ", hasIgnoreBatteryOptimization:" + hasIgnoreBatteryOptimization
                    + ", executeMoveTaskToBack:" + executeMoveTaskToBack
                    + ", mAppBackgroundCallback:" + appBackgroundCallback);
            moveTaskToBackPending.set(false);
        }
    };

    /**
     * Builds the sub-managers and all flags with no Android calls beyond the lambdas defined here,
     * so the instance can exist before initSdk has stored the Application.
     */
    private EcManager() {
        this.loginRequest = new LoginRequestOnSdk();
        this.loginTalkRequest = new LoginTalkRequest();
        this.initialized = new AtomicBoolean(false);
        this.pxcConnected = new AtomicBoolean(false);
        this.ignoreBatteryRequesting = new AtomicBoolean(false);
        this.alertWindowRequesting = new AtomicBoolean(false);
        this.mirrorProjectionRequesting = new AtomicBoolean(false);
        this.mirrorPending = new AtomicBoolean(false);
        this.moveTaskToBackPending = new AtomicBoolean(false);
        this.reconnecting = new AtomicBoolean(false);
        // Starts at 2, the same value onPxcDisconnected and onDestroy set, so a fresh manager
        // reports the disconnected status.
        this.ecStatus = new AtomicInteger(2);
        this.ecSettings = new EcSettings();
        this.ecGroups = new EcGroups();
        this.twinSpaceManager = new TwinSpaceManager();
        this.musicControlManager = new MusicControlManager();
        this.bluetoothConnectManager = new BluetoothConnectManager();
        this.customProtocolManager = new CustomProtocolManager();
        this.mcuManager = new MCUManager();
        Runnable reconnectToken = () -> {
            WifiDirectHandler.getInstance(MainApplication.getInstance()).handleReconnectBusiness(MainApplication.getInstance());
        };
        this.mIOkHttpCallback = null;
        this.defaultHttpResponseCallback = new HttpPsnResponseImpl() {
            @Override
            public void onError(int requestCode, String msg) {
                Log.d("EcManager", requestCode + msg);
                if (EcManager.this.mHttpResponseCallback != null) {
                    EcManager.this.mHttpResponseCallback.onError(requestCode, msg);
                }

            }

            @Override
            public void onSuccess(int requestCode, String result) {
                Log.d("EcManager", requestCode + result);
                if (EcManager.this.mHttpResponseCallback != null) {
                    EcManager.this.mHttpResponseCallback.onSuccess(requestCode, result);
                }

            }

            @Override
            public void onRequestAcquireRight(EcAcquireRightResponse response, String msg) {
                Log.d("EcManager", msg);
                if (EcManager.this.mHttpResponseCallback != null) {
                    EcManager.this.mHttpResponseCallback.onRequestAcquireRight(response, msg);
                }

            }

            @Override
            public void onAcquireRightResponse(EcAcquireRightResponse response, String msg) {
                Log.d("EcManager", msg);
                if (EcManager.this.mHttpResponseCallback != null) {
                    EcManager.this.mHttpResponseCallback.onAcquireRightResponse(response, msg);
                }

            }

            @Override
            public void onGetrequestOrderList(OrderListResponse response, String msg) {
                Log.d("EcManager", msg);
                if (EcManager.this.mHttpResponseCallback != null) {
                    EcManager.this.mHttpResponseCallback.onGetrequestOrderList(response, msg);
                }

            }

            @Override
            public void onGetDeviceFunctions(EcGetDeviceFunctionResponse response, String msg) {
                Log.d("EcManager", msg);
                if (EcManager.this.mHttpResponseCallback != null) {
                    EcManager.this.mHttpResponseCallback.onGetDeviceFunctions(response, msg);
                }

            }
        };
        this.wifiFoundCount = new AtomicInteger(0);
        this.p2pFoundCount = new AtomicInteger(0);
        // Discovery listener. Each callback increments its own counter, and only the value 1 fires
        // onDeviceFound. For example, three Wi-Fi finds give counts 1, 2, 3, so the host hears
        // once; a later P2P find gives p2p count 1 and fires once more.
        this.connectStateListener = new WifiDirectConnectHelper.OnConnectStateListener() {
            @Override
            public void onFindDeviceWifi(String name) {
                int count = EcManager.this.wifiFoundCount.addAndGet(1);
                L.d("EcManager", "onFindDeviceWifi: [" + count + "]: " + name);
                if (count == 1 && EcManager.this.mEcTrackStateCallback != null) {
                    EcManager.this.mEcTrackStateCallback.onDeviceFound();
                }

            }

            @Override
            public void onFindDeviceP2P(String name) {
                int count = EcManager.this.p2pFoundCount.addAndGet(1);
                L.d("EcManager", "onFindDeviceP2P: [" + count + "]: " + name);
                if (count == 1 && EcManager.this.mEcTrackStateCallback != null) {
                    EcManager.this.mEcTrackStateCallback.onDeviceFound();
                }

            }
        };
        // Forwards every USB failure to the track-state callback; type and msg are not passed on,
        // only logged by the caller side.
        this.usbConnectCallback = new AccessoryManager.UsbConnectCallback() {
            @Override
            public void usbConnectFail(int type, String msg) {
                L.d("EcManager", "usbConnectFail:");
                if (EcManager.this.mEcTrackStateCallback != null) {
                    EcManager.this.mEcTrackStateCallback.onUsbConnectFail();
                }

            }
        };
    }

    /**
     * Each static accessor goes through getManager(), so calling one creates the singleton if it
     * does not exist yet.
     */
    public static IBluetoothConnectManager getBluetoothConnectManager() {
        return getManager().bluetoothConnectManager;
    }

    public static ICustomProtocolManager getCustomProtocolManager() {
        return getManager().customProtocolManager;
    }

    public static IEcGroups getEcGroups() {
        return getManager().ecGroups;
    }

    public static IEcSettings getEcSettings() {
        return getManager().ecSettings;
    }

    public static IMCUManager getMCUManager() {
        return getManager().mcuManager;
    }

    /**
     * Double-checked creation: the first null check avoids locking on every call, and the second
     * check inside the lock stops two threads from each building an instance.
     */
    public static EcManager getManager() {
        if (instance == null) {
            synchronized (EcManager.class) {
                if (instance == null) {
                    instance = new EcManager();
                }
            }
        }

        return instance;
    }

    public static IMusicControlManager getMusicControlManager() {
        return getManager().musicControlManager;
    }

    public static ITwinSpaceManager getTwinSpaceManager() {
        return getManager().twinSpaceManager;
    }

    @Deprecated
    public static String getVersion() {
        return "";
    }

    @Override
    public void attachBaseContext(Context context) {
        EngineManager.attachBaseContext(context);
    }

    /**
     * Wraps the public EcLogOutPutCallback in the internal LogOutPutCallback so L can forward
     * lines with the given level; a null callback clears the output hook for that level.
     */
    public static void setLogOutPutCallback(int level, EcLogOutPutCallback callback) {
        L.d("EcManager", "setLogOutPutCallback: level=" + level + " " + callback);
        if (callback != null) {
            L.setLogOutPutCallback(level, new LogOutPutCallback() {
                @Override
                public int println(int priority, String tag, String msg) {
                    return callback.println(priority, tag, msg);
                }
            });
        } else {
            L.setLogOutPutCallback(level, null);
        }

    }

    /**
     * Folds the old theme-key arguments into an EcConfig and passes a null app key; the "sdk" code
     * and empty secret match the other overloads.
     */
    @Override
    @Deprecated
    public void preInit(Application application, ThirdKeyConfig thirdKeyConfig, CustomThemeConfig customThemeConfig) {
        this.initSdk(application, "sdk", "", (String) null, (new EcConfig.Builder()).setThirdKeyConfig(thirdKeyConfig).setCustomThemeConfig(customThemeConfig).builder());
    }

    /**
     * Passes a null EcConfig, so in the Config.isStand() theme branch of initSdk no custom theme
     * config is used.
     */
    @Override
    public void preInit(Application application, String appKey) {
        this.initSdk(application, "sdk", "", appKey, (EcConfig) null);
    }

    @Override
    @Deprecated
    public void preInit(Application application, String appKey, EcConfig ecConfig) {
        this.initSdk(application, "sdk", "", appKey, ecConfig);
    }

    /**
     * Runs the one-time global setup guarded by initialized, then the per-process setup. The
     * per-process part runs on every call, so calling preInit twice repeats theme and
     * CustomHomeSdk registration in the main process.
     */
    void initSdk(Application application, String sdkCode, String sdkSecret, String appKey, EcConfig ecConfig) {
        String processName = AppUtil.getCurrentProcessName(application);
        if (this.initialized.get()) {
            Log.e("EcManager", "skip init");
        } else {
            this.initialized.set(true);
            // MainApplication is stored before the rest of setup because PreInit.preInit below,
            // and later init(), read the Application back through MainApplication.getInstance().
            ReflectionU.unseal(application);
            MainApplication.setInstance(application);
            Config.preInit(application, sdkCode, sdkSecret);
            MidetoInterceptor midetoInterceptor = new MidetoInterceptor();
            midetoInterceptor.setImei(AppUtil.getImei(application));
            EcHttpSDK.INSTANCE.setMidetoInterceptor(midetoInterceptor);
            KeyConfig.get().preInit(appKey);
            SDKDispatcher.getDispatcher().preInit(appKey);
        }

        // Skips the ":filedownloader" and ":server" processes and any process whose name starts
        // with ":native"; for package "a.b", process "a.b:native2" only logs. Other secondary
        // processes still reach the VmFlowManager step but not the main-process block.
        String packageName = application.getPackageName();
        if (!processName.equals(packageName + ":filedownloader") && !processName.equals(packageName + ":server") && !processName.startsWith(packageName + ":native")) {
            // VmFlowManager starts in every build except the Moto, EasyRide and GY variants; its
            // log writing is on when either the pxsj-log flag or debug mode is set.
            if (!Config.isMotoOrEasyRide() && !Config.isMotorGy()) {
                boolean writePxsjLog = DebugManager.get().isWritePxsjLog() || DebugManager.get().isDebugMode();
                VmFlowManager.getInstance().initialize(application, writePxsjLog);
            }

            // The main process alone gets version, activity-stack, theme, home layout and
            // debug-check setup.
            if (processName.equalsIgnoreCase(application.getPackageName())) {
                EcVersionUtil.init(application);
                ActivityStackManager.getInstance().onCreate(application);
                ActivityStackManager.getInstance().setOnAppBackgroundCallback(this.appBackgroundCallback);
                ThemeLog.setLogCallback(new ThemeLog.LogCallback() {
                    @Override
                    public void log(int priority, String tag, String msg) {
                        L.log(priority, tag, msg);
                    }

                    @Override
                    public void log(String tag, Throwable throwable) {
                        L.e(tag, throwable);
                    }

                    @Override
                    public void logStack(String tag, String msg) {
                        L.ps(tag, msg);
                    }
                });
                // Exactly one theme branch runs, first match wins. Moto and EasyRide force light
                // defaults for phone and car and use their own asset packs; GY and Ford only
                // switch asset packs; Stand uses the host's EcConfig theme with a default
                // wallpaper key; all other builds use the key config's theme.
                if (Config.isMoto()) {
                    ThemeSetting.setPhoneThemeDefaultMode(ThemeMode.LIGHT);
                    ThemeSetting.setThemeDefaultMode(ThemeMode.LIGHT);
                    ThemeManager.get().init(application, (new CustomThemeConfig.Builder()).setAssetsDir("theme_moto").setDarkAssetsFileName("theme_dark_moto.apk").setLightAssetsFileName("theme_light_moto.apk").build());
                } else if (Config.isEasyRide()) {
                    ThemeSetting.setPhoneThemeDefaultMode(ThemeMode.LIGHT);
                    ThemeSetting.setThemeDefaultMode(ThemeMode.LIGHT);
                    ThemeManager.get().init(application, (new CustomThemeConfig.Builder()).setAssetsDir("theme_easyride").setDarkAssetsFileName("theme_dark_easyride.apk").setLightAssetsFileName("theme_light_easyride.apk").build());
                } else if (Config.isMotorGy()) {
                    ThemeManager.get().init(application, (new CustomThemeConfig.Builder()).setAssetsDir("theme_gy").setDarkAssetsFileName("theme_dark_gy.apk").setLightAssetsFileName("theme_light_gy.apk").build());
                } else if (Config.isFord()) {
                    ThemeManager.get().init(application, (new CustomThemeConfig.Builder()).setAssetsDirType("ft").setDarkAssetsFileName().setLightAssetsFileName().build());
                } else if (Config.isStand()) {
                    CustomThemeConfig customThemeConfig = ecConfig != null ? ecConfig.getCustomThemeConfig() : null;
                    CustomWallpaperConfig customWallpaperConfig = (new CustomWallpaperConfig.Builder()).setDefaultWallpaperKey("jjhb").build();
                    ThemeManager.get().init(application, customThemeConfig, customWallpaperConfig);
                } else {
                    // When the key config has no custom theme, customThemeConfig stays null and
                    // ThemeManager is initialised with null.
                    EcThemeConfig ecCustomThemeConfig = KeyConfig.sdkConfig().getEcCustomThemeConfig();
                    CustomThemeConfig customThemeConfig = null;
                    if (ecCustomThemeConfig != null) {
                        customThemeConfig = new CustomThemeConfig(ecCustomThemeConfig);
                    }

                    // Light defaults apply only for a non-dark custom theme; in SDK builds whose
                    // key allows a car custom theme, the map theme default is forced to light as
                    // well.
                    if (customThemeConfig != null && !customThemeConfig.isDefaultThemeDark()) {
                        if (!customThemeConfig.isDefaultThemeDark()) {
                            ThemeSetting.setThemeDefaultMode(ThemeMode.LIGHT);
                            ThemeSetting.setPhoneThemeDefaultMode(ThemeMode.LIGHT);
                        }

                        if (Config.isSdk() && KeyConfig.sdkConfig().supportCarCustomTheme()) {
                            ThemeSetting.setThemeDefaultMode(ThemeMode.LIGHT);
                            ThemeSetting.setMapThemeDefaultMode(ThemeMode.LIGHT);
                        }
                    }

                    ThemeManager.get().init(application, customThemeConfig);
                }

                // Runs after the theme manager is set up and before the custom home SDK registers
                // its layouts and widgets.
                PreInit.preInit(MainApplication.getInstance());
                CustomHomeSdk.INSTANCE.init(application);
                // Registers the home-screen layout and widget classes that CustomHomeSdk may
                // instantiate; the widget list is passed in the same call style as the layouts.
                CustomHomeSdk.INSTANCE.registerCustomLayouts(new Class[]{CustomScreenDefaultLand.class, CustomScreenDefaultPort.class, CustomScreenPhonePort.class, CustomScreenWideLand.class, CustomScreenSmallMapWideLand.class, CustomScreenLandList.class});
                CustomHomeSdk.INSTANCE.registerCustomWidget(new Class[]{WidgetMapBig.class, WidgetMapSmall.class, WidgetWeather.class, WidgetMusic.class, WidgetMirror.class, WidgetTwin.class,
                        WidgetMapInfo.class, WidgetMapHud.class, WidgetCarControl.class, WidgetTirePressure.class, WidgetAirConditioner.class, WidgetAirConditioner3_2.class, WidgetMusic_32.class});
                // Routes CustomHomeSdk's logging into L, the same way ThemeLog is routed above.
                LogUtil.INSTANCE.setLogCallback(new LogUtil.LogCallback() {
                    @Override
                    public void onPrintln(int priority, String tag, String msg) {
                        L.log(priority, tag, msg);
                    }

                    @Override
                    public void onPrintln(String tag, Throwable t) {
                        L.e(tag, t);
                    }

                    @Override
                    public void onPrintStack(String tag, String msg) {
                        L.ps(tag, msg);
                    }
                });
                // flag 2 is ApplicationInfo.FLAG_DEBUGGABLE: only release builds start the check loop
                if (!Config.isSdk() && (application.getApplicationInfo().flags & 2) == 0) {
                    DebugManager.startDebuggingCheckLoop();
                }

            }
        } else {
            // Skipped processes record their name and available RAM instead of initialising.
            L.e("EcManager", "preInit() currentProcessName: " + processName + " ,availRamStr=" + AppInfoUtil.getAvailRamStr(application));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        EngineManager.onConfigurationChanged(newConfig);
    }

    /**
     * Tears down what init() and the link set up. ecStatus is reset to 2 without notifying
     * mEcStatusCallback, unlike onPxcDisconnected. The host listener registrations are cleared
     * here, so events arriving after this no longer reach this manager.
     */
    @Override
    public void onDestroy() {
        L.e("EcManager", "onDestroy: ");
        this.mOnMotoLoginListener = null;
        this.ecStatus.set(2);
        // MDNS shutdown is handed to the thread pool, so onDestroy returns without waiting for it.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            MDNSClient.getInstance().destroy();
        });
        this.stopPXC();
        PreInit.destroy(MainApplication.getInstance());
        ActivityStackManager.getInstance().setOnAppBackgroundCallback(null);
        AccessoryManager.getInstance().setUsbConnectCallback(null);
        WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).setOnConnectStateListener(null);
        // The twin space is released and then powered off, in that order.
        this.twinSpaceManager.release();
        NetworkReceiver.get().unRegister(MainApplication.getInstance());
        KeyConfig.get().onDestroy();
        this.twinSpaceManager.powerOffTwinSpace();
        // displayService is nulled so later startPXC or setAllowMirror calls become no-ops until
        // init() creates a new one.
        if (this.displayService != null) {
            this.displayService.onDestroy();
            this.displayService = null;
        }

        ImDispatcher.get().unRegisteImCallback(TalkSdkBrige.get());
        this.musicControlManager.destroy();
        this.bluetoothConnectManager.release();
        AppIconCacheContainer.getInstance().release();
        EcDebugReceiver.unRegisterReceiver();
    }

    /**
     * Both the speech engine and the icon cache are told about low memory.
     */
    @Override
    public void onLowMemory() {
        EngineManager.onLowMemory();
        AppIconCacheContainer.getInstance().onLowMemory();
    }

    @Override
    public void onTerminate() {
        EngineManager.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        EngineManager.onTrimMemory(level);
        AppIconCacheContainer.getInstance().onTrimMemory(level);
    }

    /**
     * Called when screen mirroring to the car starts. It reports the mirroring state, moves the
     * app to the back if the car requires fixed true mirror, asks for Bluetooth A2DP audio, stops
     * the safe-drive overlay, sets status 4 and resets the presentation's special fragment with
     * -1.
     */
    void onMirrorProjectionSuccess() {
        L.d("EcManager", "onMirrorProjectionSuccess:");
        MediaProjectService.getInstance().sendCurrentStateToCar(true);
        Activity activity = ActivityStackManager.getInstance().getLastRemainActivity();
        if (activity != null) {
            // With no remaining activity the app is not moved back and moveTaskToBackPending stays
            // unchanged.
            if (PXCService.getInstance(activity).getPXCForCar().isFixTrueMirror()) {
                OpenMirrorAppBridge.getImpl().moveAppToBack(null, activity);
                // Marks the move so the background callback triggered by moveAppToBack can log it
                // and then clear the flag.
                this.moveTaskToBackPending.set(true);
            }
        }

        OpenMirrorAppBridge.getImpl().setShowMirrorControlToast(true);
        OpenMirrorAppBridge.getImpl().checkShowMirrorControlToast();
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        pxcForCar.sendAcquireBtA2dpCommand("start true mirror", MusicPlayerStatusManager.isOriginalPlaying());
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
        this.ecStatus.set(4);
        if (this.mEcStatusCallback != null) {
            this.mEcStatusCallback.onStatusChanged(this.ecStatus.get());
        }

        MirrorBasePresentation mirrorBasePresentation = ActivityBridge.getImpl().getPresentation();
        if (mirrorBasePresentation != null) {
            mirrorBasePresentation.shortCutStartSpecialFragment(-1);
        }

    }

    public EcGroupCallback getEcGroupCallback() {
        return this.mEcGroupCallback;
    }

    @Override
    public int getEcStatus() {
        return this.ecStatus.get();
    }

    /**
     * Returns the host callback if set, otherwise the logging-and-forwarding default; never null.
     */
    public HttpPsnResponseImpl getHttpResponseCallback() {
        return this.mHttpResponseCallback == null ? this.defaultHttpResponseCallback : this.mHttpResponseCallback;
    }

    public void setHttpResponseCallback(HttpPsnResponseImpl callback) {
        this.mHttpResponseCallback = callback;
    }

    public EcDialogCallback getmEcDialogCallback() {
        return this.mEcDialogCallback;
    }

    /**
     * Requires initSdk to have run, since it reads the Application from MainApplication. It
     * registers the debug and network receivers, creates displayService once, starts the music and
     * Bluetooth managers, sets up BLE only when BLE networking is supported, and finally registers
     * the USB and Wi-Fi listeners before starting the reconnect scan so discoveries from that scan
     * reach connectStateListener.
     */
    @Override
    public void init() {
        Application application = MainApplication.getInstance();
        PreInit.init(application);
        EcDebugReceiver.registerReceiver();
        NetworkReceiver.get().register(application);
        this.twinSpaceManager.loadTwinSpaceRemindSize();
        if (this.displayService == null) {
            this.displayService = new DisplayService();
        }

        this.musicControlManager.init();
        this.bluetoothConnectManager.init();
        if (BleConnectHelper.get().supportBleNet()) {
            BleRespBridge.getImpl().init(application);
            BleConnectHelper.get().init(application);
        }

        AccessoryManager.getInstance().setUsbConnectCallback(this.usbConnectCallback);
        WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).setOnConnectStateListener(this.connectStateListener);
        WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).startReconnectScan();
    }

    /**
     * Performs the normal init() and then hands the callback to SDKDispatcher.
     */
    @Override
    @Deprecated
    public void init(EcInitCallback initCallback) {
        L.d("EcManager", "init: " + initCallback);
        this.init();
        SDKDispatcher.getDispatcher().init(initCallback);
    }

    @Override
    public boolean isAllowMirror() {
        // Returns false before init() or after onDestroy().
        return this.displayService != null ? this.displayService.isAllowMirror() : false;
    }

    boolean isAlertWindowRequesting() {
        return this.alertWindowRequesting.get();
    }

    public boolean isLogin(Context context) {
        return SpUtil.isOnLogin(context);
    }

    boolean isMirrorProjectionRequesting() {
        return this.mirrorProjectionRequesting.get();
    }

    @Override
    public boolean isOnNavigation() {
        // Returns false when the build has no navigation support, without asking NaviDataManager.
        return CustomMadeManager.config().supportNavi() ? NaviDataManager.isOnNavigation() : false;
    }

    @Override
    public boolean isProjectionConnected() {
        return MediaProjectService.getInstance().isProjectionConnected();
    }

    @Override
    public boolean isPxcConnected() {
        return this.pxcConnected.get();
    }

    /**
     * Shows a not-logged-in toast instead of navigating; otherwise the DIRECT_START extra makes
     * toEcActivity set the direct-start flag in SDK builds.
     */
    public void joinTalk(Activity activity) {
        if (!SpUtil.isOnLogin(MainApplication.getInstance().getApplicationContext())) {
            MToast.show(R.string.collection_not_login);
        } else {
            Intent intent = new Intent();
            intent.putExtra("DIRECT_START", "ec_sdk_talk");
            this.toEcActivity(activity, intent);
        }
    }

    void onHandleMediaProjectionPermission(boolean allow) {
        L.d("EcManager", "onHandleMediaProjectionPermission: allow=" + allow);
        if (this.mEcActionCallback != null) {
            this.mEcActionCallback.onHandleMediaProjectionPermission(allow);
        }

    }

    /**
     * Called when the car link comes up. Runs deferred PreInit items, marks connected, clears the
     * reconnect and pending flags, reports status 1, dismisses the mirror dialog, then syncs talk,
     * OTA, projection, microphone, audio and music state with the car, and finally cancels pending
     * mirror and reconnect timeouts.
     */
    void onPxcConnected2() {
        PreInit.initLaterInitItems();
        this.pxcConnected.set(true);
        this.mirrorPending.set(false);
        this.reconnecting.set(false);
        this.ecStatus.set(1);
        if (this.mEcStatusCallback != null) {
            this.mEcStatusCallback.onStatusChanged(this.ecStatus.get());
        }

        if (this.mEcDialogCallback != null) {
            this.mEcDialogCallback.dismissMirrorDialog();
        }

        this.musicControlManager.refreshMusicInfo();
        Application application = MainApplication.getInstance();
        WifiDirectConnectHelper.getInstance(application).onPxcConnected();
        PXCForCar pxcForCar = PXCService.getInstance(application).getPXCForCar();
        // The team-up status goes out when a talkie project is configured or when talkie is
        // unsupported; it is 1 when the user is in an IM room and 0 otherwise.
        if (!TextUtils.isEmpty(KeyConfig.sdkConfig().getTalkieProject()) || !KeyConfig.sdkConfig().supportTalkie()) {
            ECP_P2C_TALK_TEAM_UP_STATUS status = new ECP_P2C_TALK_TEAM_UP_STATUS(application);
            status.setStatus(ImDispatcher.get().getCurrentRoom() != null ? 1 : 0);
            pxcForCar.addSendCmdIfConnected(status);
        }

        OtaManager.get().resetTransferState();
        MediaProjectService.getInstance().sendCurrentStateToCar(MediaProjectService.getInstance().isTrueMirror());
        boolean speechWakeup = EngineManager.getSettings().isSpeechWakeup();
        // When the car has a microphone and speech wake-up is on, the phone recorder is stopped
        // before car-mic recording starts, so the two do not record at once.
        if (pxcForCar.isSupportMic() && speechWakeup) {
            RecordManager.getManager().stopRecorder(false, "CarConnected");
            pxcForCar.startCarMICRecord(true);
        }

        MutePlayManager.get().onPxcStateChanged(true);
        MvWDispatcher.get().onEasyConnect();
        EngineManager.getInstance().onPxcConnectChanged(pxcForCar.isConnecting());
        // Requests Bluetooth A2DP only while connecting and when phone music is not already
        // carried over the link, and something is audible: original music playing, TTS speaking,
        // or navigation running with navigation enabled (&& binds tighter than ||).
        if (pxcForCar.isConnecting() && !pxcForCar.isPhoneMusicAudioDownload2Car()
                && (MusicPlayerStatusManager.isOriginalPlaying() || IMVoicePlayer.getInstance(application).isSpeaking()
                || NaviBridge.getImpl().enableNavi() && NaviDataManager.isOnNavigation())) {
            pxcForCar.sendAcquireBtA2dpCommand("pxc connected", MusicPlayerStatusManager.isOriginalPlaying());
        }

        Activity top = ActivityStackManager.getInstance().getTopActivity();
        // A debug page on top is closed on connect unless the car is an Ni product.
        if (top instanceof EcDebugActivity && !PXCService.getInstance(application).getPXCForCar().isNiProduct()) {
            top.finish();
        }

        // On an FWNCC car both the generic player and the QQ Music player get a pause command with
        // the same "BTN_CLICK" source.
        if (PXCService.getInstance(application).getPXCForCar().isFWNCCProduct()) {
            MusicPlayingManager.get().getMusicPlaying().playPause("BTN_CLICK");
            QQMusicApi.getInstance(application).pause("BTN_CLICK");
            L.d("EcManager", "pause music by VirtualScreenRootFWNCC");
        }

        WifiDirectHandler.getInstance(MainApplication.getInstance()).removeMirrorTimeoutRunnable();
        // Removing the timeout here keeps reconnectedEc's callback from receiving -2 after the
        // link has already come back.
        if (this.reconnectTimeoutRunnable != null) {
            L.d("EcManager", "remove reconnectTimeoutRunnable when pxc connected");
            CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(this.reconnectTimeoutRunnable);
            this.reconnectTimeoutRunnable = null;
        }

    }

    /**
     * Called when the car link drops. Resets the discovery counters so the next round reports
     * onDeviceFound again, reports status 2, resets the PXCForCar state, disconnects Wi-Fi Direct,
     * and restarts scanning only while the app is started.
     */
    void onPxcDisconnected() {
        this.wifiFoundCount.set(0);
        this.p2pFoundCount.set(0);
        this.pxcConnected.set(false);
        this.ecStatus.set(2);
        if (this.mEcStatusCallback != null) {
            this.mEcStatusCallback.onStatusChanged(this.ecStatus.get());
        }

        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        BluetoothAutoLinkHelper.getInstance().onEcDisconnected();
        pxcForCar.setCarReversing(false);
        pxcForCar.setForegroundState(true);
        pxcForCar.resetCmds();
        BleConnectHelper.get().onPxcDisConnect();
        EngineManager.getInstance().onPxcConnectChanged(pxcForCar.isConnecting());
        int transportType = PXCForCar.getTransportType();
        Application application = MainApplication.getInstance();
        L.d("EcManager", "handleWifiDirectWhenPXCDisconnect, transportType:" + transportType + ", mWifiDirectConnected = " + WifiDirectService.mWifiDirectConnected);
        WifiDirectService.disconnect(application);
        WifiDirectService.mWifiDirectConnected = false;
        // When the app is in the background the device list is kept and the Wi-Fi Direct executor
        // is not restarted.
        if (ActivityStackManager.getInstance().isAppStarted()) {
            WifiDirectScanner.getInstance(application).clearDeviceList();
            WifiDirectConnectHelper.getInstance(application).startWifiDirectExecutor(false);
        } else {
            L.d("EcManager", "app is background");
        }

        // Navigation is stopped on disconnect only when the key config asks for it.
        if (KeyConfig.sdkConfig().supportExitNaviWhenDisconnectEc()) {
            this.stopNavigation();
        }

        // The HUD device is disconnected only when the last link was over BLE and isFtUrl() holds.
        if (BleConnectHelper.get().isLastConnectByBle() && BleConnectHelper.get().isFtUrl()) {
            BleDispatcher.get().disconnectHudDevice(true);
        }

        AppIconCacheContainer.getInstance().release();
        MutePlayManager.get().onPxcStateChanged(false);
        ChangeOrientationHandle.setOrientation(ChangeOrientationHandle.STATE_RELEASE, MainApplication.getInstance());
    }

    /**
     * Returns true once the host's auth callback has been asked to verify the car, false when no
     * callback is set or the last activity is a BaseActivity that is currently showing. The
     * activity passed to onVerifyAuth may be null when no activity remains.
     */
    boolean onReceiveAuthConnect2(String carName, String huCarId) {
        L.d("EcManager", "onReceiveAuthConnect() mEcAuthCallback:" + this.mEcAuthCallback + ", huName:" + carName + ", huid:" + huCarId);
        if (this.mEcAuthCallback != null) {
            Activity activity = ActivityStackManager.getInstance().getLastRemainActivity();
            if (activity instanceof BaseActivity && ((BaseActivity)activity).isShowing()) {
                return false;
            }

            this.mEcAuthCallback.onVerifyAuth(activity, carName, huCarId);
            return true;
        } else {
            return false;
        }
    }

    void onReceiveHuName2(String carName) {
        L.d("EcManager", "onReceiveHuName() mEcDataCallback:" + this.mEcDataCallback + ", name:" + carName);
        if (this.mEcDataCallback != null) {
            this.mEcDataCallback.onReceiveCarName(carName);
        }

    }

    void onReceiveHuid2(String carId) {
        L.d("EcManager", "onReceiveHuid() mEcDataCallback:" + this.mEcDataCallback + ", huid:" + carId);
        if (this.mEcDataCallback != null) {
            this.mEcDataCallback.onReceiveCarHuid(carId);
        }

    }

    /**
     * The toast is posted to the main thread; the return value tells the caller whether a host
     * callback handled it (true) or not (false).
     */
    boolean showEcToast2(String message) {
        L.d("EcManager", "showEcToast() mEcToastCallback:" + this.mEcToastCallback + ", message:" + message);
        if (this.mEcToastCallback != null) {
            CBThreadPoolExecutor.runOnMainThread(() -> this.mEcToastCallback.showEcToast(message));
            return true;
        }
        return false;
    }

    void onReceiveOpenNaviSwitch(Activity activity) {
        if (this.mEcActionCallback != null) {
            this.mEcActionCallback.onReceiveOpenNaviSwitchForeground(activity);
        }

    }

    /**
     * The USB accessory link is up: listening is allowed and started.
     */
    void enableMirror() {
        // Uses the same path as the navi-switch allow message: displayService listens with false,
        // where startPXC passes true.
        onReceiveOpenNaviSwitchAllow();
    }

    /**
     * The car shows the app on a virtual display (split screen or map only): status 3.
     */
    void onVirtualProjectionSuccess() {
        L.d("EcManager", "onVirtualProjectionSuccess:");
        this.ecStatus.set(3);
        if (this.mEcStatusCallback != null) {
            this.mEcStatusCallback.onStatusChanged(this.ecStatus.get());
        }
    }

    /**
     * Marks mirroring allowed and starts listening; nothing happens before init() or after
     * onDestroy().
     */
    void onReceiveOpenNaviSwitchAllow() {
        if (this.displayService != null) {
            this.displayService.setAllowMirror(true);
            this.displayService.startListen(false);
        }

    }

    void onReceiveOpenLocalMusicSwitch(Activity activity) {
        if (this.mEcActionCallback != null) {
            this.mEcActionCallback.onReceiveOpenLocalMusicSwitchForeground(activity);
        }

    }

    void onReceiveRequestAlertPermission(Activity activity) {
        if (this.mEcActionCallback != null) {
            this.mEcActionCallback.onReceiveRequestAlertPermission(activity);
        }

    }

    void onReceiveRequestBackgroundLocation(Activity activity) {
        if (this.mEcActionCallback != null) {
            this.mEcActionCallback.onReceiveRequestBackgroundLocation(activity);
        }

    }

    void onReceiveRequestIgnoreBatteryOptimization(Activity activity) {
        if (this.mEcActionCallback != null) {
            this.mEcActionCallback.onReceiveRequestIgnoreBatteryOptimization(activity);
        }

    }

    void onReceiveRequestMediaProjection(Activity activity) {
        if (this.mEcActionCallback != null) {
            this.mEcActionCallback.onReceiveRequestMediaProjection(activity);
        }

    }

    void onReceiveRequestReadExternalStoragePermission(Activity activity) {
        if (this.mEcActionCallback != null) {
            this.mEcActionCallback.onReceiveRequestReadExternalStoragePermission(activity);
        }

    }

    void onReceiveTransportType2(int transportType) {
        // maps the transport type to the connect type reported to the callback, -1 when unknown
        int connectType;
        // 0 and 1 are the transport types that disconnectEc and reconnectedEc treat as USB. For
        // example, transportType 6 reports 3, while transportType 5 reports -1, is logged as an
        // error, and is still passed to the callback.
        if (transportType != 1 && transportType != 0) {
            if (transportType == 2) {
                connectType = 2;
            } else if (transportType == 6) {
                connectType = 3;
            } else {
                connectType = -1;
            }
        } else {
            connectType = 1;
        }

        if (connectType == -1) {
            L.e("EcManager", "onReceiveTransportType() error transportType: " + transportType);
        }

        L.d("EcManager", "onReceiveTransportType() mEcDataCallback:" + this.mEcDataCallback + ", transportType:" + transportType);
        if (this.mEcDataCallback != null) {
            this.mEcDataCallback.onReceiveConnectType(connectType);
        }

    }

    void onReceiveTrueMirrorSwitchForeground(Activity activity) {
        if (this.mEcActionCallback != null) {
            this.mEcActionCallback.onReceiveTrueMirrorSwitchForeground(activity);
        }

    }

    /**
     * Opens the home activity with a VIEW intent carrying the route URI; nothing happens when the
     * build has no navigation support.
     */
    @Override
    public void planRoute(Activity activity, Uri uri) {
        if (CustomMadeManager.config().supportNavi()) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);
            intent.setComponent(CheckFrontAppUtils.getHomeActivityComponent(activity));
            activity.startActivity(intent);
        }

    }

    /**
     * If true mirror can already be used, no system prompt is shown: the mirror flag is set, page
     * status sent and EC brought to front. Otherwise it asks for media projection. With
     * requestPermission true a second call during an open prompt returns at once; with false the
     * guard is bypassed. A null projection result reports refusal to the car.
     */
    void requestMirrorProjection2(FragmentActivity activity, boolean requestPermission) {
        L.d("EcManager", "requestMirrorProjection() activity:" + activity);
        if (MediaProjectService.getInstance().canUseTrueMirror()) {
            MediaProjectService.getInstance().setTrueMirror(true);
            this.sendMirrorPageStatus();
            if (!MediaProjectService.getInstance().isProjectionConnected()) {
                PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().switchEc2Front(" requestMirrorProjection() canUseTrueMirror");
            }
        } else {
            if (requestPermission) {
                if (this.mirrorProjectionRequesting.get()) {
                    return;
                }

                this.mirrorProjectionRequesting.set(true);
            }

            // Runs right before the system projection prompt opens.
            AppStackChecker.stopStartDelayCheckOnce();
            TrueMirrorService.requestMediaProjection(activity, (projection, resultCode) -> {
                // Cleared on every result, whether granted or refused, so the next request is
                // allowed.
                this.mirrorProjectionRequesting.set(false);
                if (projection != null) {
                    MediaProjectService.getInstance().setTrueMirror(true);
                    this.sendMirrorPageStatus();
                    if (!MediaProjectService.getInstance().isProjectionConnected()) {
                        PXCService.getInstance(activity.getApplicationContext()).getPXCForCar().switchEc2Front(" requestMirrorProjection() onResult");
                    }
                } else {
                    this.refuseMirrorProjection();
                }

            });
        }

    }

    /**
     * Tells the car about the mirror page, queued through addSendCmdIfConnected.
     */
    private void sendMirrorPageStatus() {
        ECP_P2C_PAGE_STATUS status = new ECP_P2C_PAGE_STATUS(MainApplication.getInstance());
        status.setPageStatus(101, 1, 2048);
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(status);
    }

    @Override
    public void sendPhoneSignal(int signalType, int signalStrength) {
        // Signal data is sent only when the car's client info exists and reports support for phone
        // signal.
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
        if (clientInfo != null && clientInfo.supportPhoneSignal()) {
            ECP_P2C_JSON_STRING jsonString = new ECP_P2C_JSON_STRING(MainApplication.getInstance());
            jsonString.setPhoneSignal(signalType, signalStrength);
            pxcForCar.addSendCmdIfConnected(jsonString);
        }
    }

    @Override
    public void setAllowMirror(boolean allow) {
        if (this.displayService != null) {
            this.displayService.setAllowMirror(allow);
        }

    }

    public void setDirectStart(boolean directStart) {
        KeyConfig.sdkConfig().setDirectStart(false);
    }

    @Override
    public void setEcActionCallback(EcActionCallback callback) {
        this.mEcActionCallback = callback;
    }

    @Override
    public void setEcAuthCallback(EcAuthCallback callback) {
        this.mEcAuthCallback = callback;
    }

    @Override
    public void setEcDataCallback(EcDataCallback callback) {
        this.mEcDataCallback = callback;
    }

    public void setEcGroupCallback(EcGroupCallback ecGroupCallback) {
        this.mEcGroupCallback = ecGroupCallback;
    }

    /**
     * Wraps the host dialog callback for WifiDirectHandler. needShowDialog is false while a
     * reconnect is running, so reconnect attempts raise no mirror dialog. showMirrorDialog uses
     * the top activity at the moment of showing. Passing null also removes the handler's callback.
     */
    @Override
    public void setEcDialogCallback(EcDialogCallback callback) {
        this.mEcDialogCallback = callback;
        if (callback != null) {
            WifiDirectHandler.getInstance(MainApplication.getInstance()).setMirrorDialogCallback(new MirrorDialogCallback() {
                @Override
                public void dismissMirrorDialog() {
                    callback.dismissMirrorDialog();
                }

                @Override
                public boolean needShowDialog() {
                    return !EcManager.this.reconnecting.get();
                }

                @Override
                public void onMirrorFailed() {
                    callback.onMirrorFailed();
                }

                @Override
                public void showMirrorDialog() {
                    callback.showMirrorDialog(ActivityStackManager.getInstance().getTopActivity());
                }
            });
        } else {
            WifiDirectHandler.getInstance(MainApplication.getInstance()).setMirrorDialogCallback(null);
        }

    }

    @Override
    public void setEcStatusCallback(EcStatusCallback statusCallback) {
        this.mEcStatusCallback = statusCallback;
    }

    @Override
    public void setEcToastCallback(EcToastCallback callback) {
        this.mEcToastCallback = callback;
    }

    @Override
    public void setEcTrackStateCallback(EcTrackStateCallback callback) {
        this.mEcTrackStateCallback = callback;
    }

    public void setMotoUser(EcMotoAuthUser user) {
        this.setMotoUser(user, null);
    }

    /**
     * Only acts when navigation is enabled; the pending login listener gets true for a non-null
     * user and false for null, then is cleared so it fires at most once.
     */
    public void setMotoUser(EcMotoAuthUser user, String mapKey) {
        if (NaviBridge.getImpl().enableNavi()) {
            NaviDataManager.get().setMotoAuthUser(user, mapKey);
            if (this.mOnMotoLoginListener != null) {
                this.mOnMotoLoginListener.onLogin(user != null);
                this.mOnMotoLoginListener = null;
            }
        }

    }

    @Override
    public void setMotoAuthCallBack(EcMotoAuthCallBack callBack) {
        this.mEcMotoAuthCallBack = callBack;
    }

    @Override
    public void setPrintLog(boolean printLog) {
        DebugManager.get().setWriteLog(printLog);
    }

    @Override
    public void setPrintPxsjLog(boolean printPxsjLog) {
        DebugManager.get().setWritePxsjLog(printPxsjLog);
    }

    @Override
    public void startLbsOnce() {
        LocationProviderProxy.get().startLbsOnce();
    }

    @Override
    public void startPXC() {
        // -1 is the default delay passed on to displayService.
        this.startPXC(-1L);
    }

    @Override
    public void startPXC(long delayTime) {
        if (this.displayService != null) {
            this.displayService.startListen(true, delayTime);
        }

    }

    @Override
    public void stopMirror() {
        // Only an active projection on a DA product is switched to the background; in every other
        // case this does nothing.
        if (MediaProjectService.getInstance().isProjectionConnected()) {
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            if (pxcForCar.isDAProduct()) {
                pxcForCar.switchEc2Background("EcManager-stopMirror");
            }
        }

    }

    @Override
    public void stopNavigation() {
        if (CustomMadeManager.config().supportNavi() && this.isOnNavigation()) {
            NaviDataManager.get().stopNavigation(NavigationPage.HOME_WIDGET, NavigationStopType.CLICK);
        }

    }

    @Override
    public void stopPXC() {
        if (this.displayService != null) {
            this.displayService.stopListener();
        }

    }

    /**
     * Transport types other than 0 and 1 take the wireless path: auto-connect is turned off, an Ni
     * car gets a stop-service command, and 100 ms later the car's HUID, host address and BLE entry
     * go on refuse lists before the socket and link are released. The USB path only switches EC to
     * the background and sends stop-service, with no refuse lists.
     */
    @Override
    public void disconnectEc() {
        int transportType = PXCForCar.getTransportType();
        if (transportType != 1 && transportType != 0) {
            L.ps("EcManager", "set auto connect flag false from EcManager.disconnectEc");
            WifiDirectService.mAutoConnect = false;
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            if (pxcForCar.isNiProduct()) {
                pxcForCar.addSendCmdIfConnected(new ECP_P2C_STOP_SERVICE(MainApplication.getInstance()));
            }

            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
                ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
                // Without client info nothing is added to the refuse lists, but the sockets are
                // still closed and the link released.
                if (clientInfo != null) {
                    ClientVerify.addRefuseList(clientInfo.getHUID());
                    MDNSClient.getInstance().add2RefuseList(pxcForCar.getRemoteHostAddress());
                    BleConnectHelper.get().add2RefuseList();
                }

                L.d("EcManager", "close pxc connections");
                MediaProjectService.getInstance().stopAndCloseSocket();
                pxcForCar.release();
            }, 100);
        } else {
            L.ps("EcManager", "disconnectEc() by USB");
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            pxcForCar.switchEc2Background("disconnectEc by USB");
            pxcForCar.addSendCmdIfConnected(new ECP_P2C_STOP_SERVICE(MainApplication.getInstance()));
        }

    }

    /**
     * Undoes disconnectEc's refuse lists and turns auto-connect back on, then waits for the car.
     * Result codes given to the callback: -1 when the last link was USB or Wi-Fi is off, -2 when
     * the timeout passes without a connection. The refuse lists are cleared even if Wi-Fi turns
     * out to be off.
     */
    @Override
    public void reconnectedEc(EcReconnectCallback callback, int timeoutSeconds) {
        int transportType = PXCForCar.getTransportType();
        if (transportType != 1 && transportType != 0) {
            MDNSClient.getInstance().clearRefuseList();
            ClientVerify.clearRefuseList();
            BleConnectHelper.get().clearRefuseList();
            WifiDirectService.mAutoConnect = true;
            if (!WifiUtls.isWifiEnabled(MainApplication.getInstance())) {
                L.e("EcManager", "reconnectEc() return because wifi not enabled");
                if (callback != null) {
                    callback.onReconnectResult(-1);
                }

            } else {
                int timeoutMillis;
                // Timeouts from 10 to 60 seconds are used as given, anything else falls back to 35
                // s: 20 gives 20000 ms, 60 gives 60000 ms, 5 or 90 give 35000 ms.
                if (timeoutSeconds >= 10 && timeoutSeconds <= 60) {
                    timeoutMillis = timeoutSeconds * 1000;
                } else {
                    timeoutMillis = 35000;
                }

                L.d("EcManager", "reconnectedEc, timeout: " + timeoutMillis);
                // On timeout, reconnecting is always cleared; -2 is reported only if the link is
                // still down, and in that case the field is nulled.
                this.reconnectTimeoutRunnable = () -> {
                    this.reconnecting.set(false);
                    if (this.isPxcConnected()) {
                        L.d("EcManager", "skip bacause pxc is connected");
                    } else {
                        if (callback != null) {
                            callback.onReconnectResult(-2);
                        }

                        this.reconnectTimeoutRunnable = null;
                    }
                };
                // The timeout is scheduled before reconnecting is set and before discovery starts,
                // so it covers the whole attempt.
                CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this.reconnectTimeoutRunnable, timeoutMillis);
                WifiDirectHandler.getInstance(MainApplication.getInstance()).removeMirrorTimeoutRunnable();
                this.reconnecting.set(true);
                // Transport 2 restarts mDNS discovery on the pool, stopping it first; any other
                // wireless type starts a Wi-Fi P2P scan.
                if (transportType == 2) {
                    L.d("EcManager", "last connect type is wifi ap, wait MDNS Find");
                    CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                        MDNSClient.getInstance().stop();
                        MDNSClient.getInstance().startDiscovery();
                    });
                } else {
                    L.d("EcManager", "last connect type is wifi p2p, start p2p scan");
                    WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).startUIScan();
                }

            }
        } else {
            L.e("EcManager", "reconnectEc() return because before connect by USB");
            if (callback != null) {
                callback.onReconnectResult(-1);
            }

        }
    }

    @Override
    public void updateAmapPrivacyAgree(Context context, boolean agree) {
        // Both AMap privacy updates go through AMapReflectUtil.
        AMapReflectUtil.updatePrivacyAgree(context, agree);
    }

    @Override
    public void updateAmapPrivacyShow(Context context, boolean covered, boolean businessPrivacyCentreAvailable) {
        AMapReflectUtil.updatePrivacyShow(context, covered, businessPrivacyCentreAvailable);
    }

    /**
     * Reports to the car that mirroring is off and sets status 3, the same value used for virtual
     * projection.
     */
    void updateLockTimerWhenScreenOff() {
        MediaProjectService.getInstance().sendCurrentStateToCar(false);
        this.ecStatus.set(3);
        if (this.mEcStatusCallback != null) {
            this.mEcStatusCallback.onStatusChanged(this.ecStatus.get());
        }

    }

    /**
     * Lets displayService update its lock timer; does nothing before init() or after onDestroy().
     */
    void updateLockTimerWhenScreenOffInternal() {
        if (this.displayService != null) {
            this.displayService.updateLockTimerWhenScreenOff();
        }

    }

    /**
     * The listener is kept only when a Moto auth callback exists; otherwise it is dropped and
     * never called back.
     */
    void showMotoLogin(NaviBridgeInterface.OnMotoLoginListener listener) {
        if (this.mEcMotoAuthCallBack != null) {
            this.mOnMotoLoginListener = listener;
            this.mEcMotoAuthCallBack.showLogin();
        }

    }

    public void activateFunction(String[] functionCodes) {
        // Each call builds a new API object wired to the current response callback, so results go
        // to whichever callback was set when the request started.
        HttpPsnActivateFunctionApi api = new HttpPsnActivateFunctionApi(this.getHttpResponseCallback().getCallback());
        api.activateFunction(functionCodes);
    }

    public void getDeviceFunctionInfo(String orderId, String[] functionCodes) {
        HttpPsnActivateFunctionApi api = new HttpPsnActivateFunctionApi(this.getHttpResponseCallback().getCallback());
        api.getDeviceFunctionInfo(orderId, functionCodes);
    }

    public void getDeviceFunctions() {
        HttpPsnActivateFunctionApi api = new HttpPsnActivateFunctionApi(this.getHttpResponseCallback().getCallback());
        api.getDeviceFunctions();
    }

    public void requestToken() {
        HttpPsnApiBase httpApi = new HttpPsnApiBase(this.getHttpResponseCallback().getCallback());
        // Requests a token with the "login" tag and false as second argument.
        httpApi.requestToken("login", false);
    }

    /**
     * Converts each host order model, unwrapping function_code and time_unit to their .value. An
     * empty list sends an empty list; a null list, or a model with a null function_code or
     * time_unit, throws NullPointerException.
     */
    public void requestOrderRecord(List<EcRecordOrderModel> recordOrderModels) {
        HttpPsnBuyApiBase api = new HttpPsnBuyApiBase(this.getHttpResponseCallback().getCallback());
        ArrayList<RecordOrderModel> orderModelList = new ArrayList<>();
        for (EcRecordOrderModel ecRecordOrderModel : recordOrderModels) {
            RecordOrderModel model = new RecordOrderModel();
            model.function_code = ecRecordOrderModel.function_code.value;
            model.platform = ecRecordOrderModel.platform;
            model.platform_order_no = ecRecordOrderModel.platform_order_no;
            model.product_id = ecRecordOrderModel.product_id;
            model.renew_time = ecRecordOrderModel.renew_time;
            model.time_unit = ecRecordOrderModel.time_unit.value;
            orderModelList.add(model);
        }

        api.requestOrderRecord(orderModelList);
    }

    public void requestOrderList() {
        HttpPsnBuyApiBase api = new HttpPsnBuyApiBase(this.getHttpResponseCallback().getCallback());
        api.requestOrderList();
    }

    public void requestAcquireRight() {
        HttpPsnDeviceApiBase api = new HttpPsnDeviceApiBase(this.getHttpResponseCallback().getCallback());
        api.requestAcquireRight();
    }

    /**
     * Works as a toggle. When the talk bridge is idle and the user is logged in, the bridge is
     * registered as IM callback and a speak request with 2 is made only if a room exists. When not
     * logged in nothing happens. When the bridge is busy, stopSpeak ends the talk.
     */
    public void reqSpeak() {
        if (TalkSdkBrige.get().isIdle()) {
            if (SpUtil.isOnLogin(MainApplication.getInstance().getApplicationContext())) {
                IRoom room = ImDispatcher.get().getCurrentRoom();
                ImDispatcher.get().registeImCallback(TalkSdkBrige.get());
                if (room != null) {
                    ImDispatcher.get().reqSpeak(2);
                }
            }
        } else {
            this.stopSpeak();
        }

    }

    /**
     * If a talking popup is visible on the phone or virtual map, only recording is ended and the
     * popup destroyed. Otherwise, if the bridge is busy, IM speaking is stopped, the stop sound
     * played, the car told, and recording ended.
     */
    public void stopSpeak() {
        Application application = MainApplication.getInstance();
        if (MirrorTalkiePopup.isTalkingPopupShowing() || MirrorTalkiePopup.isTalkingPopupShowingOnVirtualMap()) {
            VoiceController.getController().endRecord(application);
            MirrorTalkiePopup.destroy();
        } else if (!TalkSdkBrige.get().isIdle()) {
            L.d("EcManager", "stopSpeak 所有停止说话调用ImTalikngPopup.destory()方法 防止调用多次imAction.stopSpeak()");
            ImDispatcher.get().stopSpeak(0, true);
            HintSoundPlayer.playStop(application, false);
            ImDispatcher.get().sendStopVoice2Car();
            VoiceController.getController().endRecord(application);
        }

    }

    /**
     * Logs out any current IM session and resets X-TOKEN before logging in. The project defaults
     * to "CFTalkie" and is replaced by the key config's talkie project when that is non-empty. On
     * success the token and user data are stored and the talk page opens; on error the empty
     * onError does nothing further.
     */
    public void talkLogin(String nickName, String userId, String headUrl, Activity activity) {
        if (SpUtil.isOnLogin(MainApplication.getInstance().getApplicationContext())) {
            ImDispatcher.get().onLogout();
        }

        SpUtil.put(MainApplication.getInstance().getApplicationContext(), "X-TOKEN", "");
        this.loginRequest.setAvatar_url(headUrl);
        this.loginRequest.setUser_id(userId);
        this.loginRequest.setNick_name(nickName);
        this.loginTalkRequest.setuser(this.loginRequest);
        this.loginTalkRequest.setAppProject("CFTalkie");
        String project = KeyConfig.sdkConfig().getTalkieProject();
        if (!TextUtils.isEmpty(project)) {
            this.loginTalkRequest.setAppProject(project);
        }

        this.loginFragmentModel = new LoginFragmentModel(MainApplication.getInstance().getApplicationContext());
        this.loginFragmentModel.getLoginResponseOnSdk(this.loginTalkRequest).subscribe(new Observer<LoginResponseOnSdk>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(LoginResponseOnSdk response) {
                Application application = MainApplication.getInstance();
                FootMarkUiHelper.resetAllField();
                String token = response.getToken();
                L.d("LoginFragmentModel", "login return token, empty : " + TextUtils.isEmpty(token));
                // The user id is stored only when the response carries a user.
                if (response.getUser() != null) {
                    Accounts.putUserId(application, response.getUser().getUser_id());
                }
                Accounts.setToken(application, token);
                HttpSyncBridge.getImpl().saveLoginSuccessDataOnSdk(response);
                LoginResponseUser responseUser = response.getUser();
                if (responseUser != null) {
                    Accounts.saveUserInfo(responseUser);
                }

                // The talk page opens only after token and user data are saved, so the page starts
                // logged in.
                Intent intent = new Intent();
                intent.putExtra("DIRECT_START", "ec_sdk_talk");
                EcManager.this.toEcActivity(activity, intent);
                Accounts.saveUserThirdPartyInfo(null);
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * Tells the car the alert-window permission was refused; sent through addSendCmdIfConnected
     * like the other page-status messages.
     */
    public void refuseAlertWindowPermission() {
        ECP_P2C_PAGE_STATUS status = new ECP_P2C_PAGE_STATUS(MainApplication.getInstance());
        status.setPageStatus(101, 8192);
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(status);
    }

    /**
     * Called when the media projection prompt returns no projection; sends the refusal page status
     * to the car.
     */
    public void refuseMirrorProjection() {
        ECP_P2C_PAGE_STATUS status = new ECP_P2C_PAGE_STATUS(MainApplication.getInstance());
        status.setPageStatus(101, 16384);
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(status);
    }

    @Override
    public void connectDevice(String deviceInfo, WifiDirectConnectHelper.OnQrConnectResultListener listener) {
        // Uses connect type 0.
        this.connectDevice(deviceInfo, listener, 0);
    }

    @Override
    public void connectDevice(String deviceInfo, WifiDirectConnectHelper.OnQrConnectResultListener listener, int connectType) {
        Context context = MainApplication.getInstance();
        // The app key must be unexpired and valid; otherwise the listener gets error 1 with the
        // key-check message and no connection is tried.
        if (!KeyConfig.sdkConfig().isKeyExpired() && KeyConfig.sdkConfig().isKeyValid()) {
            WifiDirectConnectHelper connectHelper = WifiDirectConnectHelper.getInstance(context);
            // The helper is initialised lazily only when an activity is on top; without one it
            // logs and still calls connectDevice on the uninitialised helper.
            if (!connectHelper.isInit()) {
                if (ActivityStackManager.getInstance().getTopActivity() != null) {
                    connectHelper.init();
                } else {
                    L.e("EcManager", "connectHelper not init");
                }
            }

            connectHelper.connectDevice(deviceInfo, listener, connectType);
        } else {
            listener.onError(1, context.getString(R.string.moto_key_check_fail));
        }

    }

    @Override
    public void connectDeviceByBle(String deviceInfo, BleConnectHelper.OnConnectResultListener listener) {
        // Same key check as connectDevice; when BleRespBridge has no implementation nothing
        // happens and the listener is not called.
        if (!KeyConfig.sdkConfig().isKeyExpired() && KeyConfig.sdkConfig().isKeyValid()) {
            if (BleRespBridge.getImpl() != null) {
                BleConnectHelper.get().connectDevice(deviceInfo, listener);
            }

        } else {
            listener.onFail(1, MainApplication.getInstance().getString(R.string.moto_key_check_fail));
        }
    }

    @Override
    public void requestAlertWindowPermission(FragmentActivity activity, ProjectionPermission.PermissionRequestCallback requestCallback) {
        L.d("EcManager", "requestAlertWindowPermission() activity:" + activity);
        // A call made while a request is pending returns without calling requestCallback.
        if (!this.alertWindowRequesting.get()) {
            this.alertWindowRequesting.set(true);
            (new ProjectionPermission(activity)).requestAlertWindowPermission((success) -> {
                L.d("EcManager", "onResult success = " + success);
                this.alertWindowRequesting.set(false);
                requestCallback.onResult(success);
                // Only a refusal is reported to the car; success is reported to the caller alone.
                if (!success) {
                    this.refuseAlertWindowPermission();
                }

            });
        }
    }

    @Override
    public void requestIgnoreBatteryOptimization(FragmentActivity activity, ProjectionPermission.PermissionRequestCallback requestCallback) {
        L.d("EcManager", "requestIgnoreBatteryOptimization() activity:" + activity);
        // Unlike the alert-window request, a refusal here sends nothing to the car.
        if (!this.ignoreBatteryRequesting.get()) {
            this.ignoreBatteryRequesting.set(true);
            (new ProjectionPermission(activity)).requestIgnoreBatteryOptimization((success) -> {
                L.d("EcManager", "onResult success = " + success);
                this.ignoreBatteryRequesting.set(false);
                requestCallback.onResult(success);
            });
        }
    }

    @Override
    public void requestMirrorProjection(FragmentActivity activity) {
        // Always uses the duplicate guard.
        this.requestMirrorProjection2(activity, true);
    }

    public void startDebugPage() {
        EcDebugActivity.startSelfByBroadcast();
    }

    @Override
    public void toEcActivity(Activity activity, Intent intent) {
        // In SDK builds any intent carrying DIRECT_START turns the direct-start flag on before the
        // home activity opens.
        if (intent.hasExtra("DIRECT_START") && Config.isSdk()) {
            KeyConfig.sdkConfig().setDirectStart(true);
            L.d("EcManager", "setDirectStart true");
        }

        // The intent is bound to this app's package and home component, replacing any component
        // the caller set.
        intent.setPackage(activity.getPackageName());
        intent.setComponent(CheckFrontAppUtils.getHomeActivityComponent(activity));
        activity.startActivity(intent);
    }

    @Override
    public void authAgree(String bleName, String mac) {
        // Both auth decisions go to ClientVerify with the Bluetooth name and MAC address.
        ClientVerify.agree(MainApplication.getInstance(), bleName, mac);
    }

    @Override
    public void authRefuse(String bleName, String mac) {
        ClientVerify.refuse(MainApplication.getInstance(), bleName, mac);
    }

    public void setIOkHttpCallback(IOkHttpCallback callback) {
        // A null callback is ignored and the previous one stays; the installed lambda reads
        // mIOkHttpCallback at call time, so a later non-null set takes effect for future requests.
        if (null != callback) {
            this.mIOkHttpCallback = callback;
            HttpApiBase.setIOkHttpCallback((content, mediaType) -> {
                RequestBody body = this.mIOkHttpCallback.buildRequestBody(content, mediaType);
                L.d("EcManager", "buildRequestBody: " + body);
                return body;
            });
            L.d("EcManager", "setIOkHttpCallback: " + callback);
        }
    }
}
