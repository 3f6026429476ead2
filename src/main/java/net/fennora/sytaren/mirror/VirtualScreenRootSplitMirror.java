/*
 * Builds and drives the car-side root view of the mirror screen. It inflates a layout and wires up
 * the navigation bar, both status bars, the dialog, toast and speech containers and the grid page
 * container. When split mirroring is supported it also wires the split mirror manager and display
 * views. A LayerHost given to a LayerManagerImpl receives every layer stack change, switches
 * between the home page and the layer views, and keeps the navigation bar's selection in step.
 * Wheel keys, back and home presses, bar taps and page commands from the car (onExecuteAppPage,
 * executePage) become layer changes and music, navigation, phone, VM and voice actions. Listeners
 * added in the constructor and onShow are removed again in onDismiss and onDestroy, and
 * currentDialog, tracked through the dialog container, gates most key handling.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.sytaren.engine.map.MapManager;
import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.baidumap.layer.BaiduMapBaseLayer;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.bridge.OpenMirrorAppBridge;
import net.fennora.sytaren.bridge.OpenMirrorAppBridgeInterface;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.ImageMixPresenter;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.SplitMirrorPosition;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerAnimOwner;
import net.fennora.sytaren.common.base.mirror.LayerHost;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MapBaseLayer;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.MirrorDialog;
import net.fennora.sytaren.common.base.mirror.MusicBaseLayer;
import net.fennora.sytaren.common.base.mirror.NormalWebviewLayer;
import net.fennora.sytaren.common.base.mirror.Owner;
import net.fennora.sytaren.common.base.mirror.PhoneBaseLayer;
import net.fennora.sytaren.common.base.mirror.SpeechBaseLayer;
import net.fennora.sytaren.common.base.mirror.SpeechContainer;
import net.fennora.sytaren.common.base.mirror.SplitScreenStatusBarManager;
import net.fennora.sytaren.common.base.mirror.StatusBarDisplayCallback;
import net.fennora.sytaren.common.base.mirror.ToastContainer;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootView;
import net.fennora.sytaren.common.base.mirror.VirtualWrcAction;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.bluetoothpair.MirrorAutoPairDialog;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.eventbus.EventCover;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.MirrorSafeDriveDialog;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.game.MirrorGameCenterCard;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;
import net.fennora.sytaren.layer.BrowseLayer;
import net.fennora.sytaren.layer.DrivingCoverLayer;
import net.fennora.sytaren.layer.PhoneMirrorAppManagerLayer;
import net.fennora.sytaren.layer.TwinSpaceLauncherLayer;
import net.fennora.sytaren.layer.VirtualMachineLayer;
import net.fennora.sytaren.layer.VmBaseLayer;
import net.fennora.sytaren.mirror.presenter.DrivingHelper;
import net.fennora.sytaren.mirror.vm.AdbGuideLayer;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicListLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.alubumlist.XmlyAlbumListLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.collection.XmlyCollectionLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.daily.XmlyDailyListenLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.subscribe.XmlySubscribeLayer;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.layer.WeatherLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorPoiSelectDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.phone.layer.MirrorPhoneLayer;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_OPEN_BLUETOOTH_PHONE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_STOP_SERVICE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.txz.TxzDialogInterceptor;
import net.fennora.sytaren.system.layer.OtaLayer;
import net.fennora.sytaren.system.layer.PersonalCenterLayer;
import net.fennora.sytaren.system.layer.SettingBaseLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.Wallpaper;
import net.fennora.sytaren.theme.WallpaperManager;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.utils.AdbGuideManager;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.DensityUtils;
import net.fennora.sytaren.utils.DialogTips;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.ResourcesUtil;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.WechatUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 基于分屏镜像的镜像虚拟屏根视图.
 */
public class VirtualScreenRootSplitMirror extends VirtualScreenRootView implements LayerAnimOwner, VirtualWrcAction,
        OnImPlayingListener, WallpaperManager.OnWallpaperChangedCallback {
    private static final String TAG = "VirtualScreenRootSplitMirror";
    public static final int ZERO;
    /**
     * Returned by disableAnim(). layerStatusBarCallback sets it to the layer status bar's display
     * flag, so layer animations are off while that bar is displayed.
     */
    private boolean animDisabled = false;
    /**
     * Uptime in ms of the last back press that only showed the exit toast; exit() measures the
     * next press against it. It starts at 0.
     */
    private long lastExitPressTime;
    /**
     * Receives the callbacks that LayerManagerImpl makes as the stack changes. It also hands out
     * containers by view id and routes layer back presses to onCarBackPressed.
     */
    private final LayerHost layerHost;
    /**
     * The shared LayerManager singleton. The constructor registers layerManager with it through
     * setCarImpl, and onDestroy undoes that with releaseCarImpl.
     */
    private final LayerManager globalLayerManager;
    private final LayerManagerImpl layerManager;
    /**
     * Set to null in onDestroy; dialogInterceptor checks for null before dismissing through it.
     */
    private DialogContainer dialogContainer;
    private final SplitScreenNavigationBar navigationBar;
    private final ImageView wallpaperView;
    private final ImageView layerBackground;
    private View statusBarContainer;
    private BaseSplitScreenStatusBar homeStatusBar;
    private View layerStatusBarContainer;
    private BaseSplitScreenStatusBar layerStatusBar;
    /**
     * Created as a PalaceGridContainerManager. It also receives the IM playback callbacks that
     * onPlayImStart, onPlayImPause and onPlayImEnd fan out.
     */
    private final PageContainerManager pageContainer;
    /**
     * The dialog currently shown in dialogContainer, or null after a dismiss. Key handlers, back
     * handling, the OTA prompt and dialogInterceptor all read it.
     */
    private MirrorDialog currentDialog;
    /**
     * Both split mirror views are set only when split mirroring is supported, and onDestroy sets
     * them back to null, so every use checks for null first.
     */
    private SplitMirrorManagerView splitMirrorManagerView;
    private SplitMirrorDisplayView splitMirrorDisplayView;
    /**
     * True from onStartMirrorEnd until onStopMirrorEnd or onDestroy. The VM shutdown in
     * onStartMirrorEnd runs only when this is still false.
     */
    private boolean splitMirrorShowing = false;

    /**
     * Kept so that onDestroy can unregister the same instances the constructor registered.
     */
    private InstallPackageAction installPackageAction;
    private VMBridge.AppInstallCallback appInstallCallback;

    /**
     * Delegates with no attributes and default style 0 until the three-argument constructor does
     * the work.
     */
    public VirtualScreenRootSplitMirror(Context context) {
        this(context, null);
    }

    public VirtualScreenRootSplitMirror(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters here. The fields declared further down (debugCallback,
     * navigationActionListener, the OTA, status bar, IM and VM callbacks, needAcquireA2dp) are
     * already set when this body runs, because Java runs field initialisers right after super().
     * layerHost must exist before layerManager, which takes it. Every view lookup happens after
     * inflate, and listeners that touch views are attached only once those views have been found.
     */
    public VirtualScreenRootSplitMirror(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        layerHost = new LayerHost() {
            // Switches to the layer side. It hides the split mirror manager without animation, the
            // page container and the home status bar. The gold finger marquee moves from the home
            // bar to the layer bar, and the layer status bar container is shown only when the car
            // status bar is supported.
            @Override
            public void gone() {
                L.d(TAG, "gone()");
                if (splitMirrorManagerView != null) {
                    splitMirrorManagerView.dismiss(false);
                }
                pageContainer.setVisibility(View.GONE);
                statusBarContainer.setVisibility(View.GONE);
                if (homeStatusBar != null) homeStatusBar.stopGoldFingerMarquee();
                if (KeyConfig.sdkConfig().supportCarStatusBar()) {
                    layerStatusBarContainer.setVisibility(View.VISIBLE);
                }
                if (layerStatusBar != null) layerStatusBar.startGoldFingerMarquee();
            }

            // Reverse of gone(). While mirroring, only the split mirror manager comes back.
            // Otherwise the page container returns, plus the home status bar when supported. In
            // both cases the layer status bar is hidden and the marquee returns to the home bar.
            @Override
            public void visible() {
                L.d(TAG, "visible()");
                if (splitMirrorManagerView != null) {
                    // 如果正在镜像则显示分屏镜像管理器.
                    if (SplitMirrorManager.getInstance().onMirroring()) {
                        splitMirrorManagerView.show(false);
                    }
                }
                if (!SplitMirrorManager.getInstance().onMirroring()) {
                    // 如果没有开始镜像, 显示多宫格页面.
                    pageContainer.setVisibility(VISIBLE);
                    if (KeyConfig.sdkConfig().supportCarStatusBar()) {
                        statusBarContainer.setVisibility(VISIBLE);
                    }
                }
                if (homeStatusBar != null) homeStatusBar.startGoldFingerMarquee();
                // 图层状态栏隐藏.
                layerStatusBarContainer.setVisibility(GONE);
                if (layerStatusBar != null) layerStatusBar.stopGoldFingerMarquee();
            }

            // Sets menu status 2 while mirroring and 1 otherwise, the same pair the manager's
            // onDismiss chooses from. The page container resumes here only when the manager is
            // absent or hidden; with the manager shown, onStopMirrorBegin resumes it instead.
            @Override
            public void onResume(Layer poppedLayer) {
                L.d(TAG, "onResume() poppedLayer: " + poppedLayer);
                navigationBar.setMenuStatus(SplitMirrorManager.getInstance().onMirroring() ? 2 : 1);
                if (splitMirrorManagerView == null || !splitMirrorManagerView.isShown()) {
                    // 分屏镜像管理器未显示时, 恢复页面容器.
                    pageContainer.refreshMenuIconType(false);
                    pageContainer.onResume();
                }
            }

            // Always sets menu status 2 and pauses the page container under the same manager check
            // as onResume. It then calls goneTop on the layer passed in, so topLayer must not be
            // null.
            @Override
            public void onPause(Layer topLayer) {
                L.d(TAG, "onPause() topLayer: " + topLayer);
                navigationBar.setMenuStatus(2);
                if (splitMirrorManagerView == null || !splitMirrorManagerView.isShown()) {
                    // 分屏镜像管理器未显示时, 暂停页面容器.
                    pageContainer.refreshMenuIconType(true);
                    pageContainer.onPause();
                }
                topLayer.goneTop();
            }

            // Maps the added layer's class to the bar's local type. The numbers are the ones
            // onLocalTypeClick switches on: for example, a QQMusicFragmentLayer sets 11, and a
            // later tap on that entry runs MirrorQQMusicCard.topClick. A layer that matches none
            // of the checks leaves the local type as it was. The checked state is then refreshed
            // from the added layer itself.
            @Override
            public void onLayerAdd(Layer layer) {
                L.d(TAG, "onLayerAdd: " + layer);
                if (layer instanceof AMapLayer || layer instanceof NaviLayer) {
                    navigationBar.setNaviLocalType();
                } else if (layer instanceof QQMusicFragmentLayer) {
                    navigationBar.setOtherLocalType(11);
                } else if (layer instanceof XmlyMusicFragmentLayer) {
                    navigationBar.setOtherLocalType(12);
                } else if (layer instanceof RadioMusicFragmentLayer) {
                    navigationBar.setOtherLocalType(13);
                } else if (layer instanceof LocalMusicFragmentLayer) {
                    navigationBar.setOtherLocalType(10);
                } else if (layer instanceof WeatherLayer) {
                    navigationBar.setOtherLocalType(14);
                } else if (layer instanceof PhoneBaseLayer) {
                    navigationBar.setOtherLocalType(16);
                } else if (layer instanceof SettingBaseLayer) {
                    navigationBar.setOtherLocalType(15);
                } else if (layer instanceof BrowseLayer) {
                    navigationBar.setOtherLocalType(17);
                }
                checkNaviBarStatus(layer);
            }

            @Override
            public void onLayerPop(Layer layer) {
                // getTop can return null once the stack is empty, and checkNaviBarStatus treats
                // null as a reset.
                L.d(TAG, "onLayerPop: " + layer);
                // 根据新的顶部图层刷新导航栏选中状态.
                checkNaviBarStatus(layerManager.getTop());
            }

            @Override
            public Context getContext() {
                return VirtualScreenRootSplitMirror.this.getContext();
            }

            @Override
            public LayerManagerImpl getLayerManager() {
                return layerManager;
            }

            @Override
            public Owner getOwner() {
                return VirtualScreenRootSplitMirror.this;
            }

            @Override
            public void onBackPressed() {
                onCarBackPressed();
            }

            // Layers look up their container by view id. A missing id fails at once with a
            // NullPointerException that names the id, and a view that is not a ViewGroup fails
            // with IllegalArgumentException, instead of null being returned.
            @Override
            public ViewGroup getContainer(int id) {
                View targetView = findViewById(id);
                if (targetView instanceof ViewGroup) {
                    return (ViewGroup) targetView;
                } else if (targetView == null) {
                    throw new NullPointerException("findViewById return is null id: " + ResourcesUtil.getIdName(id));
                } else {
                    throw new IllegalArgumentException("findViewById return not ViewGroup view: " + targetView);
                }
            }
        };
        // The host's onLayerPop and getLayerManager read this final field, so host callbacks must
        // not run before this assignment.
        layerManager = new LayerManagerImpl(layerHost);
        // Read once; only the value 4 changes anything, and only in the portrait layout branch.
        int mirrorSerToPhoneScreenType = OrientationManager.get().getMirrorScreenType();
        // A subclass that returns a positive id from layoutId() supplies its own layout. Otherwise
        // OrientationManager.isMirrorLand() chooses between the portrait default and the landscape
        // split mirror layout.
        if (layoutId() > 0) {
            inflate(context, layoutId(), this);
        } else if (!OrientationManager.get().isMirrorLand()) {
            inflate(context, R.layout.virtual_screen_default_port, this);
            // For screen type 4, both status bars take the square height dimension. The later
            // findViewById calls on the same ids return these same views, so the changed heights
            // stay.
            if (mirrorSerToPhoneScreenType == 4) {
                homeStatusBar = findViewById(R.id.status_bar);
                homeStatusBar.getLayoutParams().height = DimenUtil.getDimensionPixelSize(context, R.dimen.height_split_screen_status_bar_square);
                layerStatusBar = findViewById(R.id.layer_status_bar);
                layerStatusBar.getLayoutParams().height = DimenUtil.getDimensionPixelSize(context, R.dimen.height_split_screen_status_bar_square);
            }
        } else {
            inflate(context, R.layout.virtual_screen_standard_land_split_mirror_motion, this);
        }
        // From here on the shared LayerManager is backed by this root's stack until onDestroy
        // releases it.
        globalLayerManager = LayerManager.get();
        globalLayerManager.setCarImpl(layerManager);
        // Applies the current debug touch flag once before registering, so the debug view starts
        // in the right state instead of waiting for the next change.
        debugCallback.onDebugTouchCoordChanged(DebugManager.get().isDebugTouchCoord());
        DebugManager.get().registerCallback(debugCallback);
        // Keeps currentDialog in step with the container: it is set on show and on resume, and
        // cleared on any dismiss whatever the type.
        dialogContainer = findViewById(R.id.layer_dialog);
        dialogContainer.setEventListener(new DialogContainer.EventListener() {
            @Override
            public void onDismiss(int type) {
                currentDialog = null;
            }

            @Override
            public void onShow(MirrorDialog dialog) {
                currentDialog = dialog;
            }

            @Override
            public void onResume(MirrorDialog dialog) {
                currentDialog = dialog;
            }
        });
        // Static hand-off of this root's dialog, toast and speech containers; onDestroy undoes it
        // through DialogFactory.destroyByCar and EngineManager.destroyByCar.
        DialogFactory.setCarDialogContainer(dialogContainer);
        DialogFactory.setCarToastContainer((ToastContainer) findViewById(R.id.layer_toast));
        EngineManager.setCarSpeechContainer((SpeechContainer) findViewById(R.id.mirror_speech_container));
        navigationBar = findViewById(R.id.navigation_bar);
        // On the AHJH01 channel the navigation bar is 48 dp tall; dip2px converts that to pixels,
        // for example about 96 px at density 2.0.
        if (ChannelUtil.isAHJH01Channel()) {
            ConstraintLayout.LayoutParams navigationBarLayoutParams = (ConstraintLayout.LayoutParams) navigationBar.getLayoutParams();
            navigationBarLayoutParams.height = DensityUtils.dip2px(getContext(), 48f);
            navigationBar.setLayoutParams(navigationBarLayoutParams);
        }
        wallpaperView = findViewById(R.id.v_bg_wallpaper);
        layerBackground = findViewById(R.id.v_bg_layer);
        statusBarContainer = findViewById(R.id.status_bar_container);
        homeStatusBar = findViewById(R.id.status_bar);
        layerStatusBarContainer = findViewById(R.id.layer_status_bar_container);
        layerStatusBar = findViewById(R.id.layer_status_bar);
        // pageContainer is always a PalaceGridContainerManager, so the cast on the next lines
        // holds. Page changes update the bar's menu icon type, and grid clicks go to the bar as
        // listener.
        pageContainer = new PalaceGridContainerManager((FrameLayout) findViewById(R.id.page_container));
        pageContainer.setOnPageChangedListener(navigationBar::setMenuIconType);
        pageContainer.setOnPalaceGridClickListener(navigationBar);
        ((PalaceGridContainerManager) pageContainer).registerLauncherChangeListener();
        // The bridge keeps a single callback, which onDestroy clears. Launches are posted to
        // navigationBar so that the bar is changed on the UI thread, whatever thread reports them.
        OpenMirrorAppBridge.getImpl().setAppStatusCallback(new OpenMirrorAppBridgeInterface.OnAppStatusCallback() {
            @Override
            public void onMirrorAppLaunch(String packageName) {
                navigationBar.post(() -> navigationBar.onMirrorAppLaunch(packageName));
            }

            @Override
            public void onTwinSpaceAppLaunch(String packageName) {
                navigationBar.post(() -> navigationBar.onTwinSpaceAppLaunch(packageName));
            }
        });
        // Only removals act: onPackageAdd does nothing, and onPackageRemove drops the package from
        // the bar on the UI thread. Order 0 is passed as this action's install order.
        InstallAppBroadcastReceiver.registInstallPackageListener(installPackageAction = new InstallPackageAction() {
            @Override
            public int getInstallActionOrder() {
                return 0;
            }

            @Override
            public void onPackageAdd(AppInfo appInfo) {

            }

            @Override
            public void onPackageRemove(AppInfo appInfo) {
                navigationBar.post(() -> navigationBar.onMirrorAppUninstall(appInfo.getPackage_name()));
            }
        });
        // The interface's default handling runs first; the twin-space app is removed from the bar
        // only when the state is 2.
        VmMirrorAppHelper.getInstance().addAppInstallCallback(appInstallCallback = new VMBridge.AppInstallCallback() {
            @Override
            public String TAG() {
                return "VirtualScreenRootSplitMirror-AppInstallCallback";
            }

            @Override
            public void onUnInstallAppState(String packageName, int state) {
                VMBridge.AppInstallCallback.super.onUnInstallAppState(packageName, state);
                if (state == 2) {
                    navigationBar.post(() -> navigationBar.onTwinSpaceAppUninstall(packageName));
                }
            }
        });

        if (!KeyConfig.sdkConfig().supportCarStatusBar()) {
            // 如果不支持车机状态栏, 隐藏状态栏.
            statusBarContainer.setVisibility(GONE);
            layerStatusBarContainer.setVisibility(GONE);
        }
        // Listeners are attached only when both views exist in the layout. If one is missing, the
        // fields keep whatever findViewById returned and no split mirror callbacks are set.
        if (SplitMirrorManager.getInstance().supportSplitMirror()) {
            // 如果支持分屏镜像.
            splitMirrorManagerView = findViewById(R.id.split_mirror_manager);
            splitMirrorDisplayView = findViewById(R.id.split_mirror_display);
            if (splitMirrorManagerView != null && splitMirrorDisplayView != null) {
                // The manager's visibility drives the menu status: 2 while it is shown, and on
                // dismiss 2 if a layer is still on top, else 1.
                splitMirrorManagerView.setOnPageStatusChangedListener(new SplitMirrorManagerView.OnPageStatusChangedListener() {
                    @Override
                    public void onShow() {
                        navigationBar.setMenuStatus(2);
                    }

                    @Override
                    public void onDismiss() {
                        navigationBar.setMenuStatus(layerManager.getTop() != null ? 2 : 1);
                    }
                });
                View mirrorPalaceHolderLeft = findViewById(R.id.mirror_palace_holder_left);
                View mirrorPalaceHolderRight = findViewById(R.id.mirror_palace_holder_right);
                // The placeholders on each side are the constraint anchors used for the manager
                // view in onStartMirrorBegin.
                splitMirrorDisplayView.setPalaceHolderView(mirrorPalaceHolderLeft, mirrorPalaceHolderRight);
                splitMirrorDisplayView.setOnSplitMirrorStatusListener(new SplitMirrorDisplayView.OnSplitMirrorStatusListener() {
                    // 设置镜像相关视图的边距.
                    private void setMirrorMargin(SplitMirrorPosition position, View targetView, int marginLR) {
                        // For a positive margin m, the side on the mirror's own screen edge gets
                        // 0: START gives left 0 and right m, END gives right 0 and left m, and top
                        // and bottom get m. For example, START with m = 8 gives 0, 8, 8, 8.
                        // Passing 0 sets all four sides to 0. The params are changed in place, and
                        // a null view is skipped.
                        if (targetView != null) {
                            MarginLayoutParams updateMirrorCon = (MarginLayoutParams) targetView.getLayoutParams();
                            if (marginLR > 0) {
                                updateMirrorCon.leftMargin = position == SplitMirrorPosition.START ? 0 : marginLR;
                                updateMirrorCon.rightMargin = position == SplitMirrorPosition.END ? 0 : marginLR;
                            } else {
                                updateMirrorCon.leftMargin = marginLR;
                                updateMirrorCon.rightMargin = marginLR;
                            }
                            updateMirrorCon.topMargin = marginLR;
                            updateMirrorCon.bottomMargin = marginLR;
                        }
                    }

                    // Runs as the mirror starts and places the manager beside it. Steps 1 to 5 run
                    // in this order so that show() in step 5 works with the margins, rounding,
                    // width and constraints already applied.
                    @Override
                    public void onStartMirrorBegin(boolean useAnim, SplitMirrorPosition position, Rect displaySize) {
                        L.d(TAG, "onStartMirrorBegin() useAnim:" + useAnim + ", position:" + position + ", size:" + displaySize);
                        // 1. 添加边距.
                        int divideWidth = DimenUtil.getDimensionPixelSize(getContext(), R.dimen.r_4);
                        View mirrorContainer = findViewById(R.id.mirror_container);
                        View mirrorMapContainer = findViewById(R.id.mirror_map_container);
                        setMirrorMargin(position, mirrorContainer, divideWidth);
                        setMirrorMargin(position, mirrorMapContainer, divideWidth);
                        setMirrorMargin(position, layerBackground, divideWidth);
                        setMirrorMargin(position, splitMirrorManagerView, divideWidth);
                        // 2. 添加切圆角.
                        OutlineProvider.clipRoundRect(mirrorContainer, R.dimen.r_2);
                        OutlineProvider.clipRoundRect(mirrorMapContainer, R.dimen.r_2);
                        OutlineProvider.clipRoundRect(layerBackground, R.dimen.r_2);
                        OutlineProvider.clipRoundRect(splitMirrorManagerView, R.dimen.r_2);
                        // 3. 修改镜像导航风格.
                        navigationBar.setMirrorStatus(10);
                        // 4. 设置动画参数.
                        // 管理器宽度 = 屏幕宽度 - 镜像宽度 - 侧边栏宽度 - 间隔.
                        int fullScreenWidth = getResources().getDisplayMetrics().widthPixels;
                        int usableSideBarWidth = CustomMadeManager.get().getNonNullResponse().showSideBar(getContext()) ?
                                DimenUtil.getDimensionPixelSize(getContext(), R.dimen.L_2) : 0;
                        int mirrorManagerWidth = fullScreenWidth - displaySize.width() - usableSideBarWidth - divideWidth;
                        splitMirrorManagerView.setAnimParams(-mirrorManagerWidth, 0.0F);
                        // 添加分屏镜像管理控制器视图尺寸.
                        ConstraintLayout.LayoutParams splitMirrorManagerViewLayoutParams = (ConstraintLayout.LayoutParams) splitMirrorManagerView.getLayoutParams();
                        // A width of 0 or less, as when the mirror takes the whole screen, leaves
                        // the manager's current width unchanged.
                        if (mirrorManagerWidth > 0) {
                            splitMirrorManagerViewLayoutParams.width = mirrorManagerWidth;
                        }
                        // 添加分屏镜像的约束.
                        if (position == SplitMirrorPosition.START) {
                            // 镜像屏幕在左, 管理器在右.
                            splitMirrorManagerViewLayoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                            splitMirrorManagerViewLayoutParams.endToStart = R.id.mirror_palace_holder_right;
                        } else {
                            // 镜像屏幕在右, 管理器在左.
                            splitMirrorManagerViewLayoutParams.startToEnd = R.id.mirror_palace_holder_left;
                            splitMirrorManagerViewLayoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                        }
                        // Applying the params makes the width and constraint changes take effect
                        // in the next layout.
                        splitMirrorManagerView.setLayoutParams(splitMirrorManagerViewLayoutParams);
                        // 5. 没有图层时, 显示分屏镜像管理器.
                        if (layerManager.getTop() == null) {
                            // With a layer on top, the manager stays hidden for now; visible()
                            // shows it later, once the stack empties and mirroring is still on.
                            splitMirrorManagerView.show(useAnim);
                        }
                    }

                    @Override
                    public void onStartMirrorEnd(boolean useAnim, SplitMirrorPosition position) {
                        // The page container is paused only when no layer is on top, but it and
                        // the home status bar are hidden in every case.
                        L.d(TAG, "onStartMirrorEnd() useAnim:" + useAnim + ", position:" + position);
                        if (layerManager.getTop() == null) {
                            // 没有图层时, 暂停页面容器.
                            pageContainer.refreshMenuIconType(true);
                            pageContainer.onPause();
                        }
                        // 直接隐藏容器和状态栏.
                        pageContainer.setVisibility(View.GONE);
                        statusBarContainer.setVisibility(View.GONE);
                        L.d(TAG, "onStartMirrorEnd: mIsSplitMirrorShowing=" + splitMirrorShowing);
                        // shutdownVMWithMirror is requested only on the first start end after a
                        // stop; splitMirrorShowing stays true until onStopMirrorEnd, so a repeated
                        // start end skips it.
                        if (!splitMirrorShowing) {
                            VmFlowManager.getInstance().shutdownVMWithMirror("onStartMirrorEnd", true);
                        }
                        splitMirrorShowing = true;
                        // needAcquireA2dp lets the A2DP command go out once per mirror start: it
                        // is cleared here and set again in onStopMirrorBegin. The command carries
                        // whether original playback is active.
                        if (needAcquireA2dp) {
                            needAcquireA2dp = false;
                            // 发送蓝牙声音控制.
                            PXCService.getInstance(MainApplication.getInstance()).getPXCForCar()
                                    .sendAcquireBtA2dpCommand("splitMirror start", MusicPlayerStatusManager
                                            .isOriginalPlaying());
                        }
                    }

                    @Override
                    public void onStopMirrorBegin(boolean useAnim, SplitMirrorPosition position) {
                        // Brings the home side back before the mirror goes away. With no layer on
                        // top, the manager is dismissed and the page container resumed. The
                        // container, and the status bar when supported, are made visible even when
                        // a layer is on top.
                        L.d(TAG, "onStopMirrorBegin() useAnim:" + useAnim + ", position:" + position);
                        // 镜像准备结束时, 显示容器.
                        navigationBar.setMirrorStatus(11);
                        if (layerManager.getTop() == null) {

                            if (splitMirrorManagerView != null) {
                                splitMirrorManagerView.dismiss(useAnim);
                            }
                            pageContainer.refreshMenuIconType(false);
                            pageContainer.onResume();
                        }
                        pageContainer.setVisibility(VISIBLE);
                        if (KeyConfig.sdkConfig().supportCarStatusBar()) {
                            statusBarContainer.setVisibility(VISIBLE);
                        }
                        // Arms the A2DP command for the next onStartMirrorEnd.
                        needAcquireA2dp = true;
                    }

                    @Override
                    public void onStopMirrorEnd(boolean useAnim, SplitMirrorPosition position) {
                        // Passing 0 makes setMirrorMargin clear every side, and a 0 radius
                        // replaces the r_2 rounding set at start. The app is then moved to the
                        // front, splitMirrorShowing is reset, and any VM shutdown requested in
                        // onStartMirrorEnd is cancelled.
                        L.d(TAG, "onStopMirrorEnd() useAnim:" + useAnim + ", position:" + position);
                        // 退出后清除边距和圆角.
                        View mirrorContainer = findViewById(R.id.mirror_container);
                        View mirrorMapContainer = findViewById(R.id.mirror_map_container);
                        setMirrorMargin(position, mirrorContainer, 0);
                        setMirrorMargin(position, mirrorMapContainer, 0);
                        setMirrorMargin(position, layerBackground, 0);
                        setMirrorMargin(position, splitMirrorManagerView, 0);
                        OutlineProvider.clipRoundRect(mirrorContainer, 0.0F);
                        OutlineProvider.clipRoundRect(mirrorMapContainer, 0.0F);
                        OutlineProvider.clipRoundRect(layerBackground, 0.0F);
                        OutlineProvider.clipRoundRect(splitMirrorManagerView, 0.0F);
                        CheckFrontAppUtils.moveToFrontNew("onStopMirrorEnd");
                        splitMirrorShowing = false;
                        VmFlowManager.getInstance().cancelShutdownVMWithMirror("onStopMirrorEnd");
                    }
                });
            }
        }
        // Set once every view it reaches has been found. onCarHomePressed reuses the same
        // listener.
        navigationBar.setActionListener(navigationActionListener);
        // 布局完成后, 按镜像容器宽度设置混合图像的显示宽度.
        View mirrorContainer = findViewById(R.id.mirror_container);
        // One-shot listener: it removes itself on the first layout pass, so the width is read
        // once. Example: a 1000 px container gives 1000 * 0.38 = 380.0, which intValue() truncates
        // to 380.
        mirrorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mirrorContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ImageMixPresenter.getInstance().setDisplayWidth(Double.valueOf(mirrorContainer.getWidth() * 0.38).intValue());
            }
        });

        // Config flags fix the home layout for the first two branches. Otherwise CustomMadeManager
        // is asked twice, first from cache and then fresh, so the listener can apply settings
        // twice, each time hopping to the main thread.
        if (Config.isLHU()) {
            // LHU 项目: 首页不聚合显示, 显示导航栏和状态栏.
            pageContainer.show(false);
            navigationBar.setVisibility(View.VISIBLE);
            homeStatusBar.setVisibility(View.VISIBLE);
        } else if (Config.isFord()) {
            pageContainer.show(true);
            navigationBar.setVisibility(View.VISIBLE);
        } else {
            // 根据定制需求显示.
            CustomMadeManager.OnGetCustomMadeListener customMadeListener = response ->
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        // showPalace drives both the page container and the bar's polymerize
                        // entry, so the two agree. Navi is shown when the response supports it, or
                        // when isSupportBaiduMap is true and the context is an Activity.
                        boolean showPalace = response.isPolymerize2(getContext());
                        pageContainer.show(showPalace);
                        navigationBar.setVisibility(response.showSideBar(getContext()) ?
                                View.VISIBLE : View.GONE);
                        navigationBar.showNavi(response.supportNavi() ||
                                (MapManager.get().isSupportBaiduMap() && getContext() instanceof Activity));
                        navigationBar.showPolymerize(showPalace);
                        navigationBar.refreshSpeechVisible();
                    });
            CustomMadeManager.get().getCustomMadeFromCache(customMadeListener);
            CustomMadeManager.get().getCustomMade(customMadeListener);
        }
        // Each registration below is undone in onDestroy. The dialog interceptor is cleared in
        // onDismiss, which onDestroy also calls.
        OtaManager.get().registerOtaUpdateCallback(otaUpdateCallback);
        EngineManager.getInstance().setDialogInterceptor(dialogInterceptor);
        SplitScreenStatusBarManager.get().addHomeDisplayCallback(homeStatusBarCallback);
        SplitScreenStatusBarManager.get().addLayerDisplayCallback(layerStatusBarCallback);
        WallpaperManager.get().addOnWallpaperChangedCallback(this);
        // Posted, so the container's size is read after construction rather than during it, when
        // width and height are still 0. With supportCustomNaviBar, 25 dp is taken off the height;
        // for example, at density 2.0 a 1000 px height becomes about 950 px.
        if (VMBridge.getImpl().supportVM()) {
            View mirrorContainer2 = findViewById(R.id.mirror_container);
            mirrorContainer2.post(new Runnable() {
                @Override
                public void run() {
                    final int dpi = getContext().getResources().getDisplayMetrics().densityDpi;
                    final int width = mirrorContainer2.getWidth();
                    int height = mirrorContainer2.getHeight();
                    L.d(TAG, "startVM: dpi=" + dpi + ", width=" + width + ", height=" + height);
                    if (Config.supportCustomNaviBar()) {
                        height -= DensityUtils.dip2px(getContext(), 25f);
                    }
                    VmFlowManager.getInstance().startVM(new Size(width, height), dpi, MediaProjectService.getInstance().isDAProduct());
                }
            });
        }

        // Made clickable so taps on the full container are consumed instead of reaching views
        // below. Its background takes the theme's c_bg colour.
        if (PXCService.getInstance(getContext()).getPXCForCar().isEcTrueMirror()) {
            // 设置全屏镜像容器的背景.
            View fullContainer = findViewById(R.id.mirror_full_container);
            if (null != fullContainer) {
                fullContainer.setClickable(true);
                fullContainer.setBackgroundColor(ThemeManager.get().getTheme().color(R.color.c_bg));
            }
        }

        // 注册虚拟机切换状态的回调.
        VMBridge.getImpl().registerVmSwitchStatusCallback(vmSwitchStatusCallback);

        // Guarded because EventBus throws when the same subscriber is registered twice; onDestroy
        // unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    // 虚拟机切换状态的回调
    private final VMBridge.VmSwitchStatusCallback vmSwitchStatusCallback = new VMBridge.VmSwitchStatusCallback() {
        // Refreshes the twin-space entry on the bar when VM switching support changes. Registered
        // in the constructor and removed in onDestroy.
        @Override
        public void refreshSupportVmSwitch() {
            L.d(TAG, "refreshSupportVmSwitch:");
            navigationBar.refreshTwinSpaceVisible();
        }
    };

    static {
        ZERO = 0;
    }

    /**
     * 不同项目需要按需进行layout的布局, 需要重写该方法.
     */
    public int layoutId() {
        // 0 means no custom layout, since the constructor only uses a positive id.
        return 0;
    }

    private final OtaManager.OtaUpdateCallback otaUpdateCallback = new OtaManager.OtaUpdateCallback() {
        // Shows at most one OTA prompt, and none when a danger fragment is on top, when the top
        // layer is an OtaLayer or PersonalCenterLayer, or while a MirrorAutoPairDialog is showing.
        // Local data wins: with 2 local and 3 remote items only the transfer dialog appears. The
        // remote dialog's action adds an OtaLayer.
        @Override
        public void onOtaUpdate(List<CheckUpdateOtaUpdateData> localDataList,
                                List<CheckUpdateOtaUpdateData> remoteDataList) {
            L.d(TAG, "onOtaUpdate() localDataList: " + localDataList + " remoteDataList: " + remoteDataList);
            BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
            L.d(TAG, "checkUpdateSuccess() topFragment: " + topFragment);
            if (ActivityBridge.getImpl().isTopDangerFragment()) {
                L.d(TAG, "skip ota hint dialog because topFragment: " + topFragment);
                return;
            }
            Layer topLayer = LayerManager.get().getTop();
            L.d(TAG, "topLayer: " + topLayer);
            if (topLayer instanceof OtaLayer || topLayer instanceof PersonalCenterLayer) {
                return;
            }
            // Matched by a substring of the class's simple name, so renaming that class ends this
            // check without any compile error.
            if (topLayer != null && topLayer.getClass().getSimpleName().contains("PersonalCenterUseByLhuLayer")) {
                return;
            }
            L.d(TAG, "onOtaUpdate() mDialog: " + currentDialog);
            if (currentDialog == null || !currentDialog.isShowing() ||
                    !(currentDialog instanceof MirrorAutoPairDialog)) {
                if (localDataList != null && localDataList.size() > 0) {
                    OtaManager.get().showMirrorTransferDialog(getContext(), localDataList);
                } else if (remoteDataList != null && remoteDataList.size() > 0) {
                    OtaManager.get().showMirrorHasRemoteUpdateDialog(() -> LayerManager.get().add(new OtaLayer()));
                }
            } else {
                L.d(TAG, "skip ota hint dialog because mDialog: " + currentDialog + " isShowing");
            }
        }
    };
    private DebugManager.Callback debugCallback = new DebugManager.Callback() {

        // The view's visibility follows the flag; a layout without the debug view gives null and
        // is left alone.
        @Override
        public void onDebugTouchCoordChanged(boolean isDebugTouchCoord) {
            L.d(TAG, "onDebugTouchCoordChanged: " + isDebugTouchCoord);
            View debugFingerTouchView = findViewById(R.id.debug_finger_touch_view);
            int visibility = isDebugTouchCoord ? VISIBLE : View.GONE;
            L.d(TAG, "onDebugTouchCoordChanged: " +
                    "debugFingerTouchView.setVisibility: " + visibility + " ," + "debugFingerTouchView=" + debugFingerTouchView);
            if (debugFingerTouchView != null) {
                debugFingerTouchView.setVisibility(visibility);
            }
        }
    };

    /**
     * With no layer on top, visible() sets up the home side. Otherwise only the marquee moves from
     * the home bar to the layer bar.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        L.d(TAG, "onAttachedToWindow: ");
        // 初始状态, 检查没有图层时显示主页.
        if (LayerManager.get().getTop() == null) {
            layerHost.visible();
        } else {
            if (homeStatusBar != null) homeStatusBar.stopGoldFingerMarquee();
            if (layerStatusBar != null) layerStatusBar.startGoldFingerMarquee();
        }
        PXCForCar pxc = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        // The permission flow runs when only mirroring is supported, or when EC true mirror is on
        // but not fixed, and true mirror is not yet set. On a positive result true mirror is set,
        // and if EC true mirror still holds, the top activity's task moves to the back. The method
        // then ends normally in every case.
        if (Config.isOnlySupportMirror() || (pxc.isEcTrueMirror() && !pxc.isFixTrueMirror())) {
            if (!MediaProjectService.getInstance().isTrueMirror()) {
                DialogTips dialogTips = new DialogTips();
                dialogTips.setShowLandScape(true);
                dialogTips.setShowSafeDrive(true);
                dialogTips.setShowToMirror(true);
                dialogTips.setShowNotificationBar(true);
                dialogTips.setShowOperateOnPhone(12);
                dialogTips.setSwitchFront(false);
                PermissionCheck.checkFennoRaPermissions(dialogTips, result -> {
                    L.d(TAG, "VirtualScreenRootSplitMirror: checkFennoRaPermissions: " + result);
                    if (result) {
                        MediaProjectService.getInstance().setTrueMirror(true);
                        if (PXCService.getInstance(getContext()).getPXCForCar().isEcTrueMirror()) {
                            Activity activity = ActivityStackManager.getInstance().getTopActivity();
                            if (activity != null) {
                                activity.moveTaskToBack(true);
                            }
                        }
                    }

                });
            }
            L.w(TAG, "VirtualScreenRootSplitMirror: isOnlySupportMirror, return!");
        }
    }

    /**
     * Shares its priority order with the other wheel keys: an open talkie popup is closed first, a
     * shown dialog swallows the key, and open speech UI is dismissed. Past those, the key toggles:
     * any layers are all popped, while an empty stack opens NaviLayer during navigation and
     * AMapLayer otherwise. It always returns true.
     */
    @Override
    public boolean onCenterKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        }
        if (currentDialog != null && currentDialog.isShowing()) {
            return true;
        }
        if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
            return true;
        }
        if (layerManager.getLayerCount() > 0) {
            layerManager.popAll();
        } else {
            layerManager.add(NaviDataManager.isOnNavigation() ? new NaviLayer() : new AMapLayer());
        }
        return true;
    }

    /**
     * Only the shared checks apply; false lets the key pass on when none of them matched.
     */
    @Override
    public boolean onRightUpKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        } else if (currentDialog != null && currentDialog.isShowing()) {
            return true;
        } else if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
            return true;
        }
        return false;
    }

    /**
     * Same handling as onRightUpKey.
     */
    @Override
    public boolean onRightDownKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        } else if (currentDialog != null && currentDialog.isShowing()) {
            return true;
        } else if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
            return true;
        }
        return false;
    }

    /**
     * Unlike the other keys, open speech UI is not dismissed here: after the popup and dialog
     * checks, this key always opens the speech dialog.
     */
    @Override
    public boolean onLeftUpKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        } else if (currentDialog != null && currentDialog.isShowing()) {
            return true;
        }
        VoiceBridge.getImpl().showSpeechDialog(-1, 0, null);
        return true;
    }

    /**
     * After the shared checks, an online user requests to speak with type 2, which imCallback
     * reacts to. An offline user gets a spoken prompt to log in and join a group instead.
     */
    @Override
    public boolean onLeftDownKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        } else if (currentDialog != null && currentDialog.isShowing()) {
            return true;
        } else if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
            return true;
        }
        if (ImDispatcher.get().isSelfOnline()) {
            ImDispatcher.get().reqSpeak(2);
        } else {
            VoiceController.getController().startPlay(getContext(), 1, "请登录进群后再试");
        }
        return true;
    }

    /**
     * A showing dialog comes first: an auto-pair dialog turns back into the exit double press, and
     * any other dialog closes only if cancelable but always consumes the press. On LHU, back is
     * swallowed while reversing. Next the layer stack gets the press, and if it does not use it,
     * exit() decides.
     */
    @Override
    public boolean onCarBackPressed() {
        if (currentDialog != null && currentDialog.isShowing()) {
            if (currentDialog instanceof MirrorAutoPairDialog) {
                return exit();
            } else {
                if (currentDialog.cancelable()) {
                    currentDialog.dismiss();
                }
                return true;
            }
        }
        if (Config.isLHU()) {
            // 倒车时屏蔽返回事件.
            if (getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isLHUReversing()) {
                return true;
            }
        }
        if (!layerManager.onBackPressed()) {
            return exit();
        }
        return true;
    }

    /**
     * Two presses within 2000 ms of uptime stop the service. Example: a press at 10000 shows the
     * toast and stores 10000; a press at 11500 gives 1500 < 2000 and exits; a press at 12500 gives
     * 2500, so the toast shows again and 12500 becomes the new mark. Since the mark starts at 0, a
     * first press only toasts unless uptime is below 2 s. On LHU the second press returns false
     * and nothing is sent.
     */
    public boolean exit() {
        long currentTime = SystemClock.uptimeMillis();
        L.e(TAG, "time: " + currentTime);
        if (currentTime - lastExitPressTime < 2000) {
            L.e(TAG, "send ECP_P2C_STOP_SERVICE");
            if (Config.isLHU()) {
                return false;
            }
            PXCForCar pxc = PXCService.getInstance(getContext()).getPXCForCar();
            String huName = "";
            String huid = "";
            String remoteIp = "";
            // Client details default to empty strings. The car is refused by name and id only when
            // both are non-empty, and its address joins the MDNS exit refuse list only when known.
            ECP_C2P_CLIENT_INFO client = pxc.getClientInfo();
            if (client != null) {
                huName = client.getHUName();
                huid = client.getHUID();
                remoteIp = pxc.getRemoteHostAddress();
            }
            if (huName != null && huName.length() > 0 && huid != null && huid.length() > 0) {
                ClientVerify.refuse(MainApplication.getInstance(), huName, huid);
            }
            if (remoteIp != null && remoteIp.length() > 0) {
                MDNSClient.getInstance().add2CarExitRefuseList(remoteIp);
            }
            // Moves EC to the background before queueing the stop command, which goes out only
            // while connected.
            pxc.switchEc2Background("exit");
            pxc.addSendCmdIfConnected(new ECP_P2C_STOP_SERVICE(getContext()));
        } else {
            MToast.show(Config.isLHU() ? R.string.again_click_exit : R.string.again_click_exit_ec);
            lastExitPressTime = currentTime;
        }
        return true;
    }

    /**
     * A speech layer on top leaves the current selection as it is. Null and any layer that matches
     * no other check reset it.
     */
    private void checkNaviBarStatus(Layer topLayer) {
        L.d(TAG, "checkNaviBarStatus() topLayer: " + topLayer);
        if (topLayer instanceof MapBaseLayer || topLayer instanceof BaiduMapBaseLayer) {
            navigationBar.setNaviChecked();
        } else if (topLayer instanceof MusicBaseLayer) {
            navigationBar.setMusicChecked();
        } else if (topLayer instanceof TwinSpaceLauncherLayer) {
            navigationBar.setTwinSpaceChecked();
        } else if (!(topLayer instanceof SpeechBaseLayer)) {
            navigationBar.resetChecked();
        }
    }

    /**
     * Reverses the constructor: it unsubscribes, runs onDismiss for the show-time registrations,
     * destroys and nulls the split mirror views and both status bars, and removes every listener
     * and callback added earlier. After this, the shared singletons no longer hold this view.
     */
    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy: ");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        DebugManager.get().unregisterCallback(debugCallback);
        onDismiss();
        splitMirrorShowing = false;
        if (splitMirrorManagerView != null) {
            splitMirrorManagerView.onDestroy();
            splitMirrorManagerView = null;
        }
        if (splitMirrorDisplayView != null) {
            splitMirrorDisplayView.onDestroy();
            splitMirrorDisplayView = null;
        }
        if (homeStatusBar != null) {
            homeStatusBar.onDestroy();
            homeStatusBar = null;
        }
        if (layerStatusBar != null) {
            layerStatusBar.onDestroy();
            layerStatusBar = null;
        }
        if (pageContainer != null) {
            pageContainer.setOnPalaceGridClickListener(null);
            pageContainer.onDestroy();
            if (pageContainer instanceof PalaceGridContainerManager) {
                ((PalaceGridContainerManager) pageContainer).unRegisterLauncherChangeListener();
            }
        }
        OpenMirrorAppBridge.getImpl().setAppStatusCallback(null);
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(installPackageAction);
        VmMirrorAppHelper.getInstance().removeAppInstallCallback(appInstallCallback);
        WallpaperManager.get().removeWallpaperChangedCallback(this);
        SplitScreenStatusBarManager.get().removeHomeDisplayCallback(homeStatusBarCallback);
        SplitScreenStatusBarManager.get().removeLayerDisplayCallback(layerStatusBarCallback);
        OtaManager.get().unRegisterOtaUpdateCallback(otaUpdateCallback);
        globalLayerManager.releaseCarImpl();
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
        }
        if (dialogContainer != null) {
            dialogContainer.setEventListener(null);
            dialogContainer = null;
        }
        DialogFactory.destroyByCar();
        EngineManager.destroyByCar();
        // The voice presenter is torn down if it is alive or still has references.
        if (VoicePresenter.getPresenter().isAlive() || VoicePresenter.getPresenter().getReferenceCount() > 0) {
            VoicePresenter.getPresenter().destroy(true);
        }
        VMBridge.getImpl().unregisterVmSwitchStatusCallback(vmSwitchStatusCallback);
    }

    /**
     * Handled exactly like a tap on the bar's home entry.
     */
    @Override
    public void onCarHomePressed() {
        navigationActionListener.onHomeClick();
    }

    private final SplitScreenNavigationBar.OnActionListener navigationActionListener = new SplitScreenNavigationBar.OnActionListener() {
        @Override
        public void onHomeClick() {
            SplitMirrorManager.getInstance().stopMirror(false);
            if (layerManager.getLayerCount() > 0) {
                layerManager.popAll();
            }
        }

        // Without split mirror support, every click opens the mirror. With support, type 10 pops a
        // PhoneMirrorAppManagerLayer on top and stops mirroring without opening anything. Type 11
        // pops all layers when the top is a VM, settings, web view or driving cover layer, then
        // opens. Any other type does nothing.
        @Override
        public void onMirrorClick(int mirrorType) {
            L.d(TAG, "onMirrorClick");
            if (SplitMirrorManager.getInstance().supportSplitMirror()) {
                switch (mirrorType) {
                    case 10:
                        if (layerManager.getTop() instanceof PhoneMirrorAppManagerLayer) {
                            layerManager.popAll();
                        }
                        SplitMirrorManager.getInstance().stopMirror(true);
                        return;
                    case 11:
                        Layer top = layerManager.getTop();
                        if (top instanceof VmBaseLayer || top instanceof SettingBaseLayer
                                || top instanceof NormalWebviewLayer || top instanceof DrivingCoverLayer) {
                            layerManager.popAll();
                        }
                        break;
                    default:
                        return;
                }
            }
            OpenMirrorAppBridge.getImpl().openMirror(getContext());
        }

        @Override
        public void onNaviClick() {
            MirrorNaviCard.performTopClick();
        }

        // An installed app first pops the driving cover and then opens through the bridge;
        // otherwise a failure toast shows.
        @Override
        public void onMirrorAppClick(String packageName) {
            if (WechatUtil.isAppInstalled(packageName)) {
                DrivingCoverLayer.popClick();
                OpenMirrorAppBridge.getImpl().openMirrorApp(getContext(), packageName);
            } else {
                MToast.show(getContext(), R.string.open_app_failure_please_check);
            }
        }

        // Uses the same numbers onLayerAdd sets. Browse (17) and settings (15) do nothing when
        // their layer is already on top; 15 also stops the split mirror after opening the personal
        // center. Unknown types do nothing.
        @Override
        public void onLocalTypeClick(int localType) {
            Layer topLayer = layerManager.getTop();
            switch (localType) {
                case 11:
                    MirrorQQMusicCard.topClick(getContext());
                    break;
                case 12:
                    MirrorXmlyMusicCard.topClick();
                    break;
                case 10:
                    MirrorNativeMusicCard.topClick();
                    break;
                case 13:
                    MirrorRadioCard.topClick();
                    break;
                case 14:
                    MirrorWeatherCard.performTopClick(false);
                    break;
                case 17:
                    if (topLayer instanceof BrowseLayer) {
                        // 如果当前处于网络页面, 则不跳转.
                        return;
                    }
                    // replaceAll swaps the whole stack for the browse layer.
                    layerManager.replaceAll(new BrowseLayer());
                    break;
                case 15:
                    if (topLayer instanceof SettingBaseLayer) {
                        // 已经处于设置页面, 不跳转.
                        return;
                    }
                    MirrorPersonalCenterCard.performTopClick(false);
                    SplitMirrorManager.getInstance().stopMirror(false);
                    break;
                case 16:
                    MirrorPhoneCard.topClick(getContext());
                    break;
                default:

            }
        }

        @Override
        public void onSpeechClick(int code) {
            // The code from the bar is ignored; the dialog opens with the same arguments as page 3
            // in executePage.
            VoiceBridge.getImpl().showSpeechDialog(-1, 2, null);
        }

        @Override
        public void onTwinSpaceClick() {
            TwinSpaceLauncherLayer.topClick(false);
        }

        @Override
        public void onTwinSpaceAppClick(String packageName) {
            // Needs the ROM installed and a non-empty installed path for the package; then
            // mirroring stops and the VM card opens that app. An empty path shows a failure toast,
            // and a missing ROM falls back to the twin-space launcher.
            if (VmFlowManager.getInstance().isRomInstalled()) {
                String path = VMBridge.getImpl().getInstalledAppPath(packageName);
                if (path != null && path.length() > 0) {
                    SplitMirrorManager.getInstance().stopMirror();
                    MirrorVMCard.setToClickApp(packageName);
                    MirrorVMCard.topClick();
                } else {
                    MToast.show(getContext(), R.string.open_app_failure_please_check);
                }
            } else {
                TwinSpaceLauncherLayer.topClick(false);
            }
        }

        @Override
        public void onSwitchPageClick() {
            // The page switches first, then the split mirror stops.
            pageContainer.switchPage();
            SplitMirrorManager.getInstance().stopMirror(false);
        }
    };

    @Override
    public boolean disableAnim() {
        // Follows layerStatusBarCallback: true while the layer status bar is displayed.
        return animDisabled;
    }

    @Override
    public MirrorDialog getCurrentDialog() {
        // Null while no dialog is shown.
        return currentDialog;
    }

    /**
     * 执行车机下发的页面动作:
     * -101 手机端操作提示.
     * 1 导航图层.
     * 2 音乐图层.
     * 3 语音图层.
     * 4 对讲图层.
     * 5 回家.
     * 6 回公司.
     * 7 回到首页.
     * 8 ..9 附近搜索.
     * 100 / -100 虚拟机界面.
     * 其余动作见 executePage.
     *
     * @param page 动作.
     * @param realPage 真实页面, 没有时为 -1.
     */
    @Override
    public void onExecuteAppPage(int page, int realPage) {
        // On the first danger-permission request, any page is turned into -101 after a TTS prompt,
        // so the phone operation hint comes first. If a MirrorOperateOnPhone with page 6 is
        // already on top, a -101 request stops here. Example: a first request for page 2 becomes
        // -101, and with that layer already on top nothing more happens.
        boolean signFirstRequest = DangerPermissionCheckHelper.isFirstRequest();
        Layer alreadyTopLayer = LayerManager.get().getTop();
        L.d(TAG, String.format("onExecuteAppPage() page:%s isFirst:%s isScreenLock:%s top:%s", page, signFirstRequest, ScreenBrightnessUtils.isScreenIsLocked(), alreadyTopLayer));
        boolean isAlreadyDanger = alreadyTopLayer instanceof MirrorOperateOnPhone
                && ((MirrorOperateOnPhone) alreadyTopLayer).getPage() == 6;
        if (page != -101 && signFirstRequest) {
            DangerPermissionCheckHelper.showTTSForPermission(String.format(" page type = %s", -101));
            page = -101;
        }
        if (isAlreadyDanger && page == -101) {
            L.d(TAG, "already show Danger");
            return;
        }
        // Captured before the hop to the main thread; it is used both to bring the app forward and
        // as the context given to executePage.
        Activity topActivity = ActivityStackManager.getInstance().getLastRemainActivity();
        final int finalPage = page;
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // The activity is brought forward first only when the page is -101, or 3 without car
            // mic support, the app has not started, and the top activity is a BaseActivity. In
            // that case the page runs once the activity has resumed; otherwise it runs at once on
            // the main thread.
            if (((finalPage == 3 && !PXCService.getInstance(getContext()).getPXCForCar().isSupportMic())
                    || finalPage == -101)
                    && !ActivityStackManager.getInstance().isAppStarted() && topActivity instanceof BaseActivity) {
                CheckFrontAppUtils.moveToFront(topActivity);
                ((BaseActivity) topActivity).runOnceOnResumeFinished(() -> {
                    // On later requests, fragments are cleared and the cover is added before the
                    // page runs; the first request skips this.
                    if (!signFirstRequest) {
                        // 非首次请求时, 清空 Fragment 并加入 Cover.
                        ActivityBridge.getImpl().popAllFragment();
                        BaseCoverLayout baseCoverLayout = ((BaseActivity) topActivity).getCoverRoot();
                        if (baseCoverLayout != null) {
                            baseCoverLayout.addToCover();
                        }
                    }
                    executePage(finalPage, realPage, topActivity);
                });
            } else {
                executePage(finalPage, realPage, topActivity);
            }
        });
    }

    @Override
    public void onExecuteSlaverPage(int page) {
        // Slave pages carry no real page, so -1 is passed. The call is posted to the main thread,
        // and onExecuteAppPage posts its own work again.
        CBThreadPoolExecutor.runOnMainThread(() -> onExecuteAppPage(page, -1));
    }

    private void executePage(int page, int realPage, Context context) {
        // context is used only to reach PXCService; layers and cards use this view's own context.
        // Unknown pages do nothing, and after the switch pages 100 and -100 also show the VM
        // background layer, even when opening was skipped.
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        switch (page) {
            case -101: {
                // show_page 6 is the value the isAlreadyDanger check in onExecuteAppPage compares
                // with. replaceAll drops every other layer first.
                Bundle bundle = new Bundle();
                bundle.putInt("show_page", 6);
                bundle.putInt("from_which", 2);
                bundle.putInt("later_add_page", -999);
                layerManager.replaceAll(new MirrorOperateOnPhone(), bundle);
                break;
            }
            case -100:
                // Opens the VM card at realPage unless a VirtualMachineLayer is already on top;
                // mirroring stops first.
                if (LayerManager.get().getTop() instanceof VirtualMachineLayer) {
                    L.e(TAG, "skip open when VirtualMachineLayer already open");
                } else {
                    SplitMirrorManager.getInstance().stopMirror(false);
                    MirrorVMCard.topClick(realPage);
                }
                break;
            case 100:
                // Three outcomes, in order: skip when any VmBaseLayer is on top; show the ADB
                // guide when it is still needed; then either open the twin-space launcher when a
                // virtual launcher is supported, or stop mirroring and open the VM card.
                if (LayerManager.get().getTop() instanceof VmBaseLayer) {
                    // 已经处于虚拟机相关界面时, 不重复打开.
                    L.e(TAG, "skip open when already open");
                } else if (AdbGuideManager.getInstance().getNeedShowAdbGuide()) {
                    LayerManager.get().replaceAll(new AdbGuideLayer());
                } else {
                    if (Config.supportVirtualLauncher()) {
                        TwinSpaceLauncherLayer.topClick(false);
                    } else {
                        SplitMirrorManager.getInstance().stopMirror(false);
                        MirrorVMCard.topClick(realPage);
                    }
                }
                break;
            case 1:
                MirrorNaviCard.performTopClick();
                break;
            case 2: {
                // Opens music by the last played type from preferences. An empty type opens
                // LocalMusicFragmentLayer. qplay with the app missing or disconnected opens
                // QQMusicFragmentLayer. Anything else shows MusicPlayingLayer at position -1 and
                // may resume playback, which needs a MusicPlaying and canPlay: no danger fragment
                // on top, and either no Bluetooth cover or a first request.
                String playedType = SpMusicUtil.getString(getContext(), "SP_MUSIC_PLAYED_TYPE", "");
                QQMusicController qqMusicController = QQMusicController.getInstance(getContext());
                if (TextUtils.isEmpty(playedType)) {
                    layerManager.replaceAll(new LocalMusicFragmentLayer());
                    break;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("position", -1);
                if (TextUtils.equals("qplay", playedType)
                        && (!QQMusicController.isAppInstalled() || !qqMusicController.isConnected())) {
                    layerManager.replaceAll(new QQMusicFragmentLayer());
                    break;
                }
                layerManager.replaceAll(new MusicPlayingLayer(), bundle);
                boolean notDangerTop = !ActivityBridge.getImpl().isTopDangerFragment();
                boolean canPlay = (!BluetoothAutoLinkHelper.getInstance().isShowBluetoothCover()
                        || DangerPermissionCheckHelper.isFirstRequest()) && notDangerTop;
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null && canPlay) {
                    // Types other than local need a network or show a toast; qplay resumes through
                    // the controller, and every other type through MusicPlaying.
                    if (!TextUtils.equals(playedType, "local")) {
                        if (!NetUtils.isOpenNetWork(getContext())) {
                            MToast.show(R.string.stander_network_avoid);
                            break;
                        }
                        if (TextUtils.equals(playedType, "qplay")) {
                            qqMusicController.playOrResume("ECP_EVENT");
                            break;
                        }
                    }
                    musicPlaying.getAudioInfoList();
                    musicPlaying.playResume("ECP_EVENT");
                }
                break;
            }
            case 3:
                VoiceBridge.getImpl().showSpeechDialog(-1, 2, null);
                break;
            case 4:
                // The talkie card opens only while talkie is enabled; otherwise the request is
                // just logged.
                if (ImDispatcher.get().isTalkieEnabled()) {
                    MirrorTalkieCard.performTopClick(getContext());
                } else {
                    L.e(TAG, "talkie is disable");
                }
                break;
            case 5:
                MirrorNaviCard.checkPlan(getContext(), 0);
                break;
            case 6:
                MirrorNaviCard.checkPlan(getContext(), 1);
                break;
            case 7:
                // Home: stop mirroring, clear the stack, then switch EC to the front on the car
                // side.
                SplitMirrorManager.getInstance().stopMirror(false);
                layerManager.popAll();
                pxcForCar.switchEc2Front("executePage SlaverPage.PAGE_HOME");
                break;
            case 8:
            case 9:
                // 8 and 9 are handed to searchNearby unchanged.
                MirrorNaviCard.searchNearby(getContext(), page);
                break;
            case 11:
                MirrorXmlyMusicCard.topClick();
                break;
            case 12:
                MirrorQQMusicCard.topClick(getContext());
                break;
            case 13:
                MirrorRadioCard.topClick();
                break;
            case 14:
                MirrorNativeMusicCard.topClick();
                break;
            case 16:
                MirrorPersonalCenterCard.performTopClick();
                SplitMirrorManager.getInstance().stopMirror(false);
                break;
            case 17:
                MirrorManageAppCard.topClick();
                break;
            case 18:
                LayerManager.get().add(new OtaLayer());
                break;
            case 103:
                MirrorPhoneCard.topClick(getContext());
                break;
            case 104: {
                // Shows the current player at position -1, tagged with xmly_card_type radio for
                // radio. It skips when a MusicPlayingLayer for the same source is already the top
                // apart from speech. Nothing happens without a MusicPlaying.
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    String currentMusicType = musicPlaying.getCurrentMusicType();
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", -1);
                    if ("radio".equals(currentMusicType)) {
                        bundle.putString("xmly_card_type", "radio");
                    }
                    Layer topExcludeSpeech = LayerManager.get().getTopExcludeSpeech();
                    if (topExcludeSpeech instanceof MusicPlayingLayer
                            && currentMusicType.equals(((MusicPlayingLayer) topExcludeSpeech).getmPlaySource())) {
                        L.d(TAG, "MusicPlayingLayer is Same with now");
                        break;
                    }
                    layerManager.replaceAll(new MusicPlayingLayer(), bundle);
                }
                break;
            }
            case 105:
            case 106:
            case 107:
                // All three phone pages share openPhoneLayer, which gets the page code as its page
                // type.
                openPhoneLayer(page);
                break;
            case 108:
                // 108 and 110 both request authorization; only 110 passes auto = true, so a
                // failure shows the hint dialog only for 108.
                requestQQMusicAuth(false);
                break;
            case 109:
                // While connecting, a QQMusicListLayer at the top of the top layer's inner stack
                // is closed: the inner stack pops when it holds more than one layer, otherwise the
                // outer layer pops. Playback pauses in every case.
                if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting()
                        && LayerManager.get().getTop() != null
                        && LayerManager.get().getTop().getFragmentLayerManager().getTop() instanceof QQMusicListLayer) {
                    if (LayerManager.get().getTop().getFragmentLayerManager().getLayerCount() > 1) {
                        LayerManager.get().getTop().getFragmentLayerManager().pop();
                    } else {
                        LayerManager.get().pop();
                    }
                }
                QQMusicApi.getInstance(getContext()).pause("ASR");
                break;
            case 110:
                requestQQMusicAuth(true);
                break;
            case 111: {
                // Unlike 104, this pushes MusicPlayingLayer on top of the stack instead of
                // replacing it.
                Bundle bundle = new Bundle();
                bundle.putInt("position", -1);
                LayerManager.get().add(new MusicPlayingLayer(), bundle);
                break;
            }
            case 112:
                // Closes the playing layer only if it is the top apart from speech layers.
                if (LayerManager.get().getTopExcludeSpeech() instanceof MusicPlayingLayer) {
                    LayerManager.get().pop();
                }
                break;
            case 113: {
                // With an Xmly layer on top, the subscribe page is pushed inside it unless it is
                // already there. Otherwise the stack is replaced by an Xmly layer opened on the
                // subscribe page.
                L.e(TAG, "openXmlySubscribeLayer() ");
                Bundle bundle = new Bundle();
                bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_SUBSCRIBE);
                if (LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer) {
                    XmlyMusicFragmentLayer xmlyLayer = (XmlyMusicFragmentLayer) LayerManager.get().getTopExcludeSpeech();
                    if (!(xmlyLayer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlySubscribeLayer)) {
                        xmlyLayer.getFragmentLayerManager().add(new XmlySubscribeLayer());
                    }
                    break;
                }
                LayerManager.get().replaceAll(new XmlyMusicFragmentLayer(), bundle);
                break;
            }
            case 114: {
                // Same pattern as 113, with the favour page and XmlyCollectionLayer.
                L.e(TAG, "openXmlyFavorLayer() ");
                Bundle bundle = new Bundle();
                bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_FAVOR);
                if (LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer) {
                    XmlyMusicFragmentLayer xmlyLayer = (XmlyMusicFragmentLayer) LayerManager.get().getTopExcludeSpeech();
                    if (!(xmlyLayer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlyCollectionLayer)) {
                        xmlyLayer.getFragmentLayerManager().add(new XmlyCollectionLayer());
                    }
                    break;
                }
                LayerManager.get().replaceAll(new XmlyMusicFragmentLayer(), bundle);
                break;
            }
            case 115: {
                // Pauses first, then, like 109, closes a subscribe or album list page at the top
                // of the inner stack: one inner pop when it holds more than one layer, else the
                // outer layer pops.
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    musicPlaying.playPause("ECP_EVENT");
                }
                if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting()
                        && LayerManager.get().getTop() != null
                        && (LayerManager.get().getTop().getFragmentLayerManager().getTop() instanceof XmlySubscribeLayer
                        || LayerManager.get().getTop().getFragmentLayerManager().getTop() instanceof XmlyAlbumListLayer)) {
                    if (LayerManager.get().getTop().getFragmentLayerManager().getLayerCount() > 1) {
                        LayerManager.get().getTop().getFragmentLayerManager().pop();
                        break;
                    }
                    LayerManager.get().pop();
                }
                break;
            }
            case 116: {
                L.e(TAG, "playXmlySubscribe ");
                // isXmlyTop is read before the request starts. On success the subscribe page
                // replaces the inner top, or a new Xmly layer opens on it. onError does nothing,
                // so a failed fetch leaves the layers as they were.
                boolean isXmlyTop = LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer;
                MusicSource.get().getSubscribe(0L).subscribe(new SingleObserver<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Object result) {
                        if (isXmlyTop) {
                            LayerManager.get().getTopExcludeSpeech().getFragmentLayerManager().replace(new XmlySubscribeLayer());
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_SUBSCRIBE);
                            LayerManager.get().replaceAll(new XmlyMusicFragmentLayer(), bundle);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
                break;
            }
            case 117:
                // 117 opens daily listen without playing; 119 also starts playback.
                playDailyListen(false);
                break;
            case 118: {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                // Pause or play is a no-op when no MusicPlaying exists.
                if (musicPlaying != null) {
                    musicPlaying.playPause("ECP_EVENT");
                }
                break;
            }
            case 119:
                playDailyListen(true);
                break;
            case 121:
                // 121 and 122 pass destination types 0 and 1 to openNaviSearch.
                openNaviSearch(getContext(), 0);
                break;
            case 122:
                openNaviSearch(getContext(), 1);
                break;
            case 123:
                // Added only when a QQMusicFragmentLayer is not already on top.
                if (!(LayerManager.get().getTop() instanceof QQMusicFragmentLayer)) {
                    LayerManager.get().add(new QQMusicFragmentLayer());
                }
                break;
            case 124:
                MirrorGameCenterCard.performTopClick();
                break;
            case 125:
                MirrorWeatherCard.performTopClick();
                break;
            default:

        }
        if (page == -100 || page == 100) {
            MirrorVMCard.showVmBackGroundLayer();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // On a finger down, a running voice session is closed and the touch consumed, so children
        // never see that gesture. The session is kept when speech UI is open in EngineManager,
        // when the map's POI selection driver is on top, during multi-select, or when the source
        // is ROUTE, WEIXIN or WEIXIN_REPLY. Other actions and kept sessions go to default
        // handling.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            VoicePresenter mVoicePresenter = VoicePresenter.getPresenter();
            Layer topLayer = LayerManager.get().getTop();
            if (EngineManager.getTop() != null) {
                return super.onInterceptTouchEvent(ev);
            }
            SpeechSource speechSource = mVoicePresenter.getSpeechSource();
            boolean isNaviTop = topLayer instanceof AMapLayer &&
                    ((AMapLayer) topLayer).getTopDriver() instanceof MirrorPoiSelectDriver;
            boolean isMultiSelectTop = mVoicePresenter.isMultiSelect();
            boolean needDestroyVoice = mVoicePresenter.isAlive() && !isNaviTop && !isMultiSelectTop
                    && speechSource != SpeechSource.ROUTE && speechSource != SpeechSource.WEIXIN && speechSource != SpeechSource.WEIXIN_REPLY;
            if (needDestroyVoice) {
                VoiceStateProxy.get().destroyVoice();
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onShow() {
        // Resumes the top layer's attach state and the display view, and registers imCallback,
        // which onDismiss removes. The launch action is consumed once: a wheel launch replays the
        // left up or down key, then the action resets to DEFAULT so the next show does not repeat
        // it.
        super.onShow();
        L.d(TAG, "onShow: ");
        Layer topLayer = layerManager.getTop();
        if (topLayer instanceof BaseLayer) {
            ((BaseLayer) topLayer).onResumeAttach();
        }
        if (splitMirrorDisplayView != null) {
            splitMirrorDisplayView.onShow();
        }
        ImDispatcher.get().registeImCallback(imCallback);
        if (TextUtils.equals(MirrorBasePresentation.LAUNCH_ACTION, "WRC_LEFT_UP")) {
            onLeftUpKey(-95);
        } else if (TextUtils.equals(MirrorBasePresentation.LAUNCH_ACTION, "WRC_LEFT_DOWN")) {
            onLeftDownKey(-95);
        }
        MirrorBasePresentation.LAUNCH_ACTION = "DEFAULT";
        // Any talkie popup left over from before is closed.
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
        }
        if (homeStatusBar != null) {
            homeStatusBar.onResume();
        }
        // The overlay position is rechecked only while split mirroring is active.
        if (SplitMirrorManager.getInstance().supportSplitMirror()
                && splitMirrorDisplayView != null &&
                SplitMirrorManager.getInstance().onMirroring()) {
            // 正在分屏镜像时, 检查并设置镜像覆盖层的位置.
            splitMirrorDisplayView.checkSetMirrorOverlayPosition();
        }
    }

    @Override
    public void onDismiss() {
        // Counterpart of onShow: it dismisses the display view, clears the dialog interceptor set
        // by the constructor, and unregisters imCallback.
        super.onDismiss();
        L.d(TAG, "onDismiss: ");
        if (splitMirrorDisplayView != null) {
            splitMirrorDisplayView.onDismiss();
        }
        EngineManager.getInstance().setDialogInterceptor(null);
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }

    private final SafeImCallback imCallback = new SafeImCallback() {
        // Only requests of type 2 are handled, the type onLeftDownKey sends.
        @Override
        public void onPreReqSpeak(int type, int way) {
            if (type == 2) {
                MirrorTalkiePopup.showRequesting();
            }
        }

        @Override
        public void onReqSpeakResp(IResult result, int seconds, boolean success,
                                   String roomId, String speaker, int excutionId, int type, int userId) {
            // errCode -52 shows the muted message and still shows the error popup. -34 shows the
            // permission toast and returns without the popup. Any other failure shows only the
            // popup.
            if (type == 2) {
                if (result.isOk()) {
                    MirrorTalkiePopup.showCountdown(roomId, speaker, seconds);
                } else {
                    if (result.errCode == -52) {
                        MToast.show("你已被禁言");
                    } else if (result.errCode == -34) {
                        MToast.show(R.string.no_has_speak_permission);
                        return;
                    }
                    MirrorTalkiePopup.showRequestError(roomId, speaker);
                }
            }
        }

        // Every break closes the popup through onPreStopSpeak; reason 2 also shows a toast.
        @Override
        public void onBreakSpeakingNtf(int reason, String roomId, String userId) {
            onPreStopSpeak();
            if (reason == 2) {
                MToast.show(R.string.on_break_speaking);
            }
        }

        @Override
        public void onPreStopSpeak() {
            if (MirrorTalkiePopup.isTalkingPopupShowing()) MirrorTalkiePopup.destroy();
        }
    };

    @Override
    public void onThemeChanged(Theme newTheme) {
        // The wallpaper is resolved again because its drawable comes from the theme. Bars and
        // manager then restyle, and any already destroyed are skipped.
        L.d(TAG, "onThemeChanged: " + newTheme);
        refreshWallpaper();
        navigationBar.onThemeChanged(newTheme);
        if (homeStatusBar != null) {
            homeStatusBar.onThemeChanged(newTheme);
        }
        if (layerStatusBar != null) {
            layerStatusBar.onThemeChanged(newTheme);
        }
        if (splitMirrorManagerView != null) {
            splitMirrorManagerView.onThemeChanged(newTheme);
        }
    }

    @Override
    public void onWallpaperChanged(Wallpaper wallpaper) {
        // Shares refreshWallpaper with theme changes.
        L.d(TAG, "onWallpaperChanged: " + wallpaper);
        refreshWallpaper();
    }

    private final StatusBarDisplayCallback homeStatusBarCallback = new StatusBarDisplayCallback() {
        // Shows or hides the home status bar and updates the page container margins to match.
        @Override
        public void onStatusBarDisplay(boolean display) {
            homeStatusBar.setVisibility(display ? VISIBLE : View.GONE);
            pageContainer.refreshContainerMargin(display);
        }
    };
    private final StatusBarDisplayCallback layerStatusBarCallback = new StatusBarDisplayCallback() {
        // Also sets animDisabled, which disableAnim() returns.
        @Override
        public void onStatusBarDisplay(boolean display) {
            animDisabled = display;
            layerStatusBar.setVisibility(display ? VISIBLE : View.GONE);
        }
    };

    /**
     * Picks the horizontal or vertical image by mirror orientation and resolves it through the
     * current theme. A missing drawable is logged, and the old wallpaper stays. The YQHQ02 channel
     * stretches the image with FIT_XY; other channels keep the view's own scale type.
     */
    private void refreshWallpaper() {
        Wallpaper wallpaper = WallpaperManager.get().getCurrentWallpaper();
        Theme theme = ThemeManager.get().getTheme();
        Drawable drawable = theme.drawable(getContext(), OrientationManager.get().isMirrorLand() ?
                wallpaper.getHorizontal() : wallpaper.getVertical());
        if (drawable == null) {
            L.ps(TAG, "wallpaper not found " + wallpaper);
            return;
        }
        if (ChannelUtil.isYQHQ02Channel()) {
            wallpaperView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        wallpaperView.setImageDrawable(drawable);
    }

    @Override
    public int getPageIndex() {
        // -100 is returned when there is no page container.
        if (pageContainer != null) return pageContainer.getPageIndex();
        return -100;
    }

    @Override
    public int getPageSize() {
        if (pageContainer != null) return pageContainer.getPageSize();
        return -100;
    }

    private void openNaviSearch(final Context context, final int type) {
        // Does nothing while navigation is disabled or already running. A saved destination of
        // this type starts routing; without one, an AMapLayer replaces the stack with Type 7 and
        // the search type.
        if (!NaviBridge.getImpl().enableNavi()) {
            return;
        }

        if (NaviDataManager.isOnNavigation()) {
            return;
        }
        final Destination destination = UserDestinationsDao.get().queryItem(context, type);
        if (destination == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 7);
            bundle.putInt("search_type", type);
            LayerManager.get().replaceAll(new AMapLayer(), bundle);
        } else {
            navigateToDestination(destination);
        }
    }

    private void navigateToDestination(Destination destination) {
        // The lambda cast to Runnable runs at once, so the route is built synchronously. It stops
        // with a toast when there is no current location, or when
        // MapUtil.calculateTowPointDistance gives 200 or less: for example, 150 shows the nearby
        // toast, while 350 opens the route. Otherwise an AMapLayer replaces the stack with Type 6
        // and the start and end points. A destination without a location does nothing.
        if (NaviDataManager.isOnNavigation()) {
            return;
        }
        final NaviLatLng end = destination.getLocation();
        if (end != null) {
            ((Runnable) () -> {
                LocationInfo mLocationInfo = LocationProviderProxy.get().getCurrentLocation();
                if (mLocationInfo == null) {
                    MToast.show(net.fennora.sytaren.navi.R.string.current_location_has_failure);
                    return;
                }
                LatLng point = mLocationInfo.point;
                float distance = MapUtil.calculateTowPointDistance(point.latitude, point.longitude, end.getLatitude(), end.getLongitude());
                if (distance <= 200f) {
                    MToast.show(net.fennora.sytaren.navi.R.string.destination_is_nearby);
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("Type", 6);
                bundle.putParcelable("ROUTE_START", mLocationInfo.naviPoint);
                bundle.putParcelable("ROUTE_END", end);
                LayerManager.get().replaceAll(new AMapLayer(), bundle);

            }).run();
        }
    }

    private void openPhoneLayer(int type) {
        // Reuses a MirrorPhoneLayer already on top by changing its page type; otherwise a new one
        // replaces the stack. In both cases the open Bluetooth phone command goes to the car if
        // connected.
        L.e(TAG, "openLayer  type === " + type);
        Layer topLayer = LayerManager.get().getTop();
        if (topLayer instanceof MirrorPhoneLayer) {
            ((MirrorPhoneLayer) topLayer).setPageType(type);
        } else {
            MirrorPhoneLayer layer = new MirrorPhoneLayer();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_PAGE_TYPE", type);
            LayerManager.get().replaceAll(layer, bundle);
        }
        PXCForCar pxc = PXCService.getInstance(getContext()).getPXCForCar();
        pxc.addSendCmdIfConnected(new ECP_P2C_OPEN_BLUETOOTH_PHONE(MainApplication.getInstance()));
    }

    private void requestQQMusicAuth(boolean auto) {
        // Authorization needs the service. When it is not connected, the service is bound and the
        // request waits for onConnect; the other connection events are ignored, so a failed bind
        // makes no request. Each call made while unconnected adds another listener.
        if (!QQMusicApi.getInstance(MainApplication.getInstance()).isServiceConnected()) {
            QQMusicApi.getInstance(MainApplication.getInstance()).bindService();
            QQMusicApi.getInstance(MainApplication.getInstance()).addConnectListener(new QQMusicApi.OnConnectListener() {
                @Override
                public void onConnectFailed() {

                }

                @Override
                public void onConnecting() {

                }

                @Override
                public void onConnect() {
                    QQMusicAuth.request(success -> onQQMusicAuthResult(success, auto), 0);
                }

                @Override
                public void onDisconnect() {

                }
            });
        } else {
            QQMusicAuth.request(success -> onQQMusicAuthResult(success, auto), 0);
        }
    }

    /**
     * A failed authorization that the driver asked for (not the automatic one on connect) shows the
     * QQ Music authorization hint on the car screen, as the other car roots do.
     */
    private void onQQMusicAuthResult(boolean success, boolean auto) {
        L.d(TAG, "QQ music auth: success=" + success + ", auto=" + auto);
        if (success || auto) return;
        // The sure button closes the dialog by its own id.
        DialogFactory.showQQAuthTipDialogByCar(getContext(), getContext().getResources().getString(R.string.qq_auth),
                getContext().getResources().getString(R.string.dialog_tip_btn_sure),
                dialog -> DialogFactory.dismiss(dialog.getDialogId()));
    }


    private void playFolder(Data.FolderInfo mFolderInfo) {
        // Fetches the folder's songs, parses the returned JSON text into a list of Data.Song with
        // a Gson TypeToken, and starts playback from index 0.
        QQMusicApi.getInstance(MainApplication.getInstance()).getUserList(mFolderInfo, 0, (code, msg) -> {
            List<Data.Song> songList = (List<Data.Song>) GsonUtils.fromJson(msg, new TypeToken<List<Data.Song>>() {
            }.getType());
            QQMusicApi.getInstance(MainApplication.getInstance()).playSongAtIndex("ASR", songList, 0, null, 0);
        }, 2);
    }

    /**
     * EventBus delivers this on the main thread between the constructor's register and onDestroy's
     * unregister. Driving shows the driving cover only when DrivingHelper allows it; stop calls
     * onFinishAndStartLauncher(false).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCover event) {
        if (TextUtils.equals(event.getEvent(), "event_car_info_driving")) {
            L.d(TAG, "收到消息: 行车状态");
            if (DrivingHelper.getInstance().isShowTwinSpaceDriving(null)) {
                DrivingCoverLayer.topClick();
            }
        } else if (TextUtils.equals(event.getEvent(), "event_car_info_stop")) {
            L.d(TAG, "收到消息: 停车状态 ");
            DrivingCoverLayer.onFinishAndStartLauncher(false);
        }
    }


    private void playDailyListen(boolean isPlay) {
        // Without a network, the error is spoken and nothing loads. On success with isPlay, the
        // list plays from index 0 as xmly, at once or, while a voice session is alive, after that
        // session is destroyed. If original playback is on and the type is changing to xmly,
        // original playback is ended first. The daily listen page then shows, inside an Xmly layer
        // on top or in a new one. Errors do nothing.
        if (!NetUtils.isOpenNetWork(getContext())) {
            TTSPresenter.getPresenter(getContext()).naviSpeak(getContext().getResources().getString(R.string.mirror_net_exception));
            return;
        }
        MusicSource.get().getDailyListen().subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfos) {
                if (isPlay) {
                    Runnable run = () -> {
                        L.d(TAG, "play music news");
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        if (musicPlaying != null) {
                            musicPlaying.checkAndSetMusicType("xmly");
                            musicPlaying.setAudioInfoList(audioInfos, 0);
                            musicPlaying.play(0, "ASR");
                        }
                    };
                    L.d(TAG, "voice is alive = " + VoicePresenter.getPresenter().isAlive());
                    if (VoicePresenter.getPresenter().isAlive()) {
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        boolean isChanged = musicPlaying != null ? !"xmly".equals(musicPlaying.getCurrentMusicType()) : false;
                        if (MusicPlayerStatusManager.isOriginalPlaying() && isChanged) {
                            // 如果为后台播放, 且将要转到喜马拉雅, 发送Origin结束.
                            MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
                        }
                        VoicePresenter.getPresenter().addOnDestroy(run);
                    } else {
                        run.run();
                    }
                }
                if (LayerManager.get().getTop() instanceof XmlyMusicFragmentLayer) {
                    LayerManager.get().getTop().getFragmentLayerManager().replace(new XmlyDailyListenLayer());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_DAILY_LISTEN);
                    LayerManager.get().replaceAll(new XmlyMusicFragmentLayer(), bundle);
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    @Override
    public void onPlayImStart(String userId) {
        // Fans out to the page container and to every layer in the stack that implements
        // OnImPlayingListener; pause and end below do the same.
        OnImPlayingListener listener;
        if ((listener = pageContainer) != null) {
            listener.onPlayImStart(userId);
        }
        List<Layer> layerList = layerManager.getAllLayer();
        if (null != layerList) {
            for (Layer l : layerList) {
                if (l instanceof OnImPlayingListener) {
                    ((OnImPlayingListener) l).onPlayImStart(userId);
                }
            }
        }
    }

    @Override
    public void onPlayImPause() {
        OnImPlayingListener listener;
        if ((listener = pageContainer) != null) {
            listener.onPlayImPause();
        }
        List<Layer> layerList = layerManager.getAllLayer();
        if (null != layerList) {
            for (Layer l : layerList) {
                if (l instanceof OnImPlayingListener) {
                    ((OnImPlayingListener) l).onPlayImPause();
                }
            }
        }
    }

    @Override
    public void onPlayImEnd() {
        OnImPlayingListener listener;
        if ((listener = pageContainer) != null) {
            listener.onPlayImEnd();
        }
        List<Layer> layerList = layerManager.getAllLayer();
        if (null != layerList) {
            for (Layer l : layerList) {
                if (l instanceof OnImPlayingListener) {
                    ((OnImPlayingListener) l).onPlayImEnd();
                }
            }
        }
    }

    private final TxzDialogInterceptor dialogInterceptor = new TxzDialogInterceptor() {
        // Dismisses every dialog except while a MirrorSafeDriveDialog is the current one; the
        // constructor installs it and onDismiss removes it.
        @Override
        public void dismissDialog() {
            if (currentDialog instanceof MirrorSafeDriveDialog) {
                return;
            }
            if (dialogContainer != null) {
                dialogContainer.dismissAll();
            }
        }
    };

    /**
     * Starts true so the first mirror start sends the A2DP command; onStartMirrorEnd clears it and
     * onStopMirrorBegin sets it again. Like every field initialiser, it is set before the
     * constructor body runs, despite its place here.
     */
    private boolean needAcquireA2dp = true;
}
