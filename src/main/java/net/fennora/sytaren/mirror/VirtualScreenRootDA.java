/*
 * Root view of the car-side mirrored screen that routes page commands, steering-wheel keys, back
 * presses and touches to a shared stack of layers, dialogs and speech views. The constructor
 * inflates the layout and registers with EventBus; onCreate hands the dialog, toast and speech
 * containers and the layer implementation to global factories; onDestroy takes them back. Page
 * commands enter through onExecuteAppPage, which records openPage, may redirect to the permission
 * page -101, and then calls dispatchPage on the main thread. The anonymous LayerHost, the key
 * handlers and dispatchPage all read two shared fields: mirrorDialog, which the dialog container
 * listener keeps current, and openPage.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VMBridge;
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
import net.fennora.sytaren.common.debug.AppUtil;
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
import net.fennora.sytaren.layer.VirtualMachineLayer;
import net.fennora.sytaren.mirror.presenter.DrivingHelper;
import net.fennora.sytaren.mirror.vm.AdbGuideLayer;
import net.fennora.sytaren.mirror.vm.PandaProtocolLayer;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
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
import net.fennora.sytaren.navi.layer.driver.MirrorPoiSelectDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.permission.OnlyTrueMirrorDialogLayer;
import net.fennora.sytaren.phone.layer.MirrorPhoneLayer;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_OPEN_BLUETOOTH_PHONE;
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
 * Serves as the Owner of every layer, takes wheel keys through VirtualWrcAction, and passes IM
 * playback events on to any layers that listen for them.
 */
public class VirtualScreenRootDA extends VirtualScreenRootView implements Owner, VirtualWrcAction, OnImPlayingListener {
    private static final String TAG = "VirtualScreenRootDA";
    /**
     * Holds the process-wide LayerManager.get() instance, assigned in onCreate; mLayerManagerImpl
     * is installed into it as the car implementation there and released in onDestroy.
     */
    private LayerManager mLayerManager;
    /**
     * Null until onCreate and again after onDestroy, which is why clearStack and the interceptor
     * check it before use.
     */
    private DialogContainer mDialogContainer;
    private SpeechContainer mSpeechContainer;
    /**
     * The dialog the container last reported as shown or resumed; any dismiss callback sets it
     * back to null. Key handlers, back handling, LayerHost.onResume and dispatchPage all use it to
     * decide whether a dialog is in front.
     */
    private MirrorDialog mirrorDialog;

    public static final int ZERO = 0;

    /**
     * Links mLayerManagerImpl to this view. It supplies the context, this view as Owner and
     * container views looked up by id, and it updates the scene status and background as layers
     * are added, popped, paused or resumed.
     */
    private LayerHost mLayerHost = new LayerHost() {
        @Override
        public LayerManagerImpl getLayerManager() {
            return mLayerManagerImpl;
        }

        @Override
        public Context getContext() {
            return VirtualScreenRootDA.this.getContext();
        }

        @Override
        public Owner getOwner() {
            return VirtualScreenRootDA.this;
        }

        @Override
        public void onLayerAdd(Layer layer) {
            LayerHost.super.onLayerAdd(layer);
            // Runs the default add handling first, then re-evaluates the JSB scene status for the
            // layer that was just added.
            JsbManager.getInstance().checkSceneStatus(layer);
        }

        @Override
        public void onLayerPop(Layer poppedLayer) {
            LayerHost.super.onLayerPop(poppedLayer);
            // The scene check uses the shared manager's new top rather than the popped layer, so
            // the status reflects whatever is now in front.
            JsbManager.getInstance().checkSceneStatus(LayerManager.get().getTop());
        }

        @Override
        public void onLayerResult(int requestCode, int resultCode, Bundle data) {
            L.d(TAG, "onLayerResult() requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
            LayerHost.super.onLayerResult(requestCode, resultCode, data);
        }

        @Override
        public ViewGroup getContainer(int resId) {
            // Containers are looked up in this view's own hierarchy. A missing id fails at once
            // with a NullPointerException naming the resource id, and a view that is not a
            // ViewGroup throws IllegalArgumentException, so a layer is never handed a null or
            // wrong-typed container.
            View view = findViewById(resId);
            if (view instanceof ViewGroup) {
                return (ViewGroup) view;
            } else if (view == null) {
                throw new NullPointerException("findViewById return is null id: " + ResourcesUtil.getIdName(resId));
            } else {
                throw new IllegalArgumentException("findViewById return not ViewGroup view: " + view);
            }
        }

        @Override
        public void onPause(Layer topLayer) {
            L.d(TAG, "onPause() topLayer: " + topLayer);
            // The themed default background is restored only when the paused top layer reports
            // goneTop; otherwise the background is left as it is.
            if (topLayer.goneTop()) {
                updateBackground(true);
            }
        }

        @Override
        public void onResume(Layer topLayer) {
            // The checks run in order and the first match only logs, leaving the foreground state
            // alone. onCarBackPressed calls this with null; a null layer fails every instanceof
            // test, so only openPage and the dialog check can skip it then. For example, openPage
            // 101 stops the chain at the third test.
            if (topLayer instanceof MirrorOperateOnPhone) {
                L.w(TAG, "skip switch background when openPage is SpeechLayer or MirrorOperateOnPhone");
            } else if (openPage > 100000) {
                L.w(TAG, "skip switch background when openPage is App");
            } else if (openPage == 101) {
                L.w(TAG, "skip switch background when true mirror");
            } else if (topLayer instanceof OnlyTrueMirrorDialogLayer) {
                L.w(TAG, "skip switch background when openPage is OnlyTrueMirrorDialogLayer");
            } else if (mirrorDialog != null && mirrorDialog instanceof MirrorSafeDriveDialog && mirrorDialog.isShowing()) {
                L.w(TAG, "skip switch background when MirrorSafeDriveDialog isShowing");
            } else {
                // Only while split-screen mode is on and projection data is arriving is the EC
                // side told to go to the background; in every other case the method just logs.
                boolean isDataReceiving = MediaProjectService.isDataReceiving();
                boolean splitScreenMode = MediaProjectService.getInstance().isSplitScreenMode();
                L.d(TAG, "onResume() splitScreenMode: " + splitScreenMode + " isDataReceving: " + isDataReceiving);
                if (splitScreenMode && isDataReceiving) {
                    // On any channel other than YQHQ02 the switch always happens; on YQHQ02 it
                    // happens only when the app package matches the named package.
                    if (!ChannelUtil.isYQHQ02Channel() || TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName())) {
                        // 1. 设置是否在前台为false.
                        PXCService.getInstance(getContext()).getPXCForCar().switchEc2Background("onResume() PXCService.getInstance(getContext()).getPXCForCar().switchEc2Background() poppedLayer: " + topLayer);
                    }
                } else {
                    L.ps(TAG, "show black home");
                }
            }
        }

    };

    /**
     * Main-looper handler. onDestroy removes all its pending callbacks and sets it to null.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Field initializers run in declaration order, so mLayerHost is already set when it is passed
     * here. Moving this line above mLayerHost would hand the implementation a null host.
     */
    private final LayerManagerImpl mLayerManagerImpl = new LayerManagerImpl(mLayerHost);
    /**
     * Installed on the speech engine in onCreate and removed in onDismiss. When speech asks for
     * dialogs to close, every dialog is dismissed unless the tracked one is a
     * MirrorSafeDriveDialog.
     */
    private final TxzDialogInterceptor mDialogInterceptor = new TxzDialogInterceptor() {
        @Override
        public void dismissDialog() {
            if (!(mirrorDialog instanceof MirrorSafeDriveDialog) && mDialogContainer != null) {
                mDialogContainer.dismissAll();
            }
        }
    };

    public VirtualScreenRootDA(Context context) {
        // Delegates with no attributes, and from there with default style 0, to the three-argument
        // constructor.
        this(context, null);
    }

    public VirtualScreenRootDA(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout as children of this view and paints it opaque black. The isRegistered
     * check is needed because greenrobot EventBus throws if the same subscriber registers twice.
     */
    public VirtualScreenRootDA(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.virtual_screen_da, this);
        setBackgroundColor(0xff000000);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Shows or hides the finger-touch debug overlay. onCreate calls it once directly, so the
     * current setting is applied before the callback starts receiving changes.
     */
    private DebugManager.Callback mDebugCallback = new DebugManager.Callback() {
        @Override
        public void onDebugTouchCoordChanged(boolean debugTouchCoord) {
            L.d(TAG, "onDebugTouchCoordChanged: " + debugTouchCoord);
            final View debugFingerTouchView = findViewById(R.id.debug_finger_touch_view);
            int viewVisible = debugTouchCoord ? VISIBLE : GONE;
            L.d(TAG, "onDebugTouchCoordChanged: debugFingerTouchView.setVisibility: " + viewVisible + " ,debugFingerTouchView=" + debugFingerTouchView);
            if (debugFingerTouchView != null) {
                debugFingerTouchView.setVisibility(viewVisible);
            }
        }
    };
    /**
     * Assigned in onCreate. updateBackground and the posted VM sizing task both read it, so they
     * depend on onCreate having run first.
     */
    private ImageView backgroundImage;

    @Override
    public void onCreate() {
        backgroundImage = findViewById(R.id.v_content);
        mDebugCallback.onDebugTouchCoordChanged(DebugManager.get().isDebugTouchCoord());
        DebugManager.get().registerCallback(mDebugCallback);
        mDialogContainer = findViewById(R.id.layer_dialog);
        // Keeps mirrorDialog in step with the container, so the other handlers can tell whether a
        // dialog is in front.
        mDialogContainer.setEventListener(new DialogContainer.EventListener() {
            @Override
            public void onShow(MirrorDialog dialog) {
                mirrorDialog = dialog;
            }

            @Override
            public void onResume(MirrorDialog dialog) {
                mirrorDialog = dialog;
            }

            @Override
            public void onDismiss(int size) {
                // The remaining-dialog count is not consulted, so mirrorDialog becomes null even
                // if other dialogs are still open; it is only set again when one of them reports
                // onResume.
                mirrorDialog = null;
            }
        });
        mSpeechContainer = findViewById(R.id.mirror_speech_container);
        DialogFactory.setCarDialogContainer(mDialogContainer);
        DialogFactory.setCarToastContainer((ToastContainer) findViewById(R.id.layer_toast));
        EngineManager.setCarSpeechContainer(mSpeechContainer);
        mLayerManager = LayerManager.get();
        mLayerManager.setCarImpl(mLayerManagerImpl);
        L.d(TAG, "onCreate mLayerManager = " + mLayerManager);
        final View container = findViewById(R.id.mirror_container);
        // One-shot listener that removes itself on the first layout pass, so the width is sampled
        // once. The image-mix display width is 38% of the container width, with the fraction
        // dropped: 1920 px gives 729.6, which becomes 729. A width of 0 is skipped, and because
        // the listener is already removed it is not tried again.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                double infoRatio = 0.38;
                final int w = Double.valueOf(container.getWidth() * infoRatio).intValue();
                if (w > 0) {
                    L.d(TAG, "ImageMixPresenter setDisplayWidth w=" + w);
                    ImageMixPresenter.getInstance().setDisplayWidth(w);
                }
            }
        });
        EngineManager.getInstance().setDialogInterceptor(mDialogInterceptor);

        final View vmMapContainer = findViewById(R.id.mirror_map_container);
        // Posting defers the work until after layout, when backgroundImage has a real size. The VM
        // screen is sized to the background's width and height, less the VM nav bar height when a
        // custom nav bar is supported. For example, 1920x720 with an 80 px bar starts the VM at
        // 1920x640.
        vmMapContainer.post(new Runnable() {
            @Override
            public void run() {
                if (VMBridge.getImpl().supportVM()) {
                    int dpi = getContext().getResources().getDisplayMetrics().densityDpi;
                    int naviBarHeight = backgroundImage.getHeight();
                    if (Config.supportCustomNaviBar()) {
                        naviBarHeight -= VirtualMachineLayer.getVmNaviBarHeight(getContext());
                    }
                    int naviBarWidth = backgroundImage.getWidth();
                    L.d(TAG, "startVM: dpi=" + dpi + ", width=" + naviBarWidth + ", height=" + naviBarHeight);
                    VmFlowManager.getInstance().
                            startVM(new Size(naviBarWidth, naviBarHeight), dpi, MediaProjectService.getInstance().isDAProduct());
                }
            }
        });


        View vTransparentPlaceholderView = findViewById(R.id.view_placeholder);
        // When placeholder handling is needed, the transparent placeholder starts out visible, and
        // the VM app callback then hides it only while a built-in VM page is showing.
        if (VmMirrorAppHelper.needHandleViewPlaceHolder()) {
            vTransparentPlaceholderView.setVisibility(VISIBLE);
            // 设置应用回调
            VMBridge.setVmAppCallback(new VMBridge.VmAppCallback(){
                @Override
                public String TAG() {
                    return VirtualScreenRootDA.TAG;
                }

                @Override
                public void onShowVmInnerPage(boolean innerPage) {
                    super.onShowVmInnerPage(innerPage);
                    // 内置app界面-不显示holder，否则显示
                    vTransparentPlaceholderView.setVisibility(innerPage ? GONE : VISIBLE);
                    L.d(TAG(), "onShowVmInnerPage: " + innerPage);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        onDismiss();
        DebugManager.get().unregisterCallback(mDebugCallback);
        mLayerManager.releaseCarImpl();
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
        }

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (mDialogContainer != null) {
            // The listener is detached before dismissAll. The container reference is then dropped,
            // so later calls that check it for null skip it.
            mDialogContainer.setEventListener(null);
            mDialogContainer.dismissAll();
            mDialogContainer = null;
        }
        DialogFactory.destroyByCar();
        EngineManager.destroyByCar();
        // The voice presenter is torn down if it is still alive or still has references, so no
        // voice session outlives this screen.
        if (VoicePresenter.getPresenter().isAlive() || VoicePresenter.getPresenter().getReferenceCount() > 0) {
            VoicePresenter.getPresenter().destroy(true);
        }
        // Balances the EventBus registration made in the constructor.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onShow() {
        super.onShow();
        ImDispatcher.get().registeImCallback(mImCallback);

        // LAUNCH_ACTION is consumed once. A wheel key that launched the screen is replayed with
        // -95 as keyCode, then the action is reset to DEFAULT so a later onShow does not
        // repeat it.
        if (TextUtils.equals(MirrorBasePresentation.LAUNCH_ACTION, "WRC_LEFT_UP")) {
            onLeftUpKey(-95);
        } else if (TextUtils.equals(MirrorBasePresentation.LAUNCH_ACTION, "WRC_LEFT_DOWN")) {
            onLeftDownKey(-95);
        }
        MirrorBasePresentation.LAUNCH_ACTION = "DEFAULT";
        // Any talkie popup left over from an earlier session is closed when the screen appears.
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
        }
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // Clears the speech interceptor that onCreate installed, and stops IM callbacks, while the
        // screen is hidden.
        EngineManager.getInstance().setDialogInterceptor(null);
        ImDispatcher.get().unRegisteImCallback(mImCallback);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        updateBackground(true);
    }

    /**
     * With reset true, shows the theme's default layer background. With false, picks the
     * horizontal or vertical home image according to the mirror orientation. Every caller in this
     * class passes true.
     */
    private void updateBackground(boolean reset) {
        Theme theme = ThemeManager.get().getTheme(getContext());

        if (reset) {
            backgroundImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_bg_layer_default));
        } else {
            boolean isMirrorLand = OrientationManager.get().isMirrorLand();
            backgroundImage.setImageDrawable(isMirrorLand ? theme.drawable(getContext(),
                    R.drawable.theme_ivi_home_img_horizontalbg) : theme.drawable(getContext(),
                    R.drawable.theme_ivi_home_img_verticalbg));

        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final VoicePresenter presenter = VoicePresenter.getPresenter();
            final Layer topLayer = LayerManager.get().getTop();
            final SpeechSource speechSource = presenter.getSpeechSource();
            boolean isOnly = topLayer instanceof AMapLayer && ((AMapLayer) topLayer).getTopDriver()
                    instanceof MirrorPoiSelectDriver;
            boolean multiSelect = presenter.isMultiSelect();
            boolean canStopVoice = presenter.isAlive()
                    && !isOnly
                    && !multiSelect
                    && speechSource != SpeechSource.ROUTE
                    && speechSource != SpeechSource.WEIXIN
                    && speechSource != SpeechSource.WEIXIN_REPLY;
            if (canStopVoice) {
                L.d(TAG, "onIntercept destroy voice");
                VoiceStateProxy.get().destroyVoice();
                return true;
            }

        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void clearStack() {
        mLayerManager.popAll();
        if (mDialogContainer != null) {
            mDialogContainer.dismissAll();
        }
    }

    @Override
    public boolean onCarBackPressed() {
        if (mirrorDialog != null && mirrorDialog.isShowing()) {
            if (mirrorDialog instanceof MirrorAutoPairDialog) {
                mLayerHost.onResume(null);
                return true;
            } else if (mirrorDialog.cancelable()) {
                mirrorDialog.dismiss();
                return true;
            }
        }
        if (!mLayerManager.onBackPressed()) {
            mLayerHost.onResume(null);
        }
        return true;
    }

    /**
     * Drives the talkie popup from IM events. It is registered in onShow and removed in onDismiss.
     */
    private SafeImCallback mImCallback = new SafeImCallback() {
        @Override
        public void onPreReqSpeak(int type, int way) {
            // Only type 2, the one the left-down key sends through reqSpeak(2), shows the
            // requesting popup.
            if (type == 2) {
                MirrorTalkiePopup.showRequesting();
            }
        }

        @Override
        public void onReqSpeakResp(IResult result, int seconds, boolean success, String roomId, String speaker, int excutionId, int type, int userId) {
            // Responses are handled only for request type 2. Other request types are ignored.
            if (type == 2) {

                if (result.isOk()) {
                    MirrorTalkiePopup.showCountdown(roomId, speaker, seconds);
                } else {
                    // Error -52 shows the muted toast and then the error popup. Error -34 shows
                    // its toast and returns without the popup. Any other code goes straight to the
                    // error popup.
                    switch (result.errCode) {
                        case -52:
                            MToast.show("你已被禁言");
                            break;
                        case -34:
                            MToast.show(R.string.no_has_speak_permission);
                            return;
                    }
                    MirrorTalkiePopup.showRequestError(roomId, speaker);
                }
            }
        }

        @Override
        public void onPreStopSpeak() {
            if (MirrorTalkiePopup.isTalkingPopupShowing()) {
                MirrorTalkiePopup.destroy();
            }
        }

        @Override
        public void onBreakSpeakingNtf(int reason, String roomId, String userId) {
            // Any break-speaking notice closes the talking popup. The toast is shown only for
            // reason 2.
            onPreStopSpeak();
            if (reason == 2) {
                MToast.show(R.string.on_break_speaking);
            }
        }
    };

    @Override
    public boolean onLeftDownKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        }
        if (mirrorDialog != null && mirrorDialog.isShowing()) {
            return true;
        }
        if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
            return true;
        }
        if (ImDispatcher.get().isSelfOnline()) {
            ImDispatcher.get().reqSpeak(2);
        } else {
            VoiceController.getController().startPlay(getContext(), 1,
                    "请登录进群后再试");
        }
        return true;
    }

    @Override
    public boolean onLeftUpKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        }
        if (mirrorDialog != null && mirrorDialog.isShowing()) {
            return true;
        }
        VoiceBridge.getImpl().showSpeechDialog(-1, 0, null);
        return true;
    }

    @Override
    public boolean onRightDownKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        }
        if (mirrorDialog != null && mirrorDialog.isShowing()) {
            return true;
        }
        if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
            return true;
        }
        return false;
    }

    @Override
    public boolean onRightUpKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        }
        if (mirrorDialog != null && mirrorDialog.isShowing()) {
            return true;
        }
        if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCenterKey(int keyCode) {
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
            return true;
        }
        if (mirrorDialog != null && mirrorDialog.isShowing()) {
            return true;
        }
        if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
            return true;
        }
        if (mLayerManager.getLayerCount() > 0) {
            mLayerManager.popAll();
        } else {
            if (NaviDataManager.isOnNavigation()) {
                mLayerManager.add(new NaviLayer());
            } else {
                mLayerManager.add(new AMapLayer());
            }
        }
        return true;
    }

    @Override
    public void onExecuteAppPage(int page, int realPage) {
        /*
        * 保存当前的openPage，包含app应用package
        * */
        this.openPage = page;
        if (page > 100000) {
            L.d(TAG, "skip app");
            return;
        }
        if (page == -1) {
            L.d(TAG, "skip when reset !");
            return;
        }
        // Read once so that the redirect below and the deferred lambda agree, even if the
        // first-request state changes meanwhile.
        final boolean isFirst = DangerPermissionCheckHelper.isFirstRequest();
        Layer top = LayerManager.get().getTop();
        L.d(TAG, String.format("onExecuteAppPage() page:%s realPage:%s isFirst:%s isScreenLock:%s top:%s", page, realPage, isFirst, ScreenBrightnessUtils.isScreenIsLocked(), top));
        boolean isSafeDrive = false;
        // The phone-side page counts as already showing when the top MirrorOperateOnPhone is on
        // page 6, the same show_page value that dispatchPage uses for -101.
        if (top instanceof MirrorOperateOnPhone) {
            if (((MirrorOperateOnPhone) top).getPage() == 6) {
                isSafeDrive = true;
            }
        }
        // While the dangerous-permission request is still the first one, any page is redirected to
        // -101 after a TTS prompt. For example, page 2 becomes -101, and if page 6 is already on
        // top the method returns so a second copy is not stacked.
        if (page != -101 && isFirst) {
            DangerPermissionCheckHelper.showTTSForPermission(String.format(" page type = %s", -101));
            page = -101;
        }
        if (isSafeDrive && page == -101) {
            L.d(TAG, "already show Danger");
            return;
        }
        // The lambda can only capture effectively final locals, and page may have been reassigned
        // above.
        final int finalPage = page;
        // Layers and activities must be touched on the main thread, and page commands may arrive
        // on other threads.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // 界面不在前台时先拉到前台再处理
            if (finalPage == 3 || finalPage == -101) {
                Activity currentActivity = ActivityStackManager.getInstance().getTopActivity();
                if (currentActivity instanceof BaseActivity) {
                    if (!((BaseActivity) currentActivity).isShowing()) {
                        CheckFrontAppUtils.moveToFront(currentActivity);
                        ((BaseActivity) currentActivity).runOnceOnResumeFinished(() -> {
                            if (!isFirst) {
                                ActivityBridge.getImpl().popAllFragment();
                                BaseCoverLayout baseCoverLayout = ((BaseActivity) currentActivity).getCoverRoot();
                                if (baseCoverLayout != null) {
                                    baseCoverLayout.addToCover();
                                }
                            }
                            if (finalPage != -101) {
                                dispatchPage(finalPage, realPage);
                            }
                        });
                        // For -101, the page is dispatched right away instead of after resume.
                        if (finalPage == -101) {
                            dispatchPage(finalPage, realPage);
                        }
                        return;
                    }
                }
            }
            dispatchPage(finalPage, realPage);
        });
    }

    /**
     * Slave-side pages reuse the app-page path with realPage -1, posted to the main thread.
     */
    @Override
    public void onExecuteSlaverPage(int page) {
        CBThreadPoolExecutor.runOnMainThread(() -> onExecuteAppPage(page, -1));
    }

    /**
     * -1 means no page is recorded. onExecuteAppPage sets it and resetOpenPage restores it.
     */
    private int openPage = -1;

    /**
     * Opens or changes layers for one page code. Some codes delegate to a card's top-click or a
     * helper; others replace, add or pop layers directly. Codes with no case are ignored.
     */
    private void dispatchPage(int page, int realPage) {
        // 关闭当前对话框
        if (mirrorDialog != null) {
            // Only the listed dialog types are closed. A MirrorSafeDriveDialog is closed through
            // its own dismiss(false), and any other dialog stays open over the new page.
            if (mirrorDialog instanceof MirrorStandardDialog
                    || mirrorDialog instanceof MirrorTalkieMultiUserDialog
                    || mirrorDialog instanceof MirrorOtaTransferDialog
                    || mirrorDialog instanceof MirrorTalkieUserDialog
                    || mirrorDialog instanceof MirrorCheckedDialog
                    || mirrorDialog instanceof MirrorNaviProtocolDialog) {
                mirrorDialog.dismiss();
            } else if (mirrorDialog instanceof MirrorSafeDriveDialog) {
                ((MirrorSafeDriveDialog) mirrorDialog).dismiss(false);
            }
        }

        // Taken once before the switch, with speech layers excluded. Cases 12, 17 and 104 read
        // this snapshot even after their own calls have changed the stack.
        Layer top = mLayerManager.getTopExcludeSpeech();

        switch (page) {
            case 99:
                LayerManager.get().replaceAll(new BrowseLayer());
                break;
            case 2: {
                // Music from the VM side is handed to the VM card. Otherwise the last played type
                // saved in preferences chooses the page: empty opens the local music layer, and
                // any other value opens the playing layer without animation.
                boolean isCurrentMusicVM = SendMusicInfoManager.getInstance().isCurrentMusicVM();
                L.d(TAG, "ECP_APP_PAGE_MUSIC: isCurrentMusicVM=" + isCurrentMusicVM);
                if (isCurrentMusicVM) {
                    String musicSource = SendMusicInfoManager.getInstance().getCurrentMusicSource();
                    L.d(TAG, "ECP_APP_PAGE_MUSIC: musicSource=" + musicSource);
                    MirrorVMCard.setToClickApp(musicSource);
                    MirrorVMCard.topClick();
                } else {
                    String type = SpMusicUtil.getString(getContext(), "SP_MUSIC_PLAYED_TYPE", "");
                    final QQMusicController controller = QQMusicController.getInstance(getContext());
                    if (TextUtils.isEmpty(type)) {
                        mLayerManager.replaceAll(new LocalMusicFragmentLayer());
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", -1);
                        bundle.putString("source", type);
                        if (TextUtils.equals("qplay", type)) {
                            // With the QQ Music app missing or disconnected, its home layer opens
                            // and the method returns at once, so the resume step below is skipped.
                            if (!QQMusicController.isAppInstalled() || !controller.isConnected()) {
                                mLayerManager.replaceAll(new QQMusicFragmentLayer());
                                return;
                            } else {
                                bundle.putBoolean("KEY_ENABLE_ANIM", false);
                                mLayerManager.replaceAll(new MusicPlayingLayer(), bundle);
                            }
                        } else {
                            bundle.putBoolean("KEY_ENABLE_ANIM", false);
                            mLayerManager.replaceAll(new MusicPlayingLayer(), bundle);
                        }
                        boolean isSafeDrive = !ActivityBridge.getImpl().isTopDangerFragment();
                        // The ternary binds last, so this reads as (bluetooth cover not shown OR
                        // first request) ? isSafeDrive : false. Playback resumes only when that
                        // holds and the top fragment is not the danger fragment.
                        boolean supportTempControl = !BluetoothAutoLinkHelper.getInstance().isShowBluetoothCover() || DangerPermissionCheckHelper.isFirstRequest() ? isSafeDrive : false;

                        final MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        if (musicPlaying != null) {
                            if (supportTempControl) {
                                boolean isLocal = TextUtils.equals(type, "local");
                                // Any type other than local needs a network; without one, a toast
                                // is shown instead of resuming.
                                if (!isLocal && !NetUtils.isOpenNetWork(getContext())) {
                                    MToast.show(R.string.stander_network_avoid);
                                } else {
                                    if (TextUtils.equals(type, "qplay")) {
                                        controller.playOrResume("ECP_EVENT");
                                    } else {
                                        musicPlaying.getAudioInfoList();
                                        musicPlaying.playResume("ECP_EVENT");
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 14:
                MirrorNativeMusicCard.topClick();
                break;
            case 100: {
                // Checked in priority order: on the JSBD28 channel the Panda protocol page opens
                // until it has been agreed to; otherwise the ADB guide if it is due; otherwise the
                // virtual launcher if supported; otherwise split mirroring stops and the VM card
                // opens with realPage.
                if (ChannelUtil.isJSBD28Channel()
                        && !SpUtil.getBoolean(MainApplication.getInstance(), "AGREE_PANDA_PROTOCOL", false)) {
                    LayerManager.get().replaceAll(new PandaProtocolLayer());
                } else if (AdbGuideManager.getInstance().getNeedShowAdbGuide()) {
                    LayerManager.get().replaceAll(new AdbGuideLayer());
                } else if (Config.supportVirtualLauncher()) {
                    L.d(TAG, "topClick() Config.supportVmSingle()");
                    TwinSpaceLauncherLayer.topClick(false);
                } else {
                    L.d(TAG, "topClick() !Config.supportVmSingle()");
                    SplitMirrorManager.getInstance().stopMirror(false);
                    MirrorVMCard.topClick(realPage);
                }
                break;
            }
            case 18: {
                // Returns early when an OtaLayer is already on top, so the OTA page is never
                // stacked twice.
                if (LayerManager.get().getTop() instanceof OtaLayer) {
                    L.e(TAG, "top is OtaLayer");
                    return;
                }
                LayerManager.get().add(new OtaLayer());
            }
            break;
            case 7: {
                // Empties the layer stack and then tells the phone side over PXC to switch to the
                // main page.
                LayerManager.get().popAll();
                PXCService.getInstance(getContext()).getPXCForCar().switchEc2MainPage("VirtualScreenRoot.FRAGMENT_BACK_HOME");
                break;
            }
            case 1:
                MirrorNaviCard.performTopClick();
                break;
            case 3: {
                //语音助手
                VoiceBridge.getImpl().showSpeechDialog(-1, 8, null);
            }
            break;
            case -101: {
                // Opens the phone-side page on top of the stack with show_page 6, which is the
                // value onExecuteAppPage checks to avoid showing it twice.
                Bundle bundle = new Bundle();
                bundle.putInt("show_page", 6);
                bundle.putInt("from_which", 2);
                bundle.putInt("later_add_page", -999);
                mLayerManager.add(new MirrorOperateOnPhone(), bundle);
            }
            break;
            case 11:
                MirrorXmlyMusicCard.topClick();
                break;
            case 13: {
                MirrorRadioCard.topClick();
                break;
            }
            case 8:
            case 9: {
                // Codes 8 and 9 share one path; the page code itself is passed on to the nearby
                // search.
                MirrorNaviCard.searchNearby(getContext(), page);
                break;
            }
            case 5: {
                // Codes 5 and 6 differ only in the mode passed to checkAgainPlan, 0 here and 1 for
                // code 6.
                MirrorNaviCard.checkAgainPlan(getContext(), 0);
                break;
            }
            case 6: {
                MirrorNaviCard.checkAgainPlan(getContext(), 1);
                break;
            }
            case 4: {
                // The talkie card opens only while talkie is enabled; otherwise the request is
                // only logged.
                if (ImDispatcher.get().isTalkieEnabled()) {
                    MirrorTalkieCard.performTopClick(getContext());
                } else {
                    L.e(TAG, "talkie is disable");
                }
                break;
            }
            case 16: {
                MirrorPersonalCenterCard.performTopClick();
                break;
            }
            case 103: {
                MirrorPhoneCard.topClick(getContext());
                break;
            }
            case 17: {
                // Ignored while a MirrorSafeDriveDialog is showing.
                if (mirrorDialog instanceof MirrorSafeDriveDialog && mirrorDialog.isShowing()) {
                    break;
                }
                MirrorManageAppCard.topClick();
                // If the snapshot top was the map or navigation layer and the phone side is not in
                // the foreground, the top layer is popped after the app-manager click, unless the
                // safe-drive page was already shown.
                if ((top instanceof AMapLayer || top instanceof NaviLayer)
                        && !PXCService.getInstance(getContext()).getPXCForCar().isForegroundState()) {
                    L.d(TAG, "background click app manager");
                    if (!OpenAndSafeDriveAppState.getInstance().isSafeDriveShowed()) {
                        LayerManager.get().pop();
                    }
                }
                break;
            }
            case 114: {
                openXmlyFavorLayer();
            }
            break;
            case 12: {
                // An existing QQ Music home layer is sent to its home page instead of being
                // rebuilt.
                if (top instanceof QQMusicFragmentLayer) {
                    QQMusicFragmentLayer fragment = (QQMusicFragmentLayer) top;
                    fragment.toHomeLayer();
                } else {
                    mLayerManager.replaceAll(new QQMusicFragmentLayer());
                }
            }
            break;
            case 112: {
                // Pops only when the playing layer is in front, ignoring speech layers; otherwise
                // nothing happens.
                if (LayerManager.get().getTopExcludeSpeech() instanceof MusicPlayingLayer) {
                    LayerManager.get().pop();
                }
            }
            break;
            case 111: {
                // Adds the playing layer on top of the current stack instead of replacing it.
                final Bundle data = new Bundle();
                data.putInt("position", -1);
                LayerManager.get().add(new MusicPlayingLayer(), data);
            }
            break;
            case 104: {
                // With nothing playing, nothing happens. A radio source also gets the xmly card
                // type in the bundle, and the stack is replaced only when the top is not already a
                // playing layer for the same source.
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    String currentMusicType = musicPlaying.getCurrentMusicType();
                    Bundle bundle = new Bundle();
                    bundle.putString("source", currentMusicType);
                    bundle.putInt("position", -1);
                    if ("radio".equals(currentMusicType)) {
                        bundle.putString("xmly_card_type", "radio");
                    }
                    if (top instanceof MusicPlayingLayer
                            && currentMusicType.equals(((MusicPlayingLayer) top).getmPlaySource())) {
                        L.d(TAG, "MusicPlayingLayer is Same with now");
                    } else {
                        mLayerManager.replaceAll(new MusicPlayingLayer(), bundle);
                    }
                }
                break;
            }
            case 113: {
                openXmlySubscribeLayer();
            }
            break;
            case 116: {
                playXmlySubscribe();
            }
            break;
            case 117: {
                playDailyListen(false);
            }
            break;
            case 119: {
                playDailyListen(true);
            }
            break;
            case 102:
                LayerManager.get().replaceAll(new TwinSpaceMoreAppLayer());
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

            case 118: {
                // 停止播放
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    musicPlaying.playPause("ECP_EVENT");
                }
                break;
            }

            case 108: {
                // Codes 108 and 110 both request QQ Music authorization with the failure dialog
                // enabled.
                openQQmusicLayer2(true);
                break;
            }
            case 110: {
                openQQmusicLayer2(true);
                break;
            }
            case 109: {

                // 停止播放
                if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting()) {
                    if (LayerManager.get().getTop() != null &&
                            LayerManager.get().getTop().getFragmentLayerManager().getTop() instanceof QQMusicListLayer) {
                        // 停止播放后，退出自建歌单

                        if (LayerManager.get().getTop().getFragmentLayerManager().getLayerCount() > 1) {
                            LayerManager.get().getTop().getFragmentLayerManager().pop();
                        } else {
                            LayerManager.get().pop();
                        }
                    }
                }
                QQMusicApi.getInstance(getContext()).pause("ASR");
                break;
            }

            case 115: {

                //立即停止播放 收藏 专辑列表的播放
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                // Pauses first, then closes an Xmly subscription or album list in the top layer
                // the same way code 109 closes the QQ list.
                if (musicPlaying != null) {
                    musicPlaying.playPause("ECP_EVENT");
                }
                if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting()) {
                    if (LayerManager.get().getTop() != null &&
                            (LayerManager.get().getTop().getFragmentLayerManager().getTop() instanceof XmlySubscribeLayer
                                    || LayerManager.get().getTop().getFragmentLayerManager().getTop() instanceof XmlyAlbumListLayer
                                    )) {

                        if (LayerManager.get().getTop().getFragmentLayerManager().getLayerCount() > 1) {
                            LayerManager.get().getTop().getFragmentLayerManager().pop();
                        } else {
                            LayerManager.get().pop();
                        }
                    }
                }
                break;
            }

            case -500: {
                MediaProjectService.getInstance().setTrueMirror(true);
                break;
            }

            case 123: {
                // Replaces the stack only when the QQ Music home layer is not already on top, so
                // repeated commands keep its state.
                if (!(LayerManager.get().getTop() instanceof QQMusicFragmentLayer)) {
                    LayerManager.get().replaceAll(new QQMusicFragmentLayer());
                }
                break;
            }
            case 124: {
                MirrorGameCenterCard.performTopClick();
                break;
            }
            case 121: {
                // Codes 121 and 122 pass favorite type 0 or 1 to openSavedDestination.
                openSavedDestination(getContext(), 0);
                break;
            }
            case 122: {
                openSavedDestination(getContext(), 1);
                break;
            }
            case 125: {
                MirrorWeatherCard.performTopClick();
                break;
            }
            default:
                break;
        }
    }

    /**
     * When the QQ Music API is already connected, authorization is requested at once. Otherwise it
     * is set as the connected action and syncData is started, so the request runs once a
     * connection comes up. Only a failure with isShowDialog set shows the tip dialog, whose
     * confirm button dismisses it by id.
     */
    private void openQQmusicLayer2(boolean isShowDialog) {
        L.e(TAG, "openQQmusicLayer()");
        if (QQMusicApi.getInstance(MainApplication.getInstance()).isConnected()) {
            QQMusicAuth.request(isSuccess -> {
                if (isSuccess) {
                    // 不处理
                } else {
                    if (isShowDialog) {
                        DialogFactory.showQQAuthTipDialogByCar(getContext(), getContext().getResources().getString(R.string.qq_auth),
                                getContext().getResources().getString(R.string.dialog_tip_btn_sure),
                                dialog -> {
                                    DialogFactory.dismiss(dialog.getDialogId());
                                });
                    }
                }
            }, 0);
        } else {
            QQMusicController controller = QQMusicController.getInstance(MainApplication.getInstance());
            controller.setConnectedAction(new IConnectedAction() {
                @Override
                public void doAction() {
                    QQMusicAuth.request(isSuccess -> {
                        if (isSuccess) {
                            // 不处理
                        } else {
                            if (isShowDialog) {
                                DialogFactory.showQQAuthTipDialogByCar(getContext(), getContext().getResources().getString(R.string.qq_auth),
                                        getContext().getResources().getString(R.string.dialog_tip_btn_sure),
                                        dialog -> {
                                            DialogFactory.dismiss(dialog.getDialogId());
                                        });
                            }
                        }
                    }, 0);
                }
            });
            controller.syncData();
        }
    }

    /**
     * 跳转到保存点
     */
    private void openSavedDestination(Context context, int typeFavorites) {
        // Does nothing during navigation. With no saved destination of this type, the map opens in
        // search mode Type 7 for that favorite type; otherwise routing to the saved point begins.
        if (NaviDataManager.isOnNavigation()) {
            return;
        }
        Destination destination = UserDestinationsDao.get().queryItem(context, typeFavorites);
        if (destination == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 7);
            bundle.putInt("search_type", typeFavorites);
            LayerManager.get().replaceAll(new AMapLayer(), bundle);
        } else {
            navigateToPoint(destination.getLocation());
        }
    }

    /**
     * Fetches the folder's song list as JSON, parses it into songs with Gson, and starts playback
     * from index 0 through the QQ Music API.
     */
    private void playFolder(Data.FolderInfo info) {
        QQMusicApi.getInstance(MainApplication.getInstance()).getUserList(info, 0, (isSuccess, data) -> {
            List<Data.Song> songs = GsonUtils.fromJson(data, new TypeToken<List<Data.Song>>() {
            }.getType());
            QQMusicApi.getInstance(MainApplication.getInstance()).playSongAtIndex("ASR", songs, 0, null, 0);
        }, 2);
    }

    /**
     * Reuses a phone layer already on top by changing its page type; otherwise it replaces the
     * stack with a new one carrying the type. In both cases the open-bluetooth-phone command is
     * queued if the phone is connected.
     */
    private void openPhoneLayer(int pageType) {
        L.e(TAG, "openLayer  type === " + pageType);
        Layer layer = LayerManager.get().getTop();
        if (layer instanceof MirrorPhoneLayer) {
            ((MirrorPhoneLayer) layer).setPageType(pageType);
        } else {
            MirrorPhoneLayer mirrorPhoneLayer = new MirrorPhoneLayer();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_PAGE_TYPE", pageType);
            LayerManager.get().replaceAll(mirrorPhoneLayer, bundle);
        }
        PXCService.getInstance(getContext()).getPXCForCar().addSendCmdIfConnected(new ECP_P2C_OPEN_BLUETOOTH_PHONE(MainApplication.getInstance()));
        return;
    }


    /**
     * Does nothing during navigation or with a null point. The task is built as a Runnable but run
     * straight away.
     */
    private void navigateToPoint(NaviLatLng naviLatLng) {
        if (NaviDataManager.isOnNavigation()) {
            return;
        }
        if (naviLatLng != null) {
            final Runnable clickRoutePlanAndNavigateTask = () -> {
                LocationInfo currentLocationInfo = LocationProviderProxy.get().getCurrentLocation();
                // Without a current location no route can be planned, so a failure toast is shown
                // instead.
                if (currentLocationInfo == null) {
                    MToast.show(net.fennora.sytaren.navi.R.string.current_location_has_failure);
                } else {
                    LatLng startPoint = currentLocationInfo.point;
                    float distance = MapUtil.calculateTowPointDistance(startPoint.latitude, startPoint.longitude, naviLatLng.getLatitude(), naviLatLng.getLongitude());
                    // Within 200 m the destination counts as nearby and only a toast is shown. For
                    // example, 150 m gives the toast, while 5 km opens the map with route Type 6
                    // from the current point to the target.
                    if (distance <= 200f) {
                        MToast.show(net.fennora.sytaren.navi.R.string.destination_is_nearby);
                    } else {
                        Bundle data = new Bundle();
                        data.putInt("Type", 6);
                        data.putParcelable("ROUTE_START", currentLocationInfo.naviPoint);
                        data.putParcelable("ROUTE_END", naviLatLng);
                        LayerManager.get().replaceAll(new AMapLayer(), data);
                    }
                }
            };
            clickRoutePlanAndNavigateTask.run();
        }
    }

    /**
     * When the Xmly root layer is in front, the collection layer is pushed inside it unless
     * already on top. Otherwise the stack is replaced by a new root that opens on the favorites
     * page, and only that path uses the bundle.
     */
    private void openXmlyFavorLayer() {
        L.e(TAG, "openXmlyFavorLayer() ");
        final Bundle data = new Bundle();
        data.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_FAVOR);

        if (LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer) {

            XmlyMusicFragmentLayer xmlyLayer = ((XmlyMusicFragmentLayer) LayerManager.get().getTopExcludeSpeech());
            if (!(xmlyLayer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlyCollectionLayer)) {
                xmlyLayer.getFragmentLayerManager().add(new XmlyCollectionLayer());
            }
        } else {
            XmlyMusicFragmentLayer xmlyRoot = new XmlyMusicFragmentLayer();
            LayerManager.get().replaceAll(xmlyRoot, data);
        }
    }

    /**
     * Same pattern as the favorites page, with the subscribe layer and the subscribe default page.
     */
    private void openXmlySubscribeLayer() {
        L.e(TAG, "openXmlySubscribeLayer() ");
        final Bundle data = new Bundle();
        data.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_SUBSCRIBE);
        if (LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer) {

            XmlyMusicFragmentLayer xmlyLayer = ((XmlyMusicFragmentLayer) LayerManager.get().getTopExcludeSpeech());
            if (!(xmlyLayer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlySubscribeLayer)) {
                xmlyLayer.getFragmentLayerManager().add(new XmlySubscribeLayer());
            }
        } else {
            XmlyMusicFragmentLayer xmlyRoot = new XmlyMusicFragmentLayer();
            LayerManager.get().replaceAll(xmlyRoot, data);
        }
    }

    private void playXmlySubscribe() {
        L.e(TAG, "playXmlySubscribe ");
        L.e(TAG, "playXmlySubscribe   是否在XmlyMusicFragmentLayer === " + (LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer));

        // Taken before the asynchronous load, so the playback choice in onSuccess reflects the
        // stack at call time rather than when the data arrives.
        boolean isXmly = (LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer);
        // Loads the first page of subscriptions, then up to 20 tracks of the first album starting
        // at 0, in that album's stored sort mode, defaulting to "asc". An empty subscription list
        // makes albums.get(0) throw inside flatMap; RxJava routes that to onError, which does
        // nothing.
        MusicSource.get().getSubscribe(0L).flatMap(albums -> MusicSource.get().getTracks(albums.get(0).getId(), 0, 20,
                SpMusicUtil.getString(MainApplication.getInstance(), albums.get(0).getId() + "ALBUM_LIST_MODE", "asc")))
                .subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfoList) {
                // Playback switches to Xmly only when the Xmly root was not in front. Another
                // source's original-playing flag is cleared first, then the list plays from index
                // 0.
                if (!isXmly) {
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if (musicPlaying != null) {
                        if (MusicPlayerStatusManager.isOriginalPlaying() && !"xmly".equals(musicPlaying.getCurrentMusicType())) {
                            MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
                        }
                        musicPlaying.checkAndSetMusicType("xmly");
                        musicPlaying.setAudioInfoList(audioInfoList, 0);
                        musicPlaying.play(0, "ASR");
                    }
                }
                // The page is updated either way: the album list replaces the inner fragment if
                // the Xmly root is on top, otherwise a new root opens on the subscribe page.
                if (LayerManager.get().getTop() instanceof XmlyMusicFragmentLayer) {
                    LayerManager.get().getTop().getFragmentLayerManager().replace(new XmlyAlbumListLayer());
                } else {
                    Bundle data = new Bundle();
                    data.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_SUBSCRIBE);
                    LayerManager.get().replaceAll(new XmlyMusicFragmentLayer(), data);
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    private void playDailyListen(boolean isVoiceSearch) {
        // Without a network the failure message is spoken through TTS, and nothing is loaded.
        if (!NetUtils.isOpenNetWork(getContext())) {
            TTSPresenter.getPresenter(getContext()).naviSpeak(getContext().getResources().getString(R.string.mirror_net_exception));
            return;
        }
        MusicSource.get().getDailyListen().subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfoList) {
                // Playback starts only for voice searches; other calls just open the page.
                if (isVoiceSearch) {
                    final Runnable mPlayTask = () -> {
                        L.d(TAG, "play music news");
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        if (musicPlaying != null) {
                            musicPlaying.checkAndSetMusicType("xmly");
                            musicPlaying.setAudioInfoList(audioInfoList, 0);
                            musicPlaying.play(0, "ASR");
                        }
                    };
                    L.d(TAG, "voice is alive = " + VoicePresenter.getPresenter().isAlive());
                    // While a voice session is alive, playback waits until that session ends by
                    // being queued through addOnDestroy. The original-playing flag is cleared now
                    // if another source was playing.
                    if (VoicePresenter.getPresenter().isAlive()) {
                        boolean isDifferent = false;
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        if (musicPlaying != null) {
                            isDifferent = !"xmly".equals(musicPlaying.getCurrentMusicType());
                        }
                        if (MusicPlayerStatusManager.isOriginalPlaying() && isDifferent) {
                            MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
                        }
                        VoicePresenter.getPresenter().addOnDestroy(mPlayTask);
                    } else {
                        mPlayTask.run();
                    }
                }
                // Replaces the inner fragment with the daily-listen layer when the Xmly root is on
                // top, otherwise opens a new root on the daily-listen page.
                if (LayerManager.get().getTop() instanceof XmlyMusicFragmentLayer) {
                    LayerManager.get().getTop().getFragmentLayerManager().replace(new XmlyDailyListenLayer());
                } else {
                    Bundle data = new Bundle();
                    data.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_DAILY_LISTEN);
                    LayerManager.get().replaceAll(new XmlyMusicFragmentLayer(), data);
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        L.e(TAG, "onTouchEvent   event == " + event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onPlayImStart(String userId) {
        List<Layer> layers = mLayerManager.getAllLayer();
        if(layers != null) {
            for (Layer layer : layers) {
                if(layer instanceof OnImPlayingListener) {
                    ((OnImPlayingListener) layer).onPlayImStart(userId);
                }
            }
        }

    }

    @Override
    public void onPlayImEnd() {
        List<Layer> layers = mLayerManager.getAllLayer();
        if(layers != null) {
            for (Layer layer : layers) {
                if(layer instanceof OnImPlayingListener) {
                    ((OnImPlayingListener) layer).onPlayImEnd();
                }
            }
        }
    }

    @Override
    public void onPlayImPause() {
        List<Layer> layers = mLayerManager.getAllLayer();
        if(layers != null) {
            for (Layer layer : layers) {
                if(layer instanceof OnImPlayingListener) {
                    ((OnImPlayingListener) layer).onPlayImPause();
                }
            }
        }
    }


    /**
     * 订阅eventBus
     * 行车状态，停车状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCover eventCover) {
        // Driving and stop events arrive on the main thread. Driving opens the driving cover only
        // when the helper asks for it; stop finishes the cover.
        if (TextUtils.equals(eventCover.getEvent(), "event_car_info_driving")) {//行车状态
            L.d(TAG, "收到消息: 行车状态");
            DrivingHelper instance = DrivingHelper.getInstance();
            boolean showTwinSpaceDriving = instance.isShowTwinSpaceDriving(null);
            if (showTwinSpaceDriving) {
                DrivingCoverLayer.topClick();
            }
        } else if (TextUtils.equals(eventCover.getEvent(), "event_car_info_stop")) {
            L.d(TAG, "收到消息: 停车状态 ");
            DrivingCoverLayer.onFinishAndStartLauncher(false);
        }
    }

    /**
     * Sets openPage back to -1, after which LayerHost.onResume no longer skips for app pages or
     * for value 101.
     */
    public void resetOpenPage() {
        L.d(TAG, "resetOpenPage , openPage = " + openPage);
        openPage = -1;
    }
}
