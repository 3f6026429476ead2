/*
 * Connects the app's voice layer to the speech engine reached through EngineManager, and sends
 * each recognised or woken utterance to the right handler. init registers this class's adapters
 * with the engine and starts initialisation once. When initialisation succeeds, it loads
 * ITxzBusiness handlers from the voice slavers, applies saved wake-up settings and the current
 * page domain. Engine callbacks (NLU interception, GUI show and status, audio focus) are inner
 * objects that read shared fields such as asrListener, activeController and currentDomains. Dialog
 * open and close work is posted to a private HandlerThread through DealHandler, so it runs off the
 * caller's thread and in posting order.
 */
package net.fennora.sytaren.speech.txz;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_TTS_TEXT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.IEngineASR;
import net.fennora.sytaren.speech.engine.IEngineMVW;
import net.fennora.sytaren.speech.engine.IEngineTTS;
import net.fennora.sytaren.speech.inter.ITxzBusiness;
import net.fennora.sytaren.speech.inter.ITxzController;
import net.fennora.sytaren.speech.inter.TxzBusiness;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.txz.inter.TxzASRListener;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPageInfo;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataVoiceImageStatus;
import net.fennora.sytaren.speech.txz.tmp.ITmpINLUInterceptor;
import net.fennora.sytaren.speech.txz.tmp.ITmpINLUInterceptorListener;
import net.fennora.sytaren.speech.txz.tmp.ITmpISystemStatus;
import net.fennora.sytaren.speech.txz.tmp.ITmpIUE4AudioFocus;
import net.fennora.sytaren.speech.txz.tmp.ITmpIVoiceGUI;
import net.fennora.sytaren.speech.txz.tmp.ITmpInitListener;
import net.fennora.sytaren.speech.txz.tools.TxzACMTools;
import net.fennora.sytaren.speech.txz.tools.TxzCancelTool;
import net.fennora.sytaren.speech.txz.tools.TxzLogTools;
import net.fennora.sytaren.speech.txz.tools.TxzNickNameTools;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.speech.utils.WakeUpNameUtils;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton; the engine calls back into it through TxzEngineCallback and the
 * anonymous adapter objects below.
 */
public class TxzVoiceManager implements TxzEngineCallback {
    private static final String TAG = "TxzVoiceManager";
    /**
     * Set once by getInstance and never cleared, so the Context passed to later calls is ignored.
     */
    private static TxzVoiceManager instance;
    /**
     * Held around every business mvwSuccess and doShowing call, so at most one business reacts to
     * an utterance at a time even when process and show are called from different threads.
     */
    private final Object lock = new Object();
    /**
     * Filled by loadBusinesses in slaver order; that order decides which business wins when
     * several match the same object, because every loop here stops at the first hit.
     */
    private final List<ITxzBusiness> businesses = new ArrayList<>();
    /**
     * started is true between init and releaseTxz and gates the init callbacks. initializing
     * blocks a second doInitialize while one is pending. initialized stays true once the engine
     * first reports success. businessesLoaded stops loadBusinesses running twice from the reinit
     * and connection paths.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean initializing = new AtomicBoolean(false);
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean businessesLoaded = new AtomicBoolean(false);

    private final Context appContext;
    /**
     * Bound to the looper of a HandlerThread started in the constructor; every DealHandler message
     * runs on that background thread, not the main thread.
     */
    private final Handler handler;
    private final TxzCancelTool cancelTool;
    private final TxzNickNameTools nickNameTools;
    private final TxzLogTools logTools;
    private final TxzRecorder recorder;
    private final TxzPlayerBuilder playerBuilder;

    /**
     * Replaced from TxzASR after each successful init and by setAsrListener; every use checks it
     * for null, since engine callbacks can arrive before it is set.
     */
    private TxzASRListener asrListener;
    private TxzDialogInterceptor dialogInterceptor;
    /**
     * The last select-capable business picked by show. getPageInfo reads it to report paging, and
     * onASRDestroy clears it.
     */
    private ITxzController activeController;
    /**
     * Last domain array pushed to the engine settings; isCarMusicDomain and isHomeAppPage read it
     * and treat null as "no domain".
     */
    private String[] currentDomains;

    /**
     * Pushed as the current domain by updatePhoneDomain.
     */
    private static final String[] phoneDomains = {"incoming_only"};
    /**
     * Answers that process treats as an exit: it only reports them through the interceptor and
     * returns true, without running any business.
     */
    private static final List<String> exitAnswers = Arrays.asList("路径规划发生超时");

    /**
     * Keeps only the application context, so holding the singleton does not pin an Activity, and
     * builds a mono 16K recorder that the engine later receives in init.
     */
    private TxzVoiceManager(Context context) {
        appContext = context.getApplicationContext();
        cancelTool = new TxzCancelTool(appContext);
        nickNameTools = new TxzNickNameTools();
        logTools = new TxzLogTools();
        recorder = TxzRecorder.createMono16K();
        playerBuilder = new TxzPlayerBuilder();
        HandlerThread handlerThread = new HandlerThread("TxzVoiceManager");
        handlerThread.start();
        handler = new DealHandler(handlerThread.getLooper());
    }

    /**
     * Double-checked creation under the class lock; only the first caller's context is used.
     */
    public static TxzVoiceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TxzVoiceManager.class) {
                if (instance == null) {
                    instance = new TxzVoiceManager(context);
                }
            }
        }
        return instance;
    }

    public void addCancelListener(OnTxzCancelListener cancelListener) {
        cancelTool.addCancelListener(cancelListener);
    }

    /**
     * isSeeClose additionally reports the voice state as off to the player before the close
     * message is queued; the dialog flow itself is closed asynchronously on the handler thread.
     */
    public void closeSpeech(boolean isSeeClose) {
        if (isSeeClose) {
            playerBuilder.onVoiceStateChanged(false);
        }
        handler.sendEmptyMessage(DealHandler.MSG_CLOSE_DIALOG);
    }

    @Override
    public IEngineASR getTxzASR() {
        return TxzASR.getInstance();
    }

    @Override
    public IEngineMVW getTxzMVW() {
        return TxzMVW.getInstance();
    }

    @Override
    public IEngineTTS getTxzTTS() {
        return TxzTTS.getInstance();
    }

    /**
     * May be called again after releaseTxz. The first call wires the adapters and calls
     * doInitialize, and the listener calls callback later. A call after the engine is already
     * initialized runs onReInitSuccess synchronously on the caller's thread.
     */
    public void init(final Runnable callback) {
        started.set(true);
        EngineManager.getEngine().adapterManager().updateConnectStatus(true);
        final ITmpInitListener initListener = new ITmpInitListener() {
            @Override
            public void onInitSuccess() {
                L.d(TAG, "onInitSuccess()");
                // initialized is set even when started is false, so a later init takes the reinit
                // path instead of initialising the engine again.
                initialized.set(true);
                initializing.set(false);
                // started becomes false through releaseTxz; success that arrives after a release
                // leaves businesses unloaded and the callback not run.
                if (started.get()) {
                    loadBusinesses();
                    initBusinesses(TxzVoiceManager.this);
                    callback.run();
                    initSettings(TxzVoiceManager.this);
                    asrListener = TxzASR.getInstance().getTxzAsrListener();
                    EventBus.getDefault().post("speech_change_mvw_words");
                } else {
                    L.d(TAG, " txz initSuccess but pxc disconnect !");
                }
            }

            @Override
            public void onReInitSuccess() {
                L.d(TAG, "onReInitSuccess()");
                if (started.get()) {
                    // After releaseTxz the list and businessesLoaded are kept, so reinit calls
                    // onInit again on the same business objects instead of loading new ones.
                    if (!businessesLoaded.get()) {
                        loadBusinesses();
                    }
                    initBusinesses(TxzVoiceManager.this);
                    callback.run();
                    initSettings(TxzVoiceManager.this);
                    asrListener = TxzASR.getInstance().getTxzAsrListener();
                    EventBus.getDefault().post("speech_change_mvw_words");
                } else {
                    L.d(TAG, " txz onReInitSuccess but pxc disconnect !");
                }
            }

            @Override
            public void onInitFailed(int i, String s) {
                // Clearing the flag lets the next init call retry doInitialize; initialized stays
                // false.
                initializing.set(false);
                L.d(TAG, String.format("onInitFailed() reason:%s, desc:%s", i, s));
            }

            @Override
            public void onInitRetry(int i, String s) {
                L.d(TAG, String.format("onInitRetry() reason:%s, desc:%s", i, s));
            }
        };
        // The project files and file config are refreshed on both paths, because the saved project
        // version or the project type can differ from the last call.
        if (initialized.get()) {
            prepareTxzProject();
            applyFileConfig();
            initListener.onReInitSuccess();
            L.d(TAG, "InitManager Txz is alReady Init ");
        } else {
            // Adapters, the NLU interceptor and the listener are registered before doInitialize,
            // so the engine has them in place when it starts calling back.
            EngineManager.getEngine().adapterManager().setPlayerBuilder(playerBuilder);
            EngineManager.getEngine().adapterManager().setRecorder(recorder);
            EngineManager.getEngine().adapterManager().setAudioFocusAdapter(audioFocusListener);
            EngineManager.getEngine().adapterManager().setSysStatus(systemStatus);
            EngineManager.getEngine().adapterManager().setLogManager(logTools);
            EngineManager.getEngine().adapterManager().setGUI(voiceGui);
            prepareTxzProject();
            applyFileConfig();
            EngineManager.getEngine().asrManager().setNLUInterceptor(nluInterceptor);
            EngineManager.getEngine().asrManager().setNicknameListener(nickNameTools);
            EngineManager.getEngine().initManager().setInitListener(initListener);
            L.d(TAG, "isTxzInitIng = " + initializing.get());
            // Prevents a second doInitialize while the first is pending; onInitSuccess or
            // onInitFailed clears the flag.
            if (!initializing.get()) {
                EngineManager.getEngine().initManager().doInitialize();
                initializing.set(true);
                L.d(TAG, "InitManager.doInitialize()");
            }
        }
    }

    /**
     * True when any of the four media domains is in the current domain list, for example
     * {"launcher_app","multimedia_radio"} gives true and {"launcher_app"} gives false.
     */
    public boolean isCarMusicDomain() {
        if (currentDomains == null) return false;
        List<String> domainList = Arrays.asList(currentDomains);
        if (domainList.contains("multimedia_btmusic")) {
            return true;
        } else if (domainList.contains("multimedia_radio")) {
            return true;
        } else if (domainList.contains("video_player")) {
            return true;
        } else return domainList.contains("multimedia_music_player");
    }

    public boolean isHomeAppPage() {
        if (currentDomains == null) return false;
        List<String> domainList = Arrays.asList(currentDomains);
        return domainList.contains("launcher_app");
    }

    public boolean isTxzInit() {
        return initialized.get();
    }

    /**
     * Drops the paging source, so getPageInfo returns null until show picks another select
     * business.
     */
    public void onASRDestroy() {
        activeController = null;
    }

    public void onCarVrSpeakEnd() {
        playerBuilder.onCarVrSpeakEnd();
    }

    /**
     * Only acts on connect. It stops any phone TTS and switches the recorder between car and phone
     * mic. If businesses were never loaded, it loads them, but only when the car reports speech
     * engine support 1 and the engine is already initialized.
     */
    public void onPxcConnected(boolean connected) {
        if (connected) {
            TTSPresenter.getPresenter(appContext).stopSpeak();
            PXCForCar pxcForCar = PXCService.getInstance(appContext).getPXCForCar();
            boolean isRecord = pxcForCar.isSupportMic(false);
            boolean canEchoCancellation = pxcForCar.isSupportEchoCancellation() || pxcForCar.isSupportEchoCancellationViaPhone();
            L.d(TAG, "useCarMic = " + isRecord + ", supportEchoCancellation = " + canEchoCancellation);
            recorder.setRecordType(isRecord);
            if (!businessesLoaded.get()) {
                ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
                if (clientInfo != null) {
                    // The businesses loaded here do not get onInit; initBusinesses runs only from
                    // the init listener.
                    if (clientInfo.getSupportSpeechEngine() == 1) {
                        if (initialized.get()) {
                            loadBusinesses();
                        } else {
                            L.e(TAG, "isTxzInit false");
                        }
                    }
                } else {
                    L.e(TAG, "onPxcConnected but clientInfo == null");
                }
            }
        }
    }

    /**
     * Offers the text to the topmost non-speech layer if that layer is an ITxzController; stats
     * are uploaded only when it accepts. Any other top layer gives false.
     */
    public boolean pageControl(TxzShowingObject object, TxzProcessInterceptor interceptor, boolean isInDialog) {
        Layer layer = LayerManager.get().getTopExcludeSpeech();
        if (layer instanceof ITxzController) {
            L.d(TAG, "pageControl() execute top: " + layer);
            ITxzController controller = (ITxzController) layer;
            boolean ret = controller.mvwSuccess(object.getText(), interceptor);
            if (ret) {
                EngineManager.uploadStats(object.getText(), controller.getStatFriendlyName(), isInDialog);
            }
            return ret;
        }
        return false;
    }

    public void playPCMData(byte[] data) {
        playerBuilder.playPCMData(data);
    }

    /**
     * Returns whether the utterance was handled here. A null object, a disconnected car, or empty
     * text gives false. Exit answers give true. The fixed checks run in order, and a later branch
     * is tried only when earlier ones decline.
     */
    public boolean process(boolean isInDialog, TxzShowingObject object, TxzProcessInterceptor interceptor) {
        if (object == null) {
            L.e(TAG, "process return false because object is bull");
            return false;
        }
        PXCForCar pxcForCar = PXCService.getInstance(appContext).getPXCForCar();
        if (!pxcForCar.isConnecting()) {
            return false;
        }

        // Any dialog shown by the interceptor is dismissed before the new result is handled,
        // including exit answers.
        if (dialogInterceptor != null) {
            dialogInterceptor.dismissDialog();
        }
        String answer = object.getAnswer();
        // Checked before the empty-text test, so an exit answer is handled even when the text is
        // empty.
        if (exitAnswers.contains(answer)) {
            L.d(TAG, " exitList answer = " + answer);
            interceptor.callBackInterceptor(answer, true, () ->
                    L.d(TAG, "exit !")
            );
            return true;
        }
        if (TextUtils.isEmpty(object.getText())) {
            L.e(TAG, "process return false because text is null");
            return false;
        }
        // The home-page, cancel-interrupt and cancel-domain branches fall through to the final
        // return. So they report true outside a dialog and false inside one, after their action
        // has already run.
        if (TxzBizDefault.getInstance().processHomePageDomain(object, interceptor)) {
            EngineManager.uploadStats(object.getText(), TxzBizDefault.getInstance().getStatFriendlyName(), isInDialog);
        } else if (!object.isAppIntent() && TxzACMTools.getInstance(appContext).processCarControlDomain(object, isInDialog, interceptor)) {
            if (cancelTool.needInterrupt(object)) {
                cancelTool.execute(object, isInDialog);
                EngineManager.uploadStats(object.getText(), cancelTool.getStatFriendlyName(), isInDialog);
            }
            EngineManager.uploadStats(object.getText(), TxzACMTools.getInstance(appContext).getStatFriendlyName(), isInDialog);
            return true;
        } else if (cancelTool.needInterrupt(object)) {
            cancelTool.execute(object, isInDialog);
            EngineManager.uploadStats(object.getText(), cancelTool.getStatFriendlyName(), isInDialog);
        } else if (cancelTool.matchDomain(object)) {
            if (isInDialog) {
                return false;
            }
            cancelTool.execute(object, isInDialog);
            EngineManager.uploadStats(object.getText(), cancelTool.getStatFriendlyName(), isInDialog);
        } else {
            // Type 2 is forced for the select domain or either multi-select pattern. Otherwise the
            // engine decides from the text and dialog state. For example, a text matching
            // multi_select_pattern3 gets type 2 without asking getConflictType.
            int processingType;
            if ("com.txznet.select".equals(object.getDomain())) {
                processingType = 2;
            } else if (!TextUtils.isEmpty(object.getText()) &&
                    (SpeechUtils.multi_select_pattern3.matcher(object.getText()).matches() ||
                            SpeechUtils.multi_select_pattern4.matcher(object.getText()).matches())) {
                processingType = 2;
            } else {
                int type = EngineManager.getInstance().getConflictType(isInDialog, object.getText());
                processingType = type;
            }
            boolean isEcConnected = MediaProjectService.getInstance().isProjectionConnected();
            L.d(TAG, "process words: " + object.getText() + " isECConnected: " + isEcConnected + " processingType: " + TxzBusiness.getProcessingTypeStr(processingType));
            // Type 2 tries car control only while projection is off. Type 4 never tries it. Every
            // other type always tries it. A declined or skipped action falls through to the
            // business loops.
            if (processingType == 2) {
                // car control only while the projection is not connected
                if (!isEcConnected) {
                    if (TxzACMTools.getInstance(appContext).doAction(object.getText(), isInDialog, interceptor)) {
                        EngineManager.uploadStats(object.getText(), TxzACMTools.getInstance(appContext).getStatFriendlyName(), isInDialog);
                        return true;
                    }
                }
            } else if (processingType == 4) {
                L.d(TAG, "skip car control scene intercept text = " + object.getText());
            } else {
                if (TxzACMTools.getInstance(appContext).doAction(object.getText(), isInDialog, interceptor)) {
                    EngineManager.uploadStats(object.getText(), TxzACMTools.getInstance(appContext).getStatFriendlyName(), isInDialog);
                    return true;
                }
            }
            boolean returnSuccess;
            // In a dialog only processInterceptorInDialog is asked, and page control is skipped;
            // the first business that accepts ends the loop, and none accepting gives false.
            if (isInDialog) {
                returnSuccess = false;
                for (ITxzBusiness busines : businesses) {
                    if (busines != null && busines.processInterceptorInDialog(object, interceptor)) {
                        returnSuccess = true;
                        L.d(TAG, "object interceptor by " + busines.getStatFriendlyName());
                        break;
                    }
                }
                if (!returnSuccess) {
                    L.w(TAG, "process return false because VoicePresenter isAlive");
                }
                return returnSuccess;
            }
            // Outside a dialog the top page gets the first chance, before any business.
            if (pageControl(object, interceptor, false)) {
                return true;
            }
            returnSuccess = false;
            for (ITxzBusiness busines : businesses) {
                // TxzACMTools is excluded because car control was already tried above. Only
                // businesses whose biz types match the object are asked, and the first mvwSuccess
                // that returns true wins.
                if (!(busines instanceof TxzACMTools) && busines != null && object.matchType(busines.getBizTypes())) {
                    synchronized (lock) {
                        if (busines.mvwSuccess(object.getText(), interceptor)) {
                            returnSuccess = true;
                            EngineManager.uploadStats(object.getText(), busines.getStatFriendlyName(), isInDialog);
                            L.d(TAG, busines + " execute arsControl()");
                            break;
                        }
                    }
                }
            }
            return returnSuccess;
        }
        // Reached only by the three early action branches above: handled outside a dialog, left
        // open inside one.
        return !isInDialog;
    }

    public void recordByCar(byte[] data, int offset, int length, int count) {
        recorder.recordByCar(data, offset, length, count);
    }

    @Override
    public void releaseTxz() {
        // Clearing started makes a late init success skip loading. Businesses are destroyed but
        // stay in the list, and the recorder is released.
        started.set(false);
        EngineManager.getEngine().adapterManager().updateConnectStatus(false);
        cancelTool.onDestroy();
        for (ITxzBusiness business : businesses) {
            if (business != null) {
                business.onDestroy();
            }
        }
        dialogInterceptor = null;
        recorder.release();
    }

    public void removeCancelListener(OnTxzCancelListener cancelListener) {
        cancelTool.removeCancelListener(cancelListener);
    }

    /**
     * Re-sends the stored domains to the engine settings, for example after the engine restarts; a
     * null array is sent as it is.
     */
    public void resetPreDomain() {
        updateCurrentDomain(currentDomains);
    }

    public void sendTtsText(String text) {
        sendTtsText(text, true);
    }

    public void setAsrListener(TxzASRListener listener) {
        asrListener = listener;
    }

    public void setDialogInterceptor(TxzDialogInterceptor interceptor) {
        dialogInterceptor = interceptor;
    }

    /**
     * Shows a result without the routing rules of process. A cancel-domain match ends here.
     * Otherwise the first business with matching types shows the object, and the first matching
     * select business becomes activeController.
     */
    public void show(TxzShowingObject object) {
        if (cancelTool.matchDomain(object)) {
            cancelTool.execute(object, true);
            return;
        }
        // An interrupt match runs the cancel action but, unlike the domain match above, still lets
        // a business show the object.
        if (cancelTool.needInterrupt(object)) {
            cancelTool.execute(object, true);
        }
        for (ITxzBusiness businessStep2 : businesses) {
            if (businessStep2 != null && object.matchType(businessStep2.getBizTypes())) {
                L.d(TAG, "arsBusiness() biz: " + businessStep2);
                synchronized (lock) {
                    businessStep2.doShowing(object);
                }
                break;
            }
        }
        // Kept as a separate pass, because the business that shows the object need not be the one
        // that offers paging.
        for (ITxzBusiness businessStep1 : businesses) {
            if (businessStep1 != null && object.matchType(businessStep1.getBizTypes()) && businessStep1.isSelectBiz()) {
                activeController = businessStep1;
                break;
            }
        }
    }

    /**
     * The voice state is reported first; the engine dialog flow is opened later on the handler
     * thread.
     */
    public void showSpeech() {
        playerBuilder.onVoiceStateChanged(true);
        handler.sendEmptyMessage(DealHandler.MSG_SHOW_DIALOG);
    }

    /**
     * Opens the speech dialog after a wake-up unless the app is in phone mode (engine active but
     * car not connecting) or the car is reversing.
     */
    public void showWakeup() {
        PXCService pxc = PXCService.getInstance(appContext);
        PXCForCar pxcForCar = pxc.getPXCForCar();
        if (EngineManager.isTxz() && !pxcForCar.isConnecting()) {
            L.d(TAG, "skip wake up in phone");
            return;
        }
        if (pxcForCar.isCarReversing()) {
            L.d(TAG, "not open speech dialog in car Reversing");
            return;
        }
        playerBuilder.onVoiceStateChanged(true);
        // Cached car-side TTS text is cleared so text from an earlier session is not shown with
        // the new one.
        ECP_P2C_VR_TTS_TEXT.clearCacheText();
        TxzASR.getInstance().setAsrByMww();
        // The dialog is only opened on the main thread when none is alive, so repeated wake-ups do
        // not stack dialogs.
        if (!VoicePresenter.getPresenter().isAlive()) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                VoiceBridge.getImpl().showSpeechDialog(-1, 0, null);
            });
        }
    }

    public void stopSpeak() {
        playerBuilder.onStopSpeak();
    }

    /**
     * Domains that arrive before initialisation are dropped, not stored. On the home page, every
     * business is told on a pool thread.
     */
    public void updateCarPageDomain(String[] domain) {
        if (initialized.get()) {
            updateCurrentDomain(domain);
            boolean page = isHomeAppPage();
            L.d(TAG, "isHomePage = " + page);
            if (page) {
                CBThreadPoolExecutor.getThreadPoolExecutor().execute(this::notifyCarPageReceived);
            }
        } else {
            L.e(TAG, "updateCarPageDomain txz is not init");
        }
    }

    /**
     * Stores the array as given and forwards it to the engine settings.
     */
    public void updateCurrentDomain(String[] domain) {
        L.d(TAG, "updateDomain() domain: " + Arrays.toString(domain));
        currentDomains = domain;
        EngineManager.getSettings().updateCurrentDomain(currentDomains);
    }

    public void updateNickName(String nickName) {
        WakeUpNameUtils.getInstance(appContext).updateWackUpName(nickName);
        EventBus.getDefault().post("MVW_KEYWORDS_CHANGED");
    }

    public void updatePhoneDomain() {
        updateCurrentDomain(phoneDomains);
    }

    @Override
    public void onTxzInit() {

    }

    public void onDestroy() {

    }

    /**
     * Passes 0 to every loaded business; unlike the other loops it does not skip null entries,
     * which loadBusinesses never adds.
     */
    private void notifyCarPageReceived() {
        for (ITxzBusiness business : businesses) {
            business.receiveCarPage(0);
        }
    }

    /**
     * Gives the engine the phone's network availability on demand.
     */
    private final ITmpISystemStatus systemStatus = new ITmpISystemStatus() {
        @Override
        public boolean getNetworkStatus() {
            return NetUtils.isOpenNetWork(appContext);
        }
    };

    /**
     * Maps engine audio phases to voice states: 1 when ASR begins, 0 when TTS begins, 2 when ASR
     * ends. Ending TTS only ends the current ASR hint.
     */
    private final ITmpIUE4AudioFocus audioFocusListener = new ITmpIUE4AudioFocus() {
        @Override
        public void onBeginASR() {
            if (asrListener != null) {
                asrListener.asrEnd();
            }
            // asrEnd runs before the recorder changes state, so the listener finishes the previous
            // recognition before recording begins or stops.
            recorder.beginAsr();
            if (asrListener != null) {
                asrListener.callBackVoiceState(1);
            }
        }

        @Override
        public void onBeginTTS() {
            if (asrListener != null) {
                asrListener.callBackVoiceState(0);
            }
        }

        @Override
        public void onEndASR() {
            if (asrListener != null) {
                asrListener.asrEnd();
            }
            recorder.endAsr();
            if (asrListener != null) {
                asrListener.callBackVoiceState(2);
            }
        }

        @Override
        public void onEndTTS() {
            if (asrListener != null) {
                asrListener.asrEnd();
            }
        }
    };

    /**
     * Engine-driven GUI hooks. close and show go straight to asrListener, page info comes from
     * activeController, and status updates are merged into voiceImageStatus and turned into
     * handler messages.
     */
    private final ITmpIVoiceGUI voiceGui = new ITmpIVoiceGUI() {
        @Override
        public void close() {
            L.d(TAG, "close ");
            if (asrListener != null) {
                asrListener.asrExit();
            }
        }

        @Override
        public void show(JSONObject object) {
            L.d_tolong(TAG, "show() = " + object);
            // A wake-word result carries its phrase in answer, so it is copied into text for
            // listeners that only read text.
            TxzShowingObject showingObject = GsonUtils.fromJson(object.toString(), TxzShowingObject.class);
            if (showingObject.isMVW()) {
                showingObject.setText(showingObject.getAnswer());
            }
            if (asrListener != null) {
                asrListener.show(showingObject);
            }
        }

        @Override
        public ITmpDataPageInfo getPageInfo() {
            // Only a TxzBusiness can supply paging; null tells the engine there is no page state.
            if (activeController instanceof TxzBusiness) {
                PageDataInfo pageInfo = ((TxzBusiness) activeController).getPageInfo();
                if (pageInfo != null) {
                    return new ITmpDataPageInfo(pageInfo.pageCur, pageInfo.pageTotal, pageInfo.startInPage, pageInfo.countInPage);
                }
            }
            return null;
        }

        @Override
        public void updateStatus(ITmpDataVoiceImageStatus imageStatus) {
            if (imageStatus != null) {
                // The update is merged into the shared status, and the speaking flag is read from
                // the merged state. The flow check below reads the incoming update.
                voiceImageStatus.update(imageStatus, true);
                L.v(TAG, "updateStatus() \n" +
                        "oldState: " + voiceImageStatus + "\n" +
                        "newState: " + imageStatus + "\n" +
                        "inFlow: " + imageStatus.getIn_flow());
                Boolean speaking = voiceImageStatus.getSpeaking();
                if (speaking != null && speaking) {
                    String speakingInfo = voiceImageStatus.getSpeaking_info();
                    if (speakingInfo != null && speakingInfo.length() > 0) {
                        try {
                            // Only streamed speech is forwarded as chat text. The regex removes
                            // every whitespace run, so "ni hao\n" becomes "nihao", and blank
                            // results are not posted.
                            if (imageStatus.getIn_flow() != null && imageStatus.getIn_flow()) {
                                JSONObject chat = new JSONObject(speakingInfo);
                                L.d(TAG, "speaking_info -> " + speakingInfo);
                                String text = chat.optString("full_words").replaceAll("\\s*|\t|\r|\n", "");
                                if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
                                    handler.obtainMessage(DealHandler.MSG_TTS_MULTI_ROUTE, text).sendToTarget();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    Integer asrStatus = imageStatus.getAsr();
                    if (asrStatus != null) {
                        // Only status 2 (listening) carries text. Its words are stripped of
                        // whitespace and posted as an ASR hint, even when that leaves an empty
                        // string.
                        switch (asrStatus) {
                            case 0:
                                L.v(TAG, "STATUS_ASR_NONE");
                                break;
                            case 1:
                                L.v(TAG, "STATUS_ASR_WAIT_WAKEUP");
                                break;
                            case 2:
                                final String asrInfo = imageStatus.getAsr_info();
                                if (asrInfo != null && asrInfo.length() > 0) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(asrInfo);
                                        L.d(TAG, "STATUS_ASR_LISTEN -> " + asrInfo);
                                        String text = jsonObject.optString("words").replaceAll("\\s*|\t|\r|\n", "");
                                        handler.obtainMessage(DealHandler.MSG_ASR_HINT, text).sendToTarget();
                                    } catch (JSONException jsonException) {
                                        L.e(TAG, jsonException);
                                    }
                                }
                                break;
                            default:
                        }
                    }
                } catch (Exception e) {
                    L.e(TAG, "e = " + e);
                }
            }
        }
    };

    private final ITmpINLUInterceptor nluInterceptor = new ITmpINLUInterceptor() {

        // The engine calls this for every NLU result before acting on it. Returning true means the
        // request was stopped or answered here. Returning false after a wake-up or one-shot lets
        // the engine go on; otherwise asrListener decides.
        @Override
        public boolean process(boolean isInDialog, JSONObject object, ITmpINLUInterceptorListener listener) {
            L.d_tolong(TAG, "process = inDialog: " + isInDialog + " " + object);
            TxzShowingObject showingObject = GsonUtils.fromJson(object.toString(), TxzShowingObject.class);
            if (showingObject == null) {
                L.d(TAG, "object = null");
                return false;
            }

            // The global pause blocks only wake-word and one-shot results. The word pause below
            // blocks every result.
            boolean isSkip = MVWPresenter.getInstance().isPauseGlobalMMVW() && (showingObject.isMVW() || showingObject.isOneShot());
            if (isSkip) {
                L.e(TAG, "skip wake as paused by PausedByGlobal");
                return true;
            }

            if (MVWPresenter.getInstance().isPauseMVWWords()) {
                L.e(TAG, "skip execute process as paused by PausedByMvw");
                return true;
            }

            BluetoothAutoLinkHelper helper = BluetoothAutoLinkHelper.getInstance();

            final Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
            // 危险权限检测
            boolean topDangerous = ActivityBridge.getImpl().isTopDangerFragment();
            // While a danger-permission page is on top, each case answers with a message and
            // returns true: Bluetooth cover tip, unlock screen, bring the app to the foreground,
            // or permission prompt.
            if (topDangerous) {
                if (helper.isBluetoothCoverShowing()) {
                    showBluetoothTipIfNeeded(listener);
                    return true;
                }
                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                    interceptWithMessage(listener, appContext.getString(R.string.please_unlock_screen));
                    return true;
                }
                // 未使用前台
                if (topActivity instanceof BaseActivity) {
                    if (!((BaseActivity) topActivity).isShowing()) {
                        interceptWithMessage(listener, String.format(appContext.getString(R.string.please_open_use),
                                appContext.getString(R.string.app_name)));
                        return true;
                    }
                }
                // When the car was switched to the projection front, the message is empty, so
                // nothing is spoken over the permission request.
                boolean switchedFront = switchToFrontIfPermissionNeeded();
                interceptWithMessage(listener, switchedFront ? "" : appContext.getString(R.string.d_permission_tts));
                return true;
            }

            // Voice needs A2DP or headset audio and no Bluetooth cover showing; otherwise the
            // Bluetooth tip is given.
            boolean connected = isBluetoothAudioConnected() && !helper.isShowBluetoothCover();
            if (!connected) {
                showBluetoothTipIfNeeded(listener);
                return true;
            }
            if (showingObject.isMVW()) {
                playerBuilder.onVoiceStateChanged(true);
                showWakeup();
                return false;
            }
            // A one-shot result shows the wake-up half a second later on the handler thread; the
            // same path runs for wake words, but at once.
            if (showingObject.isOneShot()) {
                handler.sendEmptyMessageDelayed(DealHandler.MSG_MAKE_OVER, 500);
                return false;
            }
            // The wrapper turns the business's callBackInterceptor into the engine listener's
            // onIntercept; an exception is logged and treated as not handled.
            try {
                if (asrListener != null) {
                    return asrListener.process(isInDialog, showingObject, new ProcessTxzProcessInterceptor(listener));
                }
            } catch (Exception e) {
                L.ps(TAG, "process error = " + e);
            }
            return false;
        }

        // On Android 12 and later, a failed check over BLUETOOTH_CONNECT and BLUETOOTH_SCAN
        // selects the longer tip that also asks for nearby-device access. After the tip, the
        // permission screen is shown and the dialog is closed.
        private void showBluetoothTipIfNeeded(ITmpINLUInterceptorListener listener) {
            int index = 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionCheck.checkPermissionGrant(new String[]{"android.permission.BLUETOOTH_CONNECT",
                    "android.permission.BLUETOOTH_SCAN"})) {
                index = 0;
            }
            int id = index == 1 ? R.string.please_connect_bluetooth : R.string.please_connect_bluetooth_and_enable_connect_nearby_devices;
            final String bluetoothString = appContext.getString(id);
            if (listener != null) {
                listener.onIntercept(bluetoothString, false, () -> {
                    EngineManager.getInstance().showBlueToothPermission();
                    handler.sendEmptyMessage(DealHandler.MSG_CLOSE_DIALOG);
                });
            }
        }

        // Answers with the message and closes the dialog once the listener runs the completion; a
        // null listener means nothing is said or closed.
        private void interceptWithMessage(ITmpINLUInterceptorListener listener, String message) {
            if (listener != null) {
                listener.onIntercept(message, false, () -> {
                    handler.sendEmptyMessage(DealHandler.MSG_CLOSE_DIALOG);
                });
            }
        }
    };


    /**
     * Handles the dialog and text messages on the manager's HandlerThread, in the order they were
     * posted.
     */
    private class DealHandler extends Handler {
        public static final int MSG_SHOW_DIALOG = 1;
        public static final int MSG_CLOSE_DIALOG = 2;
        public static final int MSG_ASR_HINT = 3;
        public static final int MSG_TTS_MULTI_ROUTE = 4;
        public static final int MSG_NOTIFY_CLOSE_DIALOG = 5;
        public static final int MSG_MAKE_OVER = 6;

        public DealHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DIALOG:
                    L.d(TAG, "openDialogFlow");
                    EngineManager.getEngine().asrManager().openDialogFlow();
                    break;
                // The engine close runs only after init, and its exceptions are logged. A notify
                // follows 100 ms later either way.
                case MSG_CLOSE_DIALOG:
                    L.d(TAG, "closeDialogFlow isTxzInit = " + initialized.get());
                    try {
                        if (initialized.get()) {
                            EngineManager.getEngine().asrManager().closeDialogFlow();
                        }
                    } catch (Exception e) {
                        L.e(TAG, e);
                    }
                    sendEmptyMessageDelayed(MSG_NOTIFY_CLOSE_DIALOG, 100);
                    break;
                case MSG_ASR_HINT:
                    if (asrListener != null) {
                        asrListener.asrRecognize((String) msg.obj);
                    }
                    break;
                case MSG_TTS_MULTI_ROUTE:
                    TxzShowingObject object = new TxzShowingObject();
                    object.setText((String) msg.obj);
                    object.setDomain("com.txznet.chat");
                    if (asrListener != null) {
                        asrListener.show(object);
                    }
                    break;
                // Second stage of a close: if a voice dialog is still alive after the delay, the
                // flow is closed again and the listener is told to exit.
                case MSG_NOTIFY_CLOSE_DIALOG:

                    if (VoicePresenter.getPresenter().isAlive()) {
                        EngineManager.getEngine().asrManager().closeDialogFlow();
                        if (asrListener != null) {
                            asrListener.asrExit();
                        }
                    }
                    break;
                // Delayed tail of a one-shot result, doing the same steps as a wake-word result.
                case MSG_MAKE_OVER:
                    playerBuilder.onVoiceStateChanged(true);
                    showWakeup();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Brings the projection front forward only on the first permission request and only while
     * projection is off; true tells the caller to stay silent.
     */
    private boolean switchToFrontIfPermissionNeeded() {
        if (!MediaProjectService.getInstance().isProjectionConnected()) {
            if (DangerPermissionCheckHelper.isFirstRequest()) {
                PXCService.getInstance(appContext)
                        .getPXCForCar()
                        .switchEc2Front("request permission when txz voice");
                return true;
            }
        }
        return false;
    }

    private boolean isBluetoothAudioConnected() {
        return BluetoothUtil.isBlueToothA2DPConnected() || BluetoothUtil.isBlueToothHeadsetConnected();
    }

    /**
     * Each slaver that yields a non-null tool is cast to ITxzBusiness, wired with setComponent and
     * appended. Calling it again appends new objects after the existing ones.
     */
    private void loadBusinesses() {
        List<VoiceSlaver> slavers = EngineManager.getInstance().getVoiceSlavers();
        for (VoiceSlaver slaver : slavers) {
            if (slaver != null) {
                ITxzBusiness business = (ITxzBusiness) slaver.initSlaverTools();
                if (business != null) {
                    L.d(TAG, "setTxzComponent() slaver: " + slaver + "  business: " + business);
                    business.setComponent();
                    businesses.add(business);
                }
            }
        }
        businessesLoaded.set(true);
    }

    /**
     * A JiZhi project points the engine at a properties file inside the copied project folder and
     * keeps the old config if that file is missing. Other projects clear the config with null.
     * Failures are logged, not thrown.
     */
    private void applyFileConfig() {
        try {
            File txzFile = FileStorageManager.getTxzProject();
            boolean isJiZhi = PXCForCar.isJiZhiProject();
            L.d(TAG, "set config is JiZhi = " + isJiZhi);
            if (isJiZhi) {
                File file = new File(txzFile, "txz_properties_fengye_v1.0");
                if (file.exists()) {
                    EngineManager.getEngine().adapterManager().setFileConfig(file.getAbsolutePath());
                } else {
                    L.e(TAG, "project file not exit'");
                }
            } else {
                EngineManager.getEngine().adapterManager().setFileConfig(null);
            }
        } catch (Exception e) {
            L.e(TAG, "setFileConfig e = " + e);
        }
    }

    /**
     * The assets under "project" are copied at most once: stored version 1 skips the copy. The
     * version is saved only after a copy without IOException, so a failed copy is tried again on
     * the next init.
     */
    private void prepareTxzProject() {
        Context applicationContext = MainApplication.getInstance();
        int version = SpUtil.getInt(applicationContext, "txz_project", -1);
        if (1 == version) {
            L.d(TAG, "is same txz project version");
            return;
        }
        File txzFile = FileStorageManager.getTxzProject();
        if (!txzFile.exists()) {
            // mkdir creates only the last folder, so the storage parent must already exist for the
            // copy to land.
            boolean ret = txzFile.mkdir();
            L.d(TAG, "mkdir " + txzFile.getAbsolutePath() + " ret: " + ret);
        }
        AssetManager assetManager = applicationContext.getAssets();
        // A single 1 MiB buffer is shared by every file in the recursive copy.
        byte[] data = new byte[1024 * 1024];
        try {
            copyAssetDir(assetManager, "project", txzFile, data);
            L.d(TAG, "txz project finish");
            SpUtil.put(applicationContext, "txz_project", 1);
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    /**
     * Adapts the engine's intercept listener to IProcessInterceptor; apart from
     * callBackInterceptor and getInterceptState, the methods return fixed defaults.
     */
    private static class ProcessTxzProcessInterceptor implements IProcessInterceptor {
        private final ITmpINLUInterceptorListener listener;
        private boolean intercepted = false;

        public ProcessTxzProcessInterceptor(ITmpINLUInterceptorListener listener) {
            this.listener = listener;
        }

        @Override
        public TxzShowingObject getObject() {
            return null;
        }

        @Override
        public int getScore() {
            return 0;
        }

        @Override
        public boolean isInDialog() {
            return false;
        }

        @Override
        public boolean getInterceptState() {
            return intercepted;
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public void setType(int type) {

        }

        /**
         * Marks the request intercepted only when a listener exists. afterRunnable runs inside the
         * listener's completion, and its exceptions are logged so they cannot break the engine
         * callback.
         */
        @Override
        public void callBackInterceptor(String s, boolean b, final Runnable afterRunnable) {
            L.d(TAG, "callBackInterceptor");
            if (listener != null) {
                intercepted = true;
                listener.onIntercept(s, b, () -> {
                    L.d(TAG, "onIntercept");
                    if (afterRunnable != null) {
                        try {
                            afterRunnable.run();
                        } catch (Exception e) {
                            L.e(TAG, "afterRunnable exception = " + e);
                        }
                    } else {
                        L.d(TAG, "afterRunnable == null");
                    }
                });
            }
        }
    }

    // Copies an asset folder recursively; an entry that cannot be opened as a file is treated as a sub folder.
    private static void copyAssetDir(AssetManager assetManager,
                                     String path,
                                     File outDir,
                                     byte[] data) throws IOException {
        // A plain file path or an empty folder lists nothing, so that call copies nothing and
        // returns.
        String[] list = assetManager.list(path);
        if (list != null && list.length > 0) {
            for (String s : list) {
                String relativePath = String.format("%s/%s", path, s);
                File targetFile = new File(outDir, s);
                // The asset is opened before the output file is created, so a folder entry fails
                // first and leaves no empty file where the folder must be made. An existing file
                // is overwritten.
                try (InputStream inputStream = assetManager.open(relativePath);
                     BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                    int len;
                    while ((len = inputStream.read(data)) > 0) {
                        outputStream.write(data, 0, len);
                    }
                    outputStream.flush();
                    L.d(TAG, String.format("copy %s -> %s", relativePath, targetFile));
                } catch (FileNotFoundException notFoundException) {
                    // A folder left from an earlier copy is reused. Recursion extends the path,
                    // for example "project/a" then "project/a/b.txt".
                    if (!targetFile.exists()) {
                        boolean ret = targetFile.mkdir();
                        L.w(TAG, String.format("found dir -> %s, mkdir -> %s, ret:%s",
                                notFoundException.getMessage(), targetFile.getAbsolutePath(), ret));
                    }
                    copyAssetDir(assetManager, relativePath, targetFile, data);
                }
            }
        }
    }

    /**
     * Merged status that updateStatus keeps; it is read only inside engine callbacks, which run
     * after construction has finished.
     */
    private final ITmpDataVoiceImageStatus voiceImageStatus = ITmpDataVoiceImageStatus.CONST_FLOAT_IDLE;

    /**
     * Reapplies car mic choice, the three wake-up switches and the stored domain after each init.
     * Global wake-up defaults to on and "seeing can be said" defaults to off when nothing is
     * saved.
     */
    private static void initSettings(TxzVoiceManager manager) {
        Application application = MainApplication.getInstance();
        PXCService pxcService = PXCService.getInstance(application);
        PXCForCar pxcForCar = pxcService.getPXCForCar();
        boolean isRecord = pxcForCar.isSupportMic(false);
        boolean canEchoCancellation = pxcForCar.isSupportEchoCancellation() || pxcForCar.isSupportEchoCancellationViaPhone();
        L.d(TAG, "useCarMic = " + isRecord + ", supportEchoCancellation = " + canEchoCancellation);
        manager.recorder.setRecordType(isRecord);
        // The value read from the settings is written back with enableWakeup, so the engine state
        // matches the saved preference after a reinit.
        boolean isSeeingCanBeSaid = EngineManager.getSettings().isSpeechWakeup();
        EngineManager.getSettings().enableWakeup(isSeeingCanBeSaid);
        boolean isGlobeMvw = SpUtil.getBoolean(application, "key_globe_mvw", true);
        EngineManager.getSettings().enableWakeupGlobal(isGlobeMvw);
        boolean isSeeingCanBeSay = SpUtil.getBoolean(application, "key_seeing_can_be_say", false);
        EngineManager.getSettings().enableWakeupAsr(isSeeingCanBeSay);
        manager.resetPreDomain();
        L.d(TAG, "init state speechWakeup = " + isSeeingCanBeSaid + ",isGlobeMvw = " + isGlobeMvw + ",isSeeingCanBeSay = " + isSeeingCanBeSay);
    }

    /**
     * Calls onInit on every loaded business, including on reinit; no business is skipped.
     */
    private static void initBusinesses(TxzVoiceManager manager) {
        for (ITxzBusiness business : manager.businesses) {
            business.onInit();
        }
    }

    /**
     * Sends text to the car only when it supports showing VR text and setText accepts it. The
     * packet is tagged with the current TTS sequence and source 2, and is queued only while the
     * car is connected.
     */
    public void sendTtsText(String text, boolean speech) {
        PXCService pxc = PXCService.getInstance(MainApplication.getInstance());
        PXCForCar pxcForCar = pxc.getPXCForCar();
        if (pxcForCar.isSupportSpeechVrShowText()) {
            ECP_P2C_VR_TTS_TEXT ttsText = new ECP_P2C_VR_TTS_TEXT(MainApplication.getInstance());
            boolean sendTTsText = ttsText.setText(text, speech);
            L.d(TAG, "text = " + text + ", sendTTsText = " + sendTTsText);
            if (sendTTsText) {
                int seq = TxzTTS.getInstance().getSequence();
                ttsText.setSequence(seq);
                ttsText.setTextFrom(2);
                pxcForCar.addSendCmdIfConnected(ttsText);
            }
        }
    }
}
