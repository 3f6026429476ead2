/*
 * Root view of the car-side mirror screen. It hosts the layer stack and the dialog, toast and
 * speech containers, and turns commands from the car (page numbers, steering-wheel keys, driving
 * events, talkie messages) into layer changes and playback calls. onCreate hands the containers to
 * DialogFactory, EngineManager and the shared LayerManager, then calls
 * MirrorNaviCard.performTopClick. onShow and onDismiss register and drop the IM callback, and
 * onDestroy tears everything down. Page commands enter through onExecuteAppPage, which may
 * redirect to the permission page and posts to the main thread; handleAppPage then dispatches on
 * the page number, while currentDialog gates back and key handling.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.amap.api.navi.model.NaviLatLng;
import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.SendMusicInfoManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.ImageMixPresenter;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerHost;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.MirrorCheckedDialog;
import net.fennora.sytaren.common.base.mirror.MirrorDialog;
import net.fennora.sytaren.common.base.mirror.MirrorNaviProtocolDialog;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.base.mirror.Owner;
import net.fennora.sytaren.common.base.mirror.SpeechContainer;
import net.fennora.sytaren.common.base.mirror.ToastContainer;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootView;
import net.fennora.sytaren.common.base.mirror.VirtualWrcAction;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.bluetoothpair.MirrorAutoPairDialog;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.eventbus.EventCover;
import net.fennora.sytaren.common.ftp.MirrorOtaTransferDialog;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.MirrorSafeDriveDialog;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.game.MirrorGameCenterCard;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;
import net.fennora.sytaren.layer.BrowseLayer;
import net.fennora.sytaren.layer.DrivingCoverLayer;
import net.fennora.sytaren.layer.TwinSpaceLauncherLayer;
import net.fennora.sytaren.layer.TwinSpaceMoreAppLayer;
import net.fennora.sytaren.mirror.presenter.DrivingHelper;
import net.fennora.sytaren.mirror.vm.AdbGuideLayer;
import net.fennora.sytaren.mirror.vm.PandaProtocolLayer;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.IConnectedAction;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicListLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.alubumlist.XmlyAlbumListLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.collection.XmlyCollectionLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.daily.XmlyDailyListenLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.subscribe.XmlySubscribeLayer;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorTalkieMultiUserDialog;
import net.fennora.sytaren.navi.layer.MirrorTalkieUserDialog;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorFollowDriver;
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
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.AdbGuideManager;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.JsbManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.ResourcesUtil;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also the Owner that the layer host reports, the receiver of wheel-key actions through
 * VirtualWrcAction, and a relay of IM playback events to any layer that listens for them.
 */
public class VirtualScreenRootFWNCC extends VirtualScreenRootView implements Owner, VirtualWrcAction, OnImPlayingListener {
    /**
     * Uptime in milliseconds of the last back press that only showed the "press again to exit"
     * toast; exit() compares the next press against it.
     */
    private long lastExitClickTime;
    private LayerManager layerManager;
    private DialogContainer dialogContainer;
    private SpeechContainer speechContainer;
    /**
     * The dialog now on screen, or null. It is set by the dialog container's onShow and onResume
     * callbacks and cleared by onDismiss. The key, back and page handlers read it to decide
     * whether a dialog swallows the input.
     */
    private MirrorDialog currentDialog;
    /**
     * Bridge between LayerManagerImpl and this view. It resolves container ids to ViewGroups in
     * this view's tree and forwards back presses and layer add/pop events. It is declared before
     * layerManagerImpl so that it is already assigned when that field's initializer passes it in,
     * because Java runs field initializers in textual order.
     */
    private LayerHost layerHost = new LayerHost() {

        @Override
        public ViewGroup getContainer(int containerId) {
            // The lookup is scoped to this root view, so a layer can only be placed in containers
            // that the inflated layout defines.
            View container = findViewById(containerId);
            ViewGroup group;
            if (container instanceof ViewGroup) {
                group = (ViewGroup) container;
            } else if (container == null) {
                // A missing id fails fast with the id's resource name, and a view that is not a
                // ViewGroup fails with that view. Both surface a layout mismatch when the layer is
                // added rather than later.
                throw new NullPointerException("findViewById return is null id: " + ResourcesUtil.getIdName(containerId));
            } else {
                throw new IllegalArgumentException("findViewById return not ViewGroup view: " + container);
            }
            return group;
        }

        @Override
        public Context getContext() {
            return VirtualScreenRootFWNCC.this.getContext();
        }

        @Override
        public LayerManagerImpl getLayerManager() {
            return layerManagerImpl;
        }

        @Override
        public Owner getOwner() {
            return VirtualScreenRootFWNCC.this;
        }

        @Override
        public void onBackPressed() {
            onCarBackPressed();
        }

        @Override
        public void onLayerAdd(Layer currentLayer) {
            // After the default handling, JsbManager is told about the newly added layer so its
            // scene status follows the top of the stack.
            LayerHost.super.onLayerAdd(currentLayer);
            JsbManager.getInstance().checkSceneStatus(currentLayer);
        }

        @Override
        public void onLayerPop(Layer poped) {
            LayerHost.super.onLayerPop(poped);
            // After a pop the scene check uses whatever LayerManager now reports as top, not the
            // popped layer. That top may be null when the stack has emptied.
            Layer top = LayerManager.get().getTop();
            JsbManager.getInstance().checkSceneStatus(top);
        }

        @Override
        public void onLayerResult(int requestCode, int resultCode, Bundle data) {
            L.d("VirtualScreenRootDA", "onLayerResult() requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
            LayerHost.super.onLayerResult(requestCode, resultCode, data);
        }

        @Override
        public void onPause(Layer topLayer) {
            L.d("VirtualScreenRootDA", "onPause() topLayer: " + topLayer);
            // When the paused top layer reports goneTop(), the background is reset to the theme's
            // default layer image.
            if (topLayer.goneTop()) {
                updateBackground(true);
            }
        }

        @Override
        public void onResume(Layer topState) {

        }
    };
    /**
     * Main-looper handler. onDestroy clears its pending callbacks and nulls it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Opens the music UI for the "qplay" source. When QQMusicApi is already connected,
     * QQMusicAuth.request runs at once. A successful result replaces the stack with
     * MusicPlayingLayer (position -1, source "qplay") and, if needPlay is set, resumes playback. A
     * failed result shows QQMusicFragmentLayer instead. Without a connection, the same work is
     * stored as the controller's connected action and syncData() is called, so the result arrives
     * only after connecting.
     */
    private void openQqMusicLayer(final boolean needPlay) {
        L.e("VirtualScreenRootDA", "openQQmusicLayer()");
        if (QQMusicApi.getInstance(MainApplication.getInstance()).isConnected()) {
            // Both branches build the same layer and bundle. "KEY_ENABLE_ANIM" false is passed so
            // the replacement happens without the layer's animation flag.
            QQMusicAuth.request(success -> {
                Layer layer;
                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_ENABLE_ANIM", false);
                if (!success) {
                    layer = new QQMusicFragmentLayer();
                } else {
                    layer = new MusicPlayingLayer();
                    bundle.putInt("position", -1);
                    bundle.putString("source", "qplay");
                }
                LayerManager.get().replaceAll(layer, bundle);
                if (success && needPlay) {
                    QQMusicController.getInstance(getContext()).playOrResume("ECP_EVENT");
                }
            }, 0);
        } else {
            // The controller keeps this action and runs it through doAction once connected, so
            // authorization is never requested on a dead connection.
            QQMusicController instance = QQMusicController.getInstance(MainApplication.getInstance());
            // 连接成功后再请求授权
            instance.setConnectedAction(new IConnectedAction() {
                @Override
                public void doAction() {
                    QQMusicAuth.request(success -> {
                        Layer layer;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("KEY_ENABLE_ANIM", false);
                        if (!success) {
                            layer = new QQMusicFragmentLayer();
                        } else {
                            layer = new MusicPlayingLayer();
                            bundle.putInt("position", -1);
                            bundle.putString("source", "qplay");
                        }
                        LayerManager.get().replaceAll(layer, bundle);
                        if (success && needPlay) {
                            QQMusicController.getInstance(getContext()).playOrResume("ECP_EVENT");
                        }
                    }, 0);
                }
            });
            // syncData starts the connection attempt that eventually triggers the stored action.
            instance.syncData();
        }
    }

    /**
     * Two-press exit. The first press shows a toast and records the time. A second press within
     * 2000 ms tells the car to stop the service. Example: a press at uptime 10000 stores 10000; a
     * press at 11500 gives 1500 < 2000 and exits, while a press at 12500 gives 2500, which only
     * re-shows the toast and stores 12500. It returns false only when Config.isLHU() holds on the
     * exiting press; otherwise it returns true.
     */
    public boolean exit() {
        long curTime = SystemClock.uptimeMillis();
        L.e("VirtualScreenRootDA", "time: " + curTime);
        // lastExitClickTime is not updated on the exiting path, so a third quick press would also
        // count as an exit.
        boolean isExit = curTime - lastExitClickTime < 2000;
        if (isExit) {
            L.e("VirtualScreenRootDA", "send ECP_P2C_STOP_SERVICE");
            // On LHU builds the double press stops here: nothing is sent to the car and false
            // tells the back handler the press was not consumed.
            if (Config.isLHU()) return false;
            PXCService service = PXCService.getInstance(getContext());
            PXCForCar forCar = service.getPXCForCar();
            ECP_C2P_CLIENT_INFO clientInfo = forCar.getClientInfo();
            // Empty defaults mean a missing client info skips both the refuse call and the
            // refuse-list entry below.
            String hostName = "";
            String hostId = "";
            String address = "";
            if (clientInfo != null) {
                hostName = clientInfo.getHUName();
                hostId = clientInfo.getHUID();
                address = forCar.getRemoteHostAddress();
            }
            // ClientVerify.refuse runs only when both the head-unit name and id are non-empty.
            if (hostName != null && hostName.length() > 0 && hostId != null && hostId.length() > 0) {
                ClientVerify.refuse(MainApplication.getInstance(), hostName, hostId);
            }
            // The remote address goes onto the MDNS exit-refuse list only when it is known and
            // non-empty.
            if (address != null && address.length() > 0) {
                MDNSClient.getInstance().add2CarExitRefuseList(address);
            }
            // The app is switched to background first, then ECP_P2C_STOP_SERVICE is queued.
            // addSendCmdIfConnected sends it only while a connection exists.
            forCar.switchEc2Background("exit");
            forCar.addSendCmdIfConnected(new ECP_P2C_STOP_SERVICE(getContext()));
        } else {
            MToast.show(Config.isLHU() ? R.string.again_click_exit : R.string.again_click_exit_ec);
            // Starts the 2000 ms window for the second press. Each toast press restarts the
            // window.
            lastExitClickTime = curTime;
        }
        return true;
    }

    /**
     * Car-side layer manager implementation. onCreate installs it into the shared LayerManager
     * through setCarImpl, and onDestroy releases it.
     */
    private final LayerManagerImpl layerManagerImpl = new LayerManagerImpl(layerHost);

    private ImageView bgImage;

    /**
     * Installed into EngineManager in onCreate and removed in onDismiss. When asked to dismiss
     * dialogs, it closes all of them unless the current one is a MirrorSafeDriveDialog, which
     * stays up.
     */
    private final TxzDialogInterceptor dialogInterceptor = new TxzDialogInterceptor() {
        @Override
        public void dismissDialog() {
            // 安全驾驶弹框不在这里关闭
            if (!(currentDialog instanceof MirrorSafeDriveDialog)) {
                if (dialogContainer != null) {
                    dialogContainer.dismissAll();
                }
            }
        }
    };

    /**
     * Empties the whole layer stack and closes every dialog. A null dialogContainer (before
     * onCreate or after onDestroy) is tolerated.
     */
    @Override
    public void clearStack() {
        layerManager.popAll();

        if (dialogContainer != null) {
            dialogContainer.dismissAll();
        }
    }

    public VirtualScreenRootFWNCC(Context context) {
        this(context, null);
    }

    public VirtualScreenRootFWNCC(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here, so inflation and EventBus registration happen once per
     * instance whichever constructor is used.
     */
    public VirtualScreenRootFWNCC(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates virtual_screen_da into this view. Every findViewById in onCreate, the layer
        // host and the debug callback depends on ids from that layout.
        inflate(context, R.layout.virtual_screen_da, this);
        setBackgroundColor(0xff000000);
        // The isRegistered check stops EventBus from throwing on a second registration of the same
        // subscriber. onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * SearchPoiRequest is 0 for page 121 and 1 for page 122, and it selects which stored user
     * destination to read. Nothing happens while navigation is running. With no stored
     * destination, an AMapLayer opens with Type 7 and the same search_type so one can be chosen;
     * otherwise the route is planned straight to the stored point.
     */
    private void openDestination(Context context, int SearchPoiRequest) {
        if (NaviDataManager.isOnNavigation()) return;
        Destination destination = UserDestinationsDao.get().queryItem(context, SearchPoiRequest);
        if (null == destination) {
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 7);
            bundle.putInt("search_type", SearchPoiRequest);
            LayerManager.get().replaceAll(new AMapLayer(), bundle);
        } else {
            // routeToPoint re-checks navigation and a null location, so a destination without
            // coordinates ends silently.
            NaviLatLng location = destination.getLocation();
            routeToPoint(location);
        }
    }


    /**
     * Fetches the song list of the given folder from QQMusicApi, parses the JSON string into
     * Data.Song objects through a Gson TypeToken, and starts playing from index 0 with the "ASR"
     * tag.
     */
    private void playFolder(Data.FolderInfo folderInfo) {
        QQMusicApi.getInstance(MainApplication.getInstance()).getUserList(folderInfo, 0, (ok, data) -> {
            // The anonymous TypeToken subclass keeps the generic List<Data.Song> type at runtime
            // so Gson can build the list.
            List<Data.Song> songs = GsonUtils.fromJson(data, new TypeToken<List<Data.Song>>() {
            }.getType());
            QQMusicApi.getInstance(MainApplication.getInstance()).playSongAtIndex("ASR", songs, 0, null, 0);
        }, 2);
    }

    /**
     * Handles the daily-listen pages. Without a network connection, a TTS message is spoken and
     * nothing else happens. Otherwise the recommended audios are fetched. When play is true they
     * are queued as "xmly" and played from index 0. In both cases the xmly fragment is moved to
     * its daily-listen page. A failed request lands in an empty onError, so nothing changes on
     * screen.
     */
    private void playDailyListen(boolean play) {
        boolean isAvailable = NetUtils.isOpenNetWork(getContext());

        // 1 判断网络是否可用
        if (!isAvailable) {
            TTSPresenter.getPresenter(getContext()).naviSpeak(getContext().getResources().getString(R.string.mirror_net_exception));
            return;
        }
        // 2 网络可用，请求每日听推荐数据
        MusicSource.get().getDailyListen().subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(final List<AudioInfo> audios) {
                // With play false (page 117) only the page changes; with play true (page 119) the
                // list is also played.
                if (play) {
                    // 3.1 请求到audios： audios列表播放
                    Runnable runnable = () -> {
                        L.d("VirtualScreenRootDA", "play music news");
                        MusicPlaying playInstance = MusicPlayingManager.get().getMusicPlaying();
                        if (playInstance != null) {
                            playInstance.checkAndSetMusicType("xmly");
                            playInstance.setAudioInfoList(audios, 0);
                            playInstance.play(0, "ASR");
                        }
                    };
                    // 如果语音活着，延时播放
                    L.d("VirtualScreenRootDA", "voice is alive = " + VoicePresenter.getPresenter().isAlive());
                    // If the voice session is alive, playback is deferred with addOnDestroy so it
                    // starts only after the voice session ends and does not play over it.
                    if (VoicePresenter.getPresenter().isAlive()) {
                        MusicPlaying playInstance = MusicPlayingManager.get().getMusicPlaying();
                        boolean diffXmly = false;
                        if (playInstance != null) {
                            diffXmly = !"xmly".equals(playInstance.getCurrentMusicType());
                        }
                        // When another source was marked as originally playing and the current
                        // type is not "xmly", that flag is cleared, so the source is not resumed
                        // once voice ends.
                        if (MusicPlayerStatusManager.isOriginalPlaying() && diffXmly) {
                            MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
                        }
                        VoicePresenter.getPresenter().addOnDestroy(runnable);
                    } else {
                        runnable.run();
                    }
                }
                // 3.2 直接进每日听新闻页面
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

    /**
     * The center key works through a priority list. A talkie popup is closed first, then a showing
     * dialog swallows the key, then open speech windows are closed. After that, any layers are all
     * popped; with an empty stack, NaviLayer is added during navigation and AMapLayer otherwise.
     * It always returns true, so the key never reaches the caller.
     */
    @Override
    public boolean onCenterKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        }
        if (currentDialog != null && currentDialog.isShowing()) {
            return true;
        } else if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
            return true;
        } else if (layerManager.getLayerCount() > 0) {
            layerManager.popAll();
        } else if (NaviDataManager.isOnNavigation()) {
            layerManager.add(new NaviLayer());
        } else {
            layerManager.add(new AMapLayer());
        }
        return true;
    }

    public static final int placeholder = 0;

    /**
     * Must run after inflation. It resolves the views, connects the shared managers to this
     * screen, and opens the start page. Most other methods use the fields it fills in, such as
     * bgImage, dialogContainer and layerManager.
     */
    @Override
    public void onCreate() {
        bgImage = (ImageView) findViewById(R.id.v_content);
        // Applies the current debug setting once before registering, so the finger-touch view
        // matches the setting even if it never changes.
        debugCallback.onDebugTouchCoordChanged(DebugManager.get().isDebugTouchCoord());
        DebugManager.get().registerCallback(debugCallback);

        dialogContainer = (DialogContainer) findViewById(R.id.layer_dialog);
        // This listener is the only writer of currentDialog apart from onDestroy detaching it.
        // When any dismissal is reported, currentDialog becomes null, whatever size remains.
        dialogContainer.setEventListener(new DialogContainer.EventListener() {
            @Override
            public void onDismiss(int size) {
                currentDialog = null;
            }

            @Override
            public void onResume(MirrorDialog dialog) {
                currentDialog = dialog;
            }

            @Override
            public void onShow(MirrorDialog dialog) {
                currentDialog = dialog;
            }
        });

        speechContainer = (SpeechContainer) findViewById(R.id.mirror_speech_container);
        // From here on, DialogFactory, its toast path and EngineManager draw car-side dialogs,
        // toasts and speech into this view's containers until onDestroy calls their destroyByCar
        // methods.
        DialogFactory.setCarDialogContainer(dialogContainer);
        DialogFactory.setCarToastContainer((ToastContainer) findViewById(R.id.layer_toast));
        EngineManager.setCarSpeechContainer(speechContainer);
        // LayerManager is shared. Giving it the car implementation makes later LayerManager.get()
        // calls anywhere act on this screen's stack.
        layerManager = LayerManager.get();
        layerManager.setCarImpl(layerManagerImpl);

        L.d("VirtualScreenRootDA", "onCreate mLayerManager = " + layerManager);

        final View viewById = findViewById(R.id.mirror_container);
        // The listener removes itself on the first layout pass, so the width is read exactly once.
        viewById.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewById.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 布局完成后取容器宽度的 0.38 作为图文混排的显示宽度
                int w = Double.valueOf(viewById.getWidth() * 0.38).intValue();
                // Example: a 1920 px wide container gives 1920 * 0.38 = 729.6, truncated by
                // intValue to 729. A width of 0 gives 0, which is skipped so the presenter keeps
                // its earlier value.
                if (w > 0) {
                    L.d("VirtualScreenRootDA", "ImageMixPresenter setDisplayWidth w=" + w);
                    ImageMixPresenter.getInstance().setDisplayWidth(w);
                }
            }
        });

        EngineManager.getInstance().setDialogInterceptor(dialogInterceptor);
        // Runs after all containers and the layer implementation are in place, because the card
        // opens a layer through them.
        MirrorNaviCard.performTopClick();
    }

    /**
     * Teardown mirrors onCreate. onDismiss runs first to drop the dialog interceptor and the IM
     * callback, then the layer implementation, handler, dialogs, factories, voice session and
     * EventBus registration are released.
     */
    @Override
    public void onDestroy() {
        onDismiss();
        DebugManager.get().unregisterCallback(debugCallback);
        layerManager.releaseCarImpl();
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
        }
        // Pending posts are removed before the handler is nulled, so no queued callback runs
        // against a destroyed view.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        // The event listener is detached before dismissAll, so the dismissals no longer reach the
        // listener that sets currentDialog.
        if (dialogContainer != null) {
            dialogContainer.setEventListener(null);
            dialogContainer.dismissAll();
            dialogContainer = null;
        }

        DialogFactory.destroyByCar();
        EngineManager.destroyByCar();
        // The voice session is destroyed if it is alive or still holds references, so no speech
        // outlives the car screen.
        if (VoicePresenter.getPresenter().isAlive() || VoicePresenter.getPresenter().getReferenceCount() > 0) {
            VoicePresenter.getPresenter().destroy(true);
        }
        // Pairs with the registration in the constructor. After this, EventCover events no longer
        // reach onEventMainThread.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Car back key. Dialogs come first, then exit checks, then the layer stack. On an AMapLayer
     * whose top driver is MirrorFollowDriver, or on a NaviLayer, back goes straight to the
     * two-press exit() without popping anything. Elsewhere the layer manager handles it first, and
     * exit() runs only when it declines, for example on an empty stack.
     */
    @Override
    public boolean onCarBackPressed() {
        // An auto-pair dialog is left open and a non-cancelable dialog stays shown. In every case
        // the back press is consumed by the dialog, so the layer checks below do not run.
        if (currentDialog != null && currentDialog.isShowing()) {
            if (currentDialog instanceof MirrorAutoPairDialog) {
                layerHost.onResume(null);
            } else if (currentDialog.cancelable()) {
                currentDialog.dismiss();
            }
            return true;
        }
        // Uses the full top layer, speech layers included, unlike handleAppPage, which excludes
        // speech.
        Layer top = layerManager.getTop();
        if (top instanceof AMapLayer) {
            if (((AMapLayer) top).getTopDriver() instanceof MirrorFollowDriver) {
                return exit();
            }
        }
        if (top instanceof NaviLayer) {
            return exit();
        }
        if (!layerManager.onBackPressed()) {
            return exit();
        }
        return true;
    }

    /**
     * Undoes onShow's IM registration and also clears the dialog interceptor that onCreate
     * installed.
     */
    @Override
    public void onDismiss() {
        super.onDismiss();
        EngineManager.getInstance().setDialogInterceptor(null);
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }

    /**
     * Registers the IM callback while visible and replays a launch-time wheel action. A
     * LAUNCH_ACTION of "WRC_LEFT_UP" or "WRC_LEFT_DOWN" is routed to the matching key handler with
     * key code -95.
     */
    @Override
    public void onShow() {
        super.onShow();
        ImDispatcher.get().registeImCallback(imCallback);
        if (TextUtils.equals(MirrorBasePresentation.LAUNCH_ACTION, "WRC_LEFT_UP")) {
            onLeftUpKey(-95);
        } else if (TextUtils.equals(MirrorBasePresentation.LAUNCH_ACTION, "WRC_LEFT_DOWN")) {
            onLeftDownKey(-95);
        }
        // LAUNCH_ACTION is reset to "DEFAULT" after reading it, so the launch action runs only on
        // the first onShow after it was set.
        MirrorBasePresentation.LAUNCH_ACTION = "DEFAULT";
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
        }
    }

    /**
     * Shows or hides the debug finger-touch view when the touch-coordinate debug flag changes. A
     * layout without that view is skipped.
     */
    private DebugManager.Callback debugCallback = new DebugManager.Callback() {
        @Override
        public void onDebugTouchCoordChanged(boolean isEnable) {
            L.d("VirtualScreenRootDA", "onDebugTouchCoordChanged: " + isEnable);
            View debugFingerTouchView = findViewById(R.id.debug_finger_touch_view);
            int target = isEnable ? View.VISIBLE : View.GONE;
            L.d("VirtualScreenRootDA", "onDebugTouchCoordChanged: debugFingerTouchView.setVisibility: " + target + " ,debugFingerTouchView=" + debugFingerTouchView);
            if (debugFingerTouchView != null) {
                debugFingerTouchView.setVisibility(target);
            }
        }
    };

    /**
     * 按车机下发的页面类型打开对应页面
     */
    private void handleAppPage(int page, int realPage) {
        // Before opening a page, standard, talkie user, OTA transfer, checked and
        // navigation-protocol dialogs are closed. A safe-drive dialog is closed through
        // dismiss(false). Any other dialog type stays up.
        if (currentDialog != null) {
            if (currentDialog instanceof MirrorStandardDialog ||
                    currentDialog instanceof MirrorTalkieMultiUserDialog ||
                    currentDialog instanceof MirrorOtaTransferDialog ||
                    currentDialog instanceof MirrorTalkieUserDialog ||
                    currentDialog instanceof MirrorCheckedDialog ||
                    currentDialog instanceof MirrorNaviProtocolDialog) {
                currentDialog.dismiss();
            } else if (currentDialog instanceof MirrorSafeDriveDialog) {
                ((MirrorSafeDriveDialog) currentDialog).dismiss(false);
            }
        }

        // The top layer is read once, before the switch, ignoring speech layers. Cases 12, 17 and
        // 104 compare against this snapshot even after their own stack changes.
        Layer layer = this.layerManager.getTopExcludeSpeech();
        // Page numbers come from the car. Any number not listed falls to default and does nothing.
        switch (page) {
            case 1:
                MirrorNaviCard.performTopClick();
                break;
            case 5:
                MirrorNaviCard.checkAgainPlan(getContext(), 0);
                break;
            case 6:
                MirrorNaviCard.checkAgainPlan(getContext(), 1);
                break;
            case 8:
            case 9:
                MirrorNaviCard.searchNearby(getContext(), page);
                break;
            case 2: {
                // When the current music is a VM-side app, the VM card opens that app's source and
                // the method returns without touching local layers.
                boolean isVmMusicByCurrentMusicProxy = SendMusicInfoManager.getInstance().isCurrentMusicVM();
                L.d("VirtualScreenRootDA", "ECP_APP_PAGE_MUSIC: isCurrentMusicVM=" + isVmMusicByCurrentMusicProxy);
                if (isVmMusicByCurrentMusicProxy) {
                    String musicSource = SendMusicInfoManager.getInstance().getCurrentMusicSource();
                    L.d("VirtualScreenRootDA", "ECP_APP_PAGE_MUSIC: musicSource=" + musicSource);
                    MirrorVMCard.setToClickApp(musicSource);
                    MirrorVMCard.topClick();
                    return;
                }

                // The last played source, read from shared preferences. Empty means nothing has
                // played yet, so the local music list is shown.
                String playType = SpMusicUtil.getString(getContext(), "SP_MUSIC_PLAYED_TYPE", "");
                QQMusicController instance = QQMusicController.getInstance(getContext());

                if (TextUtils.isEmpty(playType)) {
                    this.layerManager.replaceAll(new LocalMusicFragmentLayer());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", -1);
                    bundle.putString("source", playType);
                    // For "qplay", a missing app or a disconnected controller shows
                    // QQMusicFragmentLayer, and playback starts only when both checks pass.
                    if (TextUtils.equals("qplay", playType)) {
                        if (!QQMusicController.isAppInstalled() || !instance.isConnected()) {
                            this.layerManager.replaceAll(new QQMusicFragmentLayer());
                        } else {
                            bundle.putBoolean("KEY_ENABLE_ANIM", false);
                            this.layerManager.replaceAll(new MusicPlayingLayer(), bundle);
                            // Playback is blocked while a danger-permission fragment is on top,
                            // and while the Bluetooth cover is showing unless this is the first
                            // permission request.
                            boolean canPlay = !ActivityBridge.getImpl().isTopDangerFragment();
                            if (BluetoothAutoLinkHelper.getInstance().isShowBluetoothCover() && !DangerPermissionCheckHelper.isFirstRequest()) {
                                canPlay = false;
                            }
                            MusicPlaying playProxy = MusicPlayingManager.get().getMusicPlaying();
                            if (playProxy == null) {
                                return;
                            }
                            // Non-local sources need a network; without one a toast is shown and
                            // nothing plays. "qplay" resumes through QQMusicController, and every
                            // other source resumes through the MusicPlaying proxy with the
                            // "ECP_EVENT" tag.
                            if (canPlay) {
                                if (!TextUtils.equals(playType, "local")) {
                                    if (!NetUtils.isOpenNetWork(getContext())) {
                                        MToast.show(R.string.stander_network_avoid);
                                        return;
                                    }
                                    if (TextUtils.equals(playType, "qplay")) {
                                        instance.playOrResume("ECP_EVENT");
                                        return;
                                    }
                                }
                                playProxy.getAudioInfoList();
                                playProxy.playResume("ECP_EVENT");
                            }
                        }
                    } else {
                        bundle.putBoolean("KEY_ENABLE_ANIM", false);
                        this.layerManager.replaceAll(new MusicPlayingLayer(), bundle);
                        boolean canPlay = !ActivityBridge.getImpl().isTopDangerFragment();
                        if (BluetoothAutoLinkHelper.getInstance().isShowBluetoothCover() && !DangerPermissionCheckHelper.isFirstRequest()) {
                            canPlay = false;
                        }
                        MusicPlaying playProxy = MusicPlayingManager.get().getMusicPlaying();
                        if (playProxy == null) {
                            return;
                        }
                        if (canPlay) {
                            if (!TextUtils.equals(playType, "local")) {
                                if (!NetUtils.isOpenNetWork(getContext())) {
                                    MToast.show(R.string.stander_network_avoid);
                                    return;
                                }
                                if (TextUtils.equals(playType, "qplay")) {
                                    instance.playOrResume("ECP_EVENT");
                                    return;
                                }
                            }
                            playProxy.getAudioInfoList();
                            playProxy.playResume("ECP_EVENT");
                        }
                    }
                }
                break;
            }
            case 99:
                LayerManager.get().replaceAll(new BrowseLayer());
                break;
            case -101: {
                // Opens MirrorOperateOnPhone on page 6, the same page that onExecuteAppPage looks
                // for to avoid opening it twice.
                Bundle bundle = new Bundle();
                bundle.putInt("show_page", 6);
                bundle.putInt("from_which", 2);
                bundle.putInt("later_add_page", -999);
                this.layerManager.add(new MirrorOperateOnPhone(), bundle);
                break;
            }
            // Turns on true-mirror mode in MediaProjectService; the layer stack is left unchanged.
            case -500:
                MediaProjectService.getInstance().setTrueMirror(true);
                break;
            case 100:
                // On the JSBD28 channel, the protocol layer blocks the VM launch until
                // "AGREE_PANDA_PROTOCOL" has been stored as true.
                if (ChannelUtil.isJSBD28Channel() && !SpUtil.getBoolean(MainApplication.getInstance(), "AGREE_PANDA_PROTOCOL", false)) {
                    LayerManager.get().replaceAll(new PandaProtocolLayer());
                    return;
                }
                // After the protocol check, the adb guide comes first. Next, a virtual launcher
                // opens TwinSpaceLauncherLayer; failing that, split mirroring stops and the VM
                // card opens realPage.
                if (AdbGuideManager.getInstance().getNeedShowAdbGuide()) {
                    LayerManager.get().replaceAll(new AdbGuideLayer());
                } else if (Config.supportVirtualLauncher()) {
                    L.d("VirtualScreenRootDA", "topClick() Config.supportVmSingle()");
                    TwinSpaceLauncherLayer.topClick(false);
                } else {
                    L.d("VirtualScreenRootDA", "topClick() !Config.supportVmSingle()");
                    SplitMirrorManager.getInstance().stopMirror(false);
                    MirrorVMCard.topClick(realPage);
                }
                break;
            case 103:
                MirrorPhoneCard.topClick(getContext());
                break;
            case 13:
                MirrorRadioCard.topClick();
                break;
            case 14:
                MirrorNativeMusicCard.topClick();
                break;
            case 11:
                MirrorXmlyMusicCard.topClick();
                break;
            // A QQMusicFragmentLayer already on top is sent back to its home page rather than
            // being rebuilt.
            case 12:
                if (layer instanceof QQMusicFragmentLayer) {
                    ((QQMusicFragmentLayer) layer).toHomeLayer();
                } else {
                    this.layerManager.replaceAll(new QQMusicFragmentLayer());
                }
                break;
            // Pages 108 and 110 both open the music UI and start playback once authorization
            // succeeds.
            case 108:
            case 110:
                openQqMusicLayer(true);
                break;
            case 16:
                MirrorPersonalCenterCard.performTopClick();
                break;
            case 124: {
                MirrorGameCenterCard.performTopClick();
                break;
            }
            case 125: {
                MirrorWeatherCard.performTopClick();
                break;
            }
            case 3:
                VoiceBridge.getImpl().showSpeechDialog(-1, 8, null);
                break;
            // Page 4 opens the talkie card only when talkie is enabled; otherwise it just logs.
            case 4:
                if (ImDispatcher.get().isTalkieEnabled()) {
                    MirrorTalkieCard.performTopClick(getContext());
                } else {
                    L.e("VirtualScreenRootDA", "talkie is disable");
                }
                break;
            case 7: {
                LayerManager.get().popAll();
                PXCForCar forCar = PXCService.getInstance(getContext()).getPXCForCar();
                forCar.switchEc2MainPage("VirtualScreenRoot.FRAGMENT_BACK_HOME");
                break;
            }
            case 17: {
                // If a safe-drive dialog is still showing after the dismissal step, this page does
                // nothing.
                if (currentDialog instanceof MirrorSafeDriveDialog) {
                    if (currentDialog.isShowing()) {
                        break;
                    }
                }
                MirrorManageAppCard.topClick();
                // After opening the app manager, when the page started from the map or navigation
                // and the car-side app is in the background, the new top is popped again. This
                // happens only if the safe-drive screen has not been shown.
                boolean isFirstPage = layer instanceof AMapLayer || layer instanceof NaviLayer;
                if (isFirstPage) {
                    PXCForCar forCar1 = PXCService.getInstance(getContext()).getPXCForCar();
                    if (!forCar1.isForegroundState()) {
                        L.d("VirtualScreenRootDA", "background click app manager");
                        if (!OpenAndSafeDriveAppState.getInstance().isSafeDriveShowed()) {
                            LayerManager.get().pop();
                        }
                    }
                }
                break;
            }
            case 18:
                if (LayerManager.get().getTop() instanceof OtaLayer) {
                    L.e("VirtualScreenRootDA", "top is OtaLayer");
                } else {
                    LayerManager.get().add(new OtaLayer());
                }
                break;
            case 105:
                openPhoneLayer(105);
                break;
            case 106:
                openPhoneLayer(106);
                break;
            case 107:
                openPhoneLayer(107);
                break;
            case 102:
                LayerManager.get().replaceAll(new TwinSpaceMoreAppLayer());
                break;
            case 104: {
                MusicPlaying playProxy = MusicPlayingManager.get().getMusicPlaying();
                if (playProxy != null) {
                    // Opens MusicPlayingLayer for the source now playing, adding "xmly_card_type"
                    // "radio" for radio. If the player layer already shows that source it is left
                    // in place. With no MusicPlaying proxy, nothing happens.
                    String realMusicType = playProxy.getCurrentMusicType();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("source", realMusicType);
                    bundle2.putInt("position", -1);
                    if ("radio".equals(realMusicType)) {
                        bundle2.putString("xmly_card_type", "radio");
                    }
                    if (layer instanceof MusicPlayingLayer
                            && realMusicType.equals(((MusicPlayingLayer) layer).getmPlaySource())) {
                        L.d("VirtualScreenRootDA", "MusicPlayingLayer is Same with now");
                    } else {
                        this.layerManager.replaceAll(new MusicPlayingLayer(), bundle2);
                    }
                }
                break;
            }
            case 109: // QQ音乐暂停，列表页先返回上一级
                // While connecting, a QQMusicListLayer on the top fragment stack is popped. If it
                // is the only fragment, the whole top layer is popped. Playback is paused in every
                // case.
                if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting() && LayerManager.get().getTop() != null
                        && LayerManager.get().getTop().getFragmentLayerManager().getTop() instanceof QQMusicListLayer) {
                    if (LayerManager.get().getTop().getFragmentLayerManager().getLayerCount() > 1) {
                        LayerManager.get().getTop().getFragmentLayerManager().pop();
                    } else {
                        LayerManager.get().pop();
                    }
                }
                QQMusicApi.getInstance(getContext()).pause("ASR");
                break;
            case 111: {
                Bundle bundleXmlyPlay = new Bundle();
                bundleXmlyPlay.putInt("position", -1);
                LayerManager.get().add(new MusicPlayingLayer(), bundleXmlyPlay);
                break;
            }
            case 112:
                // 当前是播放页时返回上一级
                if (LayerManager.get().getTopExcludeSpeech() instanceof MusicPlayingLayer) {
                    LayerManager.get().pop();
                }
                break;
            case 115: {
                // Pause is toggled first. Then, while connecting, a top xmly subscribe or
                // album-list fragment is popped, or the whole layer when it is the only fragment.
                MusicPlaying playTemp = MusicPlayingManager.get().getMusicPlaying();
                if (playTemp != null) {
                    playTemp.playPause("ECP_EVENT");
                }
                if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting() && LayerManager.get().getTop() != null) {
                    if (LayerManager.get().getTop().getFragmentLayerManager().getTop() instanceof XmlySubscribeLayer
                            || LayerManager.get().getTop().getFragmentLayerManager().getTop() instanceof XmlyAlbumListLayer) {
                        if (LayerManager.get().getTop().getFragmentLayerManager().getLayerCount() > 1) {
                            LayerManager.get().getTop().getFragmentLayerManager().pop();
                        } else {
                            LayerManager.get().pop();
                        }
                    }
                }
                break;
            }
            case 113:// 订阅
                openXmlySubscribeLayer();
                break;
            case 114:// 喜欢
                openXmlyFavorLayer();
                break;

            case 116: {// 订阅页播放全部
                // Plays the first 20 tracks (offset 0) of the first subscribed album, in that
                // album's stored sort order ("asc" by default), then shows the subscribe page.
                // With no subscriptions, albums.get(0) throws inside flatMap; RxJava delivers the
                // error to the empty onError, so nothing plays or opens.
                L.e("VirtualScreenRootDA", "playXmlySubscribe ");
                boolean isInXmlyMusicFragment = LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer;
                L.e("VirtualScreenRootDA", "playXmlySubscribe   是否在XmlyMusicFragmentLayer === " + isInXmlyMusicFragment);
                // The sort-mode key is the album id followed by "ALBUM_LIST_MODE", so each album
                // keeps its own order.
                MusicSource.get().getSubscribe(0L).flatMap(albums -> MusicSource.get().getTracks(albums.get(0).getId(), 0, 20,
                        SpMusicUtil.getString(MainApplication.getInstance(), albums.get(0).getId() + "ALBUM_LIST_MODE", "asc")))
                        .subscribe(new SingleObserver<List<AudioInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(final List<AudioInfo> audios) {
                        // Same deferral rule as playDailyListen: the play runs after the voice
                        // session ends if one is alive, and immediately otherwise.
                        Runnable runnable = () -> {
                            L.d("VirtualScreenRootDA", "xmlyAudioAdapter onClick");
                            MusicPlaying playInstance = MusicPlayingManager.get().getMusicPlaying();
                            if(playInstance != null ) {
                                playInstance.checkAndSetMusicType("xmly");
                                playInstance.setAudioInfoList(audios, 0);
                                playInstance.play(0, "ASR");
                            }
                        };
                        // 如果语音活着，延时播放
                        L.d("VirtualScreenRootDA", "voice is alive = " + VoicePresenter.getPresenter().isAlive());
                        if (VoicePresenter.getPresenter().isAlive()) {
                            MusicPlaying playInstance = MusicPlayingManager.get().getMusicPlaying();
                            boolean diffXmly = false;
                            if(playInstance != null) {
                                diffXmly = !"xmly".equals(playInstance.getCurrentMusicType());
                            }
                            if (MusicPlayerStatusManager.isOriginalPlaying() && diffXmly) {
                                MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
                            }
                            VoicePresenter.getPresenter().addOnDestroy(runnable);
                        } else {
                            runnable.run();
                        }
                        // 进入订阅页面
                        if (isInXmlyMusicFragment) {
                            // isInXmlyMusicFragment was captured before the request, so this
                            // branch follows the stack as it was when the page arrived.
                            LayerManager.get().getTop().getFragmentLayerManager().replace(new XmlySubscribeLayer());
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
            case 117:// 每日听
                playDailyListen(false);
                break;
            // Toggles play/pause of the current proxy. A null proxy makes this a no-op.
            case 118: {
                MusicPlaying playPauseProxy = MusicPlayingManager.get().getMusicPlaying();
                if (playPauseProxy != null) {
                    playPauseProxy.playPause("ECP_EVENT");
                }
                break;
            }
            case 119: // 跳转到喜马拉雅每日听并播放
                playDailyListen(true);
                break;
            case 121:
                openDestination(getContext(), 0);
                break;
            case 122:
                openDestination(getContext(), 1);
                break;
            case 123:
                // Replaces the stack with QQMusicFragmentLayer unless one is already on top, so
                // repeated page 123 commands do not rebuild it.
                if (!(LayerManager.get().getTop() instanceof QQMusicFragmentLayer)) {
                    LayerManager.get().replaceAll(new QQMusicFragmentLayer());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the xmly subscribe page. If an XmlyMusicFragmentLayer is on top, XmlySubscribeLayer is
     * pushed onto its fragment stack unless already there. Otherwise the stack is replaced with a
     * new fragment layer whose bundle selects the subscribe page. openXmlyFavorLayer follows the
     * same pattern with XmlyCollectionLayer.
     */
    private void openXmlySubscribeLayer() {
        L.e("VirtualScreenRootDA", "openXmlySubscribeLayer() ");
        Bundle bundle = new Bundle();
        bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_SUBSCRIBE);
        if (LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer) {
            XmlyMusicFragmentLayer xmlyLayer = (XmlyMusicFragmentLayer) LayerManager.get().getTopExcludeSpeech();
            if (!(xmlyLayer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlySubscribeLayer)) {
                xmlyLayer.getFragmentLayerManager().add(new XmlySubscribeLayer());
            }
            return;
        }
        XmlyMusicFragmentLayer newLayer = new XmlyMusicFragmentLayer();
        LayerManager.get().replaceAll(newLayer, bundle);
    }

    private void openXmlyFavorLayer() {
        L.e("VirtualScreenRootDA", "openXmlyFavorLayer() ");
        Bundle bundle = new Bundle();
        bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_FAVOR);
        if (LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer) {
            XmlyMusicFragmentLayer xmlyLayer = (XmlyMusicFragmentLayer) LayerManager.get().getTopExcludeSpeech();
            if (!(xmlyLayer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlyCollectionLayer)) {
                xmlyLayer.getFragmentLayerManager().add(new XmlyCollectionLayer());
            }
            return;
        }
        XmlyMusicFragmentLayer newLayer = new XmlyMusicFragmentLayer();
        LayerManager.get().replaceAll(newLayer, bundle);
    }

    /**
     * 处理车机下发的页面指令，首次申请权限时改为打开权限页
     */
    @Override
    public void onExecuteAppPage(int page, int realPage) {

        // openPage records every incoming page, including the ones skipped below; resetOpenPage
        // sets it back to -1.
        openPage = page;
        // Pages above 100000 and the reset value -1 are ignored and go no further.
        if (page > 100000) {
            L.d("VirtualScreenRootDA", "skip app");
            return;
        }
        if (page == -1) {
            L.d("VirtualScreenRootDA", "skip when reset !");
            return;
        }
        // While the first danger-permission request is pending, every page except -101 is
        // redirected to -101 and a TTS prompt is played. Example: page 2 arrives with isFirst
        // true, so targetPage becomes -101 and the permission page opens in place of the music
        // page.
        final boolean isFirst = DangerPermissionCheckHelper.isFirstRequest();
        Layer layerCurrent = LayerManager.get().getTop();
        L.d("VirtualScreenRootDA", String.format("onExecuteAppPage() page:%s realPage:%s isFirst:%s isScreenLock:%s top:%s", page, realPage, isFirst, ScreenBrightnessUtils.isScreenIsLocked(), layerCurrent));
        boolean isShowDanger = false;
        // isShowDanger is true when the top layer is MirrorOperateOnPhone on page 6, which is what
        // page -101 opens.
        if (layerCurrent instanceof MirrorOperateOnPhone) {
            isShowDanger = ((MirrorOperateOnPhone) layerCurrent).getPage() == 6;
        }
        int targetPage = page;
        if (targetPage != -101 && isFirst) {
            targetPage = -101;
            DangerPermissionCheckHelper.showTTSForPermission(String.format(" page type = %s", targetPage));
        }
        // A second redirected command, for example page 5 while the permission page is up, stops
        // here instead of stacking another permission page.
        if (isShowDanger && targetPage == -101) {
            L.d("VirtualScreenRootDA", "already show Danger");
            return;
        }

        // Copied into a final local so the lambda below can capture it.
        final int finalTargetPage = targetPage;
        Runnable r = () -> {
            // Only page 3 (speech dialog) and -101 (permission page) bring a hidden BaseActivity
            // back to the front first. Other pages are handled directly.
            if (finalTargetPage == 3 || finalTargetPage == -101) {
                Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
                if (topActivity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) topActivity;
                    if (!baseActivity.isShowing()) {
                        CheckFrontAppUtils.moveToFront(topActivity);
                        // Activity 回到前台后再处理页面
                        baseActivity.runOnceOnResumeFinished(() -> {
                            // After the activity resumes, and when this is not the first
                            // permission request, the phone-side fragments are popped and the
                            // cover is added.
                            if (!isFirst) {
                                ActivityBridge.getImpl().popAllFragment();
                                BaseCoverLayout coverRoot = ((BaseActivity) topActivity).getCoverRoot();
                                if (coverRoot != null) {
                                    coverRoot.addToCover();
                                }
                            }
                            // Page 3 is handled only after the resume. Page -101 is handled right
                            // away below, so it is excluded here to avoid running it twice.
                            if (finalTargetPage != -101) {
                                handleAppPage(finalTargetPage, realPage);
                            }
                        });
                        // For -101 the page is handled at once, without waiting for resume, and
                        // the resume callback does not handle it again.
                        if (finalTargetPage == -101) {
                            handleAppPage(finalTargetPage, realPage);
                        }
                        return;
                    }
                }
            }

            handleAppPage(finalTargetPage, realPage);

        };

        // Runs on the main thread because handleAppPage changes views and layers.
        CBThreadPoolExecutor.runOnMainThread(r);
    }

    /**
     * Slave-screen pages reuse the app-page path with realPage -1.
     */
    @Override
    public void onExecuteSlaverPage(final int page) {
        CBThreadPoolExecutor.runOnMainThread(() -> onExecuteAppPage(page, -1));
    }

    /**
     * A touch down while a voice session is alive ends the session and consumes the touch, so
     * child views do not get it. Voice is kept for POI selection on the map, multi-select, and the
     * ROUTE, WEIXIN and WEIXIN_REPLY speech sources.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            VoicePresenter presenter = VoicePresenter.getPresenter();
            Layer top = LayerManager.get().getTop();
            SpeechSource source = presenter.getSpeechSource();
            boolean isSelecting = (top instanceof AMapLayer && ((AMapLayer) top).getTopDriver() instanceof MirrorPoiSelectDriver);
            boolean isMultiSelect = presenter.isMultiSelect();
            boolean isRouteQuery = (source == SpeechSource.ROUTE);
            boolean isWeiXin = (source == SpeechSource.WEIXIN);
            boolean isWeiXinReply = (source == SpeechSource.WEIXIN_REPLY);
            // interRupt requires a live session and none of the five exempt states.
            boolean interRupt = presenter.isAlive() && !isSelecting && !isMultiSelect && !isRouteQuery && !isWeiXin && !isWeiXinReply;
            // 选点、多选、询问路况、微信内容等场景，不拦截
            if (interRupt) {
                L.d("VirtualScreenRootDA", "onIntercept destroy voice");
                VoiceStateProxy.get().destroyVoice();
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Left-down key. After the usual popup, dialog and speech checks, it asks to speak in the
     * talkie group (type 2) when online, or plays a voice prompt to log in first. It always
     * returns true.
     */
    @Override
    public boolean onLeftDownKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        }
        if (currentDialog != null && currentDialog.isShowing()) {
            return true;
        } else if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
            return true;
        } else {
            if (ImDispatcher.get().isSelfOnline()) {
                ImDispatcher.get().reqSpeak(2);
            } else {
                VoiceController.getController().startPlay(getContext(), 1, "请登录进群后再试");
            }
            return true;
        }
    }

    /**
     * Left-up key. After the popup and dialog checks, it opens the speech dialog. Unlike the other
     * keys, it does not close open speech first.
     */
    @Override
    public boolean onLeftUpKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        }
        if (currentDialog != null && currentDialog.isShowing()) {
            return true;
        } else {
            VoiceBridge.getImpl().showSpeechDialog(-1, 0, null);
            return true;
        }
    }

    /**
     * Right-down key. It closes a talkie popup or open speech, or swallows the key while a dialog
     * shows. With nothing to close, it returns false so the caller handles the key.
     */
    @Override
    public boolean onRightDownKey(int keyCode) {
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
        return false;
    }

    /**
     * Same rule as onRightDownKey, for the right-up key.
     */
    @Override
    public boolean onRightUpKey(int keyCode) {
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
        return false;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        updateBackground(true);
    }

    /**
     * With reset true, the theme's default layer image is shown. Otherwise the landscape or
     * portrait home image is chosen by mirror orientation. Both callers in this class pass true.
     * It needs bgImage, which onCreate sets.
     */
    private void updateBackground(final boolean reset) {
        Theme theme = ThemeManager.get().getTheme(getContext());
        bgImage.setImageDrawable(reset ? theme.drawable(getContext(), R.drawable.theme_bg_layer_default)
                : OrientationManager.get().isMirrorLand()
                ? theme.drawable(getContext(), R.drawable.theme_ivi_home_img_horizontalbg)
                : theme.drawable(getContext(), R.drawable.theme_ivi_home_img_verticalbg)
        );
    }


    /**
     * Plans a route from the current location to latLng by replacing the stack with an AMapLayer
     * of Type 6 that carries ROUTE_START and ROUTE_END. It runs synchronously despite the Runnable
     * wrapper.
     */
    private void routeToPoint(final NaviLatLng latLng) {
        if (NaviDataManager.isOnNavigation()) {
            return;
        }
        if (latLng == null) {
            return;
        }
        Runnable runnable = () -> {
            final LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
            if (info == null) {
                MToast.show(net.fennora.sytaren.navi.R.string.current_location_has_failure);
                return;
            }
            // Example: a target 150 m away gives 150 <= 200, so the "destination is nearby" toast
            // shows; 201 m or more plans the route.
            float distance = MapUtil.calculateTowPointDistance(info.point.latitude, info.point.longitude, latLng.getLatitude(), latLng.getLongitude());
            if (distance <= 200) { //大于200米算正常
                MToast.show(net.fennora.sytaren.navi.R.string.destination_is_nearby);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 6);
            bundle.putParcelable("ROUTE_START", info.naviPoint);
            bundle.putParcelable("ROUTE_END", latLng);
            LayerManager.get().replaceAll(new AMapLayer(), bundle);
        };
        runnable.run();
    }

    /**
     * Shows the phone page of the given type (105, 106 or 107). A MirrorPhoneLayer already on top
     * just switches its page type, or else the stack is replaced with a new one. Either way the
     * car is asked to open Bluetooth phone, if connected.
     */
    private void openPhoneLayer(int type) {
        L.e("VirtualScreenRootDA", "openLayer  type === " + type);
        Layer layer = LayerManager.get().getTop();
        if (layer instanceof MirrorPhoneLayer) {
            ((MirrorPhoneLayer) layer).setPageType(type);
        } else {
            MirrorPhoneLayer phoneLayer = new MirrorPhoneLayer();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_PAGE_TYPE", type);
            LayerManager.get().replaceAll(phoneLayer, bundle);
        }
        PXCService.getInstance(getContext()).getPXCForCar().addSendCmdIfConnected(new ECP_P2C_OPEN_BLUETOOTH_PHONE(MainApplication.getInstance()));
    }

    /**
     * EventBus delivers EventCover on the main thread. A driving event shows the driving cover
     * when DrivingHelper says the twin-space cover applies. A stop event finishes the cover with
     * false. All other event names are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final EventCover event) {

        if (TextUtils.equals(event.getEvent(), "event_car_info_driving")) {
            //行车状态
            L.d("VirtualScreenRootDA", "收到消息: 行车状态");
            if (DrivingHelper.getInstance().isShowTwinSpaceDriving(null)) {
                DrivingCoverLayer.topClick();
            }
        } else if (TextUtils.equals(event.getEvent(), "event_car_info_stop")) {
            L.d("VirtualScreenRootDA", "收到消息: 停车状态 ");
            DrivingCoverLayer.onFinishAndStartLauncher(false);
        }
    }

    /**
     * Last page number passed to onExecuteAppPage; -1 means reset.
     */
    private int openPage = -1;

    public void resetOpenPage() {
        L.d("VirtualScreenRootDA", "resetOpenPage , openPage = " + openPage);
        openPage = -1;
        // Once the reset leaves no layer, the start page opens again through the navigation card.
        if (LayerManager.get().getTop() == null) {
            MirrorNaviCard.performTopClick();
        }
    }

    @Override
    public void onPlayImStart(String userId) {
        // Passes the IM playback event to every layer in the stack that implements
        // OnImPlayingListener. A null layer list is skipped. The pause and end handlers below do
        // the same.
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
        List<Layer> allLayer = layerManager.getAllLayer();
        if (allLayer != null) {
            for (Layer layer : allLayer) {
                if (layer instanceof OnImPlayingListener) {
                    ((OnImPlayingListener) layer).onPlayImEnd();
                }
            }
        }
    }

    /**
     * Registered in onShow and removed in onDismiss. Only type 2 requests, the ones the left-down
     * key makes, drive the talkie popup.
     */
    private SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onPreReqSpeak(int type, int way) {
            if (type == 2) {
                MirrorTalkiePopup.showRequesting();
            }
        }

        @Override
        public void onReqSpeakResp(IResult result, int seconds, boolean success, String roomId, String speaker, int excutionId, int type, int userId) {
            if (type == 2) {
                // A successful request shows the countdown popup for the granted seconds.
                if (result.isOk()) {
                    MirrorTalkiePopup.showCountdown(roomId, speaker, seconds);
                } else {
                    // Code -52 shows a muted toast and still falls through to the error popup.
                    // Code -34 shows the no-permission toast and returns without the popup. Any
                    // other code shows only the error popup.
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

        @Override
        public void onBreakSpeakingNtf(int reason, String roomId, String userId) {
            // A break notification always closes the popup through onPreStopSpeak.
            onPreStopSpeak();
            // Reason 2 adds a toast after the popup has been closed.
            if (reason == 2) {
                MToast.show(R.string.on_break_speaking);
            }
        }

        @Override
        public void onPreStopSpeak() {
            if (MirrorTalkiePopup.isTalkingPopupShowing()) {
                MirrorTalkiePopup.destroy();
            }
        }
    };
}
