/*
 * Base class for a speech handler that VoiceSession asks to process recognized text. Subclasses
 * must implement process and getStatFriendlyName, and they opt into behaviour by overriding hooks:
 * getMatchPattern feeds getProcessCertainty, supportKeepContext lets the session hold them as the
 * context, and processEmptyOrUnmeaning and denyAllResult answer special input. Per-conversation
 * counters live in fields that newSession clears. Equality and ordering both rest on the stat
 * name, which is also how the session deduplicates and skips handlers. The nested ProcessResult
 * carries the outcome code, the TTS text and display flags back to the presenter.
 */
package net.fennora.sytaren.speech.presenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IBaseController;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.sytaren.speech.utils.RandomStringUtils;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;

public abstract class VoiceSlaver implements Comparable<VoiceSlaver> {
    /**
     * Set to System.currentTimeMillis by VoiceSession when this handler wins, and set back to 0 by
     * newSession.
     */
    protected double lastProcessTime;
    protected SRData keepSRData;
    protected int unRecognizedTimes = 0;
    protected int unFoundTimes = 0;
    static final protected int MAX_UN_RECOGNIZED_TIMES = 2;
    static final protected int MAX_UN_SELECT_TIMES = 2;
    /**
     * Cleared by resetSelectTimes, not by newSession.
     */
    protected int mSelectTimes;
    /**
     * Set by VoiceSession on every success; newSession does not clear it.
     */
    private boolean succeedUsedFlag;

    public int getLevel() {
        return 0;
    }
    abstract public ProcessResult process(SRData srData, boolean keepAlive);

    public String getHelpTips(boolean simple) {
        return "";
    }

    /**
     * The base class ignores waitTimes.
     */
    public String getHelpTips(boolean simple,int waitTimes) {
        return getHelpTips(simple);

    }

    /**
     * Clears the kept request and both counters; mSelectTimes and the success flag survive.
     */
    public void newSession() {
        keepSRData = null;
        lastProcessTime = 0;
        unFoundTimes = 0;
        unRecognizedTimes = 0;
    }

    /**
     * VoiceSession treats Fail and None as no match, and Succeed_With_NotSure and TTS_With_NotSure
     * as triggers for fallback.
     */
    public enum ProcessResultCode {
        None, TTS, Succeed, Fail, Exit, DESTROY, Fragment, Layer, Dialog, MultiSelect, MultiRefresh, Succeed_With_NotSure, Succeed_With_WAITING_CLOSE, TTS_With_NotSure
    }

    abstract public static class ProcessResult {
        public OnExeFinishListener finishListener;
        public abstract ProcessResultCode getResult();
        public abstract String getTTS();
        public boolean isShowTTsText() {
            return showTTsText;
        }

        public void setShowTTsText(boolean showTTsText) {
            this.showTTsText = showTTsText;
        }

        public abstract Object getObject();

        private boolean showTTsText;

        /**
         * Defaults to true; the result built by VoiceSession.denyAll overrides it to false.
         */
        public boolean isExit() {
            return true;
        }
        public boolean keepPreslaver() {
            return true;
        }
        public int getRefreshPage(){return 0;}

        public void setFinishListener(OnExeFinishListener finishListener) {
            this.finishListener = finishListener;
        }
        public void doAction(){

        }
        public boolean isReplaceFragment(){
            return true;
        }
        public boolean isReplaceLayer(){
            return true;
        }

        public Object getCustomObject(){return null;}

        public SpeechConstant.CustomItem getCustomItem(){return null;}
        public boolean isCallPhone(){
            return false;
        }
        public boolean isCloseSpeechMulti(){
            return false;
        }

        public int getSelectedIndexFromDialog(){
            return -1;
        }

        public boolean isStopSpeak() {
            return stopSpeak;
        }

        public void setStopSpeak(boolean stopSpeak) {
            this.stopSpeak = stopSpeak;
        }

        private boolean stopSpeak;

        public boolean switchEasyConnect;

        public boolean switchECFront(){return switchEasyConnect;}

        public TTS_SPEAK_LEVEL getTTSLevel() {
            return TTS_SPEAK_LEVEL.SELF;
        }

        public Bundle getBundle(){
            return null;
        }

        public boolean clearXFSession = false;

        /**
         * Defers the runnable until the presenter is destroyed while it is alive; otherwise runs
         * it at once on the calling thread.
         */
        public void runOnVoiceDestroy(Runnable runnable) {
            if (VoicePresenter.getPresenter().isAlive()) {
                VoicePresenter.getPresenter().addOnDestroy(runnable);
            } else {
                runnable.run();
            }
        }

        @Override
        public String toString() {
            return "ProcessResult{" + "tts = " + getTTS() + ", result = " + getResult() + "}";
        }
    }

    public static String IFLY_mspSearch(String text) {
        return EngineManager.getEngine().getASR().mspSearch(text);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof VoiceSlaver) {
            return compareTo((VoiceSlaver) o) == 0;
        }
        return super.equals(o);
    }
    /**
     * Returns 1.0 if any pattern matches the entire raw text, and 0.0 otherwise. The stripped copy
     * is only used to reject input made of punctuation and spaces; the matching still runs on the
     * unstripped text, so " ." returns 0.0 while "a." is tested as it stands.
     */
    public float getProcessCertainty(SRData requestData) {
        List<Pattern> patterns = getMatchPattern();
        String rawText = requestData.getRawText();
        if (rawText != null && rawText.length() > 0) {
            String testText = rawText.replaceAll("\\p{Punct}|\\p{Space}", "");
            if (patterns != null && testText != null && testText.length() > 0) {
                for (Pattern pattern : patterns) {
                    if (pattern.matcher(rawText).matches()) {
                        return 1.0f;
                    }
                }
            }
        }

        return 0.0f;
    }

    protected String getExecutableString(Context context) {
        // Reads from the application instance, so the context argument is not used.
        return MainApplication.getInstance().getString(R.string.enter_ok);
    }

    protected String getUnExecutableString(Context context) {
        return context.getString(R.string.this_operation_is_not_supported);
    }

    protected String getRandomUnExecutableString(Context context) {
        return RandomStringUtils.getRandomUnExecutable(context);
    }

    protected String getSizeOutOfRangeString(Context context, int screenSize) {
        // screenSize is substituted into the format resource.
        return String.format(context.getString(R.string.this_size_is_out_of_range), screenSize
        );
    }

    protected String getMulSelectString() {
        return "";
    }

    protected List<Pattern> getMatchPattern() {
        return null;
    }

    public String getMulSelectHelpTips() {
        return MainApplication.getInstance().getString(R.string.speech_multi_result_for_voice);
    }

    protected boolean matcherPattern(Pattern pattern, SRData requestData) {
        // Requires a full match of the raw text; a null request or null text gives false.
        if (requestData != null && requestData.getRawText() != null) {
            return pattern.matcher(requestData.getRawText()).matches();
        }
        return false;
    }

    public abstract String getStatFriendlyName();

    public SpeechSource getSource() {
        return SpeechSource.GLOBAL;
    }

    /**
     * Handlers that return true become the session's contextSlaver after a success and are then
     * asked first.
     */
    public boolean supportKeepContext() {
        return false;
    }


    protected void resetSelectTimes() {
        mSelectTimes = 0;
        unRecognizedTimes = 0;
    }

    protected void setSucceedUsedFlag() {
        succeedUsedFlag = true;
    }

    protected boolean getSucceedUsedFlag() {
        return succeedUsedFlag;
    }

    /**
     * A null return makes VoiceSession.denyAll report None.
     */
    public String denyAllResult() {
        L.d("VoiceSlaver","denyAllResult");
        return null;
    }

    /**
     * True when the car link reports a virtual map or Config.isLHU holds; otherwise true only when
     * neither projection nor the PXC connection is active or connecting.
     */
    protected boolean isPhone(){
        Application application = MainApplication.getInstance();
        boolean isPhone = PXCService.getInstance(application).getPXCForCar().isVirtualMap();

        if(isPhone){
            return true;
        }

        if(Config.isLHU()){
            return true;
        }

        return !(MediaProjectService.getInstance().isProjectionConnected()
                || PXCService.getInstance(application).getPXCForCar().isConnecting());
    }

    // 冲突词
    public int isConflictWord(boolean keepSession, String key) {
        // The base class returns 1 for every key.
        return 1;
    }

    public String switchContext() {
        return null;
    }

    public ProcessResult processEmptyOrUnmeaning() {
        return null;
    }

    public IBaseController initSlaverTools(){
        return null;
    }

    public static interface OnExeFinishListener{
        void onExeFinish(ProcessResult processResult);
    }

    private Set<Pattern> supportPatterns = new HashSet<>();


    /**
     * Patterns accumulate across calls and are never removed; a null list is ignored.
     */
    public void initSupportList(List<Pattern> supportList) {
        if (supportList != null) {
            supportPatterns.addAll(supportList);
        }
    }

    /**
     * An empty set means every pattern is supported. Pattern does not override equals, so only the
     * same Pattern instance is found.
     */
    protected boolean supportPatter(Pattern pattern)  {
        if (supportPatterns.isEmpty()) {
            return true;
        }
        return supportPatterns.contains(pattern);
    }

    protected Activity getActivity() {
        return ActivityStackManager.getInstance().getTopActivity();
    }

    protected void runOnVoiceDestroy(Runnable runnable) {
        // A null runnable is ignored.
        if (runnable != null) {
            if (VoicePresenter.getPresenter().isAlive()) {
                VoicePresenter.getPresenter().addOnDestroy(() -> runnable.run());
            } else {
                runnable.run();
            }
        }
    }

    protected boolean supportNiVoice() {
        return EngineManager.getSettings().supportBluetoothVoice();
    }

    @Override
    public int compareTo(VoiceSlaver o) {
        if (o == null) {
            return -1;
        }
        return getStatFriendlyName().compareTo(o.getStatFriendlyName());
    }
}
