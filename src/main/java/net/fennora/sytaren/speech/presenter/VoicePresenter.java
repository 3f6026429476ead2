/*
 * Runs one voice-interaction round at a time as a process-wide singleton. An init call sets up the
 * recognizer, audio focus, the car microphone and a welcome prompt. Engine callbacks then feed
 * recognized text into a VoiceSession, which returns a ProcessResult. Per-result handlers queue
 * TTS entries whose play-status callbacks restart listening, run the result's action or complete
 * the view. A small state machine in asrStatue, guarded by a ReentrantLock for engine start and
 * release, decides which transitions are accepted and rearms a two-minute watchdog on each one.
 * destroy releases the engine, mic and focus and runs the registered clear and destroy tasks;
 * callbacks arriving after it are dropped by their Destroy checks.
 */
package net.fennora.sytaren.speech.presenter;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.RunnableWithParameter;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.EcpEventBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.CarAudioPlayEndDispatcher;
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.sdk_communication.FennoRaRVHelper;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_INTERRUPT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_MUSIC_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_TALKIE_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_TTS_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_STATUS;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_TTS_TEXT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.asr.ASRInitListener;
import net.fennora.sytaren.speech.asr.ASRListener;
import net.fennora.sytaren.speech.asr.IASREventListener;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.ITTSListener;
import net.fennora.sytaren.speech.inter.IVoicePresenter;
import net.fennora.sytaren.speech.inter.IVoiceView;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver.ProcessResult;
import net.fennora.sytaren.speech.presenter.VoiceSlaver.ProcessResultCode;
import net.fennora.sytaren.speech.slaver.SlaverExit;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.sytaren.speech.utils.EasyConnectListenerForVoice;
import net.fennora.sytaren.speech.utils.RandomStringUtils;
import net.fennora.sytaren.speech.utils.ScoStateManager;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the presenter the view talks to and as the ASRListener the engine reports to. The
 * engine calls arrive on engine or pool threads, while view updates are posted to the main thread.
 */
@SuppressWarnings("unchecked")
public class VoicePresenter implements IVoicePresenter, ASRListener {

    private static final String TAG = "VoicePresenter";

    /**
     * Reset when the welcome is queued, when it starts and when it ends, so each logged
     * welcome_time is the gap since the previous phase rather than since queuing.
     */
    private long welcomeStartTime;

    /**
     * Target of every UI callback. destroy nulls it unless it is a VoiceStateProxy, so a proxy
     * view outlives rounds while a normal view is dropped; every use checks for null because of
     * this.
     */
    private IVoiceView view;

    /**
     * Created lazily on the first init and reused afterwards; startNewSession resets it for each
     * round. It stays null until some init has run, so addProcessor, removeProcessor and getTips
     * do nothing before that.
     */
    private VoiceSession session;

    /**
     * Entry point of the current round. resetInit, destroy and reset clear it, and initWelcome
     * sets it again.
     */
    private SpeechSource speechSource;

    /**
     * Set by fakeAsrSuccess. The next engine result that reaches asrSuccessSync is dropped and
     * this field is cleared, so an injected result is not followed by a real one.
     */
    private SRData fakeResult;
    /**
     * When true, startListening still moves the state to Listening but does not start the engine,
     * so results have to be injected.
     */
    private boolean autoTesting;


    /**
     * Set only by fakeAsrSuccess and cleared by resetInit. While it is set, asrSuccess ignores
     * real results, handleTtsAction treats every result as an exit, and continueMonitorSelect does
     * nothing.
     */
    private boolean finished;

    /**
     * Wall-clock time at the end of the last destroy, exposed through getLastDestroyTime.
     */
    private long lastDestroyTime;

    /**
     * Optional observer. It is told about engine end, errors and destroy, but about start only on
     * the path where the phone records by itself because the car has no mic.
     */
    private IASREventListener asrEventListener;

    /**
     * Decremented before each text sent to the car, so the sequence numbers run -1, -2, -3 and so
     * on across both partial and final texts for the life of the presenter.
     */
    private final AtomicInteger textSequence = new AtomicInteger();

    /**
     * Car-link handle fetched once at construction; releaseAsr and most handlers use it, while
     * some methods fetch it again through PXCService.
     */
    private final PXCForCar carPxc = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();

    /**
     * Last mic status reported through setCarMicStatus. isCarMicOpen is true only while it equals
     * 4160, which is also the start value.
     */
    private int carMicStatus = 4160;

    /**
     * Values for initAsr. INIT_TYPE_TXZ is the only one under which the bluetooth-headset path can
     * count as active and the car mic recording is not started.
     */
    public static final int INIT_TYPE_XF = 1;
    public static final int INIT_TYPE_XF_ONE_SHOT = 2;
    public static final int INIT_TYPE_TXZ = 3;

    /**
     * Source-retention marker on initAsr's parameter. It lists no allowed values, so it constrains
     * nothing at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface InitType {
    }

    /**
     * Gates the car mic and audio-focus release in releaseAsr, which acts only when its decrement
     * reaches zero or below. For example, addReference sets it to 2, so the next destroy
     * decrements it to 1 and skips the release; resetInit sets it back to 0 at the next init.
     */
    private final AtomicInteger referenceCount = new AtomicInteger(0);

    /**
     * Copy-on-write lists let other threads register tasks while notifyRunnable iterates.
     * clearTasks run at the start of destroy, before the engine is released, and
     * onDestroyRunnables run after it; both lists are emptied once run.
     */
    private final CopyOnWriteArrayList<Runnable> onDestroyRunnables = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Runnable> clearTasks = new CopyOnWriteArrayList<>();

    /**
     * Bound to the main looper, so the watchdog and the delayed one-shot welcome run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Watchdog posted two minutes after each accepted state change. changeAsrStatue removes it
     * before every transition, so only the latest timer is live. If the round is still alive when
     * it fires and TTS is still speaking, it re-arms itself for two more minutes; otherwise it
     * dismisses the speech dialog and speaks the error text.
     */
    private final Runnable monitorCheckRunnable = () -> {
        L.e(TAG, "mMonitorCheckRunnable is running!");
        if (isAlive()) {
            // 允许语音播放执行时间不超过两分钟
            if (TTSPresenter.getPresenter(this.context).isSpeaking()) {
                handler.postDelayed(this.monitorCheckRunnable, 2 * 60 * 1000);
            } else {
                VoiceBridge.getImpl().dismissSpeechDialog();
                VoiceBridge.getImpl().tts(0, this.context.getString(R.string.speech_status_error));
            }
        }
    };

    /**
     * Holds the application context when set by init, but the caller's context as passed when set
     * by initWithoutUI. releaseAsr skips all work while it is null.
     */
    private Context context;

    /**
     * True while a list-selection dialog is active. A ROUTE source starts in this mode, and it
     * changes how asrSuccess, asrError and handleExit treat input and errors.
     */
    private boolean multiSelect;

    private static VoicePresenter sInstance;

    /**
     * Chooses which branch refreshMultiDialog takes; the page-state hints are spoken only while it
     * is true.
     */
    private boolean firstMultiPage = true;

    /**
     * Only consulted in multi-select mode, where false makes asrSuccess drop each result before
     * the session sees it.
     */
    private boolean continueListening = true;
    /**
     * Fetched eagerly here and fetched again by init(), so the presenter keeps working even if
     * init() is never called.
     */
    private TTSPresenter ttsPresenter = TTSPresenter.getPresenter(MainApplication.getInstance());
    /**
     * Spoken on error 1002 and appended after the reboot text for error 1007.
     */
    private String exitTip = MainApplication.getInstance().getString(R.string.speech_exit_1);
    /**
     * The fromType passed to init. A value of 32 stops the welcome from starting listening by
     * itself, and a value of 1 keeps handleExit in the selection loop.
     */
    private int speechFrom = 0;

    /**
     * The legal moves between these states are enforced in changeAsrStatue; Destroy means no round
     * is running.
     */
    public enum ASRStatue {
        Inited, SpeakingTTS, Listening, Processing, ContinuousMode, Destroy
    }

    /**
     * Starts as Destroy, so isAlive is false and every callback is ignored until some init runs.
     */
    private ASRStatue asrStatue = ASRStatue.Destroy;

    /**
     * Queues the welcome as a SELF-level TTS entry. The spoken and shown text is non-empty only
     * when sendToTts is true and the engine passes the isIFlytek check; otherwise an empty entry
     * is still queued, so its status callbacks still move the state to SpeakingTTS and then start
     * listening.
     */
    private void playWelcome(final String welcome, final boolean sendToTts) {
        welcomeStartTime = System.currentTimeMillis();

        String tempWelcome = sendToTts && EngineManager.isIFlytek() ? welcome : "";
        L.d(TAG, "initTTS welcome = " + welcome + ", sendToTTs = " + sendToTts);
        final String contentText = tempWelcome;
        TTSPlayEntry welcomePlay = new TTSPlayEntry() {
            @Override
            public boolean playEndWav() {
                // End sound is skipped for the TXZ engine only.
                return !EngineManager.isTxz();
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return TTS_SPEAK_LEVEL.SELF;
            }

            @Override
            public String ttsContentHead() {
                return contentText;
            }

            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                // Any status other than Start counts as the end, whether the entry finished, was
                // interrupted or was removed.
                if (state == TTSPresenter.TTSPlayStatus.Start) {
                    // TTS开始播放
                    L.i(TAG, "------welcome_time tts start =" + (System.currentTimeMillis() - welcomeStartTime));
                    welcomeStartTime = System.currentTimeMillis();
                    changeAsrStatue(ASRStatue.SpeakingTTS);
                } else {
                    // TTS结束播放
                    L.i(TAG, "------welcome_time end =" + (System.currentTimeMillis() - welcomeStartTime));
                    welcomeStartTime = System.currentTimeMillis();
                    // With speechFrom 32, ending the welcome does not open the mic; some other
                    // caller must start listening.
                    if (speechFrom != 32) {
                        startASR();
                    }
                }
                return 0;
            }

            @Override
            public boolean isVoiceStartEntry() {
                return true;
            }

            @Override
            public void onEntryStartPlay() {
                super.onEntryStartPlay();

                // Shown only when playback actually begins, so a welcome removed before starting
                // never reaches the view.
                showWelcomeText();
            }

            private void showWelcomeText() {
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (view != null && !TextUtils.isEmpty(contentText)) {
                        // Strips inline voice tags before display; for example "Hi[=ab1] there"
                        // becomes "Hi there". A tag with more than one digit, such as "[=ab12]",
                        // is left in place.
                        String text = contentText.replaceAll("\\[=[a-zA-Z]+\\d\\]", "");
                        view.onlyReadAction(text);
                    }
                });
            }
        };
        ttsPresenter.addEntry(welcomePlay);
    }

    /**
     * Pauses phone-side TTS first. When the car link is up, it drops still-unsent music, TTS and
     * talkie packets from the send queue so stale audio does not play after the interrupts, then
     * sends one interrupt each for the music, IM and TTS channels.
     */
    private void interruptAudioChannels() {
        ttsPresenter.pauseSpeak();
        if (carPxc.isConnecting()) {
            carPxc.removeNotSendFromQueue(ECP_P2C_AUDIO_MUSIC_DATA.class, ECP_P2C_AUDIO_TTS_DATA.class, ECP_P2C_AUDIO_TALKIE_DATA.class);
            carPxc.addSendCmdIfConnected(new ECP_P2C_AUDIO_INTERRUPT(context, ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC));
            carPxc.addSendCmdIfConnected(new ECP_P2C_AUDIO_INTERRUPT(context, ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_IM));
            carPxc.addSendCmdIfConnected(new ECP_P2C_AUDIO_INTERRUPT(context, ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS));
        }
    }

    /**
     * Returns the per-round flags to their start values. It runs after init has destroyed any
     * previous round, so the change to Inited is normally the accepted Destroy-to-Inited move,
     * which also starts the watchdog.
     */
    private void resetInit() {
        L.d(TAG, "resetInit");
        multiSelect = false;
        lock.lock();
        try {
            // Taken under the lock so it cannot interleave with startListening or the engine
            // release in destroy.
            changeAsrStatue(ASRStatue.Inited);
        } finally {
            lock.unlock();
        }
        finished = false;
        continueListening = true;

        VoicePresenter.this.speechSource = null;
        fakeResult = null;
        skipStartTime = 0;
        lastOrderExit = false;
        // Zeroing the count here means the first initAsr of the round sees 0 and starts the car
        // mic.
        referenceCount.set(0);
        VoiceStateProxy.get().setWaitToAddLayer(false);
    }

    @Override
    public void setContinueListening(boolean continueListening) {
        // Only matters in multi-select mode, where false makes asrSuccess ignore results.
        this.continueListening = continueListening;
    }

    public void setMultiContinueListening(boolean continueListening) {
        // Writes the same field as setContinueListening; no separate multi-select flag exists.
        this.continueListening = continueListening;
    }

    /**
     * A plain list without synchronization; callers are expected to register and iterate on
     * threads that do not race.
     */
    private final List<IOnInitCompleteEvent> initListeners = new ArrayList<>();

    public void addOnInitComplete(IOnInitCompleteEvent listener) {
        // Duplicate registrations are ignored, so each listener fires at most once per init.
        if (!initListeners.contains(listener)) {
            initListeners.add(listener);
        }
    }

    public void removeOnInitComplete(IOnInitCompleteEvent listener) {
        initListeners.remove(listener);
    }

    public void clearOnInitCompleteListener() {
        initListeners.clear();
    }

    /**
     * Called once per init after the session exists, so implementations can add their VoiceSlaver
     * processors to the new round.
     */
    public interface IOnInitCompleteEvent {

        void onInitComplete(VoicePresenter presenter, SpeechSource from);

    }

    private VoicePresenter() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance.
     */
    public synchronized static VoicePresenter getPresenter() {
        if (sInstance == null) {
            sInstance = new VoicePresenter();
        }
        return sInstance;
    }

    /**
     * Refreshes the TTS presenter and registers a car audio play-end listener. The end type is
     * forwarded only while the top activity is a BaseActivity.
     */
    public void init() {
        L.d(TAG, "init() ->>>>>");
        ttsPresenter = TTSPresenter.getPresenter(MainApplication.getInstance());
        CarAudioPlayEndDispatcher.get().addListener(type -> {
            if (ActivityStackManager.getInstance().getTopActivity() instanceof BaseActivity) {
                EcpEventBridge.getImpl().onVrSpeakEnd(type);
            }
        });
    }

    @Override
    public void init(Context context, IVoiceView view, SpeechSource from, int fromType) {
        Context ctx = context.getApplicationContext();
        L.d(TAG, "initVoice is Txz = " + EngineManager.isTxz());
        ECP_P2C_VR_TTS_TEXT.clearCacheText();
        // The outgoing non-proxy view is told to finish as an exit before it is replaced.
        if (this.view != null && !(this.view instanceof VoiceStateProxy)) {
            this.view.actionComplete(true);
        }
        this.speechFrom = fromType;
        // The previous round must be released before the engine is initialised again.
        if (asrStatue != ASRStatue.Destroy) {
            destroy(true);
        }
        // Assigned only after destroy. On the very first init the context is still null there, so
        // releaseAsr skips its release steps.
        VoicePresenter.this.context = ctx;
        VoicePresenter.this.view = view;
        resetInit();
        speechSource = from;
        // A ROUTE source opens directly in list-selection mode.
        if (speechSource == SpeechSource.ROUTE) {
            multiSelect = true;
        }

        if (EngineManager.isTxz()) {
            // 初始化ASR
            boolean result = initAsr(INIT_TYPE_TXZ);
            L.d(TAG, "initASR result = " + result);
            interruptAudioChannels();
            ECP_P2C_VR_STATUS vrStatus = new ECP_P2C_VR_STATUS(ctx);
            vrStatus.setSource(ECP_P2C_VR_STATUS.VR_STATUS_SOURCE.VR);
            vrStatus.setStatus(true);
            carPxc.addSendCmdIfConnected(vrStatus);
            MusicPlayerStatusManager.getInstance(ctx).pausePlayByASR();
            prepareSession(from);
            // Paused again after the session prepare, so whatever TTS started in between is also
            // held before listening begins.
            ttsPresenter.pauseSpeak();
            startASR();
        } else {
            // 初始化ASR
            boolean result = initAsr(INIT_TYPE_XF);
            L.d(TAG, "initASR result = " + result);
            prepareSession(from);
            // Unlike the TXZ path, the session is prepared before the audio interrupt here, so
            // init listeners run while old audio may still be playing.
            interruptAudioChannels();

            ECP_P2C_VR_STATUS vrStatus = new ECP_P2C_VR_STATUS(ctx);
            vrStatus.setSource(ECP_P2C_VR_STATUS.VR_STATUS_SOURCE.VR);
            vrStatus.setStatus(true);
            carPxc.addSendCmdIfConnected(vrStatus);

            initWelcome(ctx, from);
            MusicPlayerStatusManager.getInstance(ctx).pausePlayByASR();
        }

        // Muted for the whole round; destroy unmutes it.
        VMBridge.getImpl().setVmMute(true, "initVoice");
        // Records a usage action whose label ends in -Connected or -NotConnected depending on
        // whether projection data is being received.
        MobclickAgent.onAction(NewMotion.GLOBAL_CONNECTED_USE_FUNCTION, NewMotion.GLOBAL_SPEECH + (MediaProjectService.isDataReceiving() ? "-Connected" : "-NotConnected"));
        L.d(TAG, "init with:" + speechSource + ",Cnt:" + (session == null ? 0 : session.getAllProcessorSize()));
    }

    /**
     * One-shot wake-up round without a dedicated UI. The welcome runs through
     * oneShotWakeupRunnable, and in continuous mode it is delayed by 500 ms so that speech
     * recognized first can cancel it.
     */
    public void initWithoutUI(Context context, IVoiceView view, SpeechSource from, int fromType) {
        VoicePresenter.this.context = context;
        // Unlike init, the old round is destroyed before the outgoing view is notified, and the
        // caller's context is stored without converting it to the application context.
        if (this.asrStatue != ASRStatue.Destroy) {
            destroy(true);
        }
        if (this.view != null && !(this.view instanceof VoiceStateProxy)) {
            this.view.actionComplete(true);
        }
        resetInit();
        VoicePresenter.this.view = view;
        VoicePresenter.this.speechFrom = fromType;
        speechSource = from;
        boolean result = initAsr(INIT_TYPE_XF_ONE_SHOT);
        L.d(TAG, "initASR result = " + result);
        // A fresh session is used as created. An existing session is restarted with
        // startNewSession, and listeners run after that restart, which is the reverse of the order
        // in prepareSession.
        if (session == null) {
            session = new VoiceSession(VoicePresenter.this.context);
            for (IOnInitCompleteEvent listener : initListeners) {
                listener.onInitComplete(VoicePresenter.this, from);
            }
        } else {
            session.startNewSession();
            for (IOnInitCompleteEvent listener : initListeners) {
                listener.onInitComplete(VoicePresenter.this, from);
            }
        }
        interruptAudioChannels();
        ECP_P2C_VR_STATUS vrStatus = new ECP_P2C_VR_STATUS(context);
        vrStatus.setSource(ECP_P2C_VR_STATUS.VR_STATUS_SOURCE.VR);
        vrStatus.setStatus(true);
        carPxc.addSendCmdIfConnected(vrStatus);
        SpeechSource currentSource = speechSource;
        // The shared runnable keeps only the latest source, so a second call before a delayed run
        // has fired overwrites the first call's source.
        oneShotWakeupRunnable.setParameter(currentSource);
        if (enableAsrAllTime()) {
            // asrSuccess and asrRealTimeTextSync remove this pending post, so the welcome is
            // skipped when the user is already speaking within 500 ms.
            handler.postDelayed(oneShotWakeupRunnable, 500);
        } else {
            oneShotWakeupRunnable.run();
        }
        MobclickAgent.onAction(NewMotion.GLOBAL_CONNECTED_USE_FUNCTION, NewMotion.GLOBAL_SPEECH + (MediaProjectService.isDataReceiving() ? "-Connected" : "-NotConnected"));
        // session is always non-null here because of the branch above.
        L.d(TAG, "initWithoutUI with:" + speechSource + ",Cnt:" + session.getAllProcessorSize());
    }

    /**
     * Single reusable runnable so the handler can cancel it by identity. If the round has been
     * destroyed before it runs, the welcome is skipped.
     */
    private final RunnableWithParameter<SpeechSource> oneShotWakeupRunnable = new RunnableWithParameter<SpeechSource>() {
        private SpeechSource mSource;

        @Override
        public void run() {
            L.d(TAG, "speechSource = " + mSource);
            if (asrStatue != ASRStatue.Destroy) {
                initWelcome(context, mSource);
            } else {
                L.e(TAG, "skip one-shot wakeup when voice Destroy");
            }
        }

        @Override
        public void setParameter(SpeechSource parameter) {
            this.mSource = parameter;
        }

        @Override
        public SpeechSource getParameter() {
            return mSource;
        }
    };

    /**
     * Records whether initAsr requested focus itself, so that releaseAsr abandons focus only in
     * that case.
     */
    private boolean audioFocusBySelf = false;

    /**
     * Engine init is asynchronous; the success callback sets Inited and, in continuous mode,
     * starts listening. Audio focus is requested unless this is a TXZ init while a bluetooth
     * client and the car link are both connected. The method always returns true, whatever the
     * engine later reports.
     */
    private boolean initAsr(@InitType int type) {
        boolean isHfpActive = BlueToothPhoneTools.isClientConnected() && carPxc.isConnecting() && type == INIT_TYPE_TXZ;

        audioFocusBySelf = false;
        L.d(TAG, "isHeadSet Connected = " + BlueToothPhoneTools.isClientConnected()
                + ",isConnecting = " + carPxc.isConnecting()
                + ", isProject = " + carPxc.isDAProduct());

        if (!isHfpActive) {
            // Focus is tagged "ASR", matching the abandon call in releaseAsr.
            MusicPlayerStatusManager.getInstance(context).requestAudioFocusBySelf(3, 2, "ASR");
            audioFocusBySelf = true;
        }

        EngineManager.getASR().initASR(context, new ASRInitListener() {
            @Override
            public void asrInitSuccess() {
                // resetInit normally made the state Inited already; changeAsrStatue then returns
                // true but only removes the watchdog without reposting it.
                changeAsrStatue(ASRStatue.Inited);
                L.d(TAG, "mASRStatue:" + asrStatue);
                if (enableAsrAllTime()) {
                    startASR();
                }
            }

            @Override
            public void asrInitFail(int errorCode) {
                L.e(TAG, "asrInitFail " + errorCode);
            }
        });
        if (carPxc.isSupportMic()) {
            // The car mic starts only on the first reference of a round, so repeated inits within
            // one round do not restart it.
            if (referenceCount.get() == 0) {  // 说明是第一次调用start方法
                // 开启mic
                if (type == INIT_TYPE_TXZ) {
                    L.d(TAG, "skip startCarMICRecord for txz");
                } else {
                    carPxc.startCarMICRecord(true);
                }
            }
        }
        return true;
    }

    /**
     * Accepted moves are: anything to Destroy; anything else to Inited; Inited or Processing to
     * SpeakingTTS; SpeakingTTS or Inited to Listening; Listening to Processing; and anything to
     * ContinuousMode. Each accepted move except Destroy reposts the two-minute watchdog. A
     * rejected move is logged and returns false; for example, Listening to SpeakingTTS leaves the
     * state at Listening. Asking for the current state returns true, but the watchdog is removed
     * first and not reposted.
     */
    private boolean changeAsrStatue(ASRStatue newStatue) {
        L.d(TAG, asrStatue + " changing to mASRStatue:" + newStatue);
        // 移除检测任务
        handler.removeCallbacks(monitorCheckRunnable);

        if (newStatue == ASRStatue.Destroy) { // 重置时强制刷新
            this.asrStatue = newStatue;
            return true;
        }
        if (newStatue == ASRStatue.Inited && this.asrStatue != newStatue) {
            if (this.asrStatue != ASRStatue.Destroy) {
                L.e(TAG, "init from not Destroy!");
            }
            this.asrStatue = newStatue;
            // 运行检测任务
            handler.postDelayed(monitorCheckRunnable, 2 * 60 * 1000);
            return true;
        }
        if (newStatue == ASRStatue.SpeakingTTS && this.asrStatue != newStatue) {
            if (this.asrStatue == ASRStatue.Inited || this.asrStatue == ASRStatue.Processing) {
                this.asrStatue = newStatue;
                // 运行检测任务
                handler.postDelayed(monitorCheckRunnable, 2 * 60 * 1000);
                return true;
            }
        }
        if (newStatue == ASRStatue.Listening && this.asrStatue != newStatue) {
            if (this.asrStatue == ASRStatue.SpeakingTTS || this.asrStatue == ASRStatue.Inited) {
                this.asrStatue = newStatue;
                // 运行检测任务
                handler.postDelayed(monitorCheckRunnable, 2 * 60 * 1000);
                return true;
            }
        }
        if (newStatue == ASRStatue.Processing && this.asrStatue != newStatue) {
            if (this.asrStatue == ASRStatue.Listening) {
                this.asrStatue = newStatue;
                // 运行检测任务
                handler.postDelayed(monitorCheckRunnable, 2 * 60 * 1000);
                return true;
            }
        }

        if (newStatue == ASRStatue.ContinuousMode && this.asrStatue != newStatue) {
            this.asrStatue = newStatue;
            // 运行检测任务
            handler.postDelayed(monitorCheckRunnable, 2 * 60 * 1000);
            return true;
        }

        // Reached for a rejected move or for a request for the current state; only the rejected
        // case is logged.
        if (this.asrStatue != newStatue) {
            L.e(TAG, newStatue + " init Illegal statue from :" + this.asrStatue);
        }
        return this.asrStatue == newStatue;
    }

    public long getLastDestroyTime() {
        return lastDestroyTime;
    }

    /**
     * Ends the round. The state becomes Destroy first so that concurrent callbacks stop at their
     * Destroy checks. Then SELF-level speech stops if requested, clear tasks run, the engine and
     * mic are released under the lock, observers are told, destroy tasks run, the recorder stops
     * unless wake-up is on, and the VM is unmuted.
     */
    @Override
    public void destroy(boolean stopTTs) {
        long start = System.currentTimeMillis();
        changeAsrStatue(ASRStatue.Destroy);
        L.ps(TAG, "-------destroy------" + start + " " + asrStatue + " refCnt:" + referenceCount.get() + " stopTTS " + stopTTs);
        if (stopTTs) {
            ttsPresenter.stopSpeakByLevel(TTS_SPEAK_LEVEL.SELF);
        }
        // Clear tasks run while the engine is still alive; onDestroyRunnables run only after
        // release.
        notifyRunnable(clearTasks);
        if (EngineManager.getSettings().supportBluetoothVoice() && !EngineManager.getSettings().supportWakeupAndBlueToothIsConnected()) {
            //语音结束强制关闭蓝牙sco
            ScoStateManager.getInstance().resetBluetoothScoState(false);
        }
        // Taken so that release cannot interleave with startListening or asrSuccess holding the
        // same lock.
        lock.lock();
        try {
            speechSource = null;
            EngineManager.getASR().removeASRListener();
            EngineManager.getASR().release();
            EngineManager.getInstance().onASRDestroy();
            releaseAsr();
        } finally {
            lock.unlock();
        }
        if (asrEventListener != null) {
            asrEventListener.onASRDestroy();
        }
        // Destroy is written again after release, overwriting any state another thread set while
        // the engine was being released.
        changeAsrStatue(ASRStatue.Destroy);
        L.i(TAG, "-------destroy done------" + (System.currentTimeMillis() - start) + " " + asrStatue + " mOnDestroyRunnables " + onDestroyRunnables.size());
        notifyRunnable(onDestroyRunnables);
        //语音唤醒不终止录音
        if (!EngineManager.getSettings().isSpeechWakeup()) {
            RecordManager.getManager().stopRecorder(false, "VoicePresenter destroy");
        }

        // A proxy view is kept across rounds; any other view is dropped.
        if (!(view instanceof VoiceStateProxy)) {
            this.view = null;
        }

        // Pending resume tasks belong to the ended round and must not run at the next
        // startListening.
        resumeRunnables.clear();
        lastDestroyTime = System.currentTimeMillis();
        PXCForCar pxc = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        VMBridge.getImpl().setVmMute(false, "voice destroy");
        // When the car link is up without a car mic and mirroring is on while the app is started,
        // the app is sent to the background.
        if (pxc.isConnecting() && !pxc.isSupportMic()) {
            boolean isProjecting = ActivityStackManager.getInstance().isAppStarted();
            if (SplitMirrorManager.getInstance().onMirroring() && isProjecting) {
                CheckFrontAppUtils.moveToBackGround("VoicePresenter destroy");
            }
        }
    }

    /**
     * Runs the release steps only when the decremented reference count is zero or below; for
     * example, 1 becomes 0 and releases, while 2 becomes 1 and returns early. The car mic stops, a
     * VR-off status is sent, paused music and TTS resume, owned focus is abandoned, and the
     * recorder is restarted for wake-up or stopped.
     */
    private void releaseAsr() {
        if (context == null) {
            return;
        }
        int cnt = referenceCount.decrementAndGet();
        if (cnt <= 0) {
            if (carPxc.isSupportMic()) {
                boolean isVoice = EngineManager.getSettings().isSpeechWakeup();
                carPxc.stopCarMICRecord(isVoice);
            }
            VoiceStateProxy.get().setWaitToAddLayer(false);

            CountDownLatch latch = new CountDownLatch(1);
            // doneAdd counts the latch down once the car command has been queued.
            ECP_P2C_VR_STATUS vrStatus = new ECP_P2C_VR_STATUS(context) {
                @Override
                public void doneAdd(boolean added) {

                    if (latch != null) {
                        latch.countDown();
                    }
                }
            };
            vrStatus.setSource(ECP_P2C_VR_STATUS.VR_STATUS_SOURCE.VR);
            vrStatus.setStatus(false);
            // The wait happens only when the command was accepted, the link is connecting, the
            // project check passes and original playback is active. The calling thread, inside
            // destroy's lock, blocks for up to 1800 ms on the latch and then a further 200 ms on
            // the latch's monitor, roughly two seconds at most.
            if(carPxc.addSendCmdIfConnected(vrStatus) && carPxc.isConnecting() && carPxc.isYKT_XX_Project() && MusicPlayerStatusManager.isOriginalPlaying()){
                try {
                    synchronized (latch) {
                        latch.await(1800, TimeUnit.MILLISECONDS);
                    }
                    synchronized (latch) {
                        latch.wait(200);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Resumed only after the VR-off status has been handled, so music does not restart
            // while the car still treats voice as active.
            MusicPlayerStatusManager.getInstance(context).resumePlayByASR();
            MusicPlayerStatusManager.getInstance(context).resumePlayByTTS();
            TTSPresenter.getPresenter(context).resumeSpeak();
            if (audioFocusBySelf) {
                MusicPlayerStatusManager.getInstance(context).abandonAudioFocusBySelf(2, "ASR");
            }
            // 如果是语音唤醒打开则继续recorder
            boolean isVoice = EngineManager.getSettings().isSpeechWakeup();
            Activity top = ActivityStackManager.getInstance().getTopActivity();
            boolean isShow = top instanceof BaseActivity && !top.isDestroyed() && ((BaseActivity) top).isShowing();
            boolean supportWakeUp = EngineManager.getSettings().supportWakeUpByPhone();
            // Forced to 0 so a negative count left by repeated releases does not carry into the
            // next round.
            referenceCount.set(0);
            // The recorder keeps running only for wake-up, and only while a visible BaseActivity
            // is on top or phone wake-up is supported.
            if (isVoice && (isShow || supportWakeUp)) {
                RecordManager.getManager().startRecorder(context);
            } else {
                RecordManager.getManager().stopRecorder(false, "destroy");
            }
        }
    }

    /**
     * Start of the current run of skippable results in continuous mode; 0 means no run has
     * started.
     */
    private long skipStartTime = 0;

    /**
     * Handles a final recognition result on a pool thread. It drops results after destroy, after
     * finish unless injected, and after an exit in continuous mode, and it applies a 15-second
     * skip window. It then enters Processing under the lock, forwards the text to the car and the
     * view, asks the session for a ProcessResult, and dispatches it.
     */
    @Override
    public void asrSuccess(final SRData srData) {
        L.d(TAG, "asrSuccess asrStatus = " + asrStatue);
        if (asrStatue == ASRStatue.Destroy) {
            L.d(TAG, "process is destroy " + asrStatue);
            return;
        }
        // Once finished is set, only the injected result from fakeAsrSuccess gets through.
        if (finished && !srData.isFakeResult) {
            L.d(TAG, "process IsFinished " + finished);
            return;
        }
        // Read once so both checks below see the same value even if a TTS callback changes it
        // meanwhile.
        boolean isLastExit = lastOrderExit;
        if (enableAsrAllTime()) {
            if (isLastExit) {
                L.d(TAG, "last order is exit !");
                return;
            } else {
                // In continuous mode listening restarts before the result is processed, so the mic
                // stays open during the response.
                startListening();
            }
        }
        // 成功返回则认为唤醒成功
        handler.removeCallbacks(oneShotWakeupRunnable);
        long current = System.currentTimeMillis();
        // A "..." text that arrives while TTS is speaking is treated like the skippable result
        // codes.
        boolean isTTSLongTimeString = TTSPresenter.getPresenter(context).isSpeaking() && "...".equals(srData.getRawText());
        // In continuous mode, result codes 10015 or 10006 or a "..." during TTS are skippable. The
        // first one starts the window and later ones within 15 s are dropped. For example,
        // skippable results at 0 s and 10 s are dropped, while one at 16 s gives a gap of 16000
        // and is processed. Any other result restarts the window at the current time.
        if (enableAsrAllTime() && (srData.getRc() == 10015 || srData.getRc() == 10006 || isTTSLongTimeString)) {
            if (skipStartTime == 0) {
                skipStartTime = current;
            }
            int gap = (int) (current - skipStartTime);
            L.d(TAG, "timeSkip = " + gap);
            if (gap < 15 * 1000) {
                L.d(TAG, "skip asrSuccess when enableAsrAllTime");
                return;
            }
        } else {
            skipStartTime = current;
        }

        boolean requestLock;
        // In continuous mode a result that arrives while another holds the lock is dropped rather
        // than queued; otherwise the caller waits for the lock.
        if (enableAsrAllTime()) {
            requestLock = lock.tryLock();
        } else {
            lock.lock();
            requestLock = true;
        }
        if (requestLock) {
            try {
                // Only accepted from Listening, but processing continues even if the move is
                // rejected.
                changeAsrStatue(ASRStatue.Processing);
                ttsPresenter.stopSpeak();
                L.i(TAG, asrStatue + " asrSuccess---------" + srData.getRawText());
                // A destroy that landed while this thread waited for the lock ends processing
                // here.
                if (asrStatue == ASRStatue.Destroy) {
                    return;
                }

                if (carPxc.isSupportSpeechVrShowText()) {
                    ECP_P2C_VR_TTS_TEXT vrText = new ECP_P2C_VR_TTS_TEXT(context);
                    // A text that setText refuses is not sent and uses up no sequence number;
                    // final texts are sent with textFrom 2, while partial texts use 1.
                    if (vrText.setText(srData.getRealRawText())) {
                        vrText.setSequence(textSequence.decrementAndGet());
                        vrText.setTextFrom(2);
                        carPxc.addSendCmdIfConnected(vrText);
                    }
                }
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (view != null) {
                        view.recognizedSuccess(srData.getRealRawText());
                    }
                });

                // No session means init never ran, so there is nothing to route the text to.
                if (session == null) {
                    return;
                }
                ProcessResult result;
                // Multi-select with listening turned off ignores every result.
                if (multiSelect && !continueListening) {
                    return;
                } else {
                    // In selection mode a deny-all phrase rejects the list through the session.
                    if (multiSelect && SpeechUtils.DENY_ALL.matcher(srData.getRawText()).matches()) {
                        result = session.denyAll();
                    } else {
                        // 退出语音交互条件
                        if (multiSelect && SlaverExit.SPEECH_MULTI_CANCEL.matcher(srData.getRawText()).matches() && !isVoiceFromPhoneRoute()) {
                            result = exitResult;
                            if (view != null) {
                                view.speechSelect(-2);
                            }
                            session.startNewSession();
                        } else {
                            result = session.asrSuccess(srData, multiSelect);
                            // A null result means the session handled the text with nothing
                            // further to do.
                            if (result == null) {
                                return;
                            }
                            // The session call may take time, so a destroy during it is checked
                            // again here.
                            if (!isAlive()) {
                                return;
                            }
                        }
                    }
                }
                if (multiSelect) {
                    int index = result.getSelectedIndexFromDialog();
                    // The selected row is highlighted only for real speech, not for injected
                    // results.
                    if (index != -1 && view != null && !srData.isFakeResult) {
                        view.speechSelect(index);
                    }
                }
                // A None result while selecting keeps the list open: the hint is replayed and
                // listening resumes through ttsListener.
                if (multiSelect && result.getResult() == ProcessResultCode.None) {
                    continueMonitorSelect(result.getTTS(), true);
                    changeAsrStatue(ASRStatue.SpeakingTTS);
                } else {
                    changeAsrStatue(ASRStatue.SpeakingTTS);
                    if (enableAsrAllTime() && (srData.getRc() == 10015 || srData.getRc() == 10006)
                            && (current - skipStartTime) < 15 * 1000) {
                        L.d(TAG, "skip srData:" + srData.getRealRawText());
                    } else {
                        // handleResult2 must run first, because it sets the waitToAddLayer flag
                        // that the handlers read when deciding whether to defer actions.
                        handleResult2(result);
                        handleProcessResult(srData, result);
                    }
                }
            } finally {
                lock.unlock();
            }
        } else { // try lock fail
            L.e(TAG, "try lock fail");
        }
    }

    @Override
    public void asrBegin() {
    }

    /**
     * Runs the result's action on the main thread without any speech, for callers that want to
     * skip the TTS.
     */
    public void asrActionSkipTTs(ProcessResult result) {
        L.d(TAG, "asrActionSkipTTs resultTTs = " + result.getTTS());
        CBThreadPoolExecutor.runOnMainThread(() -> {
                    // 先执行结束动作
                    result.doAction();
                }
        );
    }

    /**
     * Extracts partial text from the engine's JSON by joining every ws[i].cw[j].w in order; for
     * example, ws [{cw:[{w:"he"}]},{cw:[{w:"llo"}]}] gives "hello". Any missing cw or w throws,
     * and the exception is caught, so that update is dropped. Any partial text also cancels the
     * pending one-shot welcome.
     */
    @Override
    public void asrRealTimeTextSync(String text) {
        handler.removeCallbacks(oneShotWakeupRunnable);
        try {
            JSONObject textFromVoiceCloud = new JSONObject(text);
            if (textFromVoiceCloud.has("text")) {
                JSONObject textJsonObject = textFromVoiceCloud.getJSONObject("text");
                if (textJsonObject != null && textJsonObject.has("ws")) {
                    JSONArray wordsJSONArray = textJsonObject.getJSONArray("ws");
                    if (wordsJSONArray != null) {
                        StringBuilder words = new StringBuilder();
                        JSONObject word;
                        JSONArray cwJSONArray;
                        for (int i = 0; i < wordsJSONArray.length(); i++) {
                            word = wordsJSONArray.getJSONObject(i);
                            cwJSONArray = word.getJSONArray("cw");
                            for (int j = 0; j < cwJSONArray.length(); j++) {
                                word = cwJSONArray.getJSONObject(j);
                                words.append(word.getString("w"));
                            }
                        }
                        String recognize = words.toString();
                        if (!TextUtils.isEmpty(recognize)) {
                            // 给小车传递cache数据
                            if (carPxc.isSupportSpeechVrShowText()) {
                                ECP_P2C_VR_TTS_TEXT vrText = new ECP_P2C_VR_TTS_TEXT(context);
                                vrText.setSequence(textSequence.decrementAndGet());
                                vrText.setTextFrom(1);
                                vrText.setText(recognize);
                                carPxc.addSendCmdIfConnected(vrText);
                            }
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                if (view != null) {
                                    // When bluetooth voice is supported, partial text is not shown
                                    // on the view, though it is still sent to the car.
                                    if (!EngineManager.getSettings().supportBluetoothVoice()) {
                                        view.recognizedSuccess(recognize);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Engine-thread entry for final results. After a drop check, it hands the result to the pool
     * so the engine thread never waits on the lock that asrSuccess takes.
     */
    @Override
    public void asrSuccessSync(final SRData srData) {
        if (asrStatue == ASRStatue.Destroy) {
            L.d(TAG, "process is destroy!!");
            return;
        }
        // Drops exactly one engine result after an injected one and clears the marker.
        if (fakeResult != null) {
            fakeResult = null;
            L.d(TAG, "drop :" + srData);
            return;
        }
        CBThreadPoolExecutor.getThreadPoolExecutor().executeImmediately(() -> {
            asrSuccess(srData);
        });
    }

    /**
     * Ends recognition when the engine is recognizing; otherwise it stops speech instead.
     * Observers are told in both cases.
     */
    @Override
    public void endASR() {
        if (EngineManager.getASR().isASR()) {
            EngineManager.getASR().endASR();
            L.i(TAG, "---------endASR--------");
        } else {
            ttsPresenter.stopSpeak();
        }
        if (asrEventListener != null) {
            asrEventListener.onASREnd();
        }
    }

    @Override
    public void asrEnd() {
        L.i(TAG, "-----asrEnd-------");
        if (asrStatue == ASRStatue.Destroy) {
            return;
        }
        // View updates are posted to the main thread because engine callbacks arrive on other
        // threads.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.recognizing();
            }
        });
    }

    /**
     * Unlike asrVolume and asrEnd, this has no Destroy check, so late partial text still reaches a
     * retained view.
     */
    @Override
    public void asrRecognize(String recognize) {
        // 更新识别文字
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.recognizedSuccess(recognize);
            }
        });
    }

    @Override
    public void asrVolume(final int volume) {
        // 更新音量
        if (asrStatue == ASRStatue.Destroy) {
            return;
        }
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.monitoring(volume);
            }
        });
    }

    /**
     * Observers hear every error, even after destroy. In selection mode, codes 1003 and 2005 and
     * code 2004 speak a message and then complete the view, and any other code silently re-opens
     * the selection. Outside selection, each code speaks its own message and completes or resumes
     * afterwards.
     */
    @Override
    public void asrError(int state, String msg) {
        L.i(TAG, "-----asrError-----" + msg + "----" + state);
        if (asrEventListener != null) {
            asrEventListener.onASRError();
        }
        if (asrStatue == ASRStatue.Destroy) {
            return;
        }
        if (multiSelect) {
            if (state == 1003 || state == 2005) {
                // 1003 speaks a random network text and 2005 speaks the license text.
                String tips = state == 1003 ? RandomStringUtils.getRandomNetUnavailableString(context) : MainApplication.getInstance().getString(R.string.error_for_no_license);
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (view != null) {
                        view.onlyReadAction(tips);
                    }
                });
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return tips;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.SELF;
                    }

                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        // Any non-Start status, including interruption or removal, counts as the
                        // end, so the view is always completed; with no view, the round is
                        // destroyed instead.
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                if (view != null) {
                                    // Index -2 tells the view to close the selection before
                                    // completing.
                                    view.speechSelect(-2);
                                    view.actionComplete(true);
                                } else {
                                    L.e(TAG, "asrError:iVoiceView is null!");
                                    destroy(false);
                                }
                            });

                        }
                        return 0;
                    }
                });
            } else if (state == 2004) {
                String tips = RandomStringUtils.getRandomNotResponseString(context);
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (view != null) {
                        view.onlyReadAction(tips);
                    }
                });
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return tips;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.SELF;
                    }

                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                if (view != null) {
                                    view.actionComplete(true);
                                } else {
                                    L.e(TAG, "asrError2:iVoiceView is null!");
                                    destroy(false);
                                }
                            });

                        }
                        return 0;
                    }
                });
            } else {
                // Other errors in selection mode replay nothing and reopen listening on the same
                // list.
                continueMonitorSelect("", false);
            }

            return;
        }

        if (!TextUtils.isEmpty(msg)) {
            MobclickAgent.onAction(NewMotion.GLOBAL_SPEECH, Motion.SPEECH_MAIN_INSTRUCT_ASR_ERROR.toString());
        }
        // Outside selection mode the view first shows "..." as the recognized text, and then the
        // code picks the follow-up.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.recognizedSuccess("...");
            }
            if (state == 1002) {
                if (view != null) {
                    view.onlyReadAction(exitTip);
                }
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return exitTip;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.SELF;
                    }

                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                if (view != null) {
                                    view.actionComplete(true);
                                } else {
                                    L.e(TAG, "asrError3:iVoiceView is null!");
                                    destroy(false);
                                }
                            });
                        }
                        return 0;
                    }
                });
            } else if (state == 1004) {// 麦克风权限相关
                // The message is chosen in this order: a locked screen gives the unlock text; a
                // granted record permission while the app is not started gives the foreground
                // text; otherwise the generic failure text is used and a permission check is
                // launched after it is spoken.
                boolean isChecked = false;
                String noPermission;
                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                    noPermission = MainApplication.getInstance().getString(R.string.not_support_operation_unlock_screen);
                } else {
                    if (PermissionCheck.checkPermissionGrant("android.permission.RECORD_AUDIO") &&
                            !ActivityStackManager.getInstance().isAppStarted()) {
                        noPermission = MainApplication.getInstance().getString(R.string.speech_action_need_app_foreground);
                    } else {
                        noPermission = MainApplication.getInstance().getString(R.string.speech_action_failed);
                        isChecked = true;
                    }
                }
                final String tips = noPermission;
                final boolean isCheckPermission = isChecked;
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return tips;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.SELF;
                    }

                    private void notifyRecognized(final String tips, boolean isCheckPermission) {
                        if (view != null) {
                            view.recognized(tips, 1004);
                            view.actionComplete(true);
                        } else {
                            L.e(TAG, "asrError4:iVoiceView is null!");
                            destroy(false);
                        }
                        // The permission check runs only after speech ends, so the prompt does not
                        // talk over the spoken message.
                        if (isCheckPermission) {
                            PermissionCheck.startCheckPermission(2);
                        }
                    }

                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            CBThreadPoolExecutor.runOnMainThread(() -> notifyRecognized(tips, isCheckPermission));
                        }
                        return 0;
                    }
                });

                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (view != null) {
                        view.onlyReadAction(tips);
                    }
                });

            } else if (state == 1005) {
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                if (view != null) {
                                    view.recognized(context.getString(R.string.speech_action_failed2_other), 1005);
                                    view.actionComplete(true);
                                } else {
                                    L.e(TAG, "asrError5:iVoiceView is null!");
                                    destroy(false);
                                }
                            });
                        }
                        return 0;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.SELF;
                    }

                    @Override
                    public String ttsContentHead() {
                        return context.getString(R.string.speech_action_failed2_other);
                    }
                });

                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (view != null) {
                        view.onlyReadAction(context.getString(R.string.speech_action_failed2_other));
                    }
                });
            } else if (state == 1007) {
                // The spoken text is the reboot text plus ";" plus exitTip, the view shows the
                // failed1 text, and recognized() receives the reboot text with code 1004.
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                if (view != null) {
                                    view.recognized(context.getString(R.string.speech_action_failed2_reboot), 1004);
                                    view.actionComplete(true);
                                } else {
                                    L.e(TAG, "asrError5:iVoiceView is null!");
                                    destroy(false);
                                }
                            });
                        }
                        return 0;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.SELF;
                    }

                    @Override
                    public String ttsContentHead() {
                        return context.getString(R.string.speech_action_failed2_reboot) + ";" + exitTip;
                    }
                });

                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (view != null) {
                        view.onlyReadAction(context.getString(R.string.speech_action_failed1));
                    }
                });
            } else if (state == 1006) { //地图关键字搜索，返回无家、公司位置
                // After this code's message, listening resumes in the same round instead of
                // completing.
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            startASR();
                        }
                        return 0;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.SELF;
                    }

                    @Override
                    public String ttsContentHead() {
                        return context.getString(R.string.speech_understand_map_destination_no_location);
                    }

                    @Override
                    public boolean playEndWav() {
                        // The end sound plays only when neither echo cancellation flag is set and
                        // the debug MVW option is off.
                        return !carPxc.isSupportEchoCancellation() && !carPxc.isSupportEchoCancellationViaPhone() && !DebugManager.get().isEnableMVW();
                    }
                });
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (view != null) {
                        // The view is given code 1002 together with the no-location message as
                        // both the reply and the spoken text.
                        view.unsupportAction(msg, context.getString(R.string.speech_understand_map_destination_no_location), 1002, context.getString(R.string.speech_understand_map_destination_no_location));
                    }
                });
            } else if (state == 2004) {
                final String tips = RandomStringUtils.getRandomNotResponseString(context);
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (view != null) {
                        view.onlyReadAction(tips);
                    }
                });
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return tips;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.SELF;
                    }

                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                if (view != null) {
                                    view.actionComplete(true);
                                } else {
                                    L.e(TAG, "asrError6:iVoiceView is null!");
                                    destroy(false);
                                }
                            });
                        }
                        return 0;
                    }
                });
            } else {
                // Every remaining code falls here; 2005 speaks the license text and any other code
                // speaks a random network text.
                final String tips = state == 2005 ? MainApplication.getInstance().getString(R.string.error_for_no_license) : RandomStringUtils.getRandomNetUnavailableString(context);
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (view != null) {
                        view.onlyReadAction(tips);
                    }
                });
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return tips;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.SELF;
                    }

                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                if (view != null) {
                                    view.actionComplete(true);
                                } else {
                                    L.e(TAG, "asrError7:iVoiceView is null!");
                                    destroy(false);
                                }
                            });
                        }
                        return 0;
                    }
                });
            }
        });
    }

    /**
     * Clears only the source; the state and the session are left untouched.
     */
    @Override
    public void reset() {
        speechSource = null;
    }

    /**
     * Dispatches on the ordinal of the result code, so reordering ProcessResultCode changes which
     * handler runs. Unlisted ordinals are only logged. The scene session is cleared afterwards
     * whenever the result asks for it, whichever branch ran.
     */
    private void handleProcessResult(SRData srData, final ProcessResult rst) {
        switch (rst.getResult().ordinal()) {
            case 1:
            case 13:
                handleSpeakAndRestart(rst);
                break;
            case 2:
            case 11:
                handleTtsAction(rst);
                break;
            case 4: {
                // An injected result whose code has ordinal 4 closes the dialog without speaking;
                // a real one goes through handleExit.
                if (srData.isFakeResult) {
                    // 假的，语音菜单返回
                    handleFakeExit();
                } else {
                    handleExit(rst, false);
                }
            }
            break;
            case 5:
                handleExit(rst, true);
                break;
            case 6:
                handleFragmentResult(rst);
                break;
            case 7:
                handleLayer(rst);
                break;
            case 8:
                handleDialog(rst);
                break;
            case 9:
                multiSelectWhenConnected(rst, srData);
                break;
            case 10:
                multiRefresh(rst);
                break;
            case 12:
                handleExitWithListener(rst);
                break;
            default:
                L.e(TAG, "unsupport :" + rst.getResult());
                break;
        }

        if (rst.clearXFSession) {
            clearSceneSession();
        }
    }

    /**
     * When the car link is up without projection and the product check passes, the layer launch
     * page is reset before the list is shown. Showing is deferred until the link is in front when
     * a layer switch is pending.
     */
    private void multiSelectWhenConnected(ProcessResult rst, SRData srData) {
        if (context != null) {
            PXCForCar pxc = PXCService.getInstance(context).getPXCForCar();
            L.d(TAG, "isSwitchMulSelect = " + VoiceStateProxy.get().isWaitToLayer()
                    + ",isConnecting = " + pxc.isConnecting()
                    + ",isECConnected = " + MediaProjectService.getInstance().isProjectionConnected()
                    + ",isDAProduct = " + pxc.isDAProduct());
            if (pxc.isConnecting() && !MediaProjectService.getInstance().isProjectionConnected()) {
                if (pxc.isDAProduct()) {
                    MirrorBasePresentation.resetLaunchLayerPage();
                }
            }
            runWhenEcConnecting(() -> showMultiSelect(rst, srData));
        } else {
            L.e(TAG, "multiSelect exception for null");
        }
    }

    /**
     * Synthetic result for a spoken cancel in selection mode. Its text is empty when projection is
     * connected in cover mode or when the config shows POI selection; otherwise it says cancel and
     * continue.
     */
    private final ProcessResult exitResult = new ProcessResult() {
        @Override
        public ProcessResultCode getResult() {
            return ProcessResultCode.Exit;
        }

        @Override
        public String getTTS() {
            if ((checkProjectionConnected(VoicePresenter.this) && PXCService.getInstance(context).getPXCForCar().isCoverMode())
                    || KeyConfig.sdkConfig().isShowPoiSelectOnNi()) {
                return "";
            } else {
                return context.getString(R.string.speech_multi_dialog_cancel) + context.getString(R.string.speech_continue);
            }
        }

        // Counts as an exit only when projection is connected and cover mode or the POI config is
        // set; it is false without projection. The initial true is returned only when context is
        // null.
        @Override
        public boolean isExit() {
            boolean isExit = true;
            if (context != null) {
                if (checkProjectionConnected(VoicePresenter.this)) {
                    return PXCService.getInstance(context).getPXCForCar().isCoverMode() || KeyConfig.sdkConfig().isShowPoiSelectOnNi();
                } else {
                    return false;
                }
            }
            return isExit;
        }

        @Override
        public Object getObject() {
            return null;
        }
    };

    @Override
    public void stopSpeak() {
        ttsPresenter.stopSpeak();
    }

    /**
     * True when the last spoken response ends the round. In continuous mode asrSuccess drops
     * results while it is set; breakAndContinueListening and resetInit clear it.
     */
    private boolean lastOrderExit = false;

    /**
     * Speaks the result and, on the first status after Start, runs its action on the main thread,
     * deferring it when a layer switch over a connecting car link is pending. The view is then
     * completed. When the round does not end, it starts a new session and speaks the continue
     * prompt, which reopens listening.
     */
    private void handleTtsAction(final ProcessResult rst) {
        TTSPlayEntry entry = new TTSPlayEntry() {

            private boolean callbackDone = false;

            @Override
            public String ttsContentHead() {
                return rst.getTTS();
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return rst.getTTSLevel();
            }

            @Override
            public Object getCustomObject() {
                return rst.getCustomObject();
            }

            @Override
            public boolean replaceTTSPinyinMistake() {
                return true;
            }

            @Override
            public boolean replaceTTSNumber() {
                return true;
            }

            @Override
            public int OnPlayStatusChange(final TTSPresenter.TTSPlayStatus state) {
                // Recomputed on every status, so a finish that happened during playback turns this
                // into an exit.
                final boolean isExit = (rst.isExit() || finished);
                if (state == TTSPresenter.TTSPlayStatus.Start) {
                    lastOrderExit = isExit;
                } else {
                    // Later End, Interrupted or Removed callbacks for the same entry are ignored,
                    // so the action runs only once.
                    if (callbackDone) {
                        L.d(TAG, "skip call back status = " + state);
                        return 0;
                    }
                    L.d(TAG, "callback state = " + state);
                    callbackDone = true;
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        boolean isSwitchMulSelect = VoiceStateProxy.get().isWaitToLayer();
                        L.d(TAG, "isWaitToLayer = " + isSwitchMulSelect + ",isConnecting = " + carPxc.isConnecting());
                        if (carPxc.isConnecting() && isSwitchMulSelect) {
                            runWhenEcConnecting(rst::doAction);
                        } else {
                            rst.doAction();
                        }
                        if (view != null) {
                            view.actionComplete(isExit);
                        } else if (isExit) {
                            L.e(TAG, "iVoiceView is null!");
                            destroy(false);
                        }
                        // 语音继续对话表单状态设置
                        if (!isExit) {
                            multiSelect = false;
                            // session is assumed non-null here because a result only reaches this
                            // handler through a session.
                            session.startNewSession();
                            speakThenListen(context.getString(R.string.speech_continue));
                        }
                    });
                }
                return 0;
            }
        };
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.onlyReadAction(entry.ttsContentHead());
            }
        });
        ttsPresenter.addEntry(entry);
    }

    /**
     * Speaks the text at SELF level and starts listening after any non-Start status.
     */
    private void speakThenListen(String resultTtS) {
        TTSPlayEntry entry = new TTSPlayEntry() {
            @Override
            public String ttsContentHead() {
                return resultTtS;
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return TTS_SPEAK_LEVEL.SELF;
            }

            @Override
            public Object getCustomObject() {
                return null;
            }

            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                if (state != TTSPresenter.TTSPlayStatus.Start) {
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        // 继续开启语音识别
                        startASR();
                    });
                }
                return 0;
            }
        };
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.onlyReadAction(entry.ttsContentHead());
            }
        });
        ttsPresenter.addEntry(entry);
    }

    /**
     * Public entry for results produced outside asrSuccess. It enters SpeakingTTS only when there
     * is text to speak, updates the layer-wait flag, resets the launch page for a multi-select
     * over a connecting link without projection, and dispatches on the main thread once any
     * pending front switch is done.
     */
    public void asrTools(final SRData srData, final ProcessResult rst) {
        // tts不为空，做缓冲。
        if (!TextUtils.isEmpty(rst.getTTS())) {
            changeAsrStatue(ASRStatue.SpeakingTTS);
        }
        handleResult2(rst);
        if (rst.getResult() == ProcessResultCode.MultiSelect && this.context != null) {
            PXCForCar pxc = PXCService.getInstance(context).getPXCForCar();
            if (pxc.isConnecting() && !MediaProjectService.getInstance().isProjectionConnected()) {
                if (pxc.isDAProduct()) {
                    MirrorBasePresentation.resetLaunchLayerPage();
                }
            }
        } else if (this.context == null) {
            L.e(TAG, "context = null");
        }
        // runWhenEcConnecting already runs on the main thread; the inner post queues the dispatch
        // one step later.
        runWhenEcConnecting(() -> {
            CBThreadPoolExecutor.runOnMainThread(() -> dispatchResultType(rst, srData));
        });
    }

    /**
     * Handles only the ordinals 1, 2, 4, 9 and 12 and ignores the rest. Unlike
     * handleProcessResult, ordinal 2 runs the action only when the round is exiting, and ordinal 9
     * shows the list without speaking.
     */
    private void dispatchResultType(final ProcessResult rst, final SRData srData) {
        L.d(TAG, "asrTools() result: " + rst.getResult());
        switch (rst.getResult().ordinal()) {
            case 1: {
                final String tts = rst.getTTS();
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return tts;
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.SELF;
                    }

                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            // 继续开启语音识别
                            startASR();
                        }
                        return 0;
                    }
                });
            }
            break;
            case 2: {
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return rst.getTTS();
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return rst.getTTSLevel();
                    }

                    @Override
                    public Object getCustomObject() {
                        return rst.getCustomObject();
                    }

                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            // 退出时执行结束动作
                            if (rst.isExit() || finished) {
                                rst.doAction();
                            }
                        }
                        return 0;
                    }
                });
            }
            break;
            case 4: {
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return rst.getTTS();
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return rst.getTTSLevel();
                    }

                    @Override
                    public Object getCustomObject() {
                        return rst.getCustomObject();
                    }

                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                if (view != null) {
                                    view.actionComplete(true);
                                } else {
                                    destroy(false);
                                }
                            });
                        }
                        return 0;
                    }
                });
            }
            break;
            case 9: {
                // Set before the view is checked, so selection mode starts even without a view.
                multiSelect = true; // 进入多选标识
                if (view != null) {
                    List items = (List) rst.getObject();
                    view.supportAction(srData.getRawText(), rst.getTTS(), rst.getCustomItem(), items, rst.getRefreshPage(), rst.getSelectedIndexFromDialog());
                }
            }
            break;
            case 12: {
                ttsPresenter.addEntry(new TTSPlayEntry() {
                    @Override
                    public String ttsContentHead() {
                        return rst.getTTS();
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return rst.getTTSLevel();
                    }

                    @Override
                    public Object getCustomObject() {
                        return rst.getCustomObject();
                    }

                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                        if (state != TTSPresenter.TTSPlayStatus.Start) {
                            CBThreadPoolExecutor.runOnMainThread(rst::doAction);
                        }
                        return 0;
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * Closes the dialog and completes the view without speaking; lastOrderExit stops any further
     * results in continuous mode.
     */
    private void handleFakeExit() {
        lastOrderExit = true;
        L.d(TAG, "handleFakeExit");
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.dismissMyDialog();
            }
            if (view != null) {
                view.actionComplete(true);
            }
        });
    }

    /**
     * Speaks the result, then runs its action with a finish listener attached. When the action
     * finishes, a follow-up result with text is spoken through handleExit as plain text; otherwise
     * the view is simply completed.
     */
    private void handleExitWithListener(final ProcessResult rst) {
        lastOrderExit = true;
        TTSPlayEntry entry = new TTSPlayEntry() {
            @Override
            public String ttsContentHead() {
                return rst.getTTS();
            }

            @Override
            public boolean replaceTTSPinyinMistake() {
                return true;
            }

            @Override
            public boolean replaceTTSNumber() {
                return true;
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return rst.getTTSLevel();
            }

            @Override
            public Object getCustomObject() {
                return rst.getCustomObject();
            }

            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                if (state != TTSPresenter.TTSPlayStatus.Start) {
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        boolean isSwitchMulSelect = VoiceStateProxy.get().isWaitToLayer();
                        // Attached before doAction, so it is in place even when the action
                        // finishes synchronously.
                        rst.setFinishListener(rst1 -> {
                            if (!TextUtils.isEmpty(rst1.getTTS())) {
                                handleExit(rst1, true);
                            } else {
                                if (VoicePresenter.this.view != null) {
                                    VoicePresenter.this.view.actionComplete(true);
                                }
                            }
                        });
                        L.d(TAG, "isWaitToLayer = " + isSwitchMulSelect + ",isConnecting = " + carPxc.isConnecting());
                        if (carPxc.isConnecting() && isSwitchMulSelect) {
                            runWhenEcConnecting(() -> {
                                rst.doAction();
                            });
                        } else {
                            rst.doAction();
                        }
                    });
                }
                return 0;
            }
        };
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.onlyReadAction(entry.ttsContentHead());
            }
        });
        ttsPresenter.addEntry(entry);
    }

    /**
     * isEndWav keeps a selection open: it is true when multi-select is active, the text is not
     * plain, and either speechFrom is 1 or the result is not an exit. For example, with
     * multiSelect on, plain text off, speechFrom 0 and isExit false, the end sound plays and
     * listening restarts; with isExit true the round ends instead.
     */
    private void handleExit(final ProcessResult rst, final boolean isPlainText) {
        String ttsContentHead = rst.getTTS();
        final boolean isEndWav = multiSelect && !isPlainText && (speechFrom == 1 || !rst.isExit());
        lastOrderExit = !isEndWav;
        TTSPlayEntry entry = new TTSPlayEntry() {
            @Override
            public String ttsContentHead() {
                if (isPlainText) {
                    return ttsContentHead;
                } else {
                    // On the phone route a staying-in-selection response speaks nothing and only
                    // plays the end sound.
                    return isEndWav && isVoiceFromPhoneRoute() ? "" : ttsContentHead;
                }
            }

            @Override
            public boolean playEndWav() {
                return isEndWav;
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return rst.getTTSLevel();
            }

            @Override
            public Object getCustomObject() {
                return rst.getCustomObject();
            }

            @Override
            public boolean replaceTTSPinyinMistake() {
                return true;
            }

            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                // This callback has no once-guard, so each non-Start status repeats the steps
                // below unless the round has already been destroyed.
                if (asrStatue == ASRStatue.Destroy) {
                    return 0;
                }
                if (context == null) {
                    return 0;
                }
                if (state != TTSPresenter.TTSPlayStatus.Start) {
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        L.d(TAG, "isMultiSelect = " + multiSelect);
                        if (multiSelect && view != null) {
                            view.hiddenSpeechImage();
                            view.dismissMyDialog();
                        }
                    });
                    {
                        CBThreadPoolExecutor.runOnMainThread(() -> {
                            if (isEndWav) {
                                multiSelect = false;
                                startASR();
                            } else {
                                if (view != null) {
                                    // Continuous mode is tried first; the view is told to exit
                                    // only when that fails.
                                    boolean beginSpeechMode = !startContinuousMode();
                                    view.actionComplete(beginSpeechMode);
                                    // When the result carries a bundle and a system virtual
                                    // display is usable, the bundle's "text" goes to the system,
                                    // the task moves back, true mirror is turned on and announced,
                                    // and the car link is switched to front. Any failure is logged
                                    // and swallowed.
                                    if (beginSpeechMode && rst.getBundle() != null) {
                                        if (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) {
                                            try {
                                                MediaProjectService.getInstance().sendAsrTextToSystem(rst.getBundle().getString("text"));
                                                ActivityBridge.getImpl().moveTaskToBack("jovi text", true);
                                                MediaProjectService.getInstance().setTrueMirror(true);
                                                onProjectionTypeChanged(ProjectionType.TRUE_MIRROR);
                                                carPxc.switchEc2Front("jovi");
                                            } catch (Throwable throwable) {
                                                L.e(TAG, throwable);
                                            }
                                        }
                                    }

                                } else {
                                    L.e(TAG, "handleExit:iVoiceView is null!");
                                    // Without a view, the round is destroyed only if continuous
                                    // mode cannot start.
                                    if (!startContinuousMode()) {
                                        destroy(false);
                                    }
                                }
                            }
                        });
                    }
                }
                return 0;
            }

        };
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.onlyReadAction(entry.ttsContentHead());
            }
        });
        ttsPresenter.addEntry(entry);
    }

    /**
     * Without text, the view is completed and the dialog shown at once. With text, this happens
     * only after an End status, not after an interruption or removal. A null object runs the
     * result's action instead of showing a dialog.
     */
    private void handleDialog(final ProcessResult rst) {
        final String ttsContentHead = rst.getTTS();
        if (ttsContentHead == null || ttsContentHead.length() == 0) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (view != null) {
                    view.actionComplete(true);
                } else {
                    L.e(TAG, "handleDialog:iVoiceView is null!");
                    destroy(false);
                }
                Dialog dialog = (Dialog) rst.getObject();
                if (dialog != null) {
                    dialog.show();
                }
            });
        } else {
            TTSPlayEntry entry = new TTSPlayEntry() {
                @Override
                public String ttsContentHead() {
                    return ttsContentHead;
                }

                @Override
                public TTS_SPEAK_LEVEL playLevel() {
                    return rst.getTTSLevel();
                }

                @Override
                public Object getCustomObject() {
                    return rst.getCustomObject();
                }

                @Override
                public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                    if (state == TTSPresenter.TTSPlayStatus.End) {
                        CBThreadPoolExecutor.runOnMainThread(() -> {
                            if (view != null) {
                                view.actionComplete(true);
                            } else {
                                L.e(TAG, "handleDialog2:iVoiceView is null!");
                                destroy(false);
                            }
                            Dialog dialog = (Dialog) rst.getObject();
                            if (dialog != null) {
                                dialog.show();
                            } else {
                                rst.doAction();
                            }
                        });
                    }
                    return 0;
                }
            };
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (view != null) {
                    view.onlyReadAction(entry.ttsContentHead());
                }
            });
            ttsPresenter.addEntry(entry);
        }
    }

    /**
     * A null layer or context returns without completing the view, so the round stays open.
     * Otherwise the layer replaces or is added on top after the speech ends, or at once when there
     * is no text.
     */
    private void handleLayer(final ProcessResult rst) {
        final Layer layer = (Layer) rst.getObject();
        if (layer == null || context == null) {
            return;
        }
        final String ttsContentHead = rst.getTTS();
        if (ttsContentHead == null || ttsContentHead.length() == 0) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (view != null) {
                    view.actionComplete(true);
                } else {
                    L.e(TAG, "handleLayer:iVoiceView is null!");
                    destroy(false);
                }
                // 如果是替换页面
                if (rst.isReplaceLayer()) {
                    LayerManager.get().replace(layer, rst.getBundle());
                } else {
                    LayerManager.get().add(layer, rst.getBundle());
                }
            });
        } else {
            TTSPlayEntry entry = new TTSPlayEntry() {
                @Override
                public String ttsContentHead() {
                    return ttsContentHead;
                }

                @Override
                public TTS_SPEAK_LEVEL playLevel() {
                    return rst.getTTSLevel();
                }

                @Override
                public Object getCustomObject() {
                    return rst.getCustomObject();
                }

                @Override
                public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                    if (state == TTSPresenter.TTSPlayStatus.End) {
                        CBThreadPoolExecutor.runOnMainThread(() -> {
                            if (view != null) {
                                view.actionComplete(true);
                            } else {
                                L.e(TAG, "handleLayer2:iVoiceView is null!");
                                destroy(false);
                            }
                            // 如果是替换页面
                            if (rst.isReplaceLayer()) {
                                LayerManager.get().replace(layer, rst.getBundle());
                            } else {
                                LayerManager.get().add(layer, rst.getBundle());
                            }
                        });
                    }
                    return 0;
                }
            };
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (view != null) {
                    view.onlyReadAction(entry.ttsContentHead());
                }
            });
            ttsPresenter.addEntry(entry);
        }

    }

    /**
     * Refreshes the open list on the main thread, after any pending front switch.
     */
    private void multiRefresh(ProcessResult rst) {
        if (context != null) {
            PXCForCar pxc = PXCService.getInstance(context).getPXCForCar();
            L.d(TAG, "isSwitchMulSelect = " + VoiceStateProxy.get().isWaitToLayer()
                    + ",isConnecting = " + pxc.isConnecting()
                    + ",isECConnected = " + MediaProjectService.getInstance().isProjectionConnected()
                    + ",isDAProduct = " + MediaProjectService.getInstance().isDAProduct());
            runWhenEcConnecting(() -> postRefreshMultiDialog(rst));
        } else {
            L.e(TAG, "multiRefresh exception for null");
        }

    }

    /**
     * Shows and speaks the text, leaving selection mode when the result asks for it, and then
     * keeps the round going. End or Removed runs the action and reopens listening; Interrupted
     * only reopens listening unless the round is destroyed or finished.
     */
    private void handleSpeakAndRestart(final ProcessResult rst) {
        final String ttsContentHead = rst.getTTS();
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.onlyReadAction(ttsContentHead);
            }
            // actionComplete(false) closes the list view without ending the voice round.
            if (rst.isCloseSpeechMulti() && multiSelect) {
                multiSelect = false;
                if (view != null) {
                    view.actionComplete(false);
                }
            }
        });

        ttsPresenter.addEntry(new TTSPlayEntry() {
            @Override
            public String ttsContentHead() {
                return ttsContentHead;
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return rst.getTTSLevel();
            }

            @Override
            public Object getCustomObject() {
                return rst.getCustomObject();
            }

            @Override
            public boolean playEndWav() {
                // The end sound plays only when there is text.
                return !TextUtils.isEmpty(ttsContentHead);
            }

            @Override
            public boolean replaceTTSNumber() {
                return true;
            }

            @Override
            public boolean replaceTTSPinyinMistake() {
                return true;
            }

            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                if (state == TTSPresenter.TTSPlayStatus.End || state == TTSPresenter.TTSPlayStatus.Removed) {
                    // TTS播放结束，继续开启语音识别
                    boolean isSwitchMulSelect = VoiceStateProxy.get().isWaitToLayer();
                    // Deferred only when the car link is up, projection is not connected and a
                    // layer switch is pending.
                    if (carPxc.isConnecting() && !checkProjectionConnected(VoicePresenter.this) && isSwitchMulSelect) {
                        runWhenEcConnecting(() -> {
                            rst.doAction();
                        });
                    } else {
                        rst.doAction();
                    }
                    startASR();
                } else if (state == TTSPresenter.TTSPlayStatus.Interrupted) {
                    if (asrStatue == ASRStatue.Destroy) {
                        return 0;
                    }
                    if (!finished) {
                        startASR();
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Reads projection state only; the presenter argument is not consulted.
     */
    static boolean checkProjectionConnected(VoicePresenter voicePresenter) {
        return MediaProjectService.getInstance().isProjectionConnected();
    }

    /**
     * Adds or replaces the fragment after the speech End, or at once when there is no text. A null
     * fragment or context returns without completing the view.
     */
    private void handleFragmentResult(final ProcessResult rst) {
        final BaseFragment fragment = (BaseFragment) rst.getObject();
        if (fragment == null || context == null) {
            return;
        }
        final String ttsContentHead = rst.getTTS();
        if (ttsContentHead == null || ttsContentHead.length() == 0) {
            CBThreadPoolExecutor.runOnMainThread(() -> handleFragment(rst, fragment));
        } else {
            TTSPlayEntry entry = new TTSPlayEntry() {

                private void finishFragment(ProcessResult rst2, BaseFragment fragment2) {
                    if (view != null) {
                        view.actionComplete(true);
                    } else {
                        L.e(TAG, "handleFragment2:iVoiceView is null!");
                        destroy(false);
                    }

                    // The bundle is passed only on the spoken path; the immediate path through
                    // handleFragment ignores it.
                    if (rst2.getBundle() != null) {
                        if (rst2.isReplaceFragment()) {
                            ActivityBridge.getImpl().replaceFragment(fragment2, rst2.getBundle());
                        } else {
                            ActivityBridge.getImpl().addFragment(fragment2, rst2.getBundle());
                        }
                    } else {
                        if (rst2.isReplaceFragment()) {
                            ActivityBridge.getImpl().replaceFragment(fragment2);
                        } else {
                            ActivityBridge.getImpl().addFragment(fragment2);
                        }
                    }
                }

                @Override
                public String ttsContentHead() {
                    return ttsContentHead;
                }

                @Override
                public TTS_SPEAK_LEVEL playLevel() {
                    return rst.getTTSLevel();
                }

                @Override
                public Object getCustomObject() {
                    return rst.getCustomObject();
                }

                @Override
                public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                    if (state == TTSPresenter.TTSPlayStatus.End) {
                        CBThreadPoolExecutor.runOnMainThread(() -> {
                            finishFragment(rst, fragment);
                        });
                    }
                    return 0;
                }
            };
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (view != null) {
                    view.onlyReadAction(entry.ttsContentHead());
                }
            });
            ttsPresenter.addEntry(entry);
        }

    }

    private void handleFragment(ProcessResult rst, BaseFragment fragment) {
        if (view != null) {
            view.actionComplete(true);
        } else {
            L.e(TAG, "handleFragment:iVoiceView is null!");
            destroy(false);
        }
        if (rst.isReplaceFragment()) {
            ActivityBridge.getImpl().replaceFragment(fragment);
        } else {
            ActivityBridge.getImpl().addFragment(fragment);
        }
    }

    /**
     * Runs before every result handler. When the result wants the link in front and the link is
     * connecting, it posts a close-layer event on EventBus and dismisses all dialogs. The
     * layer-wait flag that runWhenEcConnecting reads is set only when the product check for Ni
     * also fails.
     */
    private void handleResult2(ProcessResult rst) {
        if (context == null || rst == null) {
            L.e(TAG, "handleResult context == null " + (context == null));
            return;
        }
        L.d(TAG, "handleResult() -->>>> rst.isExit: " + rst.isExit());

        PXCForCar pxc = PXCService.getInstance(context).getPXCForCar();
        boolean isTrueMirror = MediaProjectService.getInstance().isTrueMirror();
        L.d(TAG, "switchECFront = " + rst.switchECFront() + ",isConnecting = " + pxc.isConnecting()
                + ",isECConnected = " + MediaProjectService.getInstance().isProjectionConnected() + ",trueMirror = " + isTrueMirror);
        if (rst.switchECFront() && pxc.isConnecting()) {
            EventBus.getDefault().post("CLOSE_WECHAT_SEND_LAYER");
            DialogFactory.dismissAll();
        }
        boolean needSwitch = rst.switchECFront() && pxc.isConnecting() && !pxc.isNiProduct();
        if (needSwitch) {
            L.e(TAG, "handleResult need to switch front");
            VoiceStateProxy.get().setWaitToAddLayer(true);
        } else {
            L.d(TAG, "isConnecting = " + pxc.isConnecting());
            VoiceStateProxy.get().setWaitToAddLayer(false);
        }

    }

    private void postRefreshMultiDialog(final ProcessResult rst) {
        CBThreadPoolExecutor.runOnMainThread(() -> refreshMultiDialog(rst));
    }

    /**
     * With a pending layer switch, it leaves true mirror, stops any overlay, selects voice page 1
     * when the link is up without projection, switches the link to front, and then waits for the
     * connection. Otherwise the runnable is just posted to the main thread. With a null context
     * the runnable is dropped.
     */
    private void runWhenEcConnecting(Runnable runnable) {
        if (context != null) {
            PXCForCar pxc = PXCService.getInstance(context).getPXCForCar();
            boolean isTrueMirror = MediaProjectService.getInstance().isTrueMirror();
            if (VoiceStateProxy.get().isWaitToLayer()) {
                if (isTrueMirror) {
                    MediaProjectService.getInstance().setTrueMirror(false);
                }
                if (MediaProjectService.getInstance().getControlType() > 0) {
                    FennoRaRVHelper.getInstance().stopOverLay(Integer.MAX_VALUE);
                }
                if (pxc.isConnecting() && !MediaProjectService.getInstance().isProjectionConnected()) {
                    MirrorBasePresentation.setVoiceSelectPage(1);
                }
                pxc.switchEc2Front(" runWhenEcConnecting: isSwitchMulSelect ");
                CBThreadPoolExecutor.runOnMainThread(() -> runOnEasyConnected(pxc, runnable));
            } else {//不需要切换前台, 直接执行runnable即可
                CBThreadPoolExecutor.runOnMainThread(runnable);
            }
        } else {
            L.e(TAG, "runWhenEcConnecting context exception for null");
        }
    }

    /**
     * Holds the runnable until the connection is established when the link is up but projection is
     * not yet connected; otherwise it runs it on the main thread.
     */
    private void runOnEasyConnected(PXCForCar pxc, Runnable runnable) {
        if (pxc.isConnecting() && !MediaProjectService.getInstance().isProjectionConnected()) {
            L.e(TAG, "runWhenEcConnecting need to switch front");
            EasyConnectListenerForVoice.getInstance().addOnEasyConnectedDelay(runnable);
        } else {
            CBThreadPoolExecutor.runOnMainThread(runnable);
        }
    }

    /**
     * Skipped when the top activity is already destroyed.
     */
    private void onProjectionTypeChanged(ProjectionType type) {
        if (ActivityStackManager.getInstance().getTopActivity().isDestroyed()) {
            return;
        }
        ActivityBridge.getImpl().onProjectionTypeChanged(type);
    }

    /**
     * 及时清理讯飞语义理解
     */
    public void clearSceneSession() {
        EngineManager.getASR().clearSceneSession();
    }

    /**
     * Page voice type 2 marks the phone route; with no view it is false.
     */
    public boolean isVoiceFromPhoneRoute() {
        return view != null && view.getPageVoiceType() == 2;
    }

    @Override
    public boolean isAlive() {
        return asrStatue != ASRStatue.Destroy;
    }

    public void addProcessor(VoiceSlaver processor) {
        if (session != null) {
            session.addProcessor(processor);
        }
    }

    /**
     * Only reports a match while a selection is active.
     */
    public boolean isMultiSelectSlaver(VoiceSlaver slaver) {
        if (multiSelect && session != null) {
            return session.isMultiSelectSlaver(slaver);
        } else {
            return false;
        }
    }

    public void removeProcessor(VoiceSlaver slaver) {
        if (session != null) {
            session.removeProcessor(slaver);
        }
    }

    /**
     * 开始语音识别交互
     */
    @Override
    public void startASR() {
        // Always hops to the main thread, so the state check and the engine start run there
        // whichever thread calls it.
        CBThreadPoolExecutor.runOnMainThread(this::startListening);
    }

    /**
     * Under the lock, it skips when destroyed, and also skips when already listening or processing
     * unless continuous mode is on. It moves to Listening, starts the engine, and when the car has
     * no mic starts the phone recorder with the reference count at 1. Resume tasks run once after
     * the lock is released.
     */
    private void startListening() {
        lock.lock();
        try {
            if (asrStatue == ASRStatue.Destroy) {
                L.e(TAG, "skip startASR by :" + asrStatue);
                return;
            }
            if ((asrStatue == ASRStatue.Processing || asrStatue == ASRStatue.Listening) && !enableAsrAllTime()) {
                L.e(TAG, "skip startASR by :" + asrStatue);
                return;
            }
            // From Processing in continuous mode this move is rejected and the state stays
            // Processing, but the engine is still started below.
            changeAsrStatue(ASRStatue.Listening);
            if (!autoTesting) {
                EngineManager.getASR().setASRListenerAndStartASR(multiSelect, this);
            }
            L.d(TAG, "---------startASR--------" + System.currentTimeMillis() + " " + asrStatue + ",isAutoTesting " + autoTesting);
            if (!carPxc.isSupportMic()) {
                if (asrEventListener != null) {
                    asrEventListener.onASRStart();
                }
                RecordManager.getManager().startRecorder(context);
                // Set to 1, not incremented, so the next releaseAsr decrements it to 0 and
                // releases.
                referenceCount.set(1);
            }
        } finally {
            lock.unlock();
        }

        // Runs outside the lock so a task may call back into the presenter; the list is a plain
        // ArrayList and is cleared afterwards.
        for (Runnable r : resumeRunnables) {
            if (r != null) {
                r.run();
            }
        }
        resumeRunnables.clear();
    }

    /**
     * Marks the round finished and stores the fake result before anything else, so real results
     * are refused and the next engine result is dropped. It then stops speech, ends recognition
     * and processes the injected result synchronously on the caller's thread.
     */
    public void fakeAsrSuccess(SRData srData) {
        finished = true;
        fakeResult = srData;
        srData.isFakeResult = true;
        L.d(TAG, "fakeAsrSuccess");
        stopSpeak();
        endASR();
        asrSuccess(srData);
    }

    public void setASREventListener(IASREventListener listener) {
        asrEventListener = listener;
    }

    /**
     * ContinuousMode is accepted from any state, so the state is forced after listening starts; it
     * returns false when the engine cannot support continuous mode.
     */
    public boolean startContinuousMode() {
        if (EngineManager.getASR().canStartContinuousMode()) {
            startListening();
            changeAsrStatue(ASRStatue.ContinuousMode);
            return true;
        }
        return false;
    }

    /**
     * Serializes startListening, asrSuccess, resetInit and the engine release in destroy; being
     * reentrant, a thread that already holds it can take it again.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Used by selection-mode entries. Both completion and interruption reopen listening and ask
     * the view to watch for a selection.
     */
    private final ITTSListener ttsListener = new ITTSListener() {
        @Override
        public void onTTSPlayBegin() {
            // do nothing
        }

        @Override
        public void onTTSPlayCompleted() {
            // 继续开启语音识别
            startASR();
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (view != null) {
                    view.monitorSelect(true);
                }
            });
        }

        @Override
        public void onTTSPlayInterrupted() {
            // 继续开启语音识别
            startASR();
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (view != null) {
                    view.monitorSelect(true);
                }
            });
        }

        @Override
        public void onTTSProgressReturn(int progress, int total) {
        }
    };

    /**
     * Keeps selection mode on and reopens listening after an entry that speaks the hint text, or
     * nothing, with an end sound. Start, Interrupted and every other status map to the listener's
     * begin, interrupted and completed calls. It does nothing once the round is finished.
     */
    private void continueMonitorSelect(final String result, final boolean showMulSelectText) {
        L.d(TAG, "continueMonitorSelect mIsFinished " + finished +
                ", text = " + result + ", showMulSelectText = " + showMulSelectText);
        if (finished) {
            return;
        }
        multiSelect = true;
        if (showMulSelectText && view != null) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (view != null) {
                    view.onlyReadAction(result);
                }
            });
        }
        ttsPresenter.addEntry(new TTSPlayEntry() {
            @Override
            public String ttsContentHead() {
                return showMulSelectText ? result : "";
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return TTS_SPEAK_LEVEL.SELF;
            }

            @Override
            public Object getCustomObject() {
                return null;
            }

            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                if (ttsListener != null) {
                    if (state == TTSPresenter.TTSPlayStatus.Start) {
                        ttsListener.onTTSPlayBegin();
                    } else if (state == TTSPresenter.TTSPlayStatus.Interrupted) {
                        ttsListener.onTTSPlayInterrupted();
                    } else {
                        ttsListener.onTTSPlayCompleted();
                    }
                }
                return 0;
            }

            @Override
            public boolean playEndWav() {
                return true;
            }

            @Override
            public boolean replaceTTSPinyinMistake() {
                return true;
            }

            @Override
            public boolean replaceTTSNumber() {
                return true;
            }
        });
        if (view != null) {
            // Called on the current thread right after queuing, not posted to the main thread.
            view.resetMultiDialog();
        }
    }

    /**
     * Sets rather than increments, so the next releaseAsr leaves 1 and keeps the mic and focus.
     */
    public void addReference() {
        referenceCount.set(2);
    }

    /**
     * On the first-page branch the view's page state chooses the hint: -1 first page, 1 last page,
     * 3 only one page, and 0 just resumes with the text shown. Any other value neither speaks nor
     * reopens listening. With no view the state counts as 0.
     */
    private void refreshMultiDialog(final ProcessResult rst) {
        int pageState;
        if (firstMultiPage) {
            pageState = (view == null ? 0
                    : view
                    .refreshMultiDialog(rst.getRefreshPage(), 0)); // 刷新多选页面-多选框
            if (pageState == -1) {
                speakMultiHint(context.getString(R.string.speech_multi_page_first));
            } else if (pageState == 1) {
                speakMultiHint(context.getString(R.string.speech_multi_page_last));
            } else if (pageState == 3) {
                speakMultiHint(context.getString(R.string.speech_multi_page_only_one));
            } else if (pageState == 0) {
                continueMonitorSelect("", true);
            }
        } else {
            if (view != null) {
                view.refreshMultiDialog(rst.getRefreshPage(), 0);// 刷新多选页面-多选框
            }
            continueMonitorSelect("", false);
        }
    }

    /**
     * Static bridge so other classes in the package can reopen selection; the flag decides whether
     * hint text is spoken.
     */
    static void resumeMonitorSelect(VoicePresenter voicePresenter, boolean isNeedWav) {
        voicePresenter.continueMonitorSelect("", isNeedWav);
    }

    /**
     * Speaks a page hint and reopens selection only after End, passing false so no further text is
     * spoken; an interruption leaves listening closed.
     */
    private void speakMultiHint(final String pageTips) {
        TTSPlayEntry entry = new TTSPlayEntry() {
            @Override
            public String ttsContentHead() {
                return pageTips;
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return TTS_SPEAK_LEVEL.SELF;
            }

            @Override
            public Object getCustomObject() {
                return null;
            }

            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                L.d(TAG, "handleMultiTTS OnPlayStatusChange" + state);
                if (state == TTSPresenter.TTSPlayStatus.End) {
                    resumeMonitorSelect(VoicePresenter.this, false);
                }
                return 0;
            }
        };
        ttsPresenter.addEntry(entry);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.onlyReadAction(pageTips);
            }
        });
    }

    /**
     * Builds the default tip by putting the item count in place of "###", for example "###
     * results" with 3 items becomes "3 results". The template comes from the session or, with no
     * session, from the default text. The result's own text wins when non-empty; after it ends or
     * is interrupted, listening reopens.
     */
    private void showMultiSelect(ProcessResult rst, final SRData srData) {
        // 添加多选界面到最上层, 添加默认事件
        List items = (List) rst.getObject();
        String defaultMessageTips;
        if (session != null) {
            int multiSelectSize = items != null ? items.size() : 0;
            String mulSelectHelpTips = session.getMulSelectHelpTips();
            String replace = mulSelectHelpTips.replace("###", multiSelectSize + "");
            defaultMessageTips = replace;
        } else {
            String defaultReplyTTs = context.getResources().getString(R.string.speech_multi_result_for_voice);
            String replace = defaultReplyTTs.replace("###", (items != null ? items.size() : 0) + "");
            defaultMessageTips = replace;
        }
        String finalDefaultMessageTips = defaultMessageTips;
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.supportAction(srData.getRawText(), TextUtils.isEmpty(rst.getTTS()) ? finalDefaultMessageTips : rst.getTTS(),
                        rst.getCustomItem(), items, rst.getRefreshPage(), rst.getSelectedIndexFromDialog());
                view.onlyReadAction(!TextUtils.isEmpty(rst.getTTS()) ? rst.getTTS() : finalDefaultMessageTips);
            }
        });
        multiSelect = true;
        TTSPlayEntry entry = new TTSPlayEntry() {

            @Override
            public String ttsContentHead() {
                return !TextUtils.isEmpty(rst.getTTS()) ? rst.getTTS() : finalDefaultMessageTips;
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return rst.getTTSLevel();
            }

            @Override
            public Object getCustomObject() {
                return rst.getCustomObject();
            }

            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                L.i(TAG, "--------" + state + "---" + toString());
                if (state == TTSPresenter.TTSPlayStatus.End) {
                    ttsListener.onTTSPlayCompleted();
                } else if (state == TTSPresenter.TTSPlayStatus.Interrupted) {
                    ttsListener.onTTSPlayInterrupted();
                }
                return 0;
            }

            @Override
            public boolean playEndWav() {
                return true;
            }
        };
        ttsPresenter.addEntry(entry);
    }

    /**
     * Reuses one session across rounds. Init listeners run before startNewSession, so processors
     * they add are in place when the new round starts.
     */
    private void prepareSession(SpeechSource from) {
        if (session == null) {
            session = new VoiceSession(context);
        }
        for (IOnInitCompleteEvent listener : initListeners) {
            listener.onInitComplete(VoicePresenter.this, from);
        }
        session.startNewSession();
    }

    /**
     * 打断当前播报并播放提示后继续监听
     *
     * @param tts
     */
    public void breakAndContinueListening(final String tts) {
        // Works only while the state is SpeakingTTS and alive. The current speech is stopped with
        // its callback cancelled, so its end handler does not fire, and the remaining SELF entries
        // are removed; then the given text is spoken and listening reopens.
        if (isSpeaking() && isAlive()) {
            L.d(TAG, "breakAndContinueListening");
            lastOrderExit = false;
            stopSpeakAndCancelEntryCallback();

            ttsPresenter.removeAllEntry(TTS_SPEAK_LEVEL.SELF);
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (view != null) {
                    view.onlyReadAction(tts);
                }
            });
            ttsPresenter.addEntry(new TTSPlayEntry() {
                @Override
                public TTS_SPEAK_LEVEL playLevel() {
                    return TTS_SPEAK_LEVEL.SELF;
                }

                @Override
                public String ttsContentHead() {
                    return tts;
                }

                @Override
                public boolean playEndWav() {
                    return true;
                }

                @Override
                public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus state) {
                    if (state != TTSPresenter.TTSPlayStatus.Start) {
                        startASR();
                    }
                    return 0;
                }
            });
        }
    }


    public void stopSpeakAndCancelEntryCallback() {
        ttsPresenter.stopSpeakAndCancelEntryCallback();
    }

    /**
     * Same as the other overload with a random welcome line.
     */
    public void breakAndContinueListening() {
        String welcome = RandomStringUtils.getRandomWelcome(context);
        breakAndContinueListening(welcome);
    }

    /**
     * Continuous listening needs a network, a car mic when the car link is up, a connecting link
     * with either echo cancellation option, the stored engine value 2001 or 2002, and the
     * consecutive-talk setting, which defaults to true. For example, the engine value defaults to
     * -1, which gives false.
     */
    public boolean enableAsrAllTime() {
        Application application = MainApplication.getInstance();
        // 未联网，不支持连续语音
        if (!NetUtils.isOpenNetWork(application)) {
            return false;
        }
        // 车机不支持麦克风,不开启连续语音
        if (carPxc.isConnecting() && !carPxc.isSupportMic()) {
            return false;
        }
        boolean consecutiveTalk = SpUtil.getBoolean(application, "key_consecutive_talk", true);
        int speechEngine = SpUtil.getInt(application, "KEY_SPEECH_ENGINE", -1);
        boolean isSupport = carPxc.isConnecting() && (carPxc.isSupportEchoCancellation() || carPxc.isSupportEchoCancellationViaPhone()) && (speechEngine == 2002 || speechEngine == 2001) && consecutiveTalk;
        return isSupport;
    }

    /**
     * Null before any session exists.
     */
    public List<String> getTips() {
        if (session != null) {
            return session.getTips();
        }
        return null;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * Reflects the presenter state, not the TTS player, so it is false while speech plays in any
     * other state.
     */
    public boolean isSpeaking() {
        return asrStatue == ASRStatue.SpeakingTTS;
    }

    /**
     * Goes through the same transition rules as every other state change.
     */
    public void changeASRStateForTxz(ASRStatue newStatue) {
        changeAsrStatue(newStatue);
    }

    public boolean isCarMicOpen() {
        return carMicStatus == 4160;
    }

    public int getReferenceCount() {
        return referenceCount.get();
    }

    /**
     * Stores the status; only with isRelease set does it act. 4161 ends a live round through the
     * proxy, and 4160 restarts car mic recording when the car supports a mic and wake-up is on.
     */
    public void setCarMicStatus(int status, boolean isRelease) {
        this.carMicStatus = status;
        if (isRelease) {
            if (status == 4161) {
                if (isAlive()) {
                    VoiceStateProxy.get().destroyVoice();
                } else {
                    L.d(TAG, "setCarMicStatus but speech is not alive");
                }
            } else if (status == 4160) {
                boolean isSupport = carPxc.isSupportMic();
                boolean isVoice = EngineManager.getSettings().isSpeechWakeup();
                L.d(TAG, "support mic = " + isSupport + ", speechWakeup = " + isVoice);
                if (isSupport && isVoice) {
                    carPxc.startCarMICRecord(true);
                }
            }
        }

    }

    /**
     * Duplicate runnables are ignored; each one runs once at the next destroy and is then removed.
     */
    public void addOnDestroy(Runnable destroy) {
        if (!onDestroyRunnables.contains(destroy)) {
            onDestroyRunnables.add(destroy);
        }
    }

    public SpeechSource getSpeechSource() {
        return speechSource;
    }

    public int getSpeechFrom() {
        return speechFrom;
    }

    /**
     * Runs once at the next startListening; destroy clears pending ones.
     */
    public void addOnResume(Runnable runnable) {
        if (!resumeRunnables.contains(runnable)) {
            resumeRunnables.add(runnable);
        }
    }

    /**
     * Each runnable is guarded, so one exception is logged and the rest still run. The list is
     * cleared afterwards; with a copy-on-write list, tasks added during the loop are not seen by
     * it and are cleared without running.
     */
    private void notifyRunnable(List<Runnable> runnableList) {
        for (Runnable runnable : runnableList) {
            try {
                runnable.run();
            } catch (Throwable t) {
                L.e(TAG, t);
            }
        }
        L.d(TAG, "notifyRunnable runnableList.size = " + runnableList.size());
        runnableList.clear();
    }

    /**
     * Plain list, touched by startListening on the main thread and by destroy on its caller's
     * thread.
     */
    private final List<Runnable> resumeRunnables = new ArrayList<>();

    /**
     * Duplicates are ignored; tasks run once at the start of the next destroy.
     */
    public void addClearTask(Runnable task) {
        if (!clearTasks.contains(task)) {
            clearTasks.add(task);
        }
    }

    public void removeOnDestroyRunnable(Runnable runnable) {
        if (runnable != null) {
            onDestroyRunnables.remove(runnable);
        }
    }

    /**
     * For a non-GLOBAL source with a session, switchContext may return a source-specific welcome.
     * Only the listed sources pass it on to be spoken and shown; others queue an empty entry that
     * still reopens listening. Otherwise a random welcome is used. Either text is spoken only when
     * the engine check in playWelcome passes.
     */
    private void initWelcome(Context context, SpeechSource from) {
        this.speechSource = from;
        String tempWelcome = null;
        if (from != SpeechSource.GLOBAL && session != null) {
            tempWelcome = session.switchContext(from);
        }
        if (!TextUtils.isEmpty(tempWelcome)) {
            boolean listenDirectly = speechSource == SpeechSource.SIMPLE_NAVI ||
                    speechSource == SpeechSource.ROUTE ||
                    speechSource == SpeechSource.WEIXIN ||
                    speechSource == SpeechSource.WEIXIN_REPLY ||
                    speechSource == SpeechSource.HOME_ADDRESS ||
                    speechSource == SpeechSource.COMPANY_ADDRESS ||
                    speechSource == SpeechSource.SEARCH_MUSIC ||
                    speechSource == SpeechSource.SEARCH_XMLY;
            playWelcome(tempWelcome, listenDirectly);
        } else {
            String welcome = RandomStringUtils.getRandomWelcome(context);
            playWelcome(welcome, true);
        }
    }

    public void setAutoTesting(boolean autoTesting) {
        this.autoTesting = autoTesting;
    }

    /**
     * Starts listening first so the listener is set before the leftover wake-up buffer, with its
     * mvw and offset values, is handed to the engine.
     */
    public void startASR(byte[] remainMVWBuffer, int mvw, int offset) {
        startListening();
        EngineManager.getASR().setMVWBuffer(remainMVWBuffer, mvw, offset);
    }
}
