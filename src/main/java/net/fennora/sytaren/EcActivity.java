/*
 * EcActivity is the phone-side home activity. It builds a phone root view and registers for bus
 * events, phone-state and Bluetooth callbacks, then routes incoming intents, wheel-key presses,
 * shortcut page requests and connection changes to layers, fragments, the cover root and the phone
 * root. Startup permission work runs as a chain of InitHandler messages: the showAdapterForMiui13
 * listener posts the recorder step, which leads to Bluetooth/Wi-Fi Direct setup, then a delayed
 * phone-listening check. The xmlySsoHandler field carries one pending login across bus events,
 * onActivityResult, new intents and projection loss. onDestroy undoes most of the registrations
 * and, outside SDK builds, ends the process.
 */
package net.fennora.sytaren;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.mideto.group.GroupManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sytaren.engine.map.MapManager;
import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.baidumap.GroupInfoController;
import net.fennora.sytaren.baidumap.layer.GroupMapLayer;
import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble_net.BleNetHelper;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.EcpEventBridge;
import net.fennora.sytaren.bridge.EcpEventBridgeImpl;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.bridge.PackageServiceBridge;
import net.fennora.sytaren.bridge.UmengBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.EcpEventListener;
import net.fennora.sytaren.common.base.IBaseActivityImpl;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.base.mirror.VirtualWrcAction;
import net.fennora.sytaren.common.bluetoothpair.AutoPairCover;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.bluetoothpair.BluetoothReceiver;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.dialog.VirtualShadeFactory;
import net.fennora.sytaren.common.dialog.VirtualToastFactory;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.common.inter.BackMirrorEditListener;
import net.fennora.sytaren.common.inter.CoverInputView;
import net.fennora.sytaren.common.inter.ProActionListener;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.common.utils.SpeechTextUtils;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.MirrorSafeDriveDialog;
import net.fennora.sytaren.common.view.SafeDriverDialogInterface;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.common.voice.record.Recorder;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ecsocksserver.Socks5Manager;
import net.fennora.sytaren.fragment.WifiDirectConnectFragment;
import net.fennora.sytaren.fragment.WifiDirectErrorFragment;
import net.fennora.sytaren.home.HomeWrcManager;
import net.fennora.sytaren.im.fragment.ImMainNewFragment;
import net.fennora.sytaren.im.mirror.MirrorTalkieCreateOrJoinGroupLayer;
import net.fennora.sytaren.im.mirror.mirrorview.RoomListLayer;
import net.fennora.sytaren.im.utils.CommonEventReceiver;
import net.fennora.sytaren.im.utils.ShareImRoomUtil;
import net.fennora.sytaren.im.view.ImTalkingPopup;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.mirror.MirrorNativeMusicCard;
import net.fennora.sytaren.mirror.VirtualMapPresentation;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.dispatcher.XmlyMusicDispatcher;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMainLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.music.utils.KeywordTrack;
import net.fennora.sytaren.music.view.CustomAuthListener;
import net.fennora.sytaren.music.xmly.XMLYSsoHandler;
import net.fennora.sytaren.navi.driver.RouteSelectDriver;
import net.fennora.sytaren.navi.fragment.AMapFragment;
import net.fennora.sytaren.navi.fragment.NavigationMapFragment;
import net.fennora.sytaren.navi.helper.TextChatHelper;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorTalkActionManager;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.utils.NavigationUtil;
import net.fennora.sytaren.qr.HWQrFragment;
import net.fennora.sytaren.sdk.ECSDKService;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.SDP.SdpBluetoothUtil;
import net.fennora.sytaren.speech.SpeechFragment;
import net.fennora.sytaren.speech.SpeechMultiFragment;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.task.VoiceHelperTask;
import net.fennora.sytaren.system.fragment.personal.HUDMainFragment;
import net.fennora.sytaren.system.fragment.personal.WrcMainFragment;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.system.utils.ShareHelperImpl;
import net.fennora.sytaren.test.JacocoInstrumentation;
import net.fennora.sytaren.thirdapp.ui.mirror.MirrorManagerAppNewLayer;
import net.fennora.sytaren.utils.AdbGuideManager;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.BleConnectHelper;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.DeviceHelper;
import net.fennora.sytaren.utils.FloatWindowOnBackgroudManager;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MiUiAdapterUtils;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Builds on HomeBaseActivity's mCoverRoot, mCurrentDialog and isStop. Every callback that reaches
 * the phone root goes through phoneRoot, and each use of phoneRoot is null-checked.
 */
@SuppressWarnings("WeakerAccess")
public class EcActivity extends HomeBaseActivity {

    /**
     * Also used by the static nested InitHandler, so its log lines carry the same tag.
     */
    private static final String TAG = "EcActivity";

    /**
     * Created in onCreate before any other setup. Lifecycle, projection, IM playback and
     * connection callbacks are forwarded to it, and the grid-specific map methods act only when it
     * is a PhonePalaceGridRoot.
     */
    private IPhoneRoot phoneRoot;
    /**
     * Main-looper handler that runs the startup permission chain. onDestroy clears its queue and
     * sets it to null, so senders check it for null first.
     */
    private InitHandler initHandler;
    /**
     * Registered in onCreate and unregistered in onDestroy. It lives for exactly one activity
     * instance.
     */
    private final BluetoothReceiver bluetoothReceiver = new BluetoothReceiver();

    /**
     * processIntent reads KEY_EC_PAGE from intents carrying this action and opens the native music
     * card with KEY_BACK_FINISH set to true.
     */
    public static final String INTENT_ACTION_EC_PAGE = "android.intent.action.EC_PAGE";// 增加action消息, 目前只增加音乐入口

    /**
     * Message ids for InitHandler, where each step posts the next. 1 checks the recorder
     * permission, 2 starts the Bluetooth lookup of Wi-Fi Direct info, 3 picks BLE auto-connect
     * listening or the loading view, and 4 is sent 1000 ms after step 3 to check phone-state
     * listening.
     */
    private static final int CHECK_INIT_RECORDER_PERMISSION = 1;
    private static final int CHECK_INIT_BLUETOOTH_PERMISSION = 2;
    private static final int CHECK_INIT_SHOW_WIFI_DIRECT_QR_LOADING = 3;
    private static final int CHECK_PHONE_LISTENING_STATE = 4;

    /**
     * Extra read together with INTENT_ACTION_EC_PAGE. A missing extra reads as -1, which matches
     * no page, so nothing opens.
     */
    public static final String KEY_EC_PAGE = "KEY_EC_PAGE";
    /**
     * dispatchPageType's last branch excludes this value, so a page request equal to it is never
     * passed to executeAppPage from there.
     */
    public static final int EC_PAGE_MUSIC = 3;

    /**
     * One-shot flag. After the "will continue to navigate" prompt plays on projection loss it is
     * set to false, and nothing here sets it back, so that prompt plays at most once per activity
     * instance.
     */
    private AtomicBoolean needContinueNaviTtsOnProjection = new AtomicBoolean(true);//投屏接管
    /**
     * Same one-shot rule for the prompt spoken from onStop while navigation is running in the
     * background.
     */
    private AtomicBoolean needContinueNaviTtsOnStop = new AtomicBoolean(true);

    /**
     * Sets up the UI and listeners in a fixed order. phoneRoot must exist before its view becomes
     * the content and before processIntent or any callback reaches it. initHandler must exist
     * before showAdapterForMiui13, whose listener posts the first init message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start time for the cost log at the end. For example, a start at 1000 ms and an end at
        // 1180 ms logs "cost: 180".
        long startTime = System.currentTimeMillis();
        StatusBarUtil.StatusBarLightMode(this);
        phoneRoot = new PhonePalaceGridRoot(this);
        // The root's view becomes the content before phoneRoot.onCreate runs, so the root's own
        // setup finds its view already attached to the window.
        _mDisplayArea = phoneRoot.getView();
        setContentView(_mDisplayArea);
        phoneRoot.onCreate();
        PreInit.initLaterInitItems();
        // registers the app-wide talkie events (kicked out, taken off the microphone); undone in onDestroy
        CommonEventReceiver.get();
        // car bluetooth: ACL connect/disconnect for the auto-link, pairing requests
        bluetoothReceiver.registerBluetoothReceiver(this);
        // Looked up only after setContentView, because findViewById searches the content that was
        // just set.
        mCoverRoot = findViewById(R.id.layout_cover);
        // Bound to the main looper, so every init step runs on the UI thread whichever thread
        // posts it.
        initHandler = new InitHandler(Looper.getMainLooper(), this);
        hideBottomUIMenu();
        // IBaseActivityImpl later answers getPresentation and the is*Type queries for this
        // activity. onDestroy releases it.
        IBaseActivityImpl.getInstance(this).setActivity(this);
        // The wheel-key listener and the phone listener are removed in onDestroy only when this
        // instance is not the top EcActivity.
        HomeWrcManager.setWrcKeyListener(this);
        PhoneListenerUtils.getInstance(this).addPhoneListener(this);
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        // onDestroy unregisters with the mirror check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // If the car link is already up in cover mode when the activity is created, the cover is
        // shown at once instead of waiting for a connection callback.
        PXCForCar pxcForCar = PXCService.getInstance(this).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isCoverMode()) {
            showCover("onCreate");
        }
        // Starts the init chain. The adapter listener posts CHECK_INIT_RECORDER_PERMISSION either
        // directly or when its dialog closes.
        showAdapterForMiui13();
        // Runs 300 ms later on the main thread. On API 21 and above without navi-info support, the
        // app permission check runs. In every other case Bluetooth init runs directly, so
        // initBluetoothPermission can be reached both from here and from the handler chain.
        CBThreadPoolExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && !KeyConfig.sdkConfig().supportNaviInfo()) {
                    PermissionCheckHelper.getInstance().checkAppPermissions(EcActivity.this);
                } else {
                    initBluetoothPermission();
                }
            }
        }, 300);
        // false marks a cold start. That lets processIntent push a start layer and lets a bad
        // navigation intent show the fallback map layer.
        processIntent(getIntent(), false);
        // 是否需要启用手机AP
        if (BleNetHelper.get().isNeedBuildApOnAppStart() && !TextUtils.isEmpty(BleNetHelper.get().getPreApSsid())) {
            BleNetHelper.get().buildNetUsePhoneAp();
        }
        L.d(TAG, "onCreate() cost: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Handles EventCenter events by code on the main thread, and a null event matches no branch.
     * Codes 1013 and 1014 feed the cover's input view, 1010 and 1012 move between input and cover
     * pages, 1400 to 1402 drive the login flow, and 1601 carries a navigation intent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter eventCenter) {
        // Only a CoverInputView on top of the cover receives anything. This code always sends
        // null, while 1013 sends the event's list.
        if (eventCenter != null && eventCenter.getEventCode() == 1014) {
            if (mCoverRoot != null && mCoverRoot.getTopView() instanceof CoverInputView) {
                mCoverRoot.sendDatas(null);
            }
        } else if (eventCenter != null && eventCenter.getEventCode() == 1013) {//发数据
            if (eventCenter.getData() != null) {
                @SuppressWarnings("rawtypes")
                ArrayList mDatas = (ArrayList) eventCenter.getData();
                if (mCoverRoot != null && mCoverRoot.getTopView() instanceof CoverInputView) {
                    mCoverRoot.sendDatas(mDatas);
                }
            }
        } else if (eventCenter != null && eventCenter.getEventCode() == 1010) {
            if (eventCenter.getData() instanceof BackMirrorEditListener) {
                BackMirrorEditListener listener = (BackMirrorEditListener) eventCenter.getData();
                if (mCoverRoot != null) {
                    // If the same input view, matched by id, is already on top, only the soft
                    // keyboard is reopened. Otherwise a new input page is pushed for the listener.
                    if (mCoverRoot.getTopView() instanceof CoverInputView && ((CoverInputView) mCoverRoot.getTopView()).getInputId() == listener.getViewId()) {
                        mCoverRoot.showSoftInput();
                    } else {
                        mCoverRoot.addToInput(listener);
                    }
                }
            }
        } else if (eventCenter != null && eventCenter.getEventCode() == 1012) {
            if (mCoverRoot != null) {
                // Returns from the input page to the cover only while projection is connected and
                // the top page really is the input page. Otherwise it only logs.
                if (MediaProjectService.getInstance().isProjectionConnected() &&
                        mCoverRoot.getTopPageType() == BaseCoverLayout.CoverPageType.PAGE_INPUT) {
                    mCoverRoot.addToCover();
                } else {
                    L.d(TAG, "skip hide softInput, when not in input page !");
                }
            }
        } else if (eventCenter != null && eventCenter.getEventCode() == 1400) {
            L.d(TAG, "onEventMainThread: XMLY_LOGIN");
            // The request is dropped silently without a network or while finishing, and no failure
            // event is posted for it.
            if (!NetUtils.isOpenNetWork(getApplicationContext())) {
                return;
            }
            if (isFinishing()) {
                return;
            }
            // The payload string is the pending action handed to CustomAuthListener, for example
            // "xmly_login_next". loginXmly ignores it if a login is already running.
            String itemId = (String) eventCenter.getData();
            loginXmly(itemId);
        } else if (eventCenter != null && eventCenter.getEventCode() == 1401) {
            L.d(TAG, "onEventMainThread: XMLY_LOGIN_SUCCESS");
            // 当前如果是投屏状态, 在将ec移置后台.
            boolean online = ActivityStackManager.getInstance().isAppStarted();
            if (SplitMirrorManager.getInstance().onMirroring() && online) {
                CheckFrontAppUtils.moveToBackGround("XMLY_LOGIN_SUCCESS");
            }
            // The login has ended, so a later loginXmly call may create a new handler.
            xmlySsoHandler = null;
            String itemId = (String) eventCenter.getData();
            // A payload matching XmlyMusicDispatcher.mItemXmly is replayed as an item through
            // KeywordTrack. Anything else, including null or empty, goes to the replay-button path
            // below.
            if (!TextUtils.isEmpty(itemId) && XmlyMusicDispatcher.mItemXmly.matcher(itemId).find()) {
                KeywordTrack.asrXmlyItem(itemId);
            } else {
                MusicPlayingManager musicPlayingManager = MusicPlayingManager.get();
                MusicPlaying musicPlaying = musicPlayingManager.getMusicPlaying();
                if (musicPlaying != null) {
                    AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
                    L.d(TAG, "eventData = " + eventCenter.getData());
                    // Replays the button press that required the login, but only while an album
                    // whose source is "xmly" or "radio" is playing. For example, payload
                    // "xmly_login_next" calls playNext("BTN_CLICK").
                    if (itemId != null && audioAlbum != null && ("xmly".equals(audioAlbum.getSource())
                            || "radio".equals(audioAlbum.getSource()))) {

                        // A login with no pending action (null payload) replays nothing.
                        if (eventCenter.getData().equals("xmly_login_playpause")) {
                            musicPlaying.playPauseOrResume("BTN_CLICK");
                        } else if (eventCenter.getData().equals("xmly_login_next")) {
                            musicPlaying.playNext("BTN_CLICK");
                        } else if (eventCenter.getData().equals("xmly_login_pre")) {
                            musicPlaying.playPrev("BTN_CLICK");
                        } else if (eventCenter.getData().equals("xmly_login_none")) {
                        }
                    }
                }
                // On this branch, once any replay is done, an XmlyMainLayer on top inside the top
                // XmlyMusicFragmentLayer gets initAction2 called. Other layer stacks are left
                // alone.
                Layer top = LayerManager.get().getTop();
                if (top instanceof XmlyMusicFragmentLayer) {
                    Layer xmlyTop = ((XmlyMusicFragmentLayer) top).getFragmentLayerManager().getTop();
                    if (xmlyTop instanceof XmlyMainLayer) {
                        ((XmlyMainLayer) xmlyTop).initAction2();
                    }
                }
            }
        } else if (eventCenter != null && eventCenter.getEventCode() == 1402) {
            L.d(TAG, "onEventMainThread: XMLY_LOGIN_FAILED");
            // A failed login also clears the handler so the next attempt can start, and it moves
            // the app back like the success path when mirroring.
            xmlySsoHandler = null;
            boolean online = ActivityStackManager.getInstance().isAppStarted();
            if (SplitMirrorManager.getInstance().onMirroring() && online) {
                CheckFrontAppUtils.moveToBackGround("XMLY_LOGIN_FAILED");
            }
        } else if (eventCenter != null && eventCenter.getEventCode() == 1601) {
            // The payload must be an Intent. fallback is false here, so an unusable intent only
            // logs and no fallback layer is pushed.
            intentToNavigation((Intent) eventCenter.getData(), false);
        }
    }

    /**
     * Called on each projection connect or disconnect. phoneRoot is updated through runOnUiThread,
     * while the charge manager, stacked fragments and cover root are called on the caller's
     * thread.
     */
    @Override
    public void onProjectionStatusChanged(boolean projectionConnected) {
        super.onProjectionStatusChanged(projectionConnected);
        if (projectionConnected) {
            // One second after connecting, checks for an app update on the pool. The check is
            // skipped when the "support_ota" preference is true or a danger-permission fragment is
            // on top.
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
                if (!SpUtil.getBoolean(this, "support_ota", false)) {
                    if (!ActivityBridge.getImpl().isTopDangerFragment()) {
                        PackageServiceBridge.getImpl().checkEcUpdate(false);
                    }
                }
            }, 1000);
        } else {
            MirrorTalkActionManager.getInstance().clearMirrorTalkieAction();
        }
        runOnUiThread(() -> {
            if (phoneRoot != null) {
                phoneRoot.onProjectionStatusChanged(projectionConnected);
            }
        });
        CustomChargeManger.getInstance().onEasyConnect(projectionConnected);
        // Fragments receive the result of notVirtualMapModeConnected(), not projectionConnected
        // itself, while the cover root gets the raw flag.
        boolean mirroringFragment = notVirtualMapModeConnected();
        List<BaseFragment> fragments = ActivityBridge.getImpl().getStackFragments();
        if (fragments != null && !fragments.isEmpty()) {
            for (BaseFragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onEasyConnect(mirroringFragment);
                }
            }
        }
        if (mCoverRoot != null) {
            mCoverRoot.onEasyConnect(projectionConnected);
        }
        // 退出投屏 停止登录
        if (!projectionConnected) {
            // Ending projection ends a pending login. The handler is fed request code 4096, result
            // 0 and no data as its activity result.
            if (xmlySsoHandler != null) {
                xmlySsoHandler.authorizeCallBack(4096, 0, null);
            }
            if (WebviewContainManager.getInstance().getOnCardClickListener() != null) {
                WebviewContainManager.getInstance().getOnCardClickListener().onLayerDestroy();
            }
        }
        // Spoken at most once: on projection loss during active navigation with TTS unmuted, while
        // the app is neither exiting nor finishing. The string resource is a format whose
        // placeholder receives the app name.
        if (!projectionConnected && needContinueNaviTtsOnProjection.get()) {
            if (!CBThreadPoolExecutor.isApplicationExit()) {
                if (!isFinishing()) {
                    if (NaviDataManager.isOnNavigation()) {
                        if (!NavigationUtil.isTTSMute(getApplicationContext())) {
                            String appNameStr = (String) AppInfoUtil.getSelfAppName(getApplicationContext());
                            String textTts = getString(R.string.neutral_will_continue_to_navigate_for_you);
                            // When EngineManager.isIFlytek() is true, the resource text first goes
                            // through replaceMultiPinyin before the app name is formatted in.
                            if (EngineManager.isIFlytek()) {
                                textTts = SpeechTextUtils.replaceMultiPinyin(this, getString(R.string.neutral_will_continue_to_navigate_for_you));
                            }
                            String tts = String.format(Locale.getDefault(), textTts, appNameStr);
                            VoiceController.getController().startPlay(getApplicationContext(), 2, tts);
                            // Cleared only after the prompt was actually queued. A muted or
                            // inactive case leaves the flag set for the next disconnect.
                            needContinueNaviTtsOnProjection.set(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // isStop is set before super.onStop runs, so it is already true during the base class's
        // stop handling.
        isStop = true;
        super.onStop();
        // Speaks the "switch to front to continue navigation" tip once per instance while
        // navigating with TTS on. It is skipped when finishing, when the app is exiting, or when
        // PermissionRequestActivity is the top activity.
        if (needContinueNaviTtsOnStop.get()) {
            if (!CBThreadPoolExecutor.isApplicationExit()) {
                if (!isFinishing()) {
                    Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
                    if (!(topActivity instanceof PermissionRequestActivity)) {
                        if (MapEngineController.get().getActions().isOnNavigation()) {
                            if (!MapEngineController.get().getSettings().isTTSMute()) {
                                String tipText = Config.get().getAppNameStr(R.string.suggest_switch_to_front_continuew_navigation);
                                VoiceController.getController().startPlay(getApplicationContext(), 2, tipText);
                                needContinueNaviTtsOnStop.set(false);
                            }
                        }
                    }
                }
            }
        }
        // A talking popup never outlives the activity leaving the screen, and onResume repeats the
        // same teardown.
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy();
        }
    }

    /**
     * Step 2 of the init chain. The SDP Bluetooth lookup of Wi-Fi Direct info runs on a worker
     * thread, and step 3 is posted at once without waiting for the lookup to finish.
     */
    private void initBluetoothPermission() {
        CBThreadPoolExecutor.runOnSubThread(SdpBluetoothUtil::connectToBtAndGetWifiDirectInfo);
        if (initHandler != null) {
            initHandler.sendEmptyMessage(CHECK_INIT_SHOW_WIFI_DIRECT_QR_LOADING);
        }
    }

    /**
     * Step 1 of the init chain. The recorder permission is asked only when phone wake-up is
     * supported, enabled and the car is connected. Both branches and both permission answers post
     * step 2, so a denial never stops the chain.
     */
    private void initRecorderPermission() {
        //语音相关初始化
        PXCForCar pxcForCar = PXCService.getInstance(EcActivity.this).getPXCForCar();
        boolean supportWakeup = EngineManager.getSettings().supportWakeUpByPhone(); // 检测能否使用免唤醒
        boolean isPhoneWakeUp = EngineManager.getSettings().isSpeechWakeup();       // 检测是否使用免唤醒
        if (supportWakeup && isPhoneWakeUp && pxcForCar.isConnecting()) { // 如果想要使用免唤醒，必须检测录音权限
            PermissionCheck.startCheckPermission(PermissionCheck.PERMISSION_RECORDER, isAllow -> {
                if (isAllow) {
                    // The running recorder is stopped before RecordManager starts its own with
                    // this activity, so only one recorder holds the microphone. onResume repeats
                    // this pair.
                    Recorder.getRecorder().stopRecorder();
                    RecordManager.getManager().startRecorder(EcActivity.this);
                }
                if (initHandler != null) {
                    initHandler.sendEmptyMessage(CHECK_INIT_BLUETOOTH_PERMISSION);
                }
            });
        } else {
            if (initHandler != null) {
                initHandler.sendEmptyMessage(CHECK_INIT_BLUETOOTH_PERMISSION);
            }
        }
    }

    /**
     * Step 4 of the init chain. SDK builds skip it unless the config allows the phone-state
     * permission. Otherwise it asks only when not already listening, the app is linked, and the
     * permission was not denied forever.
     */
    private void checkPhoneListening() {
        if (Config.isSdk() && !KeyConfig.sdkConfig().supportReadPhoneStatePermission()) {
            return;
        }
        boolean isPhoneListening = PhoneListenerUtils.getInstance(EcActivity.this).isListenPhoneState();
        if (!isPhoneListening) {//如果没监听
            // Preference key built from the permission list. If getRequestPermissions returned the
            // single permission P, the key would be "[P]-deniedForever".
            final String requestKey = String.format("%s-deniedForever", Arrays.toString(PermissionCheck.getRequestPermissions(PermissionCheck.PERMISSION_READ_PHONE_STATE)));
            boolean isDeniedForever = SpUtil.getBoolean(this, requestKey, false);
            if (ChannelUtil.isLinked(EcActivity.this) && !isDeniedForever) {
                PermissionCheck.startCheckPermission(PermissionCheck.PERMISSION_READ_PHONE_STATE, isAllow -> {
                    if (isAllow) {
                        PhoneListenerUtils.getInstance(EcActivity.this).startListen();
                    }
                });
            }
        }
    }

    /**
     * Used when a cold-start navigation intent cannot be used. With map type Gd it pushes
     * NaviLayer while a route is active and AMapLayer otherwise; for other map types the phone
     * root's map view is shown. It logs at error level either way.
     */
    private void showNaviFallbackLayer() {
        if (MapEngineController.get().isPreMapTypeGd()) {
            LayerManager.get().add(NaviDataManager.isOnNavigation() ? new NaviLayer() : new AMapLayer());
        } else {
            showBaiduMapView();
        }
        L.e(TAG, "exception show NaviLayer");
    }

    private void intentToNavigation(Intent intent, boolean fallback) {
        // 目的地
        Uri uri = intent.getData();
        if (uri == null) {
            if (fallback) {
                if (KeyConfig.sdkConfig().supportMotoHome()) {
                    showNaviFallbackLayer();
                }
            }
            L.d(TAG, "intent2Navigation() data null");
            return;
        }
        String scheme = uri.getScheme();
        // 判断协议
        if (!"geo".equals(scheme)) {
            if (fallback) {
                if (KeyConfig.sdkConfig().supportMotoHome()) {
                    showNaviFallbackLayer();
                }
            }
            L.w(TAG, "intent2Navigation() scheme not geo " + scheme);
            return;
        }
        Location loc = null;
        try {
            // 结束点
            String authority = uri.getAuthority();

            if (authority != null && authority.length() > 0) {
                String spli[] = authority.split(",");
                if (spli.length == 2) {
                    // The provider name is left empty because only the coordinates are passed on.
                    loc = new Location("");
                    // A non-numeric part throws NumberFormatException, which the catch below logs.
                    // That path shows no fallback layer, unlike the other early exits.
                    double latitude = Double.parseDouble(spli[0]);
                    double longitude = Double.parseDouble(spli[1]);
                    loc.setLatitude(latitude);
                    loc.setLongitude(longitude);
                }
            }
            if (loc == null) {
                L.e(TAG, "intent2Navigation() end null");
                if (fallback) {
                    if (KeyConfig.sdkConfig().supportMotoHome()) {
                        showNaviFallbackLayer();
                    }
                }
                return;
            }

            // 开始点
            Location startLoc = NaviBridge.getImpl().getCurrentLocation();
            if (startLoc == null) {
                L.e(TAG, "intent2Navigation() start null");
                if (fallback) {
                    if (KeyConfig.sdkConfig().supportMotoHome()) {
                        showNaviFallbackLayer();
                    }
                }
                return;
            }
            // 目的地名称
            String name = uri.getQueryParameter("q");
            // Only map type Gd starts navigation with the parsed points and name. For other map
            // types the map view is shown and the parsed points go unused.
            if (MapEngineController.get().isPreMapTypeGd()) {
                NaviBridge.getImpl().startNavi(startLoc, loc, name, "intent");
            } else {
                showBaiduMapView();
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Clears the whole fragment stack before the phone root opens the page, so the page never ends
     * up under a leftover fragment.
     */
    private void executeAppPage(int appPage) {
        ActivityBridge.getImpl().popAllFragment();
        if (phoneRoot != null) {
            phoneRoot.onExecuteAppPage(appPage);
        }
    }

    /**
     * Handles both launch intents and new intents. Invite URIs end processing, a talkie direct
     * start may push a group layer, a cold start may push a start layer, and then the action
     * selects home, navigation, speech, c2p or page handling. The finally block runs on every
     * path, including the early returns.
     */
    private void processIntent(Intent intent, boolean isFromNewIntent) {
        L.d(TAG, "isFromNewIntent:" + isFromNewIntent);
        try {
            if (intent == null) return;
            String scheme = intent.getScheme();
            // Data with either invite scheme is processed as a room invite, only with network, and
            // nothing else in the intent is handled.
            if (intent.getData() != null && ("mideto".equalsIgnoreCase(scheme) || "edriveneutral".equalsIgnoreCase(scheme))) {
                if (NetUtils.isOpenNetWork(this)) {
                    ShareImRoomUtil.getInstance().processInviteFromUri(this, intent);
                }
                return;
            }
            Layer topLayer = LayerManager.get().getTop();
            // Talkie direct start with group support. The extra is removed so the same intent does
            // not trigger it again, and nothing is pushed when either group layer is already on
            // top.
            if (NaviBridge.getImpl().enableBaidu() && !(topLayer instanceof GroupMapLayer) &&
                    !(topLayer instanceof MirrorTalkieCreateOrJoinGroupLayer) && "ec_group".equals(intent.getStringExtra("DIRECT_START"))
                    && KeyConfig.sdkConfig().isDirectStartTalkie()) {
                intent.removeExtra("DIRECT_START");
                // A connected group opens its map and reloads the group list; without a group, the
                // create-or-join layer opens.
                if (GroupManager.INSTANCE.isGroupConnected()) {
                    LayerManager.get().add(new GroupMapLayer());
                    GroupInfoController.get().onGroupListLoaded();
                } else {
                    LayerManager.get().add(new MirrorTalkieCreateOrJoinGroupLayer());
                }
            }

            String action = intent.getAction();
            boolean isNavigationAction = ("android.intent.action.VIEW".equals(action) || "net.fennora.sytaren.navi".equals(action));
            // Cold starts only, and only when navigation is enabled. New intents never push these
            // start layers.
            if (!isFromNewIntent) {
                Bundle result = new Bundle();
                if (NaviBridge.getImpl().enableNavi()) {
                    if (KeyConfig.sdkConfig().isDirectStartTalkie() && "ec_sdk_talk".equals(intent.getStringExtra("DIRECT_START"))) {
                        boolean inRoom = ImDispatcher.get().getCurrentRoom() != null;
                        L.ps(TAG, "isInRoom:" + inRoom);
                        result.putString("DIRECT_START", "ec_sdk_talk");
                        if (inRoom) {
                            // With a current IM room, the map layer opens with Type 5 in its
                            // bundle; without a room, the room list opens. Both bundles carry
                            // DIRECT_START "ec_sdk_talk".
                            result.putInt("Type", 5);
                            LayerManager.get().add(new AMapLayer(), result);
                        } else {
                            LayerManager.get().add(new RoomListLayer(), result);
                        }
                    } else if (KeyConfig.sdkConfig().supportMotoHome() && !isNavigationAction) {
                        // motoHome builds open on a map layer unless the intent is itself a
                        // navigation action, which is handled further down.
                        intent.removeExtra("DIRECT_START");
                        LayerManager.get().add(NaviDataManager.isOnNavigation() ? new NaviLayer() : new AMapLayer(), result);
                    }
                }
            }
            // With no action, only the finally block is left to run.
            if (TextUtils.isEmpty(action)) return;
            if ("net.fennora.sytaren.action.home".equals(action)) {
                // Missing extras read as -1, so neither code test matches and the address extra is
                // only logged.
                int actionCode = intent.getIntExtra("action_code", -1);
                int guidCode = intent.getIntExtra("ori_guid_code", -1);
                if (actionCode == -95) {
                    sendBroadcast(new Intent("action_click_center_key"));
                } else if (guidCode == 10000) {
                    // Code 10000 returns to the home screen only for new intents. On a cold start
                    // it does nothing.
                    if (isFromNewIntent) {
                        back2Home();
                    }
                } else {
                    String addressStr = intent.getStringExtra("address");
                    L.p(TAG, "onNewIntent()->>>address:" + addressStr + ",isFromNewIntent:" + isFromNewIntent);
                }
            } else if (isNavigationAction) {
                // 统计行为
                MobclickAgent.onAction(NewMotion.GLOBAL_CLICK, Motion.NAVI_FROM_OTHERS_APP.toString());
                // While a route is already active, the new destination is handled 600 ms later on
                // the main thread. fallback is true only on a cold start.
                if (NaviDataManager.isOnNavigation()) {
                    CBThreadPoolExecutor.runOnMainThread(() -> intentToNavigation(intent, !isFromNewIntent), 600);
                } else {
                    intentToNavigation(intent, !isFromNewIntent);
                }
            } else if ("net.fennora.sytaren.speech".equals(action)) {
                //当接收该事件时，跳转到应用内语音模式
                VoiceBridge.getImpl().showSpeechDialog(-1, 16, null);
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.HOME_MENU_CLICK_VOICE_Y.toString());
            } else if ("net.fennora.sytaren.action.c2p".equalsIgnoreCase(action)) {
                // A missing "type" extra reads as -1 and opens no speech dialog.
                int appPage = intent.getIntExtra("type", -1);
                if (appPage != -1) {
                    VoiceBridge.getImpl().showSpeechDialog(appPage, 8, null);
                }
            } else if (INTENT_ACTION_EC_PAGE.equals(action)) {//播放音乐的入口
                // Only EC_PAGE_MUSIC is acted on. Other values, including the -1 default, fall
                // through silently.
                int ecPage = intent.getIntExtra(KEY_EC_PAGE, -1);
                if (ecPage == EC_PAGE_MUSIC) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("KEY_BACK_FINISH", true);
                    MirrorNativeMusicCard.topClick(bundle, true);
                }
            }
        } finally {
            // On API 21 and above, while projecting in cover mode: if a DA product is connected,
            // not in true mirror mode, with no voice layer pending and isNotOpenApp() true, an
            // intent that left zero layers sends the app to the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PXCForCar pxcForCar = PXCService.getInstance(EcActivity.this).getPXCForCar();
                boolean isProjectionConnected = MediaProjectService.getInstance().isProjectionConnected();
                if (isProjectionConnected && pxcForCar.isCoverMode()) {
                    boolean mirrorSettings = MediaProjectService.getInstance().isTrueMirror();
                    //是否是切换ec驾驶
                    boolean isSwitFront = pxcForCar.isDAProduct() && pxcForCar.isConnecting() && !mirrorSettings && !VoiceStateProxy.get().isWaitToLayer() && isNotOpenApp();
                    L.d(TAG, "isWaitToLayer = " + VoiceStateProxy.get().isWaitToLayer());
                    if (isSwitFront && LayerManager.get().getLayerCount() == 0) {
                        pxcForCar.switchEc2Background("processIntent--getLayerCount =0 ");
                    }
                }
            }
        }
    }

    private void dispatchPageType(int appPage) {
        BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
        // Routes a page request on the UI thread. Page 7 goes home; page 2 opens and resumes
        // music; page 4 always opens; page 1 opens unless a map fragment is on top; EC_PAGE_MUSIC
        // is ignored; any other value opens through executeAppPage.
        if (appPage == 7) {
            back2Home();
        } else if (appPage == 2) {
            // Skips reopening when the music-playing fragment is already on top, but the playback
            // handling below still runs.
            if (topFragment == null || !"MusicPlayingFragment".equalsIgnoreCase(topFragment.getSelfTag())) {
                executeAppPage(appPage);
            }
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                // A qplay source whose app QPlayController reports as not installed only logs. A
                // qplay source without network shows the network toast. Every other case reloads
                // the audio list and resumes playback unless the Bluetooth pairing cover is
                // showing.
                if (TextUtils.equals(musicPlaying.getCurrentMusicType(), "qplay") && !QPlayController.isQQMusicInstalled(this)) {
                    L.w(TAG, "qq music not install");
                } else if (!NetUtils.isOpenNetWork(this) && TextUtils.equals(musicPlaying.getCurrentMusicType(), "qplay")) {
                    CToast.show(R.string.stander_network_avoid);
                } else {
                    musicPlaying.getAudioInfoList();
                    if (!BluetoothAutoLinkHelper.getInstance().isShowBluetoothCover()) {
                        musicPlaying.playResume("ECP_EVENT");
                    }
                }
            }
        } else if (appPage == 4) {
            executeAppPage(appPage);
        } else if (appPage == 1) {
            // Either map fragment on top already counts as page 1, so the stack is not cleared for
            // it.
            if (topFragment == null || (!"AMapFragment".equalsIgnoreCase(topFragment.getSelfTag()) && !"NavigationMapFragment".equalsIgnoreCase(topFragment.getSelfTag()))) {
                executeAppPage(appPage);
            }
        } else if (appPage != EC_PAGE_MUSIC) {
            executeAppPage(appPage);
        }
    }

    private void runPageOnUiThread(int appPage) {
        // Lets callers on any thread request a page, because dispatchPageType touches fragments
        // and must run on the UI thread.
        runOnUiThread(() -> dispatchPageType(appPage));
    }


    /**
     * Non-null while a login is in progress, and loginXmly starts nothing while it is set. It is
     * cleared by the success and failure events and by onNewIntent, receives onActivityResult, and
     * is cancelled on projection loss.
     */
    private XMLYSsoHandler xmlySsoHandler;

    /**
     * Starts at most one login at a time. The app is switched to the foreground first, and a
     * second call while a handler exists is ignored.
     */
    private void loginXmly(String login_action) {
        L.d(TAG, "loginXmly: login_action:" + login_action);
        if (xmlySsoHandler == null) {
            // 后台运行下先将其设前台, 保证sso授权流的正常.
            switchForegroundIfOnBackground();

            Runnable action = new Runnable() {
                @Override
                public void run() {
                    xmlySsoHandler = new XMLYSsoHandler();
                    int rtn = xmlySsoHandler.authorize(EcActivity.this, new CustomAuthListener(login_action));
                    // An authorize result of -1 shows the stander_network_avoid toast. The handler
                    // stays set until a later event or new intent clears it.
                    if (rtn == -1) {
                        CToast.show(R.string.stander_network_avoid);
                    }
                }
            };

            // If the activity is showing, authorization starts now. Otherwise the action waits for
            // the next completed resume, with 5500 passed as that wait's delay value, and then
            // runs a further 500 ms later on the main thread.
            if (isShowing()) {
                action.run();
            } else {
                runOnceOnResumeFinishedDelay(() -> CBThreadPoolExecutor.runOnMainThread(action, 500), 5500);
            }
        }
    }

    @Override
    public void _onResume() {
        // phoneRoot.onResume is called both from this hook and from onResume.
        super._onResume();
        if (phoneRoot != null) {
            phoneRoot.onResume();
        }
    }

    /**
     * 回到phone root首界面
     */
    @Override
    public void back2Home() {
        // Hides the keyboard and any open dialog first. Layers are popped immediately, while
        // fragments are popped through runOnUiThread.
        KeyboardStatus.hideKeyboard(this);
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
        LayerManager.get().popAll();
        runOnUiThread(() -> ActivityBridge.getImpl().popAllFragment());
    }

    /**
     * 关闭手机端的不支持投屏的应用 页面
     */
    @Override
    public void closeCarPage(int pageType) {
        super.closeCarPage(pageType);
        // Acts only while a presentation is showing. It pops the top layer only when that layer
        // matches the page type, so a matching page buried under another layer stays open.
        MirrorBasePresentation presentation = getPresentation();
        if (presentation == null || !presentation.isShowing()) {
            L.d(TAG, "closeCarPage() return because presentation = null or presentation is not showing");
            return;
        }
        Layer layer = LayerManager.get().getTop();
        L.d(TAG, "top: " + layer);
        switch (pageType) {
            case 1:
                if (layer instanceof AMapLayer || layer instanceof NaviLayer) {
                    LayerManager.get().pop();
                }
                break;
            case 11:
                if (layer instanceof XmlyMusicFragmentLayer) {
                    LayerManager.get().pop();
                }
                break;
            case 12:
                if (layer instanceof QQMusicFragmentLayer) {
                    LayerManager.get().pop();
                }
                break;

            // If the app-management layer is not on top, a showing safe-drive dialog is dismissed
            // instead.
            case 17:
                SafeDriverDialogInterface dialogInterface = MirrorSafeDriveDialog.getShowing();
                if (layer instanceof MirrorManagerAppNewLayer) {
                    LayerManager.get().pop();
                } else {
                    if (dialogInterface != null && dialogInterface.isShowing()) {
                        dialogInterface.dismiss();
                    }
                }
                break;
            case 14:
                if (layer instanceof LocalMusicFragmentLayer) {
                    LayerManager.get().pop();
                }
                // 继续执行下一个分支
            case 4:
                // layer still holds the top read before any pop, so for page 14 this tests that
                // same layer again rather than the new top. It pops the room list, or the map or
                // navi layer while in an IM room.
                if (layer instanceof RoomListLayer || ((ImDispatcher.get().getCurrentRoom() != null)
                        && (layer instanceof AMapLayer || layer instanceof NaviLayer))) {
                    LayerManager.get().pop();
                }
                break;
        }
    }

    @Override
    public int getFragmentContainerId() {
        return R.id.fl_container;
    }

    @Override
    public MirrorBasePresentation getPresentation() {
        // Delegates to IBaseActivityImpl, the same object that onCenterKey and the other key
        // handlers ask for the presentation.
        return IBaseActivityImpl.getInstance(this).getPresentation();
    }

    @Override
    public ProActionListener getProActionListener() {
        // Always returns the charge manager singleton, the same one told about projection changes.
        return CustomChargeManger.getInstance();
    }

    public void hideBaiduMapView() {
        L.d(TAG, "hideBaiduMapView mView = " + phoneRoot);
        // Only the grid root supports the map view calls. Any other root makes this a log-only
        // no-op, and the same rule applies to the show methods below.
        if (phoneRoot instanceof PhonePalaceGridRoot) {
            L.d(TAG, "mView instanceof PhonePalaceGridRoot");
            ((PhonePalaceGridRoot) phoneRoot).hideBaiduMapView();
        }
    }

    protected void hideBottomUIMenu() {
        View decorView = getWindow().getDecorView();
        int uiOptions;
        // The package named here keeps its navigation bar and only gets sticky immersive mode;
        // every other package also hides the navigation bar.
        if (TextUtils.equals(getPackageName(), "com.navinfo.gw")) {
            uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    protected boolean isAnswering() {
        // Together with isPhonecoming, makes every wheel-key handler ignore keys during an
        // incoming or outgoing call.
        return PhoneListenerUtils.getInstance(getApplicationContext()).isOutcoming();
    }

    public boolean isCoverConnecting() {
        PXCForCar pxcForCar = PXCService.getInstance(this).getPXCForCar();
        // Config.isLHU() builds always report a cover connection. Otherwise cover mode is
        // required, together with either connected projection or a connecting car link.
        if (Config.isLHU()) {
            return true;
        }
        if (pxcForCar.isCoverMode()) {
            if (MediaProjectService.getInstance().isProjectionConnected()) {
                return true;
            }
            if (pxcForCar.isConnecting()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCoverType() {
        return IBaseActivityImpl.getInstance(this).isCoverType();
    }

    @Override
    public boolean isMirrorType() {
        return IBaseActivityImpl.getInstance(this).isMirrorType();
    }

    protected boolean isPhonecoming() {
        return PhoneListenerUtils.getInstance(getApplicationContext()).isIncoming();
    }

    @Override
    public boolean isStandardType() {
        return IBaseActivityImpl.getInstance(this).isStandardType();
    }

    @Override
    public boolean isVirtualMapType() {
        return IBaseActivityImpl.getInstance(this).isVirtualMapType();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to a pending login so the authorization flow can finish. Without a
        // login in progress, the result is ignored here.
        if (xmlySsoHandler != null) {
            xmlySsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // An open dialog always consumes back. It is dismissed with reason 2 only if cancelable,
        // so a non-cancelable dialog blocks back entirely.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            if (mCurrentDialog.cancelable()) {
                mCurrentDialog.dismiss(2);
            }
            L.d(TAG, "onBackPressed() mCurrentDialog: " + mCurrentDialog);
            return;
        }
        KeyboardStatus.hideKeyboard(this);
        if (phoneRoot != null) {
            // The root may consume back for its own dialogs before fragments are consulted.
            if (phoneRoot.onBackPressedByCheckDialog()) return;
        }
        BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
        L.d(TAG, "onBackPressed() topFragment: " + (topFragment == null ? null : topFragment.getSelfTag()));
        if (topFragment == null) {
            // With no fragments, the activity exits when exactly one layer remains in talkie
            // direct-start mode, or when the root does not handle back itself.
            if (phoneRoot != null && (LayerManager.get().getLayerCount() == 1) && KeyConfig.sdkConfig().isDirectStartTalkie() ) {
                exit();
            } else if (phoneRoot != null && !phoneRoot.onBackPressed()) {
                exit();
            }
        } else {
            // IM fragments get one chance to handle back. If they decline, every fragment is
            // popped, not just the top one.
            if (topFragment instanceof ImMainNewFragment) {
                if (topFragment.onBackPressed()) {
                    return;
                }
                //把im的fragment全部pop
                ActivityBridge.getImpl().popAllFragment();
            } else {
                if (!topFragment.onBackPressed()) {
                    // A declined back on the navigation map pops all map fragments together; any
                    // other fragment pops only itself.
                    if (topFragment instanceof NavigationMapFragment) {
                        ActivityBridge.getImpl().popAllAMapFragment();
                    } else {
                        ActivityBridge.getImpl().popTopFragment();
                    }
                }
            }
        }
    }

    /**
     * Wheel center key, returning -1 on every path. The guards stop, in order, on a call, a danger
     * fragment, the pairing cover (with a spoken hint), a presentation that consumes the key, the
     * talking popup, an open dialog and a visible speech fragment. Past them, cover mode without
     * projection switches the app to the car front; otherwise a visible app pops its fragments or
     * goes to the map, and a hidden app is brought forward.
     */
    @Override
    public int onCenterKey(int event) {
        L.d(TAG, "onCenterKey() action:" + event + " isShowing:" + isShowing());
        if (isPhonecoming() || isAnswering()) {
            return -1;
        }
        if (ActivityBridge.getImpl().isTopDangerFragment()) {
            DangerPermissionCheckHelper.showTTSForPermission("onCenterKey");
            return -1;
        }
        BluetoothAutoLinkHelper helper = BluetoothAutoLinkHelper.getInstance();
        // 如果正在展示配对壳
        if (helper.isShowBluetoothCover()) {
            helper.showTTSForBlueTooth("onCenterKey");
            return -1;
        }
        MirrorBasePresentation presentation = IBaseActivityImpl.getInstance(this).getPresentation();
        if (presentation instanceof VirtualWrcAction && presentation.isShowing()) {
            boolean isConsume = ((VirtualWrcAction) presentation).onCenterKey(event);
            if (isConsume) return -1;
        }
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy();
            return -1;
        }
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            return -1;
        }
        if (isShowing()) {
            BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
            if (topFragment instanceof SpeechFragment || topFragment instanceof SpeechMultiFragment) {
                ActivityBridge.getImpl().popAllSpeechFragment();
                return -1;
            }
        }
        PXCForCar pxcForCar = PXCService.getInstance(getApplicationContext()).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isCoverMode() && !MediaProjectService.getInstance().isProjectionConnected()) {
            pxcForCar.switchEc2Front(" onCenterKey ");
        } else {
            if (isShowing()) {
                if (ActivityBridge.getImpl().getTopFragment() != null) {
                    ActivityBridge.getImpl().popAllFragment();
                } else {
                    MapSwitchManager.get().toMap();
                }
            } else {
                switchForegroundIfOnBackground();
            }
        }
        return -1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The speech engine's adapter gets the configuration change as well, as it does for
        // onLowMemory.
        EngineManager.getEngine().applicationAdapter().onConfigurationChanged(newConfig);
    }

    /**
     * Tears down registrations and helpers. In non-SDK builds it ends the process, so anything
     * placed after System.exit never runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothReceiver.unRegisterBluetoothReceiver(this);
        // Timing starts after the receiver is unregistered, so the cost log leaves that step out.
        long startTime = System.currentTimeMillis();
        // Pending init messages are dropped and the weak reference cleared, so no chain step runs
        // against the destroyed activity.
        if (initHandler != null) {
            initHandler.removeCallbacksAndMessages(null);
            initHandler.clearActivity();
            initHandler = null;
        }
        IBaseActivityImpl.getInstance(EcActivity.this.getApplicationContext()).releaseActivity();
        // If another EcActivity is already on top, for example a newer instance, the shared phone
        // listener, orientation, services and key listener are left in place for it.
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        boolean isTopActivityEc = topActivity instanceof EcActivity;
        L.d(TAG, "isTopActivityEc = " + isTopActivityEc);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BleConnectHelper.get().stopListenAutoConnectState();
        if (!isTopActivityEc) {
            PhoneListenerUtils.getInstance(this).removePhoneListener(this);
            ChangeOrientationHandle.setOrientation(ChangeOrientationHandle.STATE_RELEASE, getApplicationContext());
            MobclickAgent.onKillProcess(EcActivity.this);//kill 友盟相关
            PackageServiceBridge.getImpl().unbindPackageService();
            PackageServiceBridge.getImpl().unbindSocketService();
            PackageServiceBridge.getImpl().stopSocketService();
            HomeWrcManager.setWrcKeyListener(null);
        }
        if (phoneRoot != null) {
            phoneRoot.onDestroy(isTopActivityEc);
        }
        TextChatHelper.getInstance(this).onDestroy();
        FootMarkUiHelper.resetAllField();

        CommonEventReceiver.get().onDestroy();
        ShareHelperImpl.getInstance().onDestroy();
        VirtualDialogFactory.destroy();
        VirtualToastFactory.destroy();
        VirtualShadeFactory.destroy();
        IBaseActivityImpl.getInstance(EcActivity.this).onActivityDestroy(this);
        if (JacocoInstrumentation.getInstance() != null) {
            // 处理JaCoCo插桩数据
            JacocoInstrumentation.getInstance().onActivityFinished();
        }
        // The hash is logged in hex, so a hashCode of 255 prints "@0xff".
        L.p(TAG, CBThreadPoolExecutor.isApplicationExit() + " onDestroy() ==>" + (System.currentTimeMillis() - startTime) + ",@0x" + Integer.toHexString(this.hashCode()));
        // SDK builds only clear direct start. Standalone builds shut down networking, the proxy
        // and helpers, finish every activity in the task, and end the process with System.exit(0).
        if (Config.isSdk()) {
            KeyConfig.sdkConfig().setDirectStart(false);
            L.d(TAG, "setDirectStart false");
        } else {
            // 主动停止m2c网络
            VmFlowManager.getInstance().shutdown("onDestroy");
            // 主动停止S5代理服务
            Socks5Manager.getInstance().stopSocksServer();
            UmengBridge.getImpl().release();
            OtaManager.get().destroy();
            WifiDirectConnectHelper.getInstance(this).destroy();
            EcManager.getManager().onDestroy();
            // A failure in finishAffinity is only logged, and the process exit still follows.
            try {
                finishAffinity();
            } catch (Exception e) {
                L.e(TAG, e);
            }
            System.exit(0);
        }
    }

    /**
     * String bus events. Two re-apply wake-up state after settings change, and one brings the app
     * to the foreground; other strings are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String obj) {
        L.v(TAG, "->eventBus:" + obj);
        if ("speech_change_mvw".equals(obj)) {
            boolean isMvw = EngineManager.getSettings().isSpeechWakeup();
            // Re-applies the current wake-up on/off setting through VoiceHelperTask.
            VoiceHelperTask.getInstance(false).execute(isMvw, false);
        } else if ("speech_change_mvw_words".equals(obj)) {
            // Runs on the pool because the keywords are read from the settings database.
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                SettingsDao settingsDao = SettingsDao.getInstance(getApplicationContext());
                String keys = settingsDao.getMvwKeywords();
                MVWPresenter cmdPresenter = MVWPresenter.getInstance();
                // A return of 0 is the success path, after which wake-up is re-applied with the
                // saved on/off state. Any other value only logs.
                if (cmdPresenter.setGlobalWord(keys) == 0) {
                    boolean isMvw = EngineManager.getSettings().isSpeechWakeup();
                    L.d(TAG, "SPEECH_CHANGE_MVW_WORDS, isOpen = " + isMvw);
                    EngineManager.getInstance().setMvwState(isMvw, false, false);
                } else {
                    L.d(TAG, "EventBusConstant.SPEECH_CHANGE_MVW_WORDS set wvw words fail ");
                }
            });
        } else if ("start_home_activity".equalsIgnoreCase(obj)) {
            switchForegroundIfOnBackground();
        }
    }

    public void onHomeClick() {
        if (phoneRoot != null) {
            phoneRoot.onHomePressed();
        }
    }

    /**
     * Same guard order as onCenterKey, and it always returns false. Past the guards, cover mode
     * without projection switches the app to the front and records WRC_LEFT_DOWN as the launch
     * action. Otherwise an online IM user requests to speak, and anyone else hears a fixed spoken
     * prompt.
     */
    @Override
    public boolean onLeftDownKey(int event) {
        L.d(TAG, "onLeftDownKey() action:" + event + " isShowing:" + isShowing());
        if (isPhonecoming() || isAnswering()) return false;
        if (ActivityBridge.getImpl().isTopDangerFragment()) {
            DangerPermissionCheckHelper.showTTSForPermission("onLeftDownKey");
            return false;
        }
        BluetoothAutoLinkHelper helper = BluetoothAutoLinkHelper.getInstance();
        // 如果正在展示配对壳
        if (helper.isShowBluetoothCover()) {
            helper.showTTSForBlueTooth("onLeftDownKey");
            return false;
        }
        MirrorBasePresentation presentation = IBaseActivityImpl.getInstance(this).getPresentation();
        if (presentation instanceof VirtualWrcAction && presentation.isShowing()) {
            boolean isConsume = ((VirtualWrcAction) presentation).onLeftDownKey(event);
            if (isConsume) return false;
        }
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy();
            return false;
        }
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            return false;
        }
        if (isShowing()) {
            BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
            if (topFragment instanceof SpeechFragment || topFragment instanceof SpeechMultiFragment) {
                ActivityBridge.getImpl().popAllSpeechFragment();
                return false;
            }
        }
        PXCForCar pxcForCar = PXCService.getInstance(getApplicationContext()).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isCoverMode() && !MediaProjectService.getInstance().isProjectionConnected()) {
            pxcForCar.switchEc2Front(" onLeftDownKey ");
            // Stored in a static field on MirrorBasePresentation after the switch, so the key that
            // caused the launch stays readable there.
            MirrorBasePresentation.LAUNCH_ACTION = "WRC_LEFT_DOWN";
        } else {
            if (ImDispatcher.get().isSelfOnline()) {
                ImDispatcher.get().reqSpeak(1);
            } else {
                VoiceBridge.getImpl().tts(1, "\u8bf7\u767b\u5f55\u8fdb\u7fa4\u540e\u518d\u8bd5");
            }
        }
        return false;
    }

    /**
     * Like onLeftDownKey, but it also refuses with a spoken hint when the car is not connecting,
     * before asking the presentation. Past the guards it opens the speech dialog when visible, or
     * brings the app forward.
     */
    @Override
    public boolean onLeftUpKey(int event) {
        L.d(TAG, "onLeftUpKey() action:" + event + " isShowing:" + isShowing());
        if (isPhonecoming() || isAnswering()) return false;
        if (ActivityBridge.getImpl().isTopDangerFragment()) {
            DangerPermissionCheckHelper.showTTSForPermission("onLeftUpKey");
            return false;
        }
        BluetoothAutoLinkHelper helper = BluetoothAutoLinkHelper.getInstance();
        // 如果正在展示配对壳
        if (helper.isShowBluetoothCover()) {
            helper.showTTSForBlueTooth("onLeftUpKey");
            return false;
        }
        PXCForCar pxcForCar = PXCService.getInstance(getApplicationContext()).getPXCForCar();
        // The car-link check comes before the presentation check, so no key reaches the
        // presentation while unlinked.
        if (!pxcForCar.isConnecting()) {
            VoiceBridge.getImpl().tts(1, getString(R.string.please_use_after_fennora_connected));
            return false;
        }
        MirrorBasePresentation presentation = IBaseActivityImpl.getInstance(this).getPresentation();
        if (presentation instanceof VirtualWrcAction && presentation.isShowing()) {
            boolean isConsume = ((VirtualWrcAction) presentation).onLeftUpKey(event);
            if (isConsume) return false;
        }
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy();
            return false;
        }
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            return false;
        }
        if (isShowing()) {
            BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
            if (topFragment instanceof SpeechFragment || topFragment instanceof SpeechMultiFragment) {
                ActivityBridge.getImpl().popAllSpeechFragment();
                return false;
            }
        }
        if (pxcForCar.isConnecting() && pxcForCar.isCoverMode() && !MediaProjectService.getInstance().isProjectionConnected()) {
            pxcForCar.switchEc2Front(" onLeftUpKey ");
            MirrorBasePresentation.LAUNCH_ACTION = "WRC_LEFT_UP";
        } else {
            if (isShowing()) {
                if (!(ActivityBridge.getImpl().getTopFragment() instanceof SpeechFragment)) {
                    VoiceBridge.getImpl().showSpeechDialog(-1, 16, null);
                }
            } else {
                switchForegroundIfOnBackground();
            }
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        EngineManager.getEngine().applicationAdapter().onLowMemory();
    }

    @Override
    public int onMiniCenterKey(int event) {
        // The mini keys reuse the full handlers: center maps to onCenterKey, left to onLeftUpKey,
        // and right to onLeftDownKey.
        return onCenterKey(event);
    }

    @Override
    public boolean onMiniLeftKey(int event) {
        return onLeftUpKey(event);
    }

    @Override
    public boolean onMiniRightKey(int event) {
        return onLeftDownKey(event);
    }

    @Override
    public void onNavigationMapFragmentCreate() {
        // Only a showing VirtualMapPresentation is told about the new map fragment; other
        // presentation types ignore it.
        MirrorBasePresentation presentation = IBaseActivityImpl.getInstance(this).getPresentation();
        if (presentation != null && presentation.isShowing()) {
            if (presentation instanceof VirtualMapPresentation) {
                VirtualMapPresentation virtualMapPresentation = (VirtualMapPresentation) presentation;
                virtualMapPresentation.onNavigationMapFragmentCreate();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handled as a new intent, so no cold-start layers or fallback apply. The grid root is
        // refreshed, and any pending login handler is dropped so a later loginXmly starts fresh.
        super.onNewIntent(intent);
        L.d(TAG, "onNewIntent()->>>intent:" + intent);
        processIntent(intent, true);
        if (phoneRoot instanceof PhonePalaceGridRoot) {
            ((PhonePalaceGridRoot) phoneRoot).refreshOnNewIntent();
        }
        xmlySsoHandler = null;
    }

    @Override
    public void onPXCConnectStateChange(boolean pxcConnected) {
        // Called on each car-link change. phoneRoot is updated on the main thread and fragments on
        // the UI thread, while the Wi-Fi Direct and Bluetooth helpers are called directly.
        L.ps(TAG, "onPXCConnectStateChange() connected: " + pxcConnected);
        super.onPXCConnectStateChange(pxcConnected);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (phoneRoot != null) {
                phoneRoot.onPXCConnectStateChange(pxcConnected);
            }
        });
        // Either link being up, Wi-Fi Direct or the car, stops the Wi-Fi Direct executor.
        if (WifiDirectService.mWifiDirectConnected || pxcConnected) {
            WifiDirectConnectHelper directConnectHelper = WifiDirectConnectHelper.getInstance(EcActivity.this);
            directConnectHelper.stopWifiDirectExecutor();
        }
        // The list is read on the caller's thread, but the fragments are notified on the UI
        // thread.
        List<BaseFragment> fragments = ActivityBridge.getImpl().getStackFragments();
        if (fragments != null && !fragments.isEmpty()) {
            runOnUiThread(() -> {
                for (BaseFragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.onPXCConnectStateChange(pxcConnected);
                    }
                }
            });
        }
        // Runs on every state change, connected or not: connect, QR and error fragments on top are
        // finished.
        runOnUiThread(() -> {
            BaseFragment baseFragment = ActivityBridge.getImpl().getTopFragment();
            if (baseFragment instanceof WifiDirectConnectFragment) {
                baseFragment.finish();
                L.d(TAG, "finish WifiDirectConnectFragment when connect");
            }
            if (baseFragment instanceof HWQrFragment || baseFragment instanceof WifiDirectErrorFragment) {
                baseFragment.finish();
                L.d(TAG, "finish HWQrFragment and WifiDirectErrorFragment when connect");
            }
        });
        //针对蓝牙配对的界面的处理
        BluetoothAutoLinkHelper.getInstance().onPxcStatusChange(pxcConnected);
        // On disconnect, and only when Config.isLHU() is false, the cover, orientation lock,
        // speech dialog and similar-sounding word data are reset.
        if (!pxcConnected) {
            L.d(TAG, "wechat PXC disConnect clear");
            if (Config.isLHU()) return;
            removeCover();
            ChangeOrientationHandle.setOrientation(ChangeOrientationHandle.STATE_RELEASE, EcActivity.this);
            VoiceBridge.getImpl().dismissSpeechDialog();
            SRData.resetSimilarSoundingWords();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (phoneRoot != null) {
            phoneRoot.onPause();
        }
        //退出群，告诉百度
        if (MapManager.get().isSupportBaiduMap() && KeyConfig.sdkConfig().supportGroup()) {
            GroupInfoController.get().setIsExitBySelf();
        }
    }

    @Override
    public void onPlayImEnd() {
        super.onPlayImEnd();
        // IM playback callbacks may come from other threads, so each is handed to phoneRoot on the
        // UI thread; start and pause below follow the same pattern.
        runOnUiThread(() -> {
            if (phoneRoot != null) {
                phoneRoot.onPlayImEnd();
            }
        });
    }

    @Override
    public void onPlayImPause() {
        super.onPlayImPause();
        runOnUiThread(() -> {
            if (phoneRoot != null) {
                phoneRoot.onPlayImPause();
            }
        });
    }

    @Override
    public void onPlayImStart(final String userId) {
        super.onPlayImStart(userId);
        runOnUiThread(() -> {
            if (phoneRoot != null) {
                phoneRoot.onPlayImStart(userId);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The socket service is started before binding. onDestroy unbinds and stops it when no
        // other EcActivity is on top.
        PackageServiceBridge.getImpl().startSocketService();
        PackageServiceBridge.getImpl().bindSocketService();
        PackageServiceBridge.getImpl().bindPackageService();
        // Two update checks run on the pool 5000 ms after creation.
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
            PackageServiceBridge.getImpl().checkRV20Update();
            PackageServiceBridge.getImpl().checkRV10Update();
        }, 5000);
    }

    @Override
    public void onReceiveClientInfo(ECP_C2P_CLIENT_INFO clientInfo) {
        super.onReceiveClientInfo(clientInfo);
        runOnUiThread(() -> {
            if (phoneRoot != null) {
                phoneRoot.onReceiveClientInfo(clientInfo);
            }
        });
    }

    @Override
    public void onReceiveClientInfoEnd() {
        PXCForCar pxcForCar = PXCService.getInstance(this).getPXCForCar();
        // In cover mode, the end of client info dismisses every dialog from DialogFactory; other
        // modes keep them.
        if (pxcForCar.isCoverMode()) {
            L.d(TAG, "dismissAll by onReceiveClientInfoEnd");
            DialogFactory.dismissAll(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the floating window, records the current package with the SDK service, refreshes
        // the root, and then adjusts route selection, the pairing cover, the talking popup and the
        // recorder.
        FloatWindowOnBackgroudManager.getInstance(getApplicationContext()).closeDragWindow();//关闭悬浮窗
        long startTime = System.currentTimeMillis();
        ECSDKService.getInstance().setCurrentPackageName(getPackageName());
        if (phoneRoot != null) {
            phoneRoot.onResume();
        }
        NiLockFloatManager.get().onActivityResume();
        BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
        if (topFragment != null) {
            L.d(TAG, topFragment.getSelfTag());
            if (!(topFragment instanceof SpeechFragment)) {
                // A map fragment on top, while the car is not connecting or is in mirror mode, may
                // hold a route selection started by voice.
                if (topFragment instanceof AMapFragment && (!PXCService.getInstance(EcActivity.this).getPXCForCar().isConnecting() || PXCService.getInstance(EcActivity.this).getPXCForCar().isMirrorMode())) {
                    AMapFragment aMapFragment = (AMapFragment) topFragment;
                    // When getTopDriver() returns 5, the current driver is cast to
                    // RouteSelectDriver, and only a selection started from speech is cancelled.
                    if (aMapFragment.getTopDriver() == 5) {
                        RouteSelectDriver driver = (RouteSelectDriver) aMapFragment.getvMapView().getmCurrentDriver();
                        if (driver != null && driver.isFromSpeech()) {
                            driver.cancelRouteSelectSpeech(false);
                        }
                    }
                }
            }
        }
        PXCForCar pxcForCar = PXCService.getInstance(EcActivity.this).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isCoverMode()) {
            BluetoothAutoLinkHelper helper = BluetoothAutoLinkHelper.getInstance();
            // The pairing cover is shown again only if it is not already the cover's top view and
            // the config supports the Bluetooth shade.
            boolean isConsume = mCoverRoot != null && mCoverRoot.getTopView() instanceof AutoPairCover ? true : false;
            if (!isConsume && helper.isShowBluetoothCover() && KeyConfig.sdkConfig().supportBluetoothShade()) {
                helper.showBlueToothCover();
            }
        }
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy();
        }
        //语音相关初始化
        boolean isPhoneWakeUp = EngineManager.getSettings().isSpeechWakeup();       // 检测是否使用免唤醒
        // Unlike initRecorderPermission, this neither checks the permission nor tests wake-up
        // support; it only requires the setting and a connecting car.
        if (isPhoneWakeUp && PXCService.getInstance(EcActivity.this).getPXCForCar().isConnecting()) { // 如果想要使用免唤醒，必须检测录音权限
            Recorder.getRecorder().stopRecorder();
            RecordManager.getManager().startRecorder(this);
        }

        AdbGuideManager.getInstance().dismissDialog();
        L.d(TAG, "onResume() cost: " + (System.currentTimeMillis() - startTime));
        // Sets the window background again on every resume.
        getWindow().setBackgroundDrawableResource(R.drawable.splash_bg_60);
    }

    @Override
    public boolean onRightDownKey(int event) {
        // Same guard order as onLeftDownKey, always returning false. Past the guards it toggles
        // music play/pause, but only when the bridge is EcpEventBridgeImpl.
        L.d(TAG, "onRightDownKey() action:" + event + " isShowing:" + isShowing());
        if (isPhonecoming() || isAnswering()) return false;
        if (ActivityBridge.getImpl().isTopDangerFragment()) {
            DangerPermissionCheckHelper.showTTSForPermission("onRightDownKey");
            return false;
        }
        BluetoothAutoLinkHelper helper = BluetoothAutoLinkHelper.getInstance();
        // 如果正在展示配对壳
        if (helper.isShowBluetoothCover()) {
            helper.showTTSForBlueTooth("onRightDownKey");
            return false;
        }
        MirrorBasePresentation presentation = IBaseActivityImpl.getInstance(this).getPresentation();
        if (presentation instanceof VirtualWrcAction && presentation.isShowing()) {
            boolean isConsume = ((VirtualWrcAction) presentation).onRightDownKey(event);
            if (isConsume) return false;
        }
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy();
            return false;
        }
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            return false;
        }
        if (isShowing()) {
            BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
            if (topFragment instanceof SpeechFragment || topFragment instanceof SpeechMultiFragment) {
                ActivityBridge.getImpl().popAllSpeechFragment();
                return false;
            }
        }
        EcpEventListener ecpEventListener = EcpEventBridge.getImpl();
        if (ecpEventListener instanceof EcpEventBridgeImpl) {
            ((EcpEventBridgeImpl) ecpEventListener).musicPlayPause("WRC_CLICK");
        }
        return false;
    }

    @Override
    public boolean onRightUpKey(int event) {
        // Same guards as onRightDownKey, but it skips to the next track through
        // EcpEventBridgeImpl.
        L.d(TAG, "onRightUpKey() action:" + event + " isShowing:" + isShowing());
        if (isPhonecoming() || isAnswering()) return false;
        if (ActivityBridge.getImpl().isTopDangerFragment()) {
            DangerPermissionCheckHelper.showTTSForPermission("onRightUpKey");
            return false;
        }
        BluetoothAutoLinkHelper helper = BluetoothAutoLinkHelper.getInstance();
        // 如果正在展示配对壳
        if (helper.isShowBluetoothCover()) {
            helper.showTTSForBlueTooth("onRightUpKey");
            return false;
        }
        MirrorBasePresentation presentation = IBaseActivityImpl.getInstance(this).getPresentation();
        if (presentation instanceof VirtualWrcAction && presentation.isShowing()) {
            boolean isConsume = ((VirtualWrcAction) presentation).onRightUpKey(event);
            if (isConsume) return false;
        }
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy();
            return false;
        }
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            return false;
        }
        if (isShowing()) {
            BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
            if (topFragment instanceof SpeechFragment || topFragment instanceof SpeechMultiFragment) {
                ActivityBridge.getImpl().popAllSpeechFragment();
                return false;
            }
        }
        EcpEventListener ecpEventListener = EcpEventBridge.getImpl();
        if (ecpEventListener instanceof EcpEventBridgeImpl) {
            ((EcpEventBridgeImpl) ecpEventListener).musicNext("WRC_CLICK");
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
        // BleDispatcher learns whether the WRC or HUD settings fragment is on top when the
        // activity starts.
        BleDispatcher.get().onHomeActivityStart(topFragment instanceof WrcMainFragment, topFragment instanceof HUDMainFragment);
        if (CustomMadeManager.config().supportNavi()) {
            NaviDataManager.get().onActivityStart();
        }
        if (phoneRoot != null) {
            phoneRoot.onActivityStart();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen adaptation is applied again each time the window gains focus.
        if (hasFocus) {
            DeviceHelper.adapterFullScreen(this);
        }
    }

    @Override
    public void refreshConnectState() {
        // Lets connection code on any thread refresh the root safely on the UI thread.
        runOnUiThread(() -> {
            if (phoneRoot != null) {
                phoneRoot.refreshConnectState();
            }
        });
    }

    /**
     * Ignores every request, so callers cannot change orientation through this method.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
    }

    @Override
    public void shortCutStartFragment(int appPage) {
        // Opens a page from a shortcut. Page 126 goes straight to the root. With a car link or
        // cover connection, the presentation, the main page, or a front switch plus a retry
        // handles it. Connected but not mirroring and in the background also switches and retries.
        // Otherwise the phone shows the page itself.
        L.d(TAG, "shortCutStartFragment() type:" + appPage);
        if (appPage == 126) {
            if (phoneRoot != null) {
                phoneRoot.onExecuteAppPage(appPage);
            }
            return;
        }
        PXCForCar pxcForCar = PXCService.getInstance(this).getPXCForCar();
        L.d(TAG, "isCoverConnecting = " + isCoverConnecting() + ",this = " + this);
        // A DA product that is connecting, or an active cover connection, hands the page to the
        // car side first.
        if ((pxcForCar.isDAProduct() && pxcForCar.isConnecting()) || isCoverConnecting()) {
            MirrorBasePresentation presentation = getPresentation();
            L.d(TAG, "presentation = " + presentation);
            if (presentation != null) {
                L.d(TAG, "presentation isShowing: " + presentation.isShowing());
            }
            // A presentation that accepts the page as a slaver page ends the request.
            if (presentation != null && presentation.toSlaverPage(appPage)) {
                return;
            }
            if (appPage == 7) {
                pxcForCar.switchEc2MainPage("shortCutStartFragment:" + "SlaverPage.PAGE_HOME");
                return;
            }
            if (!pxcForCar.isConnecting()) {
                L.d(TAG, "pxcForCar is not Connecting");
                return;
            }
            // 切换等待端到前台.
            pxcForCar.switchEc2Front("shortCutStartFragment: " + appPage);
            // The same page is retried 500 ms later through ShortCutRunnable. It re-enters this
            // method via runOnEasyConnect after the app has been switched forward.
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(new ShortCutRunnable(appPage), 500);
        } else if (pxcForCar.isConnecting() && !MediaProjectService.isDataReceiving() && !pxcForCar.isForegroundState()) {
            // 切换等待端到前台.
            pxcForCar.switchEc2Front(" shortCutStartFragment " + appPage + ",not mirroring");
            // Connected, receiving no projection data and not in the foreground: the app switches
            // forward and the page is retried after 500 ms.
            CBThreadPoolExecutor executor = CBThreadPoolExecutor.getThreadPoolExecutor();
            executor.executeDelay(new ShortCutRunnable(appPage), 500);
        } else {
            // Not linked to the car, or already in front: the fragment stack is cleared and the
            // phone root opens the page.
            ActivityBridge.getImpl().popAllFragment();
            if (phoneRoot != null) {
                phoneRoot.onExecuteAppPage(appPage);
            }
        }
    }

    @Override
    public void shortCutStartSpecialFragment(int appPage) {
        // Unlike shortCutStartFragment, the request goes through dispatchPageType on the UI
        // thread.
        runPageOnUiThread(appPage);
    }

    @Override
    protected void showAdapterForMiui13() {
        // Starts the init chain. When the adapter asks for the open-settings dialog, the chain
        // continues once the dialog is dismissed. If the dialog cannot be created or is not
        // needed, the chain continues at once.
        MiUiAdapterUtils.adapterMiui13ForEc(new MiUiAdapterUtils.OnShowOpenSettingListener() {
            @Override
            public void showOpenSetting(boolean isShow) {
                if (isShow) {
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        MirrorStandardDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
                        // If DialogFactory returns no dialog, the chain still moves on to step 1
                        // instead of waiting for a dismiss.
                        if (dialog != null) {
                            dialog.setTitle(R.string.please_open_network_to_avoid_connect_fail);
                            dialog.setContent(R.string.please_open_network_content);
                            dialog.setCenterEnterText(R.string.i_know);
                            dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                                @Override
                                public void onCenterEnterClick() {
                                    super.onCenterEnterClick();
                                    MiUiAdapterUtils.goOpenSetting(EcActivity.this);
                                }
                            });
                            // The init chain continues when the dialog closes, whether or not the
                            // user opened settings, unless onDestroy has ended the chain.
                            dialog.setOnDismissListener(dialogInterface -> {
                                if (initHandler != null) {
                                    initHandler.sendEmptyMessage(CHECK_INIT_RECORDER_PERMISSION);
                                }
                            });
                            dialog.show();
                        } else if (initHandler != null) {
                            initHandler.sendEmptyMessage(CHECK_INIT_RECORDER_PERMISSION);
                        }
                    });
                } else {
                    initHandler.sendEmptyMessage(CHECK_INIT_RECORDER_PERMISSION);
                }
            }
        });
    }

    public void showBaiduMapContainer() {
        L.d(TAG, "showBaiduMapContainer mView = " + phoneRoot);
        if (phoneRoot instanceof PhonePalaceGridRoot) {
            ((PhonePalaceGridRoot) phoneRoot).showBaiduMapContainer();
        }
    }

    public void showBaiduMapView() {
        L.d(TAG, "showBaiduMapView mView = " + phoneRoot);
        if (phoneRoot instanceof PhonePalaceGridRoot) {
            ((PhonePalaceGridRoot) phoneRoot).showBaiduMapView();
        }
    }

    public void showGoneBaiduMapView() {
        L.d(TAG, "showGoneBaiduMapView mView = " + phoneRoot);
        if (phoneRoot instanceof PhonePalaceGridRoot) {
            ((PhonePalaceGridRoot) phoneRoot).showGoneBaiduMapView();
        }
    }

    /**
     * Runs the init chain on the main looper. It holds the activity weakly so queued messages do
     * not keep it alive, and a cleared or collected reference drops every message.
     */
    private static final class InitHandler extends Handler {

        private final WeakReference<EcActivity> activityRef;

        public InitHandler(final Looper currentThreadLooper, final EcActivity activity) {
            super(currentThreadLooper);
            this.activityRef = new WeakReference<>(activity);
        }

        void clearActivity() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            EcActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case CHECK_INIT_RECORDER_PERMISSION:
                    L.d(TAG, "CHECK_INIT_RECORDER_PERMISSION");
                    activity.initRecorderPermission();
                    break;

                case CHECK_INIT_BLUETOOTH_PERMISSION:
                    L.d(TAG, "CHECK_INIT_BLUETOOTH_PERMISSION");
                    activity.initBluetoothPermission();
                    break;

                case CHECK_INIT_SHOW_WIFI_DIRECT_QR_LOADING:
                    boolean isSdk = Config.isSdk();
                    L.d(TAG, "CHECK_INIT_SHOW_WIFI_DIRECT_QR_LOADING isSDK = " + isSdk);
                    BleConnectHelper helper = BleConnectHelper.get();
                    boolean isConnecting = PXCService.getInstance(activity).getPXCForCar().isConnecting();
                    boolean isLastConnectByBle = helper.isLastConnectByBle();
                    L.d(TAG, "isLastConnectByBle = " + isLastConnectByBle + ",isConnecting = " + isConnecting);
                    // A device last connected over BLE listens for auto-connect, which onDestroy
                    // stops. Otherwise, only in SDK mode, the Wi-Fi Direct loading view is shown
                    // if a URL connection is in progress.
                    if (isLastConnectByBle) {
                        helper.listenAutoConnectState(activity.bleAutoConnectCallBack);
                    } else {
                        if (isSdk) {//SDK模式下, 上次不是ble连接
                            WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).showLoadingIfInUrlConnecting();
                        }
                    }
                    // Step 4 always follows 1000 ms after this step, whichever branch ran.
                    sendEmptyMessageDelayed(CHECK_PHONE_LISTENING_STATE, 1000);
                    break;

                case CHECK_PHONE_LISTENING_STATE:
                    // Skipped while the car link is connecting or projection data is arriving, so
                    // the permission prompt only appears when idle.
                    if (!PXCService.getInstance(activity).getPXCForCar().isConnecting() && !MediaProjectService.isDataReceiving()) {
                        L.e(TAG, "CHECK_PHONE_LISTENING_STATE");
                        activity.checkPhoneListening();
                    }
                    break;
            }
        }
    }

    /**
     * Inner class so it can call shortCutStartFragment on its activity, which it keeps referenced
     * until it runs on the pool.
     */
    private class ShortCutRunnable implements Runnable {
        private final int appPage;

        public ShortCutRunnable(int appPage) {
            this.appPage = appPage;
        }

        @Override
        public void run() {
            // The retry goes through runOnEasyConnect, which controls when the page request runs
            // again.
            OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(() -> shortCutStartFragment(appPage));
        }
    }
}
