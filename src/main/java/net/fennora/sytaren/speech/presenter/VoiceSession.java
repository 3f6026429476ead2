/*
 * Routes one recognized speech result (SRData) through a chain of VoiceSlaver handlers and returns
 * the first usable ProcessResult. The handler that holds the context goes first, then the
 * registered processors in insertion order, then the exit handler, then the global MVM handler if
 * speech wakeup is supported, then the shared arithmetic handler, and last the default handler. A
 * result marked as not sure hands off to processFallback, which instead picks the untried handler
 * with the highest certainty. contextSlaver is the one piece of shared state: whenever a different
 * handler wins, the old context handler is reset through newSession before it is replaced.
 */
package net.fennora.sytaren.speech.presenter;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.slaver.SlaverArithmetic;
import net.fennora.sytaren.speech.slaver.SlaverChangeGlobalMVM;
import net.fennora.sytaren.speech.slaver.SlaverDefault;
import net.fennora.sytaren.speech.slaver.SlaverExit;
import net.fennora.sytaren.utils.L;

public class VoiceSession {
    public static final String TAG = VoiceSession.class.getSimpleName();

    private final SlaverDefault defaultSlaver;
    private final SlaverExit exitSlaver;
    private final SlaverChangeGlobalMVM globalMvmSlaver;
    private VoiceSlaver contextSlaver;  // 上下文正在使用的处理器
    /**
     * Insertion order is the order asrSuccess tries the handlers in. Iteration is not atomic on a
     * synchronized collection, so every loop over it holds the collection's lock.
     */
    private final Collection<VoiceSlaver> processors = Collections.synchronizedCollection(new ArrayList<>());
    /**
     * Static, so every session shares one instance; it is tried only after the exit and global MVM
     * handlers decline.
     */
    private static final SlaverArithmetic arithmeticSlaver = new SlaverArithmetic();
    private final VoicePresenter presenter = VoicePresenter.getPresenter();

    public static final int MAX_UNRECOGNIZED_TIMES = 1;

    public VoiceSession(Context context) {
        defaultSlaver = new SlaverDefault(context);
        globalMvmSlaver = new SlaverChangeGlobalMVM(context);
        exitSlaver = new SlaverExit(context);
    }

    /**
     * Removing first moves an existing entry to the end. Removal uses VoiceSlaver.equals, which
     * compares stat names, so a different instance with the same name replaces the old one.
     */
    public synchronized void addProcessor(VoiceSlaver processor) {
        removeProcessor(processor);
        processors.add(processor);
    }

    public synchronized void removeProcessor(VoiceSlaver processor) {
        processors.remove(processor);
    }

    /**
     * 会话是否为某一个处理器保持
     */
    public boolean isMultiSelectSlaver(VoiceSlaver slaver) {
        // Compares by reference, not by the name-based equals.
        return contextSlaver != null && contextSlaver == slaver;
    }

    public int getAllProcessorSize() {
        return processors.size();
    }
    /**
     * 触发了多选获取提示语
     */
    public String getMulSelectHelpTips() {
        if (contextSlaver != null) {
            return contextSlaver.getMulSelectHelpTips();
        }
        return defaultSlaver.getMulSelectHelpTips();
    }

    /**
     * Returns one entry per registered processor, in order; processors that keep the base
     * getHelpTips contribute an empty string.
     */
    public List<String> getTips() {
        ArrayList<String> tips = new ArrayList<>();
        synchronized (processors) {
            for (VoiceSlaver processor : processors) {
                tips.add(processor.getHelpTips(false));
            }
        }
        return tips;
    }

    /**
     * Resets only the registered processors and the default handler; the exit, global MVM and
     * arithmetic handlers keep their state.
     */
    public void startNewSession() {
        synchronized (processors) {
            for (VoiceSlaver voiceSlaver : processors) {
                voiceSlaver.newSession();
            }
        }
        defaultSlaver.newSession();
        contextSlaver = null;
    }


    /**
     * Called after succeedSlaver returned an unsure sureResult. It asks every processor not yet in
     * the tried list for a certainty and keeps the highest value strictly above 0; ties keep the
     * earlier one. For example, certainties 0, 1.0, 1.0 select the second processor. It returns
     * null as soon as the presenter is no longer alive.
     */
    private VoiceSlaver.ProcessResult processFallback(
                                                      SRData requestData,
                                                      VoiceSlaver succeedSlaver,
                                                      VoiceSlaver.ProcessResult sureResult,
                                                      boolean isKeepAlive,
                                                      List<VoiceSlaver> processors
    ) {

        VoiceSlaver chapestProcessor = null;
        float minCertainty = 0;

        synchronized (this.processors) {

            for (VoiceSlaver processor : this.processors) {
                if (!presenter.isAlive()) return null;

                // contains uses equals, so a processor is skipped if its stat name matches any
                // handler already tried.
                if (processors.contains(processor)) {
                    continue;
                }

                float certainty = processor.getProcessCertainty(requestData);

                L.e(TAG, "try:" + processor.getClass().getSimpleName() + " getProcessCertainty ->" + certainty);

                if (certainty > minCertainty) {

                    minCertainty = certainty;
                    chapestProcessor = processor;

                }

            }
        }

        // minCertainty is still 0 here, so the exit handler wins with any positive certainty.
        if (chapestProcessor == null) {
            float certainty = exitSlaver.getProcessCertainty(requestData);

            L.d(TAG, "try:" + exitSlaver.getClass().getSimpleName() + " getProcessCertainty ->" + certainty);

            if (certainty > minCertainty) {

                minCertainty = certainty;

                chapestProcessor = exitSlaver;
            }
        }

        if (chapestProcessor == null && EngineManager.getSupportSettings().supportSpeechWakeup()) {
            float certainty = globalMvmSlaver.getProcessCertainty(requestData);
            L.d(TAG, "try:" + globalMvmSlaver.getClass().getSimpleName() + " getProcessCertainty ->" + certainty);
            if (certainty > minCertainty) {
                chapestProcessor = globalMvmSlaver;
            }
        }

        // A confident alternative replaces the unsure result. If the winner does not keep context,
        // contextSlaver keeps pointing at the old handler even though that handler was just reset.
        if (chapestProcessor != null) {

            VoiceSlaver.ProcessResult tempResult = chapestProcessor.process(requestData, isKeepAlive);

            chapestProcessor.lastProcessTime = System.currentTimeMillis();

            chapestProcessor.setSucceedUsedFlag();

            if (!(chapestProcessor instanceof SlaverDefault)) {

                defaultSlaver.newSession();

            }

            if (this.contextSlaver != null) {

                this.contextSlaver.newSession();

            }

            if (chapestProcessor.supportKeepContext()) {

                this.contextSlaver = chapestProcessor;

            }

            MobclickAgent.onAction(NewMotion.GLOBAL_SPEECH, chapestProcessor.getStatFriendlyName());

            return tempResult;
        } else {
            // No alternative was found, so the unsure result stands, and the handler that produced
            // it becomes the context if it supports that.
            if (this.contextSlaver != null && this.contextSlaver != succeedSlaver) {

                this.contextSlaver.newSession();

            }

            if (succeedSlaver.supportKeepContext()) {

                this.contextSlaver = succeedSlaver;

            }

            return sureResult;
        }
    }


    /**
     * Always clears the context first. The first processor whose source equals the given source
     * becomes the context, and its switchContext text is returned (null in the base class); "" is
     * returned when none matches, which leaves the context null.
     */
    public String switchContext(SpeechSource source) {
        this.contextSlaver = null;
        synchronized (this.processors) {
            for (VoiceSlaver processor : this.processors) {
                if (processor.getSource().equals(source)) {
                    this.contextSlaver = processor;
                    return processor.switchContext();
                }
            }
            return "";
        }
    }

    public synchronized VoiceSlaver.ProcessResult asrSuccess(SRData requestData, boolean isKeepAlive) {
        VoiceSlaver.ProcessResult sureResult = null;
        // Periods are stripped before the emptiness and exit-pattern checks, so "." counts as
        // empty.
        String rawText = requestData.getRawText().replaceAll("\\.","");

        // By operator precedence, a keep-alive request takes this path even with an ASR error or
        // empty text; otherwise both a zero error code and meaningful text are required.
        if (requestData.getASRError() == 0 && !isEmptyOrUnmeaning(rawText) || isKeepAlive) {
            boolean isExitWord;
            // isExitWord is true only in keep-alive mode and only when the text matches the exit
            // or multi-cancel pattern; such input goes straight to the exit handler with keepAlive
            // forced true.
            if (!isKeepAlive || !SlaverExit.SPEECH_EXIT_PATTERN.matcher(rawText).matches() && !SlaverExit.SPEECH_MULTI_CANCEL.matcher(rawText).matches()) {
                isExitWord = false;
            } else {
                isExitWord = true;
            }
            if (isExitWord) {
                return exitSlaver.process(requestData, true);
            }
            // Records every handler already tried so that processFallback skips them.
            List<VoiceSlaver> processors_tmp = new ArrayList<>();
            // The local copy fixes which handler is skipped and reset below, even after the field
            // is reassigned.
            VoiceSlaver contextSlaver = this.contextSlaver;
            if (contextSlaver != null) {
                sureResult = contextSlaver.process(requestData, isKeepAlive);
                processors_tmp.add(contextSlaver);
                L.d(TAG, "try:" + contextSlaver.getClass().getSimpleName() + " ->" + (sureResult != null ? sureResult.getResult() : null));
                if (sureResult != null) {
                    // The context handler triggers fallback only on TTS_With_NotSure; the
                    // processor loop below also treats Succeed_With_NotSure as unsure.
                    if (sureResult.getResult() == VoiceSlaver.ProcessResultCode.TTS_With_NotSure) {
                        VoiceSlaver.ProcessResult result = this.processFallback(requestData, contextSlaver, sureResult, isKeepAlive, processors_tmp);
                        return result;
                    }
                    // Any code other than Fail and None counts as success; the context handler
                    // stays in place.
                    if (sureResult.getResult() != VoiceSlaver.ProcessResultCode.Fail && sureResult.getResult() != VoiceSlaver.ProcessResultCode.None) {
                        contextSlaver.setSucceedUsedFlag();

                        if (!(contextSlaver instanceof SlaverDefault)) {

                            defaultSlaver.newSession();
                        }

                        contextSlaver.lastProcessTime = System.currentTimeMillis();

                        MobclickAgent.onAction(NewMotion.GLOBAL_SPEECH, contextSlaver.getStatFriendlyName());

                        return sureResult;
                    }
                }
                // In keep-alive mode the context handler's answer is final, even if it is null,
                // Fail or None.
                if (isKeepAlive) {
                    return sureResult;
                }
            }
            synchronized (this.processors) {
                for (VoiceSlaver processor : this.processors) {
                    if (!presenter.isAlive()) return null;

                    // The context handler was already asked above.
                    if (contextSlaver == processor) {
                        continue;
                    }
                    long time = System.currentTimeMillis();
                    sureResult = processor.process(requestData, isKeepAlive);
                    processors_tmp.add(processor);
                    L.d(TAG, "[ASR] try:" + processor.getStatFriendlyName() + " ->" + (sureResult != null ? sureResult.getResult() : null) + "-------" + (System.currentTimeMillis() - time));
                    if (sureResult != null) {
                        if (sureResult.getResult() == VoiceSlaver.ProcessResultCode.TTS_With_NotSure || sureResult.getResult() == VoiceSlaver.ProcessResultCode.Succeed_With_NotSure) {
                            VoiceSlaver.ProcessResult result = this.processFallback(requestData, processor, sureResult, isKeepAlive, processors_tmp);
                            return result;
                        }
                        // Fail and None mean no match, so the next processor is tried.
                        if (sureResult.getResult() == VoiceSlaver.ProcessResultCode.Fail || sureResult.getResult() == VoiceSlaver.ProcessResultCode.None) {
                            continue;
                        }

                        processor.lastProcessTime = System.currentTimeMillis();

                        // The new winner takes over, so the previous context handler is reset
                        // first.
                        if (contextSlaver != null) {

                            contextSlaver.newSession();

                        }

                        if (processor.supportKeepContext()) {
                            this.contextSlaver = processor;
                        }

                        processor.setSucceedUsedFlag();

                        if (!(processor instanceof SlaverDefault)) {

                            defaultSlaver.newSession();

                        }

                        MobclickAgent.onAction(NewMotion.GLOBAL_SPEECH, processor.getStatFriendlyName());

                        return sureResult;
                    }
                }
            }

            // The exit handler's result is read without a null check; only Exit or TTS stops the
            // chain here.
            sureResult = exitSlaver.process(requestData, isKeepAlive);
            if (sureResult.getResult() == VoiceSlaver.ProcessResultCode.Exit || sureResult.getResult() == VoiceSlaver.ProcessResultCode.TTS) {
                return sureResult;
            }

            if(EngineManager.getSupportSettings().supportSpeechWakeup()) {
                sureResult = globalMvmSlaver.process(requestData, isKeepAlive);
                if (sureResult != null) {
                    if (sureResult.getResult() != VoiceSlaver.ProcessResultCode.Fail && sureResult.getResult() != VoiceSlaver.ProcessResultCode.None) {
                        return sureResult;
                    }
                }
            }

            // Nothing kept the conversation, so the context is dropped before the stateless
            // handlers run.
            if (contextSlaver != null) {

                contextSlaver.newSession();
            }

            this.contextSlaver = null;

            sureResult = arithmeticSlaver.process(requestData, isKeepAlive);

            // The arithmetic result is accepted for every code except None, including Fail.
            if (null != sureResult && sureResult.getResult() != VoiceSlaver.ProcessResultCode.None) {

                MobclickAgent.onAction(NewMotion.GLOBAL_SPEECH, arithmeticSlaver.getStatFriendlyName());

                return sureResult;
            }

            return this.defaultSlaver.process(requestData, isKeepAlive);

        }
        // Reached for a failed or meaningless request outside keep-alive mode. The context handler
        // may answer it through processEmptyOrUnmeaning; otherwise the default handler processes
        // it with keepAlive false.
        VoiceSlaver.ProcessResult result = null;
        if (null != this.contextSlaver) {

            result = this.contextSlaver.processEmptyOrUnmeaning();

        }
        if (null != result) {
            return result;
        }

        return this.defaultSlaver.process(requestData, false);

    }

    /**
     * True for null or empty text, or for text equal to one of the four listed words ignoring
     * case. For example, "Dog" returns true.
     */
    public static boolean isEmptyOrUnmeaning(String text) {
        return TextUtils.isEmpty(text)
                || "dog".equalsIgnoreCase(text)
                || "adas".equalsIgnoreCase(text)
                || "aux".equalsIgnoreCase(text)
                || "weather".equalsIgnoreCase(text);
    }

    /**
     * The result code is Exit when the context handler returns non-empty text, and None when there
     * is no context or its text is null or empty (as in the base class). isExit reports false
     * either way.
     */
    public VoiceSlaver.ProcessResult denyAll() {
        String denyAllResult = contextSlaver != null ? contextSlaver.denyAllResult() : "";
        return new VoiceSlaver.ProcessResult() {
            @Override
            public VoiceSlaver.ProcessResultCode getResult() {
                return TextUtils.isEmpty(denyAllResult) ? VoiceSlaver.ProcessResultCode.None : VoiceSlaver.ProcessResultCode.Exit;
            }

            @Override
            public String getTTS() {
                return denyAllResult;
            }

            @Override
            public Object getObject() {
                return null;
            }

            @Override
            public boolean isExit() {
                return false;
            }
        };
    }
}
