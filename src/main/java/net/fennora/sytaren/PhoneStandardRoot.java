/*
 * Hosts the phone-side root screen: it builds a layer stack through an inner LayerHost, puts that
 * stack and this screen's dialog, toast and speech containers in the shared LayerManager,
 * DialogFactory and EngineManager, and answers content-card and navigation-bar actions by pushing
 * or popping layers. IM talk events drive the mirror talkie popup, but only when a map layer with
 * a talkie driver is on top in SDK mode. The back key goes through a fixed chain of handlers and
 * can end in a double-press exit that stops the phone-to-car service. onCreate registers the
 * callbacks and shared hooks, and onDestroy removes them again.
 */
package net.fennora.sytaren;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerHost;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorDialog;
import net.fennora.sytaren.common.base.mirror.NormalWebviewLayer;
import net.fennora.sytaren.common.base.mirror.Owner;
import net.fennora.sytaren.common.base.mirror.SpeechContainer;
import net.fennora.sytaren.common.base.mirror.ToastContainer;
import net.fennora.sytaren.common.bluetoothpair.MirrorAutoPairDialog;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.httpapi.HttpConstants;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.view.ImTalkingPopup;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;
import net.fennora.sytaren.layer.ConnectEcLayer;
import net.fennora.sytaren.mirror.MirrorNaviCard;
import net.fennora.sytaren.mirror.PhoneContentView;
import net.fennora.sytaren.mirror.PhoneNavigationBar;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorTalkieDriver;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_STOP_SERVICE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.mirror.CircleSlideSpeechLayer;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ResourcesUtil;
import net.fennora.sytaren.view.MotoKeyInvalidView;
import net.fennora.sytaren.view.NiLockFloatLayout;

public class PhoneStandardRoot extends IPhoneRoot implements Owner, OnImPlayingListener {

    private static final String TAG = "PhoneStandardRoot";
    /**
     * Bridge handed to layerManager; it reads layerManager only when a method is called, and it
     * must be declared before layerManager because field initializers run in order, so the host
     * passed to LayerManagerImpl is already assigned.
     */
    private final LayerHost layerHost = new LayerHost() {
        @Override
        public LayerManagerImpl getLayerManager() {
            return layerManager;
        }

        @Override
        public void onBackPressed() {
            PhoneStandardRoot.this.onBackPressed();
        }

        @Override
        public Context getContext() {
            return PhoneStandardRoot.this.getContext();
        }

        @Override
        public Owner getOwner() {
            return PhoneStandardRoot.this;
        }

        // Never returns null: a missing id throws NullPointerException naming the resource id, and
        // a view that is not a ViewGroup throws IllegalArgumentException, so a layer fails at once
        // on a layout mismatch.
        @NonNull
        @Override
        public ViewGroup getContainer(int id) {
            View view = findViewById(id);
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
        public void onResume(@NonNull Layer poppedLayer) {
            L.d(TAG, "onResume() poppedLayer: " + poppedLayer);
        }

        @Override
        public void onPause(@NonNull Layer topLayer) {
            L.d(TAG, "onPause() topLayer: " + topLayer);
        }

        @Override
        public void gone() {
            L.d(TAG, "gone()");
        }

        @Override
        public void visible() {
            L.d(TAG, "visible()");
        }

        // Receives the popped layer but checks whichever layer is now on top, while onLayerAdd
        // passes the added layer itself.
        @Override
        public void onLayerPop(Layer layer) {
            Layer topLayer = layerManager.getTop();
            checkNaviBarStatus(topLayer);
        }

        @Override
        public void onLayerAdd(Layer layer) {
            L.d(TAG, "onLayerAdd() topLayer:" + layer);
            checkNaviBarStatus(layer);
        }
    };

    private PhoneContentView contentView;
    private PhoneNavigationBar navigationBar;
    private ViewStub motoInvalidStub;
    private MotoKeyInvalidView motoKeyInvalidView;
    private DialogContainer layerDialogContainer;
    private MirrorDialog currentDialog;
    /**
     * Phone-side layer stack; onCreate puts it in LayerManager.get(), and onDestroy releases it
     * only when checkHasPhoneView is false.
     */
    private final LayerManagerImpl layerManager = new LayerManagerImpl(layerHost);
    /**
     * Uptime of the last back press that opened the exit() double-press window; it stays 0 until
     * the first press.
     */
    private long lastBackPressTime;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On each ACTION_DOWN reaching the root view, closes the voice session when the
            // circle-slide speech layer is top in EngineManager, unless multi-select is active or
            // the lock view is showing; returning false leaves the event unconsumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (EngineManager.getTop() instanceof CircleSlideSpeechLayer
                        && !VoicePresenter.getPresenter().isMultiSelect()
                        && !NiLockFloatManager.get().isShowingLockView()) {
                    VoiceStateProxy.get().destroyVoice();
                }
            }
            return false;
        }
    };

    public PhoneStandardRoot(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long start = System.currentTimeMillis();
        LayerManager.get().setPhoneImpl(layerManager);
        getView().setOnTouchListener(touchListener);
        contentView = (PhoneContentView) findViewById(R.id.content_view);
        navigationBar = (PhoneNavigationBar) findViewById(R.id.navigation_bar);
        motoInvalidStub = (ViewStub) findViewById(R.id.moto_invalid_view);
        NiLockFloatLayout niLockFloatLayout = (NiLockFloatLayout) findViewById(R.id.ni_float_layout);

        contentView.setOnCardClickListener(cardClickListener);
        navigationBar.setActionListener(navigationActionListener);
        // Applies the current debug touch setting once before registering, so the overlay matches
        // it without waiting for a change.
        debugCallback.onDebugTouchCoordChanged(DebugManager.get().isDebugTouchCoord());
        DebugManager.get().registerCallback(debugCallback);
        layerDialogContainer = (DialogContainer) findViewById(R.id.layer_dialog);
        // Tracks the dialog on screen so onBackPressed can send the back key to it; any dismiss
        // clears it, whatever the dialogId.
        layerDialogContainer.setEventListener(new DialogContainer.EventListener() {
            @Override
            public void onShow(@NonNull MirrorDialog dialog) {
                currentDialog = dialog;
            }

            @Override
            public void onResume(@NonNull MirrorDialog dialog) {
                currentDialog = dialog;
            }

            @Override
            public void onDismiss(int dialogId) {
                currentDialog = null;
            }
        });
        SpeechContainer speechContainer = (SpeechContainer) findViewById(R.id.mirror_speech_container);
        DialogFactory.setPhoneDialogLayer(layerDialogContainer);
        ToastContainer toastContainer = (ToastContainer) findViewById(R.id.layer_toast);
        DialogFactory.setPhoneToastContainer(toastContainer);
        EngineManager.setPhoneSpeechContainer(speechContainer);
        L.d(TAG, "onCreate() cost: " + (System.currentTimeMillis() - start));
        // In SDK mode with an invalid key, inflates the stub at most once and shows the view
        // clickable so it takes touches over the content below; an inflation failure is logged and
        // leaves the view null, which skips the show step.
        if (Config.isSdk()) {
            boolean isKeyValid = KeyConfig.sdkConfig().isKeyValid();
            L.d(TAG, "isKeyValid = " + isKeyValid);
            if (!isKeyValid) {
                if (motoKeyInvalidView == null) {
                    try {
                        motoKeyInvalidView = (MotoKeyInvalidView) motoInvalidStub.inflate();
                    } catch (Exception e) {
                        L.e(TAG, e);
                    }
                }
                if (motoKeyInvalidView != null) {
                    motoKeyInvalidView.setVisibility(View.VISIBLE);
                    motoKeyInvalidView.setClickable(true);
                }
            }
        }
        // Registered here and removed in onDestroy; a talking popup still showing from earlier is
        // closed.
        ImDispatcher.get().registeImCallback(imCallback);
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy();
        }
    }

    private final PhoneContentView.OnCardClickListener cardClickListener = new PhoneContentView.OnCardClickListener() {

        @Override
        public void onDriveCardClick() {

        }

        @Override
        public void onTwinSpaceCardClick() {
            CToast.systemShow("点击双空间");
        }

        @Override
        public void onConnectCardClickListener() {
            ConnectEcLayer connectEcLayer = new ConnectEcLayer();
            layerManager.add(connectEcLayer);
        }

        @Override
        public void onPermissionCardClick() {
            CToast.systemShow("点击权限");
        }

        @Override
        public void onDesktopSettingCardClick() {
            CToast.systemShow("点击桌面设置");
        }

        @Override
        public void onPhoneMirrorCardClick() {
            CToast.systemShow("点击手机投屏");
        }

        @Override
        public void onAntiDisconnectCardClick() {
            // Uses the SDK-configured anti-disconnect URL only in SDK mode and when it is
            // non-empty, and otherwise the HttpConstants URL; the web layer receives it under the
            // key url.
            Bundle bundle = new Bundle();
            String tempUrl = KeyConfig.sdkConfig().getAntiDisconnection();
            String url = Config.isSdk() && !TextUtils.isEmpty(tempUrl)
                    ? tempUrl : HttpConstants.getAntiDisconnectUrl();
            bundle.putString("url", url);
            layerManager.add(new NormalWebviewLayer(), bundle);
        }
    };

    private final PhoneNavigationBar.OnActionListener navigationActionListener = new PhoneNavigationBar.OnActionListener() {
        @Override
        public void onUserSelected() {
            CToast.systemShow("点击我的");
        }

        @Override
        public void onFennoraSelected() {
            // Clears every layer from the phone stack.
            layerManager.popAll();
        }

        @Override
        public void onNaviSelected() {
            MirrorNaviCard.performTopClick();
        }
    };

    private final DebugManager.Callback debugCallback = new DebugManager.Callback() {
        @Override
        public void onDebugTouchCoordChanged(boolean isTouchCoord) {
            View v = findViewById(R.id.debug_finger_touch);
            L.d(TAG, "onDebugTouchCoordChanged: " + isTouchCoord + ", v:" + v);
            if (v == null) {
                View stub = findViewById(R.id.debug_finger_touch_stub);
                if (isTouchCoord && stub != null) {
                    ((ViewStub) stub).inflate();
                } else {
                    L.d(TAG, "isTouchCoord = " + isTouchCoord + ", stub = " + stub);
                }
            } else {
                v.setVisibility(isTouchCoord ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Drives the mirror talkie popup from IM talk events; each popup step runs only while
     * isMirrorTalkieActive holds.
     */
    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onReqSpeakResp(IResult res, int type, boolean isHeadSetPlugged,
                                   String siteId, String memberId, int alarmType, int period, int reasonCode) {
            // Only responses with period 2 are handled. On failure, errCode -34 shows the
            // permission toast and returns with no popup, while -52 shows its toast and then falls
            // through to the error popup, as any other code does.
            if (period == 2) {
                if (res.isOk()) {
                    if (isMirrorTalkieActive()) {
                        MirrorTalkiePopup.showCountdown(siteId, memberId, type);
                    }
                } else {
                    if (res.errCode == -52) {
                        MToast.show("你已被禁言");
                    } else if (res.errCode == -34) {
                        MToast.show(R.string.no_has_speak_permission);
                        return;
                    }
                    if (this.isMirrorTalkieActive()) {
                        MirrorTalkiePopup.showRequestError(siteId, memberId);
                    }
                }
            }
        }

        @Override
        public void onPreReqSpeak(int talkType, int topDevice) {
            // The requesting popup appears only for talkType 2.
            if (talkType == 2 && this.isMirrorTalkieActive()) {
                MirrorTalkiePopup.showRequesting();
            }
        }

        @Override
        public void onPreStopSpeak() {
            if (MirrorTalkiePopup.isTalkingPopupShowing()) {
                MirrorTalkiePopup.destroy();
            }
        }

        @Override
        public void onBreakSpeakingNtf(int intent, String capturerName, String intentContent) {
            // Reuses the stop-speak path to close the popup; the toast appears only when intent is
            // 2.
            this.onPreStopSpeak();
            if (intent == 2) {
                MToast.show(R.string.on_break_speaking);
            }
        }

        // Outside SDK mode this is always true; in SDK mode the top phone layer must be an
        // AMapLayer whose top driver is a MirrorTalkieDriver.
        private boolean isMirrorTalkieActive() {
            if (!Config.isSdk()) {
                return true;
            }
            Layer layer = layerManager.getTop();
            return layer instanceof AMapLayer && ((AMapLayer) layer).getTopDriver() instanceof MirrorTalkieDriver;
        }
    };

    @Override
    public void onDestroy(boolean checkHasPhoneView) {
        // Unregisters the callbacks added in onCreate, then destroys the key-invalid view and any
        // talkie popup still showing.
        super.onDestroy(checkHasPhoneView);
        DebugManager.get().unregisterCallback(debugCallback);
        ImDispatcher.get().unRegisteImCallback(imCallback);
        if (motoKeyInvalidView != null) {
            motoKeyInvalidView.onDestroy();
            motoKeyInvalidView = null;
        }
        if (MirrorTalkiePopup.isTalkingPopupShowing()) {
            MirrorTalkiePopup.destroy();
        }
        L.d(TAG, "mLayerManagerImpl = " + layerManager);
        // When checkHasPhoneView is false, the layer stack entry in LayerManager, the dialog
        // container listener and the DialogFactory and EngineManager phone hooks set in onCreate
        // are all released.
        if (!checkHasPhoneView) {
            LayerManager.get().releasePhoneImpl();
            if (layerDialogContainer != null) {
                layerDialogContainer.setEventListener(null);
                layerDialogContainer = null;
            }
            DialogFactory.destroyByPhone();
            EngineManager.destroyByPhone();
        }
        // The voice presenter is destroyed if it is alive or still has references.
        boolean isVoiceExist = VoicePresenter.getPresenter().isAlive() ||
                VoicePresenter.getPresenter().getReferenceCount() > 0;
        if (isVoiceExist) {
            VoicePresenter.getPresenter().destroy(true);
        }
    }

    private void checkNaviBarStatus(Layer topLayer) {
        L.d(TAG, "checkNaviBarStatus() topLayer: " + topLayer);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the top layer learns of the activity pause; layers below it get no call, and
        // onResume works the same way.
        Layer topLayer = layerManager.getTop();
        if (topLayer != null) {
            topLayer.onActivityPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Layer topLayer = layerManager.getTop();
        if (topLayer != null) {
            topLayer.onActivityResume();
        }
    }

    /**
     * Handlers run in a fixed order and the first to claim the key wins: dialog, speech engine,
     * LHU reversing, layer stack, then the lock view; true means the key is consumed.
     */
    @Override
    public boolean onBackPressed() {
        // A showing auto-pair dialog turns the key into the double-press exit; any other dialog is
        // dismissed if cancelable, and the key is consumed either way.
        if (currentDialog != null && currentDialog.isShowing()) {
            if (currentDialog instanceof MirrorAutoPairDialog) {
                return exit();
            }
            if (currentDialog.cancelable()) {
                currentDialog.dismiss();
            }
            return true;
        }
        if (EngineManager.onBackPressed()) {
            return true;
        }
        Context context = getContext();
        if (context instanceof BaseActivity) {
            // While reversing on an LHU, back is swallowed before layers see it.
            if (((BaseActivity) context).isLHUReversing() && Config.isLHU()) {
                return true;
            }
        }
        if (this.layerManager.onBackPressed()) {
            return true;
        }
        // When the SDK config supports status-bar back, false hands the key on; otherwise it is
        // consumed only while the lock view shows.
        if (KeyConfig.sdkConfig().supportPhoneStatusBarBack()) {
            return false;
        } else return NiLockFloatManager.get().isShowingLockView();
    }

    /**
     * Length in milliseconds of the window for the second back press in exit().
     */
    private static final long DOUBLE_CLICK_INTERVAL_TIME = 2 * 1000;

    @Override
    protected int getLayoutId() {
        return R.layout.phone_standard_root;
    }

    /**
     * A first press shows a hint and records its time; a second press within 2000 ms returns false
     * on LHU, or else moves the app to the background and sends the stop-service command. Example:
     * presses at 10000 and 11500 ms stop, since 1500 < 2000, while a second press at 12500 ms
     * would show the hint again and restart the window.
     */
    public boolean exit() {
        // Uptime is monotonic, so changes to the wall clock do not skew the interval.
        long timeNow = SystemClock.uptimeMillis();
        L.e(TAG, "time: " + timeNow);
        if ((timeNow - lastBackPressTime) < DOUBLE_CLICK_INTERVAL_TIME) {
            L.e(TAG, "send ECP_P2C_STOP_SERVICE");
            if (Config.isLHU()) {
                return false;
            }
            PXCForCar px = PXCService.getInstance(getContext()).getPXCForCar();
            px.switchEc2Background("exit");
            px.addSendCmdIfConnected(new ECP_P2C_STOP_SERVICE(getContext()));
        } else {
            int showStringRes = Config.isLHU() ? R.string.again_click_exit : R.string.again_click_exit_ec;
            MToast.show(showStringRes);
            lastBackPressTime = timeNow;
        }
        return true;
    }

}
