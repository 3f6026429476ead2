/*
 * Routes each recognised wake-word phrase (mvw result) to the first handler that accepts it, and
 * turns that handler's result into an action and/or spoken reply. MvWDispatcher is a lazily
 * created singleton that holds three listener lists plus a dedicated body-control slot, filled
 * through the add/remove methods. mvwSuccess picks a path by the voice presenter's state. When the
 * dialogue is idle it tries the body-control slaver, then the top page or layer, then the global
 * slavers in order. When it is speaking it tries the interrupt listeners, then the multi-choice
 * listeners. Accepted results go through handleSuccess or handleTts, and onEasyConnect refreshes
 * the gating flags whenever the car connection comes up.
 */
package net.fennora.sytaren.speech;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.sdk_communication.FennoRaRVHelper;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.MvwForMulSelectListener;
import net.fennora.sytaren.speech.inter.MvwForSlaverListener;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.sytaren.speech.utils.EasyConnectListenerForVoice;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class MvWDispatcher implements MVWListener {

    private static final String TAG = "MvWDispatcher";

    /**
     * Kept outside slaverListeners so it is always tried first in the idle path. A later slaver
     * with the same name replaces it, and neither revomeSlaver nor clearListener touches it.
     */
    private MvwForSlaverListener bodyControlSlaver;

    private static MvWDispatcher instance;

    /**
     * Iteration order is priority order: the first slaver whose dispatchMvw returns a handled code
     * wins. Access is guarded by synchronizing on the list itself.
     */
    private final List<MvwForSlaverListener> slaverListeners = new ArrayList<>();

    /**
     * Holds only those slavers that also implement MvwForMulSelectListener, added and removed
     * alongside slaverListeners, and consulted only while the presenter is speaking.
     */
    private final List<MvwForMulSelectListener> mulSelectListeners = new ArrayList<>();

    /**
     * Consulted first while the presenter is speaking. Nulls and duplicates are rejected on add.
     */
    private final List<MVWListener> pageBreakListeners = new ArrayList<>();

    /**
     * False until onEasyConnect computes it. Together with car-side mic support it is one of the
     * two ways supportMvwOrder can pass.
     */
    private boolean supportDecreaseNoise;

    //是否可看见即可说
    private boolean seeCanBeSay = true;

    //全局语音指令是否开启，否则只有页面语音
    private boolean globalMVW = true;

    /**
     * Double-checked lazy creation: the outer null test skips locking once the instance exists,
     * and the inner test stops two racing threads from each creating one.
     */
    public static MvWDispatcher get() {
        if (instance == null) {
            synchronized (MvWDispatcher.class) {
                if (instance == null) {
                    instance = new MvWDispatcher();
                }
            }
        }
        return instance;
    }

    private MvWDispatcher() {

    }

    /**
     * Routing is by exact friendly name. A slaver named "车身控制" never enters the list and replaces
     * any previous body-control slaver. Any other slaver is appended, and null falls through to
     * the overload, which ignores it.
     */
    public void addSlaver(MvwForSlaverListener b) {
        if (b != null && "车身控制".equals(b.getStatFriendlyName())) {
            //车身控制指令固定为slaver的第一个（第一优先级）
            bodyControlSlaver = b;
        } else {
            addSlaver(b, -1);
        }
    }

    /**
     * Removing first turns a re-add into a move rather than a duplicate. -1 appends, and index 0
     * puts the slaver ahead of every other global slaver. The same index is applied to
     * mulSelectListeners, which can be shorter, so it must be within 0..size of both lists after
     * removal, or List.add throws IndexOutOfBoundsException.
     */
    public void addSlaver(MvwForSlaverListener b, int index) {
        if (b != null) {
            synchronized (slaverListeners) {
                slaverListeners.remove(b);
                if (index != -1) {
                    slaverListeners.add(index, b);
                } else {
                    slaverListeners.add(b);
                }
            }
            if (b instanceof MvwForMulSelectListener) {
                synchronized (mulSelectListeners) {
                    mulSelectListeners.remove(b);
                    if (index != -1) {
                        mulSelectListeners.add(index, (MvwForMulSelectListener) b);

                    } else {
                        mulSelectListeners.add((MvwForMulSelectListener) b);
                    }
                }
            }
        }
    }

    /**
     * Removes from both lists; the body-control slot is left as it is.
     */
    public void revomeSlaver(MvwForSlaverListener b) {
        synchronized (slaverListeners) {
            slaverListeners.remove(b);
        }
        if (b instanceof MvwForMulSelectListener) {
            synchronized (mulSelectListeners) {
                mulSelectListeners.remove(b);
            }
        }
    }

    /**
     * The contains check keeps each listener once, so registering twice does not make it run twice
     * per phrase.
     */
    public void addPageBreakListener(MVWListener listener) {
        synchronized (pageBreakListeners) {
            if (listener != null && !pageBreakListeners.contains(listener)) {
                synchronized (pageBreakListeners) {
                    pageBreakListeners.add(listener);
                }
            }
        }
    }

    public void removePageBreakListener(MVWListener listener) {
        synchronized (pageBreakListeners) {
            if (listener != null) {
                pageBreakListeners.remove(listener);
            }
        }
    }

    /**
     * Returns true as soon as one handler consumes the phrase. It returns false when wake-up is
     * disabled, when supportMvwOrder fails, when the presenter is alive but silent, or when no
     * handler accepts it.
     */
    @Override
    public boolean mvwSuccess(String result, IProcessInterceptor iProcessInterceptor) {

        VoicePresenter voicePresenter = VoicePresenter.getPresenter();
        Application context = MainApplication.getInstance();

        if (!EngineManager.getSettings().isEnableWakeup()) {
            L.d(TAG, "not support mvw when wakeup close");
            return false;
        }

        L.d(TAG, "mvwSuccess result =  " + result + ", VoicePresenter is alive = " + voicePresenter.isAlive() + ",isSpeaking = " + voicePresenter.isSpeaking());

        // Without a car connection that offers Bluetooth wake-up or echo cancellation with a car
        // mic, no phrase is dispatched at all.
        if (!supportMvwOrder()) {
            L.d(TAG, "skip when not support supportDecreaseNoise ?" + result);
            return false;
        }

        // Not alive means no voice dialogue is open, so the phrase is treated as a free-standing
        // command rather than an interruption.
        if (!voicePresenter.isAlive()) {

            // 车身控制指令优先分发
            if (dispatchToSlaver(result, context, bodyControlSlaver)) {
                return true;
            }

            boolean processed = false;
            // Page-level ("say what you see") handling is skipped in Bluetooth wake-up mode,
            // leaving only the global slavers.
            if (seeCanBeSay && !(EngineManager.getSettings().supportWakeupAndBlueToothIsConnected())) {
                Activity activity = ActivityStackManager.getInstance().getTopActivity();
                if (activity instanceof BaseActivity) {
                    MirrorBasePresentation presentation = ((BaseActivity) activity).getPresentation();
                    // The top activity's presentation gets the first page-level chance. If it
                    // accepts while TTS is playing, the playback is ended and stopped so the old
                    // prompt does not talk over the new page action.
                    if (presentation instanceof MVWListener && ((MVWListener) presentation).mvwSuccess(result, iProcessInterceptor)) {
                        if (TTSPresenter.getPresenter(MainApplication.getInstance()).isSpeaking()) {
                            L.d(TAG, "removeAll");
                            TTSPresenter.getPresenter(MainApplication.getInstance()).naviEndSpeak("");
                            TTSPresenter.getPresenter(MainApplication.getInstance()).stopSpeak();
                        }
                        processed = true;
                    }
                }

                if (!processed) {
                    // Fallback to the top layer other than the speech layer. Unlike the
                    // presentation branch, this reports statistics but does not stop ongoing TTS.
                    Layer layer = LayerManager.get().getTopExcludeSpeech();

                    if (layer instanceof MVWListener && ((MVWListener) layer).mvwSuccess(result, iProcessInterceptor)) {
                        processed = true;
                        MobclickAgent.onAction(NewMotion.GLOBAL_MVW_COMMAND, ((MVWListener) layer).getStatFriendlyName() + "-" + result);
                    }
                }

                if (processed) {
                    L.d(TAG, "processed by page mvw");
                    return true;
                }
            } else {
                L.e(TAG, "isSeeCanBeSay close");
            }

            // First slaver to return a handled code ends the loop. For example, if the first
            // slaver returns an unhandled code and the second returns TTS, the second's reply is
            // spoken and true is returned.
            if (globalMVW) {
                synchronized (slaverListeners) {
                    for (MvwForSlaverListener slaver : slaverListeners) {
                        if (dispatchToSlaver(result, context, slaver)) {
                            return true;
                        }
                    }
                    L.d(TAG, "not processed by global mvw!");
                }
            } else {
                L.e(TAG, "isGlobalMVW close");
            }

            L.d(TAG, "not processed by page mvw");

        } else if (voicePresenter.isSpeaking()) {

            // 打断
            synchronized (pageBreakListeners) {
                // While speaking, page interrupt listeners take precedence over multi-choice
                // matching, in registration order.
                for (MVWListener listener : pageBreakListeners) {
                    if (listener != null) {
                        L.d(TAG, "listener = " + listener);
                        if (listener.mvwSuccess(result, iProcessInterceptor)) {
                            L.d(TAG, "processed by page break!");
                            MobclickAgent.onAction(NewMotion.GLOBAL_MVW_COMMAND, listener.getStatFriendlyName() + "-" + result);
                            return true;
                        }
                    }
                }
            }

            L.d(TAG, "not processed by page break !");

            synchronized (mulSelectListeners) {

                // The phrase must equal an option exactly, and the first match gives the index.
                // With options {"第一个","第二个"} and result "第二个", index is 1 and onMulSelect(1) is
                // called. Only Succeed and TTS end the search here, without the NotSure variants
                // that dispatchToSlaver accepts. Any other code moves on to the next listener.
                for (MvwForMulSelectListener selectListeners : mulSelectListeners) {
                    if (selectListeners != null && selectListeners.getMulSelectArray() != null) {
                        String[] arrays = selectListeners.getMulSelectArray();
                        int index = -1;
                        if (arrays != null && result != null) {
                            for (int i = 0; i < arrays.length; i++) {
                                if (result.equals(arrays[i])) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index != -1) {
                            VoiceSlaver.ProcessResult processResult = selectListeners.onMulSelect(index);
                            if (processResult.getResult() == VoiceSlaver.ProcessResultCode.Succeed) {
                                handleSuccess(processResult);
                                MobclickAgent.onAction(NewMotion.GLOBAL_MVW_COMMAND, selectListeners.getStatFriendlyName() + "-" + result);
                                return true;
                            } else if (processResult.getResult() == VoiceSlaver.ProcessResultCode.TTS) {
                                handleTts(processResult);
                                MobclickAgent.onAction(NewMotion.GLOBAL_MVW_COMMAND, selectListeners.getStatFriendlyName() + "-" + result);
                                return true;
                            }
                        }
                    }
                }
            }

            L.d(TAG, "not processed by slaver break!");

        } else {

            // Presenter alive but not speaking, for example while listening: wake-word phrases are
            // deliberately left unhandled here.
            L.d(TAG, "not processed by  all break when not speaking!");

        }

        return false;
    }

    /**
     * Lets results produced outside the wake-word path reuse the same success and TTS handling.
     * Other codes are only logged.
     */
    public void asrTools(VoiceSlaver.ProcessResult result) {
        if (result.getResult() == VoiceSlaver.ProcessResultCode.Succeed) {
            handleSuccess(result);
        } else if (result.getResult() == VoiceSlaver.ProcessResultCode.TTS) {
            handleTts(result);
        } else {
            L.e(TAG, "skip other code");
        }
    }

    /**
     * Returns false for a null slaver or an unhandled code, so callers keep looking. On success,
     * current TTS is cut only if the result asks for it or phone wake-up is supported; otherwise
     * the action runs while speech continues.
     */
    private boolean dispatchToSlaver(String result, Context context, MvwForSlaverListener slaver) {
        boolean processed = false;
        if (slaver != null) {
            VoiceSlaver.ProcessResult processResult = slaver.dispatchMvw(result);
            L.d(TAG, slaver + " = " + processResult);
            if (processResult.getResult() == VoiceSlaver.ProcessResultCode.Succeed || processResult.getResult() == VoiceSlaver.ProcessResultCode.Succeed_With_NotSure) {
                if (TTSPresenter.getPresenter(context).isSpeaking() && (processResult.isStopSpeak() || EngineManager.getSettings().supportWakeUpByPhone())) {
                    L.d(TAG, "removeAll");
                    TTSPresenter.getPresenter(context).naviEndSpeak("");
                    TTSPresenter.getPresenter(context).stopSpeak();
                }
                L.d(TAG, "processed by global mvw! success!");
                processed = true;
                handleSuccess(processResult);
                MobclickAgent.onAction(NewMotion.GLOBAL_MVW_COMMAND, slaver.getStatFriendlyName() + "-" + result);
            } else if (processResult.getResult() == VoiceSlaver.ProcessResultCode.TTS || processResult.getResult() == VoiceSlaver.ProcessResultCode.TTS_With_NotSure) {
                processed = true;
                handleTts(processResult);
                L.d(TAG, "processed by global mvw! tts!");
                MobclickAgent.onAction(NewMotion.GLOBAL_MVW_COMMAND, slaver.getStatFriendlyName() + "-" + result);
            }
        }

        return processed;
    }

    /**
     * The action runs on the main thread and then clears the wait-to-add-layer flag raised by
     * handleSuccess. The reply is queued from the calling thread, so it may be enqueued before the
     * action has run. Level SELF is used while a dialogue is alive and REAL_TIME otherwise.
     */
    private void doSuccess2(final VoiceSlaver.ProcessResult result) {

        L.e(TAG, "doSuccess()");

        CBThreadPoolExecutor.runOnMainThread(() -> {
            result.doAction();
            VoiceStateProxy.get().setWaitToAddLayer(false);
        });

        if (!TextUtils.isEmpty(result.getTTS())) {
            final TTS_SPEAK_LEVEL playLevel = VoicePresenter.getPresenter().isAlive() ? TTS_SPEAK_LEVEL.SELF : TTS_SPEAK_LEVEL.REAL_TIME;
            TTSPresenter.getPresenter(MainApplication.getInstance()).addEntry(new TTSPlayEntry() {

                @Override
                public String ttsContentHead() {
                    return result.getTTS();
                }

                @Override
                public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus status) {
                    return 0;
                }

                @Override
                public TTS_SPEAK_LEVEL playLevel() {
                    return playLevel;
                }
            });
        }
    }

    /**
     * When the result needs the projection in front, dialogs are dismissed, true-mirror mode is
     * turned off, and the overlay is stopped when control type is positive. The front switch is
     * then requested. If the phone is connecting but projection is not yet up on the checked
     * product types, doSuccess2 waits for the connected callback; otherwise it runs at once. A
     * null application context does nothing but log.
     */
    private void handleSuccess(VoiceSlaver.ProcessResult result) {
        Application context = MainApplication.getInstance();
        if (context != null) {
            PXCForCar PXCForCar = PXCService.getInstance(context).getPXCForCar();
            boolean isTrueMirror = MediaProjectService.getInstance().isTrueMirror();
            L.d(TAG, "switchECFront = " + result.switchECFront() + ",isTrueMirror: " + isTrueMirror + ",isConnecting = " + PXCForCar.isConnecting() + ",isECConnected = " + MediaProjectService.getInstance().isProjectionConnected());

            if (result.switchECFront()) {

                DialogFactory.dismissAll();

                // 先把意见要添加到 layer 的标记设置为true
                VoiceStateProxy.get().setWaitToAddLayer(true);

                if (isTrueMirror) {
                    MediaProjectService.getInstance().setTrueMirror(false);
                }

                if (MediaProjectService.getInstance().getControlType() > 0) {
                    FennoRaRVHelper.getInstance().stopOverLay(Integer.MAX_VALUE);
                }

                PXCForCar.switchEc2Front(" MvwDispatcher.handleSuccess: switchECFront ");
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (PXCForCar.isConnecting() && !MediaProjectService.getInstance().isProjectionConnected() && (MediaProjectService.getInstance().isDAProduct() || Config.isFord())) {
                        L.e(TAG, "need to switch front");
                        // Deferred so that the action runs against the connected projection rather
                        // than a screen still switching.
                        EasyConnectListenerForVoice.getInstance().addOnEasyConnectedDelay(() -> doSuccess2(result));
                    } else {
                        doSuccess2(result);
                    }
                });
            } else {
                doSuccess2(result);
            }
        } else {
            L.e(TAG, "exception for null");
        }
    }

    /**
     * An empty reply does nothing. Otherwise current speech is ended first so the new reply plays
     * immediately instead of queuing behind it.
     */
    private void handleTts(VoiceSlaver.ProcessResult result) {
        if (!TextUtils.isEmpty(result.getTTS())) {
            Context context = MainApplication.getInstance();
            if (TTSPresenter.getPresenter(context).isSpeaking()) {
                L.d(TAG, "removeAll");
                TTSPresenter.getPresenter(context).naviEndSpeak("");
                TTSPresenter.getPresenter(context).stopSpeak();
            }
            final TTS_SPEAK_LEVEL playLevel = VoicePresenter.getPresenter().isAlive() ? TTS_SPEAK_LEVEL.SELF : TTS_SPEAK_LEVEL.REAL_TIME;
            TTSPresenter.getPresenter(MainApplication.getInstance()).addEntry(new TTSPlayEntry() {

                @Override
                public String ttsContentHead() {
                    return result.getTTS();
                }

                @Override
                public TTS_SPEAK_LEVEL playLevel() {
                    return playLevel;
                }
            });
        }
    }

    /**
     * True only while the car connection is connecting and either Bluetooth wake-up is supported
     * or both noise reduction and car mic are available. For example, connected with
     * supportDecreaseNoise true but no car mic gives false.
     */
    public boolean supportMvwOrder() {
        PXCForCar PXCForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        if (PXCForCar.isConnecting()) {
            if (EngineManager.getSettings().supportWakeupAndBlueToothIsConnected()) {
                return true;
            }
            if (supportDecreaseNoise && PXCForCar.isSupportMic()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same connection conditions, but only while speaking, and never when ASR stays open
     * all the time, since interruptions then go through ASR instead.
     */
    public boolean supportMvwBreak() {
        if (VoicePresenter.getPresenter().isSpeaking()) {
            if (VoicePresenter.getPresenter().enableAsrAllTime()) {
                return false;
            }
            PXCForCar PXCForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            if (PXCForCar.isConnecting()) {
                if (EngineManager.getSettings().supportWakeupAndBlueToothIsConnected()) {
                    return true;
                }
                if (supportDecreaseNoise && PXCForCar.isSupportMic()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must run after the connection is up, because it reads the car's capabilities. Any one of the
     * three echo-cancellation or debug sources enables noise support, and the value is persisted
     * under "key_mwv_for_ec". It also overwrites seeCanBeSay and globalMVW from settings,
     * discarding earlier setter calls.
     */
    public void onEasyConnect() {
        Application context = MainApplication.getInstance();
        PXCForCar PXCForCar = PXCService.getInstance(context).getPXCForCar();
        supportDecreaseNoise = PXCForCar.isSupportEchoCancellation() || PXCForCar.isSupportEchoCancellationViaPhone() || DebugManager.get().isEnableMVW();
        seeCanBeSay = EngineManager.getSettings().isSeeingCanBeSay();
        globalMVW = EngineManager.getSettings().isGlobalMVW();
        L.d(TAG, "onEasyConnect isSeeCanBeSay = " + seeCanBeSay + ", isGlobalMVMVW = " + globalMVW + ", supportDecreaseNoise = " + supportDecreaseNoise);
        SpUtil.put(context, "key_mwv_for_ec", supportDecreaseNoise);
    }

    /**
     * Returns no words of its own; the dispatcher only forwards phrases other listeners define.
     */
    @Override
    public List<String> getMvwWords() {
        return null;
    }

    public boolean isGlobalMVMVW() {
        return globalMVW;
    }

    /**
     * The value holds only until the next onEasyConnect reloads it from settings.
     */
    public void setGlobalMVW(boolean globalMVW) {
        this.globalMVW = globalMVW;
        L.d(TAG, "globalMVW = " + globalMVW);
    }

    public boolean isSeeCanBeSay() {
        return seeCanBeSay;
    }

    /**
     * Like setGlobalMVW, this is overwritten by the next onEasyConnect.
     */
    public void setSeeCanBeSay(boolean isSeeCanBeSay) {
        this.seeCanBeSay = isSeeCanBeSay;
        L.d(TAG, "setSeeCanBeSay = " + isSeeCanBeSay);
    }

    @Override
    public String getStatFriendlyName() {
        return "";
    }

    /**
     * Empties both slaver lists; page interrupt listeners and the body-control slot are kept.
     */
    public void clearListener() {
        synchronized (slaverListeners) {
            slaverListeners.clear();
        }
        synchronized (mulSelectListeners) {
            mulSelectListeners.clear();
        }
    }
}
