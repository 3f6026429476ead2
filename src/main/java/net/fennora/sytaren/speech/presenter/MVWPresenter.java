/*
 * Receives wake-word detections and keeps the engine's wake-word lists current, through one shared
 * presenter. handleMessage posts each detection onto a private HandlerThread, where
 * handleMVMMessage runs a series of gating checks and then does one of two things: for a global
 * wake word it wakes the voice assistant, possibly as a one-shot with buffered microphone audio;
 * for any other word it offers the command to the registered listeners. Page, car-page and
 * custom-word updates are debounced as Handler messages 0 to 3 on the same thread, and
 * MVWWordHandler re-queues them until init() has succeeded. The shared pauseTypes set decides
 * behaviour: any entry blocks global wake-up, and a MIC entry also blocks listener dispatch.
 * Engine calls run only while initialized is true; otherwise they are logged and dropped.
 */
package net.fennora.sytaren.speech.presenter;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.SpeechBaseLayer;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_MICRECORD_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_TIPS_RESULT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IBaseController;
import net.fennora.sytaren.speech.inter.IGlobalMvw;
import net.fennora.sytaren.speech.inter.IMVWPresenter;
import net.fennora.sytaren.speech.mirror.SpeechLayer;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.mvw.MvwThresholdWord;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MVWPresenter implements IGlobalMvw, CustomMadeManager.OnCustomMadeListener {
    /**
     * Global wake words matched in handleMVMMessage. The list starts with two defaults, and init()
     * and setGlobalWord() replace its contents. Because it is static, every caller of
     * getGlobalMvwWords sees the same list.
     */
    private static final List<String> mvwWords = new ArrayList<>();
    /**
     * Listeners are offered commands in registration order. addMVMCommandListener keeps out
     * duplicates.
     */
    private final List<MVWListener> listeners = Collections.synchronizedList(new ArrayList<MVWListener>());
    /**
     * Active pause reasons, which pauseGlobalMVW keeps free of duplicates. Its size is reported as
     * the global status, and an empty list means global wake-up is allowed.
     */
    private final List<IMVWPresenter.PauseType> pauseTypes = Collections.synchronizedList(new ArrayList<IMVWPresenter.PauseType>());
    /**
     * Set only from the engine's result in init() and cleared by release(). It gates every engine
     * call in this class and in MVWWordHandler.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private OnMvwSuccessListener mvwSuccessListener;
    private HandlerThread handlerThread;
    private Handler handler;
    private static MVWPresenter instance;

    /**
     * This list is never cleared, so the two seeded words still trigger global wake-up after
     * init() or setGlobalWord() replace mvwWords.
     */
    private static final List<String> defaultWakeWords = new ArrayList<>();
    static {
        mvwWords.add("你好小亿");
        mvwWords.add("小亿你好");
        defaultWakeWords.add("你好小亿");
        defaultWakeWords.add("小亿你好");
    }

    /**
     * If a voice session is alive, it interrupts the session and keeps listening, but only when
     * the car or the phone supports echo cancellation; otherwise it only logs, yet still returns
     * true. With no live session it opens the speech dialog on the main thread. It returns false
     * only when one of these calls throws.
     */
    private boolean wakeUp() {
        try {
            VoicePresenter presenter = VoicePresenter.getPresenter();
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            if (presenter.isAlive()) {
                if (pxcForCar.isSupportEchoCancellation() || pxcForCar.isSupportEchoCancellationViaPhone()) {
                    presenter.breakAndContinueListening();
                } else {
                    L.d("MVWPresenter", "skip wake when voice is alive but not support echoCancel");
                }
            } else {
                CBThreadPoolExecutor.runOnMainThread(() -> VoiceBridge.getImpl().showSpeechDialog(-1, 4, null));
            }
            return true;
        } catch (Exception e) {
            L.e("MVWPresenter", "e = " + e);
            return false;
        }
    }

    public interface OnMvwSuccessListener {
        void onMvwSuccess();
    }

    /**
     * Returns the live static list rather than a copy, so callers see later replacements and any
     * change they make affects matching.
     */
    public static List<String> getGlobalMvwWords() {
        return mvwWords;
    }

    /**
     * Builds the single instance on the first call. The synchronized method lets only one thread
     * create it.
     */
    public static synchronized MVWPresenter getInstance() {
        if (instance == null) {
            synchronized (MVWPresenter.class) {
                if (instance == null) {
                    instance = new MVWPresenter();
                }
            }
        }
        return instance;
    }

    /**
     * Registers for custom-made results, which schedule message 3, and starts the "MVW Play"
     * thread. Its looper runs both the posted detections and the MVWWordHandler messages, so all
     * of that work runs one item at a time on that thread.
     */
    protected MVWPresenter() {
        CustomMadeManager.get().registerCustomMadeListener(this);
        if (handlerThread == null) {
            handlerThread = new HandlerThread("MVW Play");
            handlerThread.start();
            handlerThread.setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
        }
        if (handler == null) {
            handler = new MVWWordHandler(handlerThread.getLooper(), this);
        }
    }

    public void onEasyConnect(boolean isConnected) {

    }

    /**
     * Adds the listener once and sends its words to the engine as the current page words. This
     * happens only when the words are non-empty and init has succeeded; words skipped before init
     * are not sent again by this method.
     */
    @Override
    public void addMVMCommandListener(MVWListener mvwListener) {
        if (mvwListener == null) {
            return;
        }
        L.d("MVWPresenter", "addMVMCommandListener " + mvwListener);
        synchronized (listeners) {
            if (!listeners.contains(mvwListener)) {
                listeners.add(mvwListener);
            }
        }
        List<String> mvmComms = mvwListener.getMvwWords();
        if (mvmComms != null && mvmComms.size() != 0) {
            if (!initialized.get()) {
                L.w("MVWPresenter", "setCurrentPageMVWWords() return because isInit false");
            } else {
                EngineManager.getMVW().setCurrentPageMVWWords(SpeechUtils.getThresholdWord(mvmComms));
            }
        }
    }

    /**
     * Counts the distinct active pause reasons; 0 means nothing is paused.
     */
    @Override
    public int getGlobalMVMStatus() {
        return pauseTypes.size();
    }

    /**
     * Runs on the handler thread. It returns early on null JSON, when VR is disabled, when TTS
     * tips should show on a BaseActivity, when the car mic is closed, while reversing, or while
     * paused by a game.
     */
    public void handleMVMMessage(JSONObject json, IProcessInterceptor interceptor) {
        if (json == null) {
            L.e("MVWPresenter", "skip mvw when json null");
            return;
        }
        if(EngineManager.isDisableVR()){
            L.e("MVWPresenter", "skip mvw when isDisableVR");
            return;
        }
        // optString gives an empty string when "nKeyword" is absent, and such a keyword matches no
        // global word.
        String mvmCommand = json.optString("nKeyword");
        json.optLong("nStartBytes");
        // This is the ring-cache position where the wake word ended, used to cut out the audio
        // that follows it. optLong gives 0 when the key is missing.
        long end = json.optLong("nEndBytes");
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        VoicePresenter localInstance = VoicePresenter.getPresenter();
        PXCForCar pxcForCar = PXCService.getInstance(top).getPXCForCar();
        if (top instanceof BaseActivity) {
            boolean tts = SpeechUtils.shouldShowTTSTips(((BaseActivity) top), "handleMVMMessage");
            if (tts) {
                return;
            }
        }
        if(!localInstance.isCarMicOpen()){
            L.d("MVWPresenter", "not handle mvw in car mic state");
            return;
        }
        if(pxcForCar.isCarReversing()){
            L.d("MVWPresenter", "not handle mvw in car Reversing");
            return;
        }
        if (getInstance().isPauseByGame()) {
            L.e("MVWPresenter", "skip mvw when paused by game");
            return;
        }
        // Used only for the log lines.
        long what = System.currentTimeMillis();
        int msg_ = interceptor.getType();
        L.e("MVWPresenter", "MVWHandler msg.what=" + msg_ + " " + mvmCommand + " at " + what + "  GlobalMVW pause cnt " + pauseTypes.size());
        // Only types 4 and 1 act; any other type skips straight to the final timing log. Type 1
        // keywords are first fuzzily mapped.
        if (msg_ == 4 || msg_ == 1) {
            if (msg_ == 1) {
                // map the recognized keyword onto the closest global wake word by pinyin similarity
                PinyinMatchUnit matchUnit = new PinyinMatchUnit(mvmCommand);
                for (String command : mvwWords) {
                    PinyinMatchUnit commandMatchUnit = new PinyinMatchUnit(command);
                    double similarity = commandMatchUnit.SimilarityWith(matchUnit);
                    // The first global word, in list order, whose similarity exceeds 0.9 replaces
                    // the keyword. If none does, the keyword stays unchanged and may still reach
                    // the listeners.
                    if (similarity > 0.9f) {
                        mvmCommand = command;
                        break;
                    }
                }
            }
            // The global path needs an empty pause list. A global word heard during a non-game
            // pause therefore falls through to listener dispatch instead of waking.
            if (pauseTypes.isEmpty() && (mvwWords.contains(mvmCommand) || defaultWakeWords.contains(mvmCommand))) {
                if (!EngineManager.getSettings().isEnableWakeup()) {
                    L.e("MVWPresenter", "skip wakeup when disable wakeup");
                    return;
                }
                // A one-shot is tried only when recognition runs all the time and no voice session
                // is alive.
                if (localInstance.enableAsrAllTime() && !VoicePresenter.getPresenter().isAlive()) {
                    // The lock serializes this read of the ring cache with any other code that
                    // synchronizes on the same lock.
                    synchronized (ECP_C2P_MICRECORD_DATA.mOneShotLock) {
                        long oneShotTime = System.currentTimeMillis();
                        // The offset is the number of bytes recorded after the wake word. For
                        // example, an index of 48000 and an end of 32000 copy 16000 bytes. When
                        // the size is 0 or less, nothing follows the word yet, so the code logs
                        // and falls back to a normal wake-up.
                        long offset = ECP_C2P_MICRECORD_DATA.mRingByteCache.getCurrentIndex() - end;
                        int size = (int) offset;
                        if (size > 0) {
                            // pass the audio recorded after the wake word on as a one-shot request
                            byte[] data = new byte[size];
                            ECP_C2P_MICRECORD_DATA.mRingByteCache.get(data, end, size);
                            // The method returns even when the top activity is not a BaseActivity,
                            // in which case the copied audio is dropped and no wake-up happens.
                            if (top instanceof BaseActivity) {
                                CBThreadPoolExecutor.runOnMainThread(() -> VoiceBridge.getImpl().showSpeechDialog(-1, 32, data));
                                MobclickAgent.onAction(NewMotion.GLOBAL_MVW_COMMAND, "ONESHOT-" + mvmCommand);
                            }
                            L.d("MVWPresenter", "execute oneshot cost:" + (System.currentTimeMillis() - oneShotTime));
                            return;
                        }
                        L.e("MVWPresenter", "size is " + size);
                    }
                }
                // Marks the interceptor as a wake event before waking.
                interceptor.setType(1);
                // The success callback and the statistic fire only when wakeUp did not throw. The
                // method returns either way, so listeners never receive a global word.
                boolean success = wakeUp();
                if (success) {
                    if (mvwSuccessListener != null) {
                        mvwSuccessListener.onMvwSuccess();
                    }
                    MobclickAgent.onAction(NewMotion.GLOBAL_MVW_COMMAND, "全局唤醒词-" + mvmCommand);
                }
                return;
            }
            // When "key_mwv" is false, only MvWDispatcher listeners receive commands. It defaults
            // to true.
            boolean isMvw = SpUtil.getBoolean(MainApplication.getInstance(), "key_mwv", true);
            L.d("MVWPresenter", "mvwSuccess:" + mvmCommand + " type " + msg_ + " " + listeners.size() + "isMvw = " + isMvw);
            // Only a MIC pause blocks dispatch; other pause reasons leave listener commands
            // working.
            if (!isPauseMVWWords()) {
                // Every eligible listener is offered the command, even after another one returns
                // true. Each true result fires the success callback and, when a name exists, a
                // statistic. The size is read on every pass, so listeners added during dispatch
                // are reached too.
                for (int i = 0; i < listeners.size(); i++) {
                    MVWListener listener = listeners.get(i);
                    if ((listener instanceof MvWDispatcher || isMvw)) {
                        boolean result = listener.mvwSuccess(mvmCommand, interceptor);
                        if (result) {
                            if (mvwSuccessListener != null) {
                                mvwSuccessListener.onMvwSuccess();
                            }
                            String stat = listener.getStatFriendlyName();
                            if (stat != null && !stat.isEmpty()) {
                                MobclickAgent.onAction(NewMotion.GLOBAL_MVW_COMMAND, listener.getStatFriendlyName() + "-" + mvmCommand);
                            }
                        }
                    }
                    // the listener may have removed itself while handling the command
                    if (!listeners.contains(listener)) {
                        // If the listener at index 2 removed itself, the next one moves down to
                        // index 2. Stepping back makes the loop's increment visit index 2 again
                        // instead of skipping it.
                        i--;
                    }
                }
            }
            return;
        }
        L.e("MVWPresenter", "handleMessage take" + (System.currentTimeMillis() - what));
    }

    /**
     * Returns at once; the detection is handled later on the handler thread. post returns false if
     * that looper has quit, and the detection is then lost.
     */
    public void handleMessage(JSONObject json, IProcessInterceptor interceptor) {
        boolean r = handler.post(() -> handleMVMMessage(json, interceptor));
        L.d("MVWPresenter", "handleMessage postResult = " + r);
    }

    /**
     * Rebuilds the global words from the stored keywords and car keywords. Engine type 1 is
     * initialized with an empty list. If the engine fails, every gated call stays a logged no-op
     * and the queued handler messages keep retrying.
     */
    public void init() {
        List<String> secondMVWords = MVWWordUtils.getMvwWords(
                SettingsDao.getInstance(MainApplication.getInstance()).getMvwKeywords(),
                SettingsDao.getInstance(MainApplication.getInstance()).getCarMvwKeywords());
        mvwWords.clear();
        mvwWords.addAll(secondMVWords);
        // For example, an engine type of 1 gives useEmpty true, so initMVW receives no threshold
        // words even though mvwWords was just refilled.
        boolean useEmpty = EngineManager.getEngine().engineType() == 1;
        boolean success = EngineManager.getMVW().initMVW(useEmpty ? new ArrayList<>() : SpeechUtils.getThresholdWord(mvwWords));
        initialized.set(success);
        L.d("MVWPresenter", "init() ->>> success: " + initialized.get());
    }

    public boolean isPauseByGame() {
        return pauseTypes.contains(IMVWPresenter.PauseType.PAUSE_TYPE_GAME);
    }

    public boolean isPauseGlobalMMVW() {
        return !pauseTypes.isEmpty();
    }

    public boolean isPauseMVWWords() {
        return pauseTypes.contains(IMVWPresenter.PauseType.PAUSE_TYPE_MIC);
    }

    @Override
    public void onCustomMadeResult() {
        if(!EngineManager.enableEngine() || EngineManager.isDisableVR()){
            L.e("MVWPresenter", "engine not able");
            return;
        }
        L.d("MVWPresenter", "onCustomMadeResult");
        if (handler != null) {
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(3, 2000L);
        }
    }

    @Override
    public void pauseGlobalMVW(IMVWPresenter.PauseType pauseType) {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        if (pxcForCar.isSupportMic() && pauseType != IMVWPresenter.PauseType.PAUSE_TYPE_GAME) {
            if (pauseType == IMVWPresenter.PauseType.PAUSE_TYPE_MIC && (pxcForCar.isSupportEchoCancellation() || pxcForCar.isSupportEchoCancellationViaPhone())) {
                L.i("MVWPresenter", "pauseGlobalMVW by use car mic and isSupportEchoCancellation");
            } else {
                L.i("MVWPresenter", "skip pauseGlobalMVW by use car mic");
                return;
            }
        }
        synchronized (pauseTypes) {
            if (!pauseTypes.contains(pauseType)) {
                pauseTypes.add(pauseType);
            }
        }
        L.i("MVWPresenter", "pauseGlobalMVW--" + pauseType + "------mvm status:" + getInstance().getGlobalMVMStatus());
    }

    /**
     * Drops all pending handler messages and posted detections even when not initialized, then
     * releases the engine only if init had succeeded. It always returns 0, and the thread keeps
     * running.
     */
    public int release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (!initialized.get()) {
            L.w("MVWPresenter", "release() return because isInit false");
            return 0;
        }
        initialized.set(false);
        EngineManager.getMVW().release();
        return 0;
    }

    @Override
    public void removeMVMCommandListener(MVWListener mvwListener) {
        if (mvwListener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(mvwListener);
        }
        List<String> mvmComms = mvwListener.getMvwWords();
        if (!initialized.get()) {
            L.w("MVWPresenter", "removeMVWWords() return because isInit false");
        } else {
            EngineManager.getMVW().removeMVWWords(mvmComms);
        }
    }

    /**
     * Clears the car page words on iFlytek or the car page domain on TXZ; other engines are left
     * untouched.
     */
    public void resetCarPage() {
        if(!EngineManager.enableEngine() || EngineManager.isDisableVR()){
            L.e("MVWPresenter", "engine not able");
            return;
        }
        if (!initialized.get()) {
            L.w("MVWPresenter", "resetCarPage() return because isInit false");
        } else {
            if (EngineManager.isIFlytek()) {
                EngineManager.getMVW().setCarPageMvwWords(null);
            } else if (EngineManager.isTxz()) {
                EngineManager.getMVW().setCarPageMvwDomain(null);
            }
        }
    }

    @Override
    public synchronized void resumeGlobalMVW(IMVWPresenter.PauseType pauseType) {
        synchronized (pauseTypes) {
            pauseTypes.remove(pauseType);
        }
        L.i("MVWPresenter", "resumeGlobalMVW--" + pauseType + "------mvm status:" + getInstance().getGlobalMVMStatus());
    }

    /**
     * Returns -2 for null input, before init, or for an engine that is neither TXZ nor iFlytek.
     * mvwWords is replaced even before init, so local matching changes while the engine keeps its
     * old words. TXZ receives the raw string along with the stored car keywords.
     */
    public int setGlobalWord(String global) {
        if (global == null) {
            return -2;
        }
        mvwWords.clear();
        mvwWords.addAll(MVWWordUtils.getMvwWords(global));
        if (!initialized.get()) {
            L.w("MVWPresenter", "setGlobalWord() return because isInit false");
            return -2;
        } else {
            if (EngineManager.isTxz()) {
                String carMvwKeywords = SettingsDao.getInstance(MainApplication.getInstance()).getCarMvwKeywords();
                return EngineManager.getMVW().setNickName(carMvwKeywords, global);
            } else if (EngineManager.isIFlytek()) {
                return EngineManager.getMVW().setGlobalWord(SpeechUtils.getThresholdWord(mvwWords));
            }
        }
        return -2;
    }

    /**
     * Holds only one callback; a new one replaces the old and null clears it.
     */
    public void setOnMvwSuccessListener(OnMvwSuccessListener mvwSuccessListener) {
        this.mvwSuccessListener = mvwSuccessListener;
    }

    /**
     * Like startMVW and stopMVW, this only forwards to the engine after a successful init.
     */
    public void startConfirmMVW() {
        if (!initialized.get()) {
            L.w("MVWPresenter", "startConfirmMVW() return because isInit false");
            return;
        } else {
            EngineManager.getMVW().startConfirmMVW();
        }
    }

    public void startMVW() {
        if (!initialized.get()) {
            L.w("MVWPresenter", "startMVW() return because isInit false");
            return;
        } else {
            EngineManager.getMVW().startMVW();
        }
    }

    public void stopMVW() {
        if (!initialized.get()) {
            L.w("MVWPresenter", "stopMVW() return because isInit false");
            return;
        } else {
            EngineManager.getMVW().stopMVW();
        }
    }

    /**
     * Debounces car-page domain requests as message 1, which carries the array. The latest request
     * runs after 300 ms once initialized, or after 1000 ms before that.
     */
    public void updateCarPageDomain(String[] carModels) {
        if(!EngineManager.enableEngine() || EngineManager.isDisableVR()){
            L.e("MVWPresenter", "engine not able");
            return;
        }
        if (handler != null) {
            Message message = handler.obtainMessage(1, carModels);
            boolean result;
            if (initialized.get()) {
                // Once initialized, earlier requests are removed and the latest is queued after
                // 300 ms. Before init, earlier requests are removed so only the latest one waits.
                handler.removeMessages(1);
                result = handler.sendMessageDelayed(message, 300L);
            } else {
                handler.removeMessages(1);
                result = handler.sendMessageDelayed(message, 1000L);
            }
            L.d("MVWPresenter", "updateCarPageDomain sendResult = " + result);
        } else {
            L.e("MVWPresenter", "handler = null");
        }
    }

    /**
     * Works like updateCarPageDomain but uses message 2 with a word list. The constructor always
     * sets handler, so there is no null check here.
     */
    public void updateCarPageWords(List<MvwThresholdWord> words) {
        if(!EngineManager.enableEngine() || EngineManager.isDisableVR()){
            L.e("MVWPresenter", "engine not able");
            return;
        }
        Message message = handler.obtainMessage(2, words);
        if (initialized.get()) {
            handler.removeMessages(2);
            handler.sendMessageDelayed(message, 300L);
        } else {
            handler.removeMessages(2);
            handler.sendMessageDelayed(message, 1000L);
        }
    }

    /**
     * Coalesces page changes arriving within 350 ms into one message 0.
     */
    public void updatePageDomain() {
        if(!EngineManager.enableEngine() || EngineManager.isDisableVR()){
            L.e("MVWPresenter", "engine not able");
            return;
        }
        L.e("MVWPresenter", "updatePageDomain()");
        if (handler != null) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 350L);
        } else {
            L.d("MVWPresenter", "handler = null");
        }
    }

    /**
     * Applies wake-word updates on the "MVW Play" thread and reaches the presenter only through a
     * weak reference. Any message arriving while the engine or VR is disabled is dropped and never
     * retried.
     */
    private static final class MVWWordHandler extends Handler {
        private final WeakReference<MVWPresenter> presenterRef;

        public MVWWordHandler(Looper looper, MVWPresenter presenter) {
            super(looper);
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            if(!EngineManager.enableEngine() || EngineManager.isDisableVR()){
                return;
            }
            L.v("MVWPresenter", "handleMessage() msg: " + msg.what);
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            MVWPresenter presenter = presenterRef.get();
            switch (msg.what) {
                // Page words are chosen in priority order: a speech layer with words, then a top
                // presentation that is an MVWListener with words, then a top layer that is a
                // controller. Otherwise the page words are reset when projection is connected, or
                // when iFlytek has no car command list; && binds before ||. If none applies,
                // nothing changes. Before init, the message retries every 500 ms.
                case 0:
                    // apply the wake words of the current top page
                    if (presenter != null && presenter.initialized.get()) {
                        Layer layer = LayerManager.get().getTop();
                        IBaseController controller;
                        SpeechBaseLayer top = EngineManager.getTop();
                        L.d("MVWPresenter", "mvwPresenter is init top = " + layer);
                        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
                        MVWListener mvwBaseListener = null;
                        MirrorBasePresentation presentation;
                        if (topActivity instanceof BaseActivity) {
                             presentation = ((BaseActivity) topActivity).getPresentation();
                            if (presentation instanceof MVWListener) {
                                mvwBaseListener = ((MVWListener) presentation);
                            }
                        }
                        if (top instanceof SpeechLayer && ((SpeechLayer) top).getMvwWords() != null) {
                            L.d("MVWPresenter", "mvwPresenter speech top = " + top);
                            controller = (IBaseController) top;
                            EngineManager.getMVW().setApplicationPageMvw(controller);
                        } else if(mvwBaseListener != null && mvwBaseListener.getMvwWords() != null) {
                            EngineManager.getMVW().setApplicationPageMvw(mvwBaseListener);
                        }else if (layer instanceof IBaseController) {
                            controller = (IBaseController) layer;
                            EngineManager.getMVW().setApplicationPageMvw(controller);
                        } else if (MediaProjectService.getInstance().isProjectionConnected()
                                || pxcForCar.getCmdsDataMvwList() == null && EngineManager.isIFlytek()) {
                            EngineManager.getMVW().resetPageMvw();
                        }
                    } else {
                        L.v("MVWPresenter", "mvwPresenter not init");
                        removeMessages(0);
                        sendEmptyMessageDelayed(0, 500L);
                    }
                    break;
                case 1:
                    // apply the car page wake word domain
                    removeMessages(1);
                    if (!(presenter != null && presenter.initialized.get())) {
                        L.d("MVWPresenter", "speech engine not init type = isIFlytek: " + EngineManager.isIFlytek());
                        // Re-queues the same array every second until init succeeds.
                        sendMessageDelayed(obtainMessage(1, msg.obj), 1000L);
                    } else {
                        L.d("MVWPresenter", "setCarPageMvwDomain ");
                        EngineManager.getMVW().setCarPageMvwDomain((String[]) msg.obj);
                    }
                    break;
                case 2:
                    // apply the car page wake words
                    removeMessages(2);
                    if (!(presenter != null && presenter.initialized.get())) {
                        L.d("MVWPresenter", "speech engine not init type = isIFlytek: " + EngineManager.isIFlytek());
                        sendMessageDelayed(obtainMessage(2, msg.obj), 1000L);
                    } else {
                        // A payload that is not a List is dropped without notice.
                        if (msg.obj instanceof List) {
                            EngineManager.getMVW().setCarPageMvwWords((List<MvwThresholdWord>) msg.obj);
                        }
                    }
                    break;
                case 3:
                    // custom made words are ready
                    L.d("MVWPresenter", "get custom_made_word");
                    // The engine is notified only after init. The tips are sent to the car
                    // whenever the car has queried them or it is a DA product, and the EventBus
                    // event is posted in every case.
                    if (presenter != null && presenter.initialized.get()) {
                        EngineManager.getMVW().onConnectReady();
                    }
                    if (pxcForCar.getVrTips().isHasQuery() || pxcForCar.isDAProduct()) {
                        Application application = MainApplication.getInstance();
                        ECP_P2C_VR_TIPS_RESULT ecp_p2c_vr_tips_result = new ECP_P2C_VR_TIPS_RESULT(application);
                        ecp_p2c_vr_tips_result.addMvwWords(SpeechUtils.getMvmTipsList());
                        pxcForCar.addSendCmdIfConnected(ecp_p2c_vr_tips_result);
                    }
                    EventBus.getDefault().post("speech_change_mvw_words");
                    break;
            }
        }
    }


}
