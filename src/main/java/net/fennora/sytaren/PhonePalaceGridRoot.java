/*
 * Root screen of the phone UI: a paged grid of cards under a stack of layers, with a side
 * navigation bar, a status bar, dialog, toast and speech containers, and an optional Baidu map
 * container. Changes to the layer stack come back through layerHost and decide which nav entry is
 * checked, the background image and the connection-status panel. Page commands from
 * onExecuteAppPage are dispatched on the main thread to dispatchPageAction, which swaps layers or
 * starts playback. QQ and Xmly flows continue in helper listener and observer classes that call
 * back into layerManager, openMusicFolder and playFolderSongs. onCreate binds the views every
 * other callback uses, and onDestroy unregisters listeners and drops those views.
 */
package net.fennora.sytaren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.sytaren.engine.map.MapManager;
import net.fennora.sytaren.baidumap.MapInterruptController;
import net.fennora.sytaren.baidumap.layer.BaiduMapBaseLayer;
import net.fennora.sytaren.baidumap.view.BaiduMapView;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.OpenMirrorAppBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerHost;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MapBaseLayer;
import net.fennora.sytaren.common.base.mirror.MirrorDialog;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.base.mirror.MotoLayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MusicBaseLayer;
import net.fennora.sytaren.common.base.mirror.Owner;
import net.fennora.sytaren.common.base.mirror.SpeechBaseLayer;
import net.fennora.sytaren.common.base.mirror.SpeechContainer;
import net.fennora.sytaren.common.base.mirror.ToastContainer;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.bluetoothpair.MirrorAutoPairDialog;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.httpapi.response.CustomMadeResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.game.MirrorGameCenterCard;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.view.ImTalkingPopup;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;
import net.fennora.sytaren.layer.MirrorHomeMotoLayer;
import net.fennora.sytaren.layer.TwinSpaceLauncherLayer;
import net.fennora.sytaren.layer.VmBaseLayer;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.mirror.MirrorManageAppCard;
import net.fennora.sytaren.mirror.MirrorNativeMusicCard;
import net.fennora.sytaren.mirror.MirrorNaviCard;
import net.fennora.sytaren.mirror.MirrorOperateOnPhone;
import net.fennora.sytaren.mirror.MirrorPersonalCenterCard;
import net.fennora.sytaren.mirror.MirrorPhoneCard;
import net.fennora.sytaren.mirror.MirrorQQMusicCard;
import net.fennora.sytaren.mirror.MirrorRadioCard;
import net.fennora.sytaren.mirror.MirrorTalkieCard;
import net.fennora.sytaren.mirror.MirrorWeatherCard;
import net.fennora.sytaren.mirror.MirrorXmlyMusicCard;
import net.fennora.sytaren.mirror.PageContainerManager;
import net.fennora.sytaren.mirror.PalaceGridContainerManager;
import net.fennora.sytaren.mirror.SplitScreenNavigationBar;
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
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicHomeLayer;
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
import net.fennora.sytaren.navi.layer.MirrorNaviSettingLayer;
import net.fennora.sytaren.navi.layer.NavigationLineSettingLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorTalkieDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.phone.layer.MirrorPhoneLayer;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_OPEN_BLUETOOTH_PHONE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_STOP_SERVICE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.mirror.CircleSlideSpeechLayer;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.system.layer.OtaLayer;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.Wallpaper;
import net.fennora.sytaren.theme.WallpaperManager;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.ResourcesUtil;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.ConnectStatusFloatLayout;
import net.fennora.sytaren.view.GlobalEventConstrainLayout;
import net.fennora.sytaren.view.MotoKeyInvalidView;
import net.fennora.sytaren.view.NiLockFloatLayout;
import net.fennora.sytaren.view.VersionWaterMarkView;

/**
 * Acts as the Owner of its layers and listens for theme, wallpaper and IM playback events,
 * refreshing its own views and passing IM events on to layers.
 */
public class PhonePalaceGridRoot extends IPhoneRoot implements Owner, OnThemeChangedListener, OnImPlayingListener,
        WallpaperManager.OnWallpaperChangedCallback {

    private static final String TAG = "PhonePalaceGridRoot";

    /**
     * Grid of card pages shown when the layer stack is empty. It stays null when the layout has no
     * page_container and is nulled in onDestroy, which is why every use checks it first.
     */
    private PageContainerManager pageContainerManager;

    private PhoneStatusBar statusBar;
    private SplitScreenNavigationBar navigationBar;

    private ConnectStatusFloatLayout connectStatusLayout;
    private ImageView contentBg;
    /**
     * Last flag passed to refreshContentBg. Theme and wallpaper callbacks pass it back in, so they
     * swap the image without switching between the layer background and the wallpaper.
     */
    private boolean useLayerBg = false;

    /**
     * Cover for an invalid SDK key, inflated from keyInvalidStub only when onCreate finds the key
     * invalid; it stays null otherwise.
     */
    private ViewStub keyInvalidStub;
    private MotoKeyInvalidView keyInvalidView;

    private VersionWaterMarkView waterMarkView;

    private DialogContainer dialogContainer;

    private FrameLayout baiduMapContainer;
    /**
     * Created by the first showBaiduMapView or showGoneBaiduMapView call, reused by later calls,
     * and destroyed and nulled in onDestroy.
     */
    private BaiduMapView baiduMapView;

    /**
     * Uptime of the last first press in exit(). It starts at 0, and the next press is compared
     * against it to detect a double press.
     */
    private long lastExitTime;

    /**
     * Package-private so the QQ and Xmly helper callbacks can inspect and replace layers. It is
     * final and chosen once, in the constructor.
     */
    final LayerManagerImpl layerManager;

    /**
     * Dialog tracked through the DialogContainer listener set in onCreate: set on show or resume,
     * cleared on dismiss. Back handling and the connect and projection callbacks read it.
     */
    private MirrorDialog currentDialog;

    /**
     * Arguments reused when opening home and music layers. It holds only isRemainLast, set in
     * onCreate from supportMotoHome and cleared in onDestroy.
     */
    private Bundle layerBundle;

    /**
     * Latest home layer built by onHomeClick, kept so that connection changes reach it. It is
     * never created outside Moto home mode.
     */
    private MirrorHomeMotoLayer homeMotoLayer;

    /**
     * Bridge handed to layerManager. Besides resolving containers, it receives the push, pop,
     * pause and resume of layers and keeps the grid, bars, background and connection panel in step
     * with the new top layer.
     */
    private final LayerHost layerHost = new LayerHost() {
        // Never returns null. A missing id throws NullPointerException naming the id, and a view
        // that is not a ViewGroup throws IllegalArgumentException naming the view.
        @Override
        public ViewGroup getContainer(int id) {
            View view = PhonePalaceGridRoot.this.findViewById(id);
            if (view instanceof ViewGroup) {
                return (ViewGroup) view;
            }
            if (view == null) {
                throw new NullPointerException("findViewById return is null id: " + ResourcesUtil.getIdName(id));
            } else {
                throw new IllegalArgumentException("findViewById return not ViewGroup view: " + view);
            }
        }

        @Override
        public Context getContext() {
            return PhonePalaceGridRoot.this.getContext();
        }

        @Override
        public LayerManagerImpl getLayerManager() {
            return layerManager;
        }

        @Override
        public Owner getOwner() {
            return PhonePalaceGridRoot.this;
        }

        // Hides the grid and status bar behind a full-screen layer. Both may already be null after
        // onDestroy, hence the checks.
        @Override
        public void gone() {
            L.d(TAG, "gone()");
            if (pageContainerManager != null) {
                pageContainerManager.setVisibility(View.GONE);
            }
            if (statusBar != null) {
                statusBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void visible() {
            L.d(TAG, "visible()");
            if (pageContainerManager != null) {
                pageContainerManager.setVisibility(View.VISIBLE);
            }
            if (statusBar != null) {
                statusBar.setVisibility(View.VISIBLE);
            }
        }

        // With talkie started directly, back on the only remaining layer finishes the activity.
        // Otherwise the root's own back chain runs. Only in Moto home mode does an unconsumed back
        // go further: if the single remaining layer has the TAG AMapLayer or NaviLayer and the
        // context is an Activity, the activity finishes.
        @Override
        public void onBackPressed() {
            if (KeyConfig.sdkConfig().isDirectStartTalkie() && layerManager.getLayerCount() == 1) {
                L.d(TAG, "onBackPressed()");
                ((Activity) getContext()).finish();
                return;
            }
            boolean backAction = PhonePalaceGridRoot.this.onBackPressed();
            L.d(TAG, "backAction = " + backAction);
            if (!KeyConfig.sdkConfig().supportMotoHome()) {
                return;
            }
            if (backAction) {
                return;
            }
            Layer topLayer = layerManager.getTop();
            if (topLayer != null
                    && ("AMapLayer".equals(topLayer.TAG()) || "NaviLayer".equals(topLayer.TAG()))
                    && getContext() instanceof Activity
                    && layerManager.getLayerCount() == 1) {
                ((Activity) getContext()).finish();
            }
        }

        // The nav bar follows the pushed layer. In Moto home mode every layer except
        // MirrorHomeMotoLayer gets the layer background, and the home layer keeps the wallpaper.
        @Override
        public void onLayerAdd(Layer layer) {
            L.d(TAG, "onLayerAdd() topLayer:" + layer);
            checkNaviBarStatus2(layer);
            if (KeyConfig.sdkConfig().supportMotoHome()) {
                refreshContentBg(!"MirrorHomeMotoLayer".equals(layer.TAG()));
            }
            checkConnectStatusVisible();
        }

        // Works from the new top, not from the popped layer. In Moto mode an empty stack gives
        // null, which passes false and brings the wallpaper back.
        @Override
        public void onLayerPop(Layer layer) {
            Layer topLayer = layerManager.getTop();
            checkNaviBarStatus2(topLayer);
            if (KeyConfig.sdkConfig().supportMotoHome()) {
                refreshContentBg(topLayer != null && !"MirrorHomeMotoLayer".equals(topLayer.TAG()));
            }
            checkConnectStatusVisible();
        }

        // Runs when layers start covering the grid: menu status 2, the grid switches its icons and
        // pauses. topLayer is dereferenced, so it must not be null. The background changes only
        // when topLayer.goneTop() is true, and outside Moto mode it then always uses the layer
        // background.
        @Override
        public void onPause(Layer topLayer) {
            L.d(TAG, "onPause() topLayer: " + topLayer);
            navigationBar.setMenuStatus(2);
            if (pageContainerManager != null) {
                pageContainerManager.refreshMenuIconType(true);
                pageContainerManager.onPause();
            }
            if (topLayer.goneTop()) {
                if (KeyConfig.sdkConfig().supportMotoHome()) {
                    refreshContentBg(!"MirrorHomeMotoLayer".equals(topLayer.TAG()));
                } else {
                    refreshContentBg(true);
                }
            }
        }


        @Override
        public void onResume(Layer poppedLayer) {
            L.d(TAG, "onResume() poppedLayer: " + poppedLayer);
            if (baiduMapContainer != null && baiduMapContainer.getVisibility() == View.GONE) {
                navigationBar.setMenuStatus(1);
            }
            if (pageContainerManager != null) {
                pageContainerManager.refreshMenuIconType(false);
                pageContainerManager.onResume();
            }
            if (statusBar != null) {
                statusBar.onResume();
            }
            if (connectStatusLayout != null) {
                connectStatusLayout.onResume();
            }
            refreshContentBg(false);
        }

    };

    /**
     * Handles side navigation bar actions. onHomePressed reuses onHomeClick, so both paths behave
     * the same.
     */
    private final SplitScreenNavigationBar.OnActionListener navActionListener = new SplitScreenNavigationBar.OnActionListener() {
        @Override
        public void onTwinSpaceClick() {
            L.d(TAG, "onTwinSpaceClick");
            TwinSpaceLauncherLayer.topClick(false);
        }

        // The map is hidden first. With any layers open, Moto mode replaces the whole stack with a
        // new MirrorHomeMotoLayer stored in homeMotoLayer, and other modes pop everything. An
        // empty stack is left alone. Speech dialogs are dismissed in every case.
        @Override
        public void onHomeClick() {
            hideBaiduMapView();
            if (layerManager.getLayerCount() > 0) {
                if (KeyConfig.sdkConfig().supportMotoHome()) {
                    homeMotoLayer = new MirrorHomeMotoLayer();
                    homeMotoLayer.setOnPalaceGridClickListener(navigationBar);
                    layerManager.replaceAll(homeMotoLayer, layerBundle);
                } else {
                    layerManager.popAll();
                }
            }
            EngineManager.dismissAllSpeech();
        }

        // Codes 10 to 13 each open one music card; any other code only hides the map.
        @Override
        public void onLocalTypeClick(int code) {
            hideBaiduMapView();
            switch (code) {
                case 10:
                    MirrorNativeMusicCard.topClick();
                    break;
                case 11:
                    MirrorQQMusicCard.topClick(getContext());
                    break;
                case 12:
                    MirrorXmlyMusicCard.topClick();
                    break;
                case 13:
                    MirrorRadioCard.topClick();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTwinSpaceAppClick(String pkgName) {
        }

        @Override
        public void onMirrorClick(int code) {
            L.d(TAG, "onMirrorClick");
            OpenMirrorAppBridge.getImpl().openMirror(getContext());
        }

        @Override
        public void onMirrorAppClick(String pkgName) {
            OpenMirrorAppBridge.getImpl().openMirrorApp(getContext(), pkgName);
        }

        // The code argument is not used; the speech dialog always opens with -1 and -100.
        @Override
        public void onSpeechClick(int code) {
            VoiceBridge.getImpl().showSpeechDialog(-1, -100, null);
        }

        @Override
        public void onSwitchPageClick() {
            L.d(TAG, "onSwitchPageClick");
            if (pageContainerManager != null) {
                pageContainerManager.switchPage();
            }
        }

        // Moto mode always opens the navi card with true. Otherwise a previous map type of Bd
        // shows the Baidu map in place, and any other type opens the default navi card.
        @Override
        public void onNaviClick() {
            if (KeyConfig.sdkConfig().supportMotoHome()) {
                MirrorNaviCard.performTopClick(true);
            } else if (MapEngineController.get().isPreMapTypeBd()) {
                showBaiduMapView();
            } else {
                MirrorNaviCard.performTopClick();
            }
        }
    };

    /**
     * Sees each touch before the children do and always returns false, so it never consumes an
     * event.
     */
    private GlobalEventConstrainLayout.GlobalEventListener globalEventListener = new GlobalEventConstrainLayout.GlobalEventListener() {
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Only ACTION_DOWN counts. A tap outside an expanded connection-status panel collapses
            // it. A tap while CircleSlideSpeechLayer is the speech top destroys the voice session,
            // unless multi-select or the lock view is showing.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                //当手指按下的时候
                if (connectStatusLayout != null) {
                    int x = (int) ev.getRawX();
                    int y = (int) ev.getRawY();
                    if (!connectStatusLayout.isInClickField(x, y)) {
                        if (connectStatusLayout.isExpandState()) {
                            connectStatusLayout.collapseView();
                        }
                    }
                }

                if (EngineManager.getTop() instanceof CircleSlideSpeechLayer) {
                    if (!VoicePresenter.getPresenter().isMultiSelect() && !NiLockFloatManager.get().isShowingLockView()) {
                        VoiceStateProxy.get().destroyVoice();
                    }
                }
            }
            return false;
        }
    };

    /**
     * Shows or hides the touch-coordinate overlay. Before a view with id debug_finger_touch
     * exists, enabling inflates the ViewStub and disabling only logs. Once that view is found,
     * later calls just toggle its visibility.
     */
    private final DebugManager.Callback debugCallback = new DebugManager.Callback() {
        @Override
        public void onDebugTouchCoordChanged(boolean isTouchCoord) {
            View view = PhonePalaceGridRoot.this.findViewById(R.id.debug_finger_touch);
            L.d(TAG, "onDebugTouchCoordChanged: " + isTouchCoord + ", v:" + view);
            if (view == null) {
                // 触摸坐标视图尚未加载，按需展开占位
                View stub = PhonePalaceGridRoot.this.findViewById(R.id.debug_finger_touch_stub);
                if (isTouchCoord && stub != null) {
                    ((ViewStub) stub).inflate();
                } else {
                    L.d(TAG, "isTouchCoord = " + isTouchCoord + ", stub = " + stub);
                }
            } else {
                view.setVisibility(isTouchCoord ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Opens a QQ folder's song list, with a bundle carrying the folder's title, id and type. With
     * showPlaying and a QQMusicFragmentLayer on top, the list is added above QQMusicHomeLayer or
     * replaces the inner top page. With another music layer on top, the stack is replaced by a
     * QQMusicFragmentLayer on the favor page, and any other top is left alone. Without showPlaying
     * the stack is always replaced that way.
     */
    static void openMusicFolder(PhonePalaceGridRoot root, Data.FolderInfo folderInfo, boolean showPlaying) {
        Bundle bundle = new Bundle();
        bundle.putString("title", folderInfo.getMainTitle());
        bundle.putString("id", folderInfo.getId());
        bundle.putInt("type", folderInfo.getType());
        if (showPlaying) {
            Layer layer = root.layerManager.getTop();
            if (layer instanceof QQMusicFragmentLayer) {
                QQMusicFragmentLayer fragmentLayer = (QQMusicFragmentLayer) layer;
                if (fragmentLayer.getFragmentLayerManager().getTop() instanceof QQMusicHomeLayer) {
                    fragmentLayer.getFragmentLayerManager().add(new QQMusicListLayer(), bundle);
                } else {
                    fragmentLayer.getFragmentLayerManager().replace(new QQMusicListLayer(), bundle);
                }
            } else if (layer instanceof XmlyMusicFragmentLayer ||
                    layer instanceof LocalMusicFragmentLayer ||
                    layer instanceof RadioMusicFragmentLayer ||
                    layer instanceof MusicPlayingLayer) {
                bundle.putInt(QQMusicFragmentLayer.KEY_PAGE, QQMusicFragmentLayer.DEFAULT_PAGE_FAVOR);
                root.layerManager.replaceAll(new QQMusicFragmentLayer(), bundle);
            }
        } else {
            bundle.putInt(QQMusicFragmentLayer.KEY_PAGE, QQMusicFragmentLayer.DEFAULT_PAGE_FAVOR);
            root.layerManager.replaceAll(new QQMusicFragmentLayer(), bundle);
        }
    }

    /**
     * The manager kind is fixed here by supportMotoHome and never changes; the Moto variant
     * receives layerHost and 1.
     */
    public PhonePalaceGridRoot(Context context) {
        super(context);
        layerManager = KeyConfig.sdkConfig().supportMotoHome() ? new MotoLayerManagerImpl(layerHost, 1) : new LayerManagerImpl(layerHost);
    }

    /**
     * Binds the views and registers the shared containers. Order matters: pageContainerManager and
     * navigationBar must exist before applyPolymerize and applySideBarVisibility run, and the map
     * container must be found before continueBaiduMap.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        long begin = System.currentTimeMillis();
        // Registers this manager as the process-wide phone layer manager. onDestroy releases it
        // only when disable is false.
        LayerManager.get().setPhoneImpl(layerManager);
        View view = getView();
        if (view instanceof GlobalEventConstrainLayout) {
            ((GlobalEventConstrainLayout) view).setEventListener(globalEventListener);
        }
        contentBg = findViewById(R.id.v_content_bg);
        statusBar = findViewById(R.id.status_bar);
        navigationBar = findViewById(R.id.navigation_bar);
        keyInvalidStub = findViewById(R.id.moto_invalid_view);
        waterMarkView = findViewById(R.id.v_layout_water_mark);
        waterMarkView.setWaterMarkText(null);
        // Applies the current debug state once before registering, so the overlay is correct
        // without waiting for a change.
        debugCallback.onDebugTouchCoordChanged(DebugManager.get().isDebugTouchCoord());
        DebugManager.get().registerCallback(debugCallback);
        dialogContainer = findViewById(R.id.layer_dialog);
        // Keeps currentDialog pointed at the shown or resumed dialog and clears it on dismiss;
        // bootStatus is not used.
        dialogContainer.setEventListener(new DialogContainer.EventListener() {
            @Override
            public void onShow(MirrorDialog dialog) {
                currentDialog = dialog;
            }

            @Override
            public void onResume(MirrorDialog dialog) {
                currentDialog = dialog;
            }

            @Override
            public void onDismiss(int bootStatus) {
                currentDialog = null;
            }
        });
        SpeechContainer speechContainer = findViewById(R.id.mirror_speech_container);
        ToastContainer toastContainer = findViewById(R.id.layer_toast);
        // Dialogs, toasts and speech opened elsewhere in the app go into these phone containers;
        // onDestroy with disable false removes them again.
        DialogFactory.setPhoneDialogLayer(dialogContainer);
        DialogFactory.setPhoneToastContainer(toastContainer);
        EngineManager.setPhoneSpeechContainer(speechContainer);

        FrameLayout flPageContainer = findViewById(R.id.page_container);
        if (flPageContainer != null) {
            this.pageContainerManager = new PalaceGridContainerManager(flPageContainer);
            // Page changes in the grid update the menu icon type of the nav bar.
            this.pageContainerManager.setOnPageChangedListener(navigationBar::setMenuIconType);
        }
        navigationBar.setActionListener(navActionListener);
        // Initial layout from the custom-made config; refreshOnNewIntent and applyCustomMade
        // repeat the same steps.
        boolean polymerize = CustomMadeManager.config().isPolymerize2(getContext());
        applyPolymerize(polymerize);
        boolean showSideBar = CustomMadeManager.config().showSideBar(getContext());
        applySideBarVisibility(showSideBar);

        // The navi entry shows when the config supports navi or the Baidu map is supported.
        boolean supportNavi = CustomMadeManager.config().supportNavi() || MapManager.get().isSupportBaiduMap();
        navigationBar.showNavi(supportNavi);
        navigationBar.refreshSpeechVisible();

        connectStatusLayout = findViewById(R.id.connect_status_layout);
        NiLockFloatLayout niFloatLayout = findViewById(R.id.ni_float_layout);
        NiLockFloatManager.get().initView(niFloatLayout);
        L.d(TAG, "onCreate() cost: " + (System.currentTimeMillis() - begin));
        ThemeManager.get().addThemeChangeListener(this);
        WallpaperManager.get().addOnWallpaperChangedCallback(this);
        Context context = getContext();
        // A directly started talkie hides the side bar; applySideBarVisibility above applies the
        // same rule.
        if (context instanceof Activity) {
            if (KeyConfig.sdkConfig().isDirectStartTalkie()) {
                navigationBar.setVisibility(View.GONE);
            }
        }

        // Only SDK builds check the key. An invalid key inflates a clickable cover once; if
        // inflation throws, the error is logged and no cover shows.
        if (Config.isSdk()) {
            boolean keyValid = KeyConfig.sdkConfig().isKeyValid();
            L.d(TAG, "isKeyValid = " + keyValid);
            if (!keyValid) {
                if (keyInvalidView == null) {
                    try {
                        keyInvalidView = (MotoKeyInvalidView) keyInvalidStub.inflate();
                    } catch (Exception e) {
                        L.e(TAG, e);
                    }
                }
                if (keyInvalidView != null) {
                    keyInvalidView.setVisibility(View.VISIBLE);
                    keyInvalidView.setClickable(true);
                }
            }
        }
        // isRemainLast mirrors supportMotoHome and goes with every layer opened through
        // layerBundle.
        layerBundle = new Bundle();
        layerBundle.putBoolean("isRemainLast", KeyConfig.sdkConfig().supportMotoHome());

        //百度地图
        baiduMapContainer = findViewById(R.id.mirror_baidu_map);
        // May offer to resume a Baidu map navigation; see continueBaiduMap.
        continueBaiduMap();

        // IM callbacks start now, and a talking popup left over from before is closed.
        ImDispatcher.get().registeImCallback(imCallback);
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy();
        }
    }

    /**
     * Reapplies the config-driven layout for a new intent without rebuilding views or layers.
     */
    public void refreshOnNewIntent() {
        boolean polymerize = CustomMadeManager.config().isPolymerize2(getContext());
        applyPolymerize(polymerize);
        boolean showSideBar = CustomMadeManager.config().showSideBar(getContext());
        applySideBarVisibility(showSideBar);
        boolean supportNavi = CustomMadeManager.config().supportNavi() || MapManager.get().isSupportBaiduMap();
        navigationBar.showNavi(supportNavi);
        navigationBar.refreshSpeechVisible();
    }

    /**
     * Chooses the background for the current top layer. In Moto mode a MapBaseLayer on top hides
     * it. Otherwise true shows the theme's layer drawable, and false shows the vertical drawable
     * of the current wallpaper. A missing wallpaper or drawable returns early and leaves the view
     * visible with its previous image. The flag is stored before that, even when the background is
     * hidden, so later theme and wallpaper changes reuse it.
     */
    private void refreshContentBg(boolean useLayerBg) {
        boolean goneBg = false;
        if (KeyConfig.sdkConfig().supportMotoHome()) {
            Layer top = layerManager.getTop();
            goneBg = top instanceof MapBaseLayer;
            // The Moto menu entry is checked for any top except MirrorHomeMotoLayer, including an
            // empty stack.
            navigationBar.setMotoMenuChecked(!(top instanceof MirrorHomeMotoLayer));
        }
        this.useLayerBg = useLayerBg;
        L.d(TAG, "refreshContentBg useLayerBg = " + useLayerBg + ", goneLayerBg = " + goneBg);
        Theme theme = ThemeManager.get().getTheme();
        if (goneBg) {
            contentBg.setVisibility(View.GONE);
        } else if (useLayerBg) {
            contentBg.setVisibility(View.VISIBLE);
            contentBg.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_bg_layer_default_phone));
        } else {
            contentBg.setVisibility(View.VISIBLE);
            Wallpaper wallpaper = WallpaperManager.get().getCurrentWallpaper();
            if (wallpaper == null) {
                return;
            }
            Drawable wallpaperDrawable = theme.drawable(getContext(), wallpaper.getVertical());
            if (wallpaperDrawable == null) {
                L.ps(TAG, "wallpaper not found " + wallpaper);
                return;
            }
            contentBg.setImageDrawable(wallpaperDrawable);
        }

    }

    /**
     * Loads a folder's songs and plays from the first one. Inside the callback, the response
     * string is parsed as a list of Data.Song.
     */
    void playFolderSongs(Data.FolderInfo folderInfo) {
        QQMusicApi.getInstance(MainApplication.getInstance()).getUserList(folderInfo, 0, (success, data) -> {
            List<Data.Song> songLists = GsonUtils.fromJson(data, new TypeToken<List<Data.Song>>() {
            }.getType());
            QQMusicApi.getInstance(MainApplication.getInstance()).playSongAtIndex("ASR", songLists, 0, null, 0);
        }, 2);
    }

    /**
     * Talkie callbacks. Only type 2 requests reach the popups, and only while checkSdkTalkieTop
     * allows it.
     */
    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onPreReqSpeak(int type, int speakerId) {
            if (type == 2) {
                if (checkSdkTalkieTop()) {
                    MirrorTalkiePopup.showRequesting();
                }
            }
        }

        @Override
        public void onReqSpeakResp(IResult iResult, int speakerId, boolean isScreenOn, String name, String avatar, int per, int type, int pttCountDown) {
            if (type == 2) {
                if (iResult.isOk()) {
                    if (checkSdkTalkieTop()) {
                        MirrorTalkiePopup.showCountdown(name, avatar, speakerId);
                    }
                } else {
                    // Error -52 shows a toast and still falls through to the error popup. Error
                    // -34 shows a permission toast and returns without a popup. Other codes only
                    // show the popup.
                    if (iResult.errCode == -52) {
                        MToast.show("你已被禁言");
                    } else if (iResult.errCode == -34) {
                        MToast.show(R.string.no_has_speak_permission);
                        return;
                    }
                    if (checkSdkTalkieTop()) {
                        MirrorTalkiePopup.showRequestError(name, avatar);
                    }
                }
            }
        }

        // Closes the talking popup first; break reason 2 also shows a toast.
        @Override
        public void onBreakSpeakingNtf(int breakReason, String name, String avatar) {
            onPreStopSpeak();
            if (breakReason == 2) {
                MToast.show(R.string.on_break_speaking);
            }
        }

        @Override
        public void onPreStopSpeak() {
            if (MirrorTalkiePopup.isTalkingPopupShowing()) {
                MirrorTalkiePopup.destroy();
            }
        }

        // Always true outside the SDK. In the SDK it is true only when the top layer is AMapLayer
        // and its top driver is MirrorTalkieDriver.
        private boolean checkSdkTalkieTop() {
            boolean isContinue = true;
            if (Config.isSdk()) {
                Layer top = layerManager.getTop();
                if (!(top instanceof AMapLayer) || !(((AMapLayer) top).getTopDriver() instanceof MirrorTalkieDriver)) {
                    isContinue = false;
                }
            }
            return isContinue;
        }

    };

    /**
     * Both layouts are read through the same ids in onCreate. page_container may be absent, which
     * leaves pageContainerManager null.
     */
    @Override
    protected int getLayoutId() {
        return KeyConfig.sdkConfig().supportMotoHome() ? R.layout.phone_moto_root : R.layout.phone_palace_grid_root;
    }

    /**
     * Activity resume goes to the top layer, or to the grid when no layer is open; onPause mirrors
     * this.
     */
    @Override
    public void onResume() {
        super.onResume();
        Layer topLayer = layerManager.getTop();
        if (topLayer == null) {
            if (pageContainerManager != null) {
                pageContainerManager.onResume();
            }
        } else {
            topLayer.onActivityResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Layer topLayer = layerManager.getTop();
        if (topLayer == null) {
            if (pageContainerManager != null) {
                pageContainerManager.onPause();
            }
        } else {
            topLayer.onActivityPause();
        }
    }

    /**
     * Unregisters callbacks and destroys owned views in every case. With disable false it also
     * releases the phone layer manager, the dialog listener and the DialogFactory and
     * EngineManager phone hooks. The voice presenter is destroyed if it is alive or still
     * referenced.
     */
    @Override
    public void onDestroy(boolean disable) {
        super.onDestroy(disable);
        DebugManager.get().unregisterCallback(debugCallback);
        ThemeManager.get().removeThemeChangeListener(this);
        WallpaperManager.get().removeWallpaperChangedCallback(this);
        // Cleared rather than nulled, so any later use of layerBundle carries no isRemainLast.
        layerBundle.clear();
        ImDispatcher.get().unRegisteImCallback(imCallback);
        if (statusBar != null) {
            statusBar.onDestroy();
            statusBar = null;
        }
        if (connectStatusLayout != null) {
            connectStatusLayout.onDestroy();
            connectStatusLayout = null;
        }
        if (pageContainerManager != null) {
            pageContainerManager.onDestroy();
            pageContainerManager = null;
        }
        if (keyInvalidView != null) {
            keyInvalidView.onDestroy();
            keyInvalidView = null;
        }
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
        }
        L.d(TAG, "mLayerManagerImpl = " + layerManager);
        if (!disable) {
            LayerManager.get().releasePhoneImpl();
            if (dialogContainer != null) {
                dialogContainer.setEventListener(null);
                dialogContainer = null;
            }
            DialogFactory.destroyByPhone();
            EngineManager.destroyByPhone();
        }
        if (baiduMapView != null) {
            baiduMapView.onDestroy();
            baiduMapView = null;
        }
        if (VoicePresenter.getPresenter().isAlive() || VoicePresenter.getPresenter().getReferenceCount() > 0) {
            VoicePresenter.getPresenter().destroy(true);
        }
    }

    public void login() {

    }

    public void logout() {

    }

    /**
     * Back chain; true means consumed. A showing dialog always consumes back: MirrorAutoPairDialog
     * routes to the exit double press, and other dialogs are dismissed only if cancelable. After
     * that, speech, LHU reversing, the cover layout, the layer stack, the Baidu map and the map
     * interrupt controller each get a turn. If none consumes it, the result is false when
     * supportPhoneStatusBarBack is set, and otherwise whether the lock view is showing.
     */
    @Override
    public boolean onBackPressed() {
        if (currentDialog != null && currentDialog.isShowing()) {
            if (currentDialog instanceof MirrorAutoPairDialog) {
                return this.exit();
            }
            if (currentDialog.cancelable()) {
                currentDialog.dismiss();
            }
            return true;
        }
        if (EngineManager.onBackPressed()) {
            return true;
        }
        final Context context = getContext();
        if (context instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) context;
            // During LHU reversing, back is swallowed before covers or layers see it.
            if (baseActivity.isLHUReversing() && Config.isLHU()) {
                return true;
            }
            BaseCoverLayout baseCoverLayout = baseActivity.getCoverRoot();
            if (baseCoverLayout != null) {
                if (baseCoverLayout.onBackPressed()) {
                    return true;
                }
            }
        }
        if (layerManager.onBackPressed()) {
            return true;
        }
        // A visible map container always consumes back. It hides only when a map view exists and
        // does not handle back itself; without a map view the container stays visible.
        if (baiduMapContainer != null && baiduMapContainer.getVisibility() == View.VISIBLE) {
            if (baiduMapView != null && !baiduMapView.onBackPressed()) {
                hideBaiduMapView();
            }
            return true;
        }
        if (MapInterruptController.getInstance().isInterruptBaiduMap(context)) {
            return true;
        }
        if (KeyConfig.sdkConfig().supportPhoneStatusBarBack()) {
            return false;
        }
        return NiLockFloatManager.get().isShowingLockView();
    }

    /**
     * Runs only the dialog step of onBackPressed, with the same results, and returns false when no
     * dialog is showing.
     */
    @Override
    public boolean onBackPressedByCheckDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            if (currentDialog instanceof MirrorAutoPairDialog) {
                return this.exit();
            }
            if (currentDialog.cancelable()) {
                currentDialog.dismiss();
            }
            return true;
        }
        return false;
    }

    /**
     * Double press within 2000 ms of uptime. The first press shows a toast and records the time. A
     * second press in time returns false on LHU so the caller handles it; otherwise it sends the
     * app to the background, asks the car side to stop the service and returns true. Example:
     * presses at 10000 and 11500 differ by 1500, so the second press exits. Presses at 10000 and
     * 12500 differ by 2500, so the toast shows again and lastExitTime becomes 12500.
     */
    public boolean exit() {
        long currentTime = SystemClock.uptimeMillis();
        L.e(TAG, "time: " + currentTime);
        if (currentTime - lastExitTime < 2000) {
            L.e(TAG, "send ECP_P2C_STOP_SERVICE");
            if (Config.isLHU()) {
                return false;
            } else {
                final PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
                //Ec退后台
                pxcForCar.switchEc2Background("exit");
                //通知中控退出
                pxcForCar.addSendCmdIfConnected(new ECP_P2C_STOP_SERVICE(getContext()));
            }
        } else {
            MToast.show(Config.isLHU() ? R.string.again_click_exit : R.string.again_click_exit_ec);
            lastExitTime = currentTime;
        }
        return true;
    }

    /**
     * Entry point for page commands; nothing happens unless the top activity is a BaseActivity.
     */
    @Override
    public void onExecuteAppPage(int page) {
        Activity activityTop = ActivityStackManager.getInstance().getTopActivity();
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        if (activityTop instanceof BaseActivity) {
            final boolean isFirstRequest = DangerPermissionCheckHelper.isFirstRequest();
            Layer topLayer = layerManager.getTop();
            L.d(TAG, String.format("onExecuteAppPage() page:%s isFirst:%s isScreenLock:%s top:%s",
                    page, isFirstRequest, ScreenBrightnessUtils.isScreenIsLocked(), topLayer));
            // True when MirrorOperateOnPhone on page 6 is already open.
            boolean isTopOperateOnPhone = topLayer instanceof MirrorOperateOnPhone && ((MirrorOperateOnPhone) topLayer).getPage() == 6;
            boolean isCoverMode = pxcForCar.isCoverMode() && pxcForCar.isConnecting();
            // On the first danger-permission request, while cover mode is connected, any page
            // becomes -101 after a spoken prompt. Example: page 1 under those conditions turns
            // into -101, and if MirrorOperateOnPhone on page 6 is already on top, the call stops
            // there.
            boolean isNeedShowTTs = page != -101 && isFirstRequest && isCoverMode;
            if (isNeedShowTTs) {
                DangerPermissionCheckHelper.showTTSForPermission(String.format(" page type = %s", -101));
                page = -101;
            }
            if (isTopOperateOnPhone && page == -101) {
                L.d(TAG, "already show Danger");
                return;
            }
            final BaseActivity activity = (BaseActivity) activityTop;
            final int type = page;
            // The rest runs on the main thread, with page frozen into type.
            CBThreadPoolExecutor.runOnMainThread(() -> {
                // && binds tighter than ||, so this dispatches at once unless type is 3 or -101
                // and the activity is not showing. In that case the activity moves to the front,
                // and dispatch waits for its next resume.
                if (type != 3 && type != -101 || activity.isShowing()) {
                    dispatchPageAction(type);
                    return;
                }
                CheckFrontAppUtils.moveToFront(activity);
                activity.runOnceOnResumeFinished(() -> {
                    // When this is not the first request, fragments are popped and the cover is
                    // re-added before dispatching.
                    if (!isFirstRequest) {
                        ActivityBridge.getImpl().popAllFragment();
                        BaseCoverLayout coverRoot = activity.getCoverRoot();
                        if (coverRoot != null) {
                            coverRoot.addToCover();
                        }
                    }
                    dispatchPageAction(type);
                });
            });
        } else {
            L.e(TAG, "currentActivity not BaseActivity " + activityTop);
        }
    }

    // 按页面类型执行对应操作
    private void dispatchPageAction(int type) {
        // Maps page codes to layer changes or playback; unlisted codes do nothing. Several cases
        // replace the whole stack, while 18, 111 and 123 add on top.
        switch (type) {
            // Opens MirrorOperateOnPhone on page 6 in place of every layer; from_which 2 and
            // later_add_page -999 pass through unchanged.
            case -101: {
                Bundle bundle = new Bundle();
                bundle.putInt("show_page", 6);
                bundle.putInt("from_which", 2);
                bundle.putInt("later_add_page", -999);
                bundle.putBoolean("isRemainLast", KeyConfig.sdkConfig().supportMotoHome());
                layerManager.replaceAll(new MirrorOperateOnPhone(), bundle);
                break;
            }
            case 1://导航
                MirrorNaviCard.performTopClick();
                break;
            // Resumes the last played type stored under SP_MUSIC_PLAYED_TYPE. If none is stored,
            // only the local music layer opens. For qplay with the app missing or disconnected,
            // only the QQ layer opens. In every other case the player shows at position -1 and
            // playback may then start.
            case 2: {//继续播放上次的音乐
                String lastType = SpMusicUtil.getString(getContext(), "SP_MUSIC_PLAYED_TYPE", "");
                QQMusicController controller = QQMusicController.getInstance(getContext());
                if (TextUtils.isEmpty(lastType)) {
                    layerManager.replaceAll(new LocalMusicFragmentLayer(), layerBundle);
                    return;
                }
                Bundle musicBundle = new Bundle();
                musicBundle.putInt("position", -1);
                musicBundle.putBoolean("isRemainLast", KeyConfig.sdkConfig().supportMotoHome());
                if (TextUtils.equals("qplay", lastType)) {
                    if (!QQMusicController.isAppInstalled() || !controller.isConnected()) {
                        layerManager.replaceAll(new QQMusicFragmentLayer(), layerBundle);
                        return;
                    }
                    layerManager.replaceAll(new MusicPlayingLayer(), musicBundle);
                } else {
                    layerManager.replaceAll(new MusicPlayingLayer(), musicBundle);
                }
                // Playback starts only when no danger fragment is on top and either the bluetooth
                // cover is hidden or this is the first permission request.
                boolean isPlayMusic = !ActivityBridge.getImpl().isTopDangerFragment()
                        && (!BluetoothAutoLinkHelper.getInstance().isShowBluetoothCover() ||
                        DangerPermissionCheckHelper.isFirstRequest());
                final MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null && isPlayMusic) {
                    // Types other than local need a network. qplay then resumes through the QQ
                    // controller, and all remaining types resume through MusicPlaying.
                    if (!TextUtils.equals(lastType, "local")) {
                        if (!NetUtils.isOpenNetWork(getContext())) {
                            CToast.show(R.string.stander_network_avoid);
                            break;
                        }
                        if (TextUtils.equals(lastType, "qplay")) {
                            //播放qq
                            controller.playOrResume("ECP_EVENT");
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
            case 4://对讲
                // SDK and non-SDK builds check different talkie-enabled flags.
                if ((Config.isSdk() ? ImDispatcher.get().isTalkieEnabledOnSdk() : ImDispatcher.get().isTalkieEnabled())) {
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
                layerManager.popAll();
                break;
            case 8:
            // Codes 8 and 9 share one handler and pass the code on as the search type.
            case 9://搜索周边
                MirrorNaviCard.searchNearby(getContext(), type);
                break;
            case 11://喜马拉雅
                MirrorXmlyMusicCard.topClick();
                break;
            case 12://QQ音乐
                MirrorQQMusicCard.topClick(getContext());
                break;
            case 13://电台
                MirrorRadioCard.topClick();
                break;
            case 14://本地音乐
                MirrorNativeMusicCard.topClick();
                break;
            case 16:
                MirrorPersonalCenterCard.performTopClick(false);
                break;
            case 17://应用管理
                MirrorManageAppCard.topClick();
                break;
            case 18://OTA升级
                layerManager.add(new OtaLayer());
                break;
            case 103:
                MirrorPhoneCard.topClick(getContext());
                break;
            case 104: {
                // Shows the player for the current music type; radio also sets xmly_card_type.
                // Nothing is replaced when the top non-speech layer is already a MusicPlayingLayer
                // with the same play source, and nothing happens without a MusicPlaying.
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    String currentMusicType = musicPlaying.getCurrentMusicType();
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", -1);
                    bundle.putBoolean("isRemainLast", KeyConfig.sdkConfig().supportMotoHome());
                    if ("radio".equals(currentMusicType)) {
                        bundle.putString("xmly_card_type", "radio");
                    }
                    Layer topExcludeSpeech = layerManager.getTopExcludeSpeech();
                    if (topExcludeSpeech instanceof MusicPlayingLayer
                            && currentMusicType.equals(((MusicPlayingLayer) topExcludeSpeech).getmPlaySource())) {
                        L.d(TAG, "MusicPlayingLayer is Same with now");
                    } else {
                        layerManager.replaceAll(new MusicPlayingLayer(), bundle);
                    }
                }
                break;
            }
            case 105:
            case 106:
            case 107:
                // Codes 105 to 107 become the phone layer's page type; see openLayer.
                openLayer(type);
                break;
            case 108:
                connectQQMusicAndAuth(false);
                break;
            case 109: {
                // While connected, a QQMusicListLayer on top is closed first; the QQ player is
                // paused either way.
                if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting()) {
                    Layer top = layerManager.getTop();
                    if (top != null) {
                        LayerManagerImpl fragmentLayerManager = top.getFragmentLayerManager();
                        // If the list is the only inner page, the whole outer layer is popped;
                        // with two or more, only the inner page is. Example: a count of 1 pops
                        // layerManager, and a count of 3 pops the fragment manager.
                        if (fragmentLayerManager != null && fragmentLayerManager.getTop() instanceof QQMusicListLayer) {
                            (fragmentLayerManager.getLayerCount() <= 1 ? layerManager : fragmentLayerManager).pop();
                        }
                    }
                }
                QQMusicApi.getInstance(getContext()).pause("ASR");
                break;
            }
            case 110:
                connectQQMusicAndAuth(true);
                break;
            case 111: {
                Bundle bundle = new Bundle();
                bundle.putInt("position", -1);
                layerManager.add(new MusicPlayingLayer(), bundle);
                break;
            }
            case 112:
                // Pops only when the top non-speech layer is the player, so an unrelated layer is
                // never closed.
                if (layerManager.getTopExcludeSpeech() instanceof MusicPlayingLayer) {
                    layerManager.pop();
                }
                break;
            case 113:
                openXmlySubscribeLayer();
                break;
            case 114:
                openXmlyFavorLayer();
                break;
            case 115: {
                // Calls playPause first. Then, while connected, a subscribe or album list page on
                // top is closed with the same one-page rule as code 109.
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    musicPlaying.playPause("ECP_EVENT");
                }
                if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting()) {
                    Layer top = layerManager.getTop();
                    if (top != null) {
                        LayerManagerImpl fragmentLayerManager = top.getFragmentLayerManager();
                        if (fragmentLayerManager != null) {
                            Layer fragmentTop = fragmentLayerManager.getTop();
                            if (fragmentTop instanceof XmlySubscribeLayer || fragmentTop instanceof XmlyAlbumListLayer) {
                                (fragmentLayerManager.getLayerCount() <= 1 ? layerManager : fragmentLayerManager).pop();
                            }
                        }
                    }
                }
                break;
            }
            case 116:
                playXmlySubscribe();
                break;
            case 117:
                playDailyListen(false);
                break;
            case 118: {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    musicPlaying.playPause("ECP_EVENT");
                }
                break;
            }
            case 119:
                playDailyListen(true);
                break;
            case 121:
                navigateToDestination(getContext(), 0);
                break;
            case 122:
                navigateToDestination(getContext(), 1);
                break;
            case 123://QQ音乐
                // Adds a QQ layer unless one is already on top, so repeated commands do not stack
                // duplicates.
                if (!(layerManager.getTop() instanceof QQMusicFragmentLayer)) {
                    layerManager.add(new QQMusicFragmentLayer());
                }
                break;
            case 124://游戏中心
                MirrorGameCenterCard.performTopClick();
                break;
            case 125://天气
                MirrorWeatherCard.performTopClick(true);
                break;
        }
    }

    /**
     * A directly started talkie always hides the panel. In Moto mode it shows only over a
     * MapBaseLayer; otherwise it shows only when the stack is empty, over the grid.
     */
    private void checkConnectStatusVisible() {
        if (connectStatusLayout == null) {
            return;
        }
        if (KeyConfig.sdkConfig().isDirectStartTalkie()) {
            connectStatusLayout.setVisibility(View.GONE);
            return;
        }
        Layer top = layerManager.getTop();
        L.d(TAG, "checkConnectStatusFloatLayoutVisible, top: " + top + ", supportMotoHome: "
                + KeyConfig.sdkConfig().supportMotoHome());
        if (KeyConfig.sdkConfig().supportMotoHome()) {
            if (top instanceof MapBaseLayer) {
                connectStatusLayout.setVisibility(View.VISIBLE);
            } else {
                connectStatusLayout.setVisibility(View.GONE);
            }
        } else {
            connectStatusLayout.setVisibility(top == null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks the nav entry that matches the top layer, testing types in this order. A visible map
     * container checks navi even with a null top. Speech layers leave the current state unchanged;
     * any other layer, or null with the map hidden, resets it.
     */
    private void checkNaviBarStatus2(Layer topLayer) {
        L.d(TAG, "checkNaviBarStatus() topLayer: " + topLayer);
        if (topLayer instanceof MapBaseLayer) {
            checkConnectStatusVisible();
            navigationBar.setNaviChecked();
        } else if (topLayer instanceof BaiduMapBaseLayer || (baiduMapContainer != null && baiduMapContainer.getVisibility() == View.VISIBLE)) {
            navigationBar.setNaviChecked();
        } else if (topLayer instanceof MusicBaseLayer) {
            navigationBar.setMusicChecked();
        } else if (topLayer instanceof VmBaseLayer) {
            navigationBar.setTwinSpaceChecked();
        } else if (!(topLayer instanceof SpeechBaseLayer)) {
            navigationBar.resetChecked();
        }
    }

    /**
     * Does nothing during navigation. The saved destination for type is looked up. With none
     * saved, an AMapLayer opens with Type 7 and search_type set to type; otherwise a route is
     * planned to the saved destination.
     */
    private void navigateToDestination(Context context, int type) {
        if (NaviDataManager.isOnNavigation()) {
            return;
        }
        Destination destination = UserDestinationsDao.get().queryItem(context, type);
        if (destination == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 7);
            bundle.putInt("search_type", type);
            layerManager.replaceAll(new AMapLayer(), bundle);
        } else {
            navigateToLocation(destination.getLocation());
        }
    }

    /**
     * Requires no running navigation, a destination and a current location; a missing location
     * shows a toast. A destination within 200.0 of the current point, as MapUtil measures it,
     * shows a nearby toast instead of routing. Otherwise an AMapLayer with Type 6 and the start
     * and end points replaces the stack.
     */
    private void navigateToLocation(NaviLatLng dist) {
        if (NaviDataManager.isOnNavigation()) {
            return;
        }
        if (dist == null) {
            return;
        }

        LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
        if (locationInfo == null) {
            MToast.show(net.fennora.sytaren.navi.R.string.current_location_has_failure);
            return;
        }
        LatLng center = locationInfo.point;
        boolean isNearBy = MapUtil.calculateTowPointDistance(center.latitude, center.longitude, dist.getLatitude(), dist.getLongitude()) <= 200.0F;
        if (isNearBy) {
            MToast.show(net.fennora.sytaren.navi.R.string.destination_is_nearby);
            return;
        }

        final Bundle bundle = new Bundle();
        bundle.putInt("Type", 6);
        bundle.putParcelable("ROUTE_START", locationInfo.naviPoint);
        bundle.putParcelable("ROUTE_END", dist);
        layerManager.replaceAll(new AMapLayer(), bundle);
    }

    /**
     * Shows the phone layer on page type 105, 106 or 107. A new layer is added on top in Moto
     * activity mode and replaces the stack otherwise. In every case the open-bluetooth-phone
     * command is sent if connected.
     */
    private void openLayer(int type) {
        L.e(TAG, "openLayer  type === " + type);
        Layer topLayer = layerManager.getTop();
        // An open phone layer only switches its page type.
        if (topLayer instanceof MirrorPhoneLayer) {
            ((MirrorPhoneLayer) topLayer).setPageType(type);
        } else {
            MirrorPhoneLayer layer = new MirrorPhoneLayer();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_PAGE_TYPE", type);
            if (KeyConfig.sdkConfig().supportMotoHome() && getContext() instanceof Activity) {
                layerManager.add(layer, bundle);
            } else {
                layerManager.replaceAll(layer, bundle);
            }
        }
        PXCService.getInstance(getContext()).getPXCForCar()
                .addSendCmdIfConnected(new ECP_P2C_OPEN_BLUETOOTH_PHONE(MainApplication.getInstance()));
    }

    /**
     * Passes the connection state to the views. On connect, dialogs that ask for it are dismissed;
     * on disconnect the grid gets state -1. The navi setting layer is told on the main thread, 500
     * ms later on connect and at once on disconnect, and the top layer is read only when that
     * runs.
     */
    @Override
    public void onPXCConnectStateChange(boolean isConnecting) {
        if (connectStatusLayout != null) {
            connectStatusLayout.onPXCConnectStateChange();
        }

        if (pageContainerManager != null) {
            pageContainerManager.onPXCConnectStateChange(isConnecting);
        }

        if (homeMotoLayer != null) {
            homeMotoLayer.onPXCConnectStateChange(isConnecting);
        }
        if (isConnecting && currentDialog != null) {
            if (currentDialog.dismissOnPXCConnected() && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }
        if (!isConnecting) {
            if (pageContainerManager != null) {
                pageContainerManager.onReceivePxcState(-1);
            }
        }
        CBThreadPoolExecutor.runOnMainThread(() -> {
            Layer top = layerManager.getTop();
            if (top instanceof MirrorNaviSettingLayer) {
                ((MirrorNaviSettingLayer) top).onPxcConnected(isConnecting);
            }
        }, isConnecting ? 500L : 0L);
    }

    /**
     * The speech entry is refreshed on the main thread once the custom-made config has been
     * fetched. On projection, dialogs that ask for it are dismissed.
     */
    @Override
    public void onProjectionStatusChanged(boolean isProjection) {
        if (connectStatusLayout != null) {
            connectStatusLayout.onProjectionStatusChanged(isProjection);
        }
        CustomMadeManager.get().getCustomMade(response ->
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (navigationBar != null) {
                        navigationBar.refreshSpeechVisible();
                    }
                }));
        if (isProjection && currentDialog != null) {
            if (currentDialog.dismissOnProjectionConnected() && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }
    }

    /**
     * Saves the client's capabilities, passes state 65552 to the grid and refreshes the nav bar,
     * then fetches the custom-made config and applies it on the main thread.
     */
    @Override
    public void onReceiveClientInfo(ECP_C2P_CLIENT_INFO clientInfo) {
        // 保存pxc连接状态下的客户端信息
        AppInfoManager.getInstance().saveClientInfo(clientInfo);
        SettingsDao.getInstance(getContext()).update(getContext(), "key_car_desktop", clientInfo.supportBackDesktop());
        SpUtil.put(MainApplication.getInstance(), "support_mirror", clientInfo.isSupportScreenMirroring());
        if (pageContainerManager != null) {
            pageContainerManager.onReceivePxcState(65552);
        }
        if (navigationBar != null) {
            navigationBar.onReceiveClientInfo();
        }
        if (navigationBar != null) {
            navigationBar.refreshSpeechVisible();
        }
        CustomMadeManager.get().getCustomMade(customMadeResponse -> {
            CBThreadPoolExecutor.runOnMainThread(() -> applyCustomMade(customMadeResponse));
        });
    }

    /**
     * Same steps as the config block in onCreate, but taken from the given response, followed by
     * statusBar.onConnect.
     */
    private void applyCustomMade(CustomMadeResponse customMadeResponse) {
        boolean isPolymerize = customMadeResponse.isPolymerize2(getContext());
        applyPolymerize(isPolymerize);
        applySideBarVisibility(customMadeResponse.showSideBar(getContext()));
        boolean supportNavi = customMadeResponse.supportNavi() || MapManager.get().isSupportBaiduMap();
        navigationBar.showNavi(supportNavi);
        if (statusBar != null) {
            statusBar.onConnect();
        }
    }

    /**
     * Precedence: an activity started with a KEY_EC_PAGE other than -1 hides the bar, then a
     * directly started talkie hides it, and only then does showSideBar decide. A null intent skips
     * the first rule, and a non-activity context skips both.
     */
    private void applySideBarVisibility(boolean showSideBar) {
        Context context = getContext();
        if (context instanceof Activity) {
            Intent intent = ((Activity) context).getIntent();
            if (intent != null) {
                int intExtra = intent.getIntExtra("KEY_EC_PAGE", -1);
                if (intExtra != -1) {
                    // 指定页面启动，隐藏侧边导航条
                    navigationBar.setVisibility(View.GONE);
                    return;
                }
            }
            if (KeyConfig.sdkConfig().isDirectStartTalkie()) {
                navigationBar.setVisibility(View.GONE);
                return;
            }
        }
        navigationBar.setVisibility(showSideBar ? View.VISIBLE : View.GONE);
    }

    /**
     * With KEY_EC_PAGE set to anything but -1, the grid and bar modes are left untouched;
     * otherwise both follow isPolymerize.
     */
    private void applyPolymerize(boolean isPolymerize) {
        Context context = getContext();
        if (context instanceof Activity) {
            Intent intent = ((Activity) context).getIntent();
            if (intent != null) {
                int extra = intent.getIntExtra("KEY_EC_PAGE", -1);
                if (extra != -1) {
                    // 指定页面启动，保持当前页面不变
                    return;
                }
            }
        }
        if (pageContainerManager != null) {
            pageContainerManager.show(isPolymerize);
        }
        if (navigationBar != null) {
            navigationBar.showPolymerize(isPolymerize);
        }
    }

    @Override
    public void onThemeChanged(Theme newTheme) {
        // Reapplies the stored background flag so the new theme's drawable is used, then passes
        // the theme on.
        navigationBar.onThemeChanged(newTheme);
        refreshContentBg(useLayerBg);
        if (statusBar != null) {
            statusBar.onThemeChanged(newTheme);
        }
        if (connectStatusLayout != null) {
            connectStatusLayout.onThemeChanged(newTheme);
        }
        if (pageContainerManager != null) {
            pageContainerManager.onThemeChanged(newTheme);
        }
    }

    @Override
    public void refreshConnectState() {
        if (connectStatusLayout != null) {
            connectStatusLayout.refreshConnectState();
        }
    }

    @Override
    public void onHomePressed() {
        navActionListener.onHomeClick();
    }

    /**
     * Forwards to the grid and to every open layer that implements OnImPlayingListener; pause and
     * end below follow the same pattern.
     */
    @Override
    public void onPlayImStart(String userId) {
        if (pageContainerManager != null) {
            pageContainerManager.onPlayImStart(userId);
        }
        List<Layer> allLayer = layerManager.getAllLayer();
        if (allLayer != null) {
            for (Layer layer : allLayer) {
                if (layer instanceof OnImPlayingListener) {
                    ((OnImPlayingListener) layer).onPlayImStart(userId);
                }
            }
        }
    }

    @Override
    public void onPlayImPause() {
        if (this.pageContainerManager != null) {
            this.pageContainerManager.onPlayImPause();
        }
        List<Layer> allLayer = layerManager.getAllLayer();
        if (allLayer != null) {
            for (Layer layer : allLayer) {
                if (layer instanceof OnImPlayingListener) {
                    ((OnImPlayingListener) layer).onPlayImPause();
                }
            }
        }
    }

    @Override
    public void onPlayImEnd() {
        if (this.pageContainerManager != null) {
            this.pageContainerManager.onPlayImEnd();
        }
        List<Layer> allLayer = layerManager.getAllLayer();
        if (allLayer != null) {
            for (Layer layer : allLayer) {
                if (layer instanceof OnImPlayingListener) {
                    ((OnImPlayingListener) layer).onPlayImEnd();
                }
            }
        }
    }

    @Override
    public void onWallpaperChanged(Wallpaper wallpaper) {
        refreshContentBg(useLayerBg);
    }

    /**
     * Skipped when the activity was started with DIRECT_START set to ec_group. Otherwise
     * MapInterruptController decides whether to ask, and confirming shows the map and continues
     * navigation.
     */
    public void continueBaiduMap() {
        Context context = getContext();
        if (context instanceof Activity) {
            if ("ec_group".equals(((Activity) context).getIntent().getStringExtra("DIRECT_START"))) {
                return;
            }
            MapInterruptController.getInstance().isContinueBaiduMap(new MirrorStandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    showBaiduMapView();
                    if (null != baiduMapView) {
                        baiduMapView.continueNavi();
                    }
                }
            });
        }
    }

    /**
     * Needs the container and a valid Baidu key, and otherwise logs or shows a toast. All layers
     * are popped first, so the map takes the place of the stack. The container becomes visible
     * before checkNaviBarStatus2(null) runs, so navi gets checked. The map view is created once,
     * then started and resumed on each call.
     */
    public void showBaiduMapView() {
        L.d(TAG, "showBaiduMapView");
        if (baiduMapContainer == null) {
            L.e(TAG, "showBaiduMapView: vBaiduMapContainer is null");
            return;
        }
        boolean authKeyBMap = MapManager.get().isAuthKeyBMap();
        if (!authKeyBMap) {
            MToast.show(R.string.baidu_key_error);
            return;
        }
        layerManager.popAll();
        baiduMapContainer.setVisibility(View.VISIBLE);
        checkNaviBarStatus2(null);
        navigationBar.setMenuStatus(2);
        navigationBar.setMenuIconType(3);
        if (MapManager.get().isSupportBaiduMap()) {
            if (baiduMapView == null) {
                baiduMapView = new BaiduMapView(getContext());
                baiduMapContainer.addView(baiduMapView);
            }
            baiduMapView.onStart();
            baiduMapView.onResume();
        }
    }

    /**
     * Builds, starts and resumes the map view while its container stays hidden, only when the map
     * is supported and no view exists yet. showBaiduMapContainer can reveal it later.
     */
    public void showGoneBaiduMapView() {
        L.d(TAG, "showGoneBaiduMapView");
        if (MapManager.get().isSupportBaiduMap() && baiduMapView == null) {
            if (baiduMapContainer == null) {
                return;
            }

            baiduMapContainer.setVisibility(View.GONE);
            baiduMapView = new BaiduMapView(getContext());
            baiduMapContainer.addView(baiduMapView);

            baiduMapView.onStart();
            baiduMapView.onResume();
        }
    }

    /**
     * Only reveals the container and sets the menu; it neither pops layers nor starts the view.
     */
    public void showBaiduMapContainer() {
        L.d(TAG, "showGoneBaiduMapView");
        if (MapManager.get().isSupportBaiduMap()) {
            if (baiduMapContainer != null) {
                baiduMapContainer.setVisibility(View.VISIBLE);
                navigationBar.setMenuStatus(2);
                navigationBar.setMenuIconType(3);
            }
        }
    }

    /**
     * A NavigationLineSettingLayer on top is popped first. If the stack is then empty, the nav bar
     * returns to its grid state. The view is paused and stopped, not destroyed, so
     * showBaiduMapView can restart it.
     */
    public void hideBaiduMapView() {
        L.d(TAG, "hideBaiduMapView");
        if (baiduMapContainer == null) {
            L.e(TAG, "hideBaiduMapView: vBaiduMapContainer is null");
            return;
        }
        if (layerManager.getTop() instanceof NavigationLineSettingLayer) {
            layerManager.pop();
        }
        baiduMapContainer.setVisibility(View.GONE);
        if (layerManager.getTop() == null) {
            navigationBar.setMenuStatus(1);
            navigationBar.setMenuIconType(4);
            checkNaviBarStatus2(null);
        }

        if (MapManager.get().isSupportBaiduMap()) {
            if (baiduMapView != null) {
                baiduMapView.onPause();
                baiduMapView.onStop();
            }
        }
    }

    //-----------------------------------------S QQ Music-----------------------------------------
    private void connectQQMusicAndAuth(boolean forceToPlay) {
        // Without a service connection, binds first and requests auth once onConnect fires;
        // otherwise requests auth now. Both paths lead to QQFolderAuthListener with forceToPlay.
        if (!QQMusicApi.getInstance(MainApplication.getInstance()).isServiceConnected()) {
            QQMusicApi.getInstance(MainApplication.getInstance()).bindService();
            QQMusicApi.getInstance(MainApplication.getInstance()).addConnectListener(new QQMusicApi.OnConnectListener() {
                @Override
                public void onConnecting() {

                }

                @Override
                public void onConnect() {
                    QQMusicApi.getInstance(MainApplication.getInstance())
                            .requestAuth(new QQFolderAuthListener(PhonePalaceGridRoot.this, forceToPlay), 0);
                }

                @Override
                public void onConnectFailed() {

                }

                @Override
                public void onDisconnect() {

                }
            });
        } else {
            QQMusicApi.getInstance(MainApplication.getInstance())
                    .requestAuth(new QQFolderAuthListener(this, forceToPlay), 0);
        }
    }
    //-----------------------------------------E QQ Music-----------------------------------------

    //-----------------------------------------S Xmly Music---------------------------------------
    static void openXmlyDailyListen(PhonePalaceGridRoot root) {
        // Inside an Xmly layer, only its inner page is replaced by daily listen; otherwise the
        // stack is replaced by an Xmly layer on the daily listen page.
        Layer layer = root.layerManager.getTop();
        if (layer instanceof XmlyMusicFragmentLayer) {
            layer.getFragmentLayerManager().replace(new XmlyDailyListenLayer());
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_DAILY_LISTEN);
            root.layerManager.replaceAll(new XmlyMusicFragmentLayer(), bundle);
        }
    }

    /**
     * Without a network, only a spoken error follows. Otherwise the daily list loads, and with
     * isDialog its first item is played, deferred until the voice session ends if one is alive.
     * The daily listen page opens in either case.
     */
    private void playDailyListen(boolean isDialog) {
        //1.判断网络是否畅通
        if (!NetUtils.isOpenNetWork(getContext())) {
            TTSPresenter.getPresenter(getContext()).naviSpeak(getContext().getResources().getString(R.string.mirror_net_exception));
            return;
        }

        MusicSource.get().getDailyListen()
                .subscribe(new SingleObserver<List<AudioInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<AudioInfo> value) {
                        if (isDialog) {
                            final Runnable runnable = () -> {
                                L.d(TAG, "play music news");
                                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                                if (musicPlaying != null) {
                                    musicPlaying.checkAndSetMusicType("xmly");
                                    musicPlaying.setAudioInfoList(value, 0);
                                    musicPlaying.play(0, "ASR");
                                }
                            };
                            L.d(TAG, "voice is alive = " + VoicePresenter.getPresenter().isAlive());
                            if (VoicePresenter.getPresenter().isAlive()) {
                                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                                boolean isOtherPlayingType = musicPlaying != null && !"xmly".equals(musicPlaying.getCurrentMusicType());
                                // If another type is playing through the original player, its
                                // playing flag is cleared before the deferred start.
                                if (MusicPlayerStatusManager.isOriginalPlaying() && isOtherPlayingType) {
                                    MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
                                }
                                VoicePresenter.getPresenter().addOnDestroy(runnable);
                            } else {
                                runnable.run();
                            }
                        }
                        openXmlyDailyListen(PhonePalaceGridRoot.this);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }
    //-----------------------------------------E Xmly Music---------------------------------------

    //----------------------------------------S Xmly Subscribe-------------------------------------
    private void openXmlySubscribeLayer() {
        // Inside an Xmly layer, adds the subscribe page unless it is already the inner top;
        // otherwise replaces the stack with an Xmly layer on the subscribe page. The bundle is
        // used only on that second path.
        L.e(TAG, "openXmlySubscribeLayer() ");
        Bundle bundle = new Bundle();
        bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_SUBSCRIBE);
        if (layerManager.getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer) {
            XmlyMusicFragmentLayer layer = (XmlyMusicFragmentLayer) layerManager.getTopExcludeSpeech();
            if (!(layer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlySubscribeLayer)) {
                layer.getFragmentLayerManager().add(new XmlySubscribeLayer());
            }
        } else {
            XmlyMusicFragmentLayer layer = new XmlyMusicFragmentLayer();
            layerManager.replaceAll(layer, bundle);
        }
    }

    private void playXmlySubscribe() {
        L.e(TAG, "playXmlySubscribe ");
        // Captured now, before the async load, and carried through both observers.
        boolean fromXmlyLayer = layerManager.getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer;
        MusicSource.get().getSubscribe(0L).subscribe(new XmlySubscribeObserver(this, fromXmlyLayer));
    }
    //----------------------------------------E Xmly Subscribe-------------------------------------

    //-----------------------------------------S Xmly Favorite------------------------------------
    private void openXmlyFavorLayer() {
        // Same shape as openXmlySubscribeLayer, using XmlyCollectionLayer and the favor page.
        L.e(TAG, "openXmlyFavorLayer() ");
        Bundle bundle = new Bundle();
        bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_FAVOR);
        if (layerManager.getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer) {
            XmlyMusicFragmentLayer layer = (XmlyMusicFragmentLayer) layerManager.getTopExcludeSpeech();
            if (!(layer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlyCollectionLayer)) {
                layer.getFragmentLayerManager().add(new XmlyCollectionLayer());
            }
        } else {
            XmlyMusicFragmentLayer layer = new XmlyMusicFragmentLayer();
            layerManager.replaceAll(layer, bundle);
        }
    }
    //----------------------------------------E Xmly Favorite--------------------------------------

    public MirrorDialog getCurrentDialog() {
        return currentDialog;
    }

    /**
     * Returns -100 when there is no grid; getPageSize uses the same value.
     */
    public int getPageIndex() {
        if (pageContainerManager != null) {
            return pageContainerManager.getPageIndex();
        }
        return -100;
    }

    public int getPageSize() {
        if (pageContainerManager != null) {
            return pageContainerManager.getPageSize();
        }
        return -100;
    }
}
