/*
 * Turns spoken volume requests into changes of the Android music stream: raise or lower by one
 * step, jump to the maximum or minimum, or mute. resolveVolumeCommand does all recognition in
 * three stages. First it checks fixed max, min and mute phrases in the raw text. Failing that, it
 * reads the command name when the recognizer's focus is cmd with the volume category, and
 * otherwise it checks the 大一点 and 小一点 phrases. getProcessCertainty calls it with isCheckProcess
 * false, only to see whether anything matched, while process passes true so that doAction actually
 * sets the volume.
 */
package net.fennora.sytaren.speech.slaver;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.utils.L;

/**
 *  语音功能 ： 1.音量的加减  2.音量静音   3.调节音量至最大范围  4.调节音量至最小范围  5.继续大一点  6.继续小一点
 */
public class SlaverVolume extends VoiceSlaver {

    /**
     * Source of the reply strings and of the AudioManager; doAction returns without acting when it
     * is null.
     */
    private Context context;
    /**
     * Read once in the constructor; when it is null, resolveVolumeCommand substitutes fixed
     * numbers for the current and maximum levels.
     */
    private AudioManager audioManager;
    /**
     * Result of resolveVolumeCommand; resultCode stays None when nothing is recognized, which
     * getProcessCertainty turns into certainty 0.
     */
    class SlaverVolumeResult extends ProcessResult {
        private ProcessResultCode resultCode = ProcessResultCode.None;
        private String tts;

        @Override
        public ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public String getTTS() {
            return tts;
        }

        @Override
        public Object getObject() {
            return null;
        }
    }

    /**
     * The requested change: ADD and DELETE move one step, MIN sets level 1, MAX sets the stream
     * maximum and MUTE sets level 0.
     */
    enum VolumeType {
        ADD, DELETE, MIN,MAX,MUTE
    }
    /* 自然语言 1 */

    private static final Pattern increaseBitPattern = Pattern.compile("(?:再|在|还要|还|更|继续)?大一点");                           //大一点
    /**
     * Matched against the whole raw text, so 音量大一点 and 大声一点 both match; together with
     * increaseBitPattern it forms the one-step-up phrases checked in the last stage.
     */
    public static final Pattern add_volume_pattern1 = Pattern.compile("(音量)?大声?一点");                                       //音量 大一点
    private static final Pattern decreaseBitPattern = Pattern.compile("(?:再|在|还要|还|更|继续)?小一点");                         //小一点
    public static final Pattern delete_volume_pattern1 = Pattern.compile("(音量)?小声?一点");                                   //音量小一点
    /**
     * Accepts an optional speaker word, 想, 要, and 将 or 把 before 音量, so both 把音量调到最大 and 我想要音量开到最大
     * match.
     */
    public static final Pattern max_volume_pattern = Pattern.compile("(?:我|朕|你|寡人|俺)?想?要?(将|把)?音量(调节|调|开)到最大");     //调到最大
    private static final Pattern setMinVolumePattern = Pattern.compile("(?:我|朕|你|寡人|俺)?想?要?(将|把)?音量(调节|调|开)到最小"); //调到最小
    /**
     * The four mute patterns are alternatives: any one matching the whole text, such as 关闭声音,
     * 声音关闭, 设置静音 or 帮我静音, selects MUTE.
     */
    public static final Pattern mute_volume_pattern1 = Pattern.compile("关闭(声音|音量)");
    public static final Pattern mute_volume_pattern2 = Pattern.compile("声音关闭");
    public static final Pattern mute_volume_pattern3 = Pattern.compile("(设置)?静音");
    public static final Pattern mute_volume_pattern4 = Pattern.compile("(帮我|调成)静音");

    public SlaverVolume(Context context) {
        super();
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String getStatFriendlyName() {
        return "音量";
    }

    @Override
    public String getHelpTips(boolean isAudio) {
        return isAudio ? "" : context.getString(R.string.speech_tips_slaver_volume_summary);
    }

    /**
     * Returns 1 whenever the text is recognized as a volume request, including replies that the
     * level is already at its limit, and 0 otherwise; passing false keeps this check from changing
     * the volume.
     */
    @Override
    public float getProcessCertainty(SRData keepSRData) {
        ProcessResult result = resolveVolumeCommand(keepSRData, false);
        return result.getResult() != ProcessResultCode.None ? 1.0f : 0.0f;
    }

    @Override
    public ProcessResult process(SRData keepSRData, boolean isCheckProcess) {
        // The caller's isCheckProcess is not passed on; true always lets a recognized request be
        // applied.
        return resolveVolumeCommand(keepSRData, true);
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }

    /**
     * Recognizes the request and builds the reply. With isCheckProcess true it also applies the
     * change through doAction; with false it returns the reply without touching the volume.
     */
    private ProcessResult resolveVolumeCommand(SRData srData, boolean isCheckProcess) {
        SlaverVolumeResult result = new SlaverVolumeResult();
        VolumeType volumeType = null;
        int nowVolume = 0;
        int maxVolume =0;
        String str = srData.getRawText();
        if(!TextUtils.isEmpty(str)){
            Matcher max_volume = max_volume_pattern.matcher(str);               //调到最大
            Matcher min_volume = setMinVolumePattern.matcher(str);              //调到最小
            Matcher mute_volume1 = mute_volume_pattern1.matcher(str);
            Matcher mute_volume2 = mute_volume_pattern2.matcher(str);
            Matcher mute_volume3 = mute_volume_pattern3.matcher(str);
            Matcher mute_volume4 = mute_volume_pattern4.matcher(str);
            // Maximum is tested before minimum and mute, so only the first kind that matches is
            // kept.
            if(max_volume.matches()){
                volumeType = VolumeType.MAX;
            }else if(min_volume.matches()){
                volumeType = VolumeType.MIN;
            }else if(mute_volume1.matches() || mute_volume2.matches() || mute_volume3.matches() || mute_volume4.matches()){
                volumeType = VolumeType.MUTE;
            }
            // Without an AudioManager the current level stays 0 and the maximum is taken as 100,
            // so MAX is never seen as reached, while MUTE is answered as already muted.
            if(audioManager!=null){
                nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }else{
                maxVolume = 100;
            }
            if(volumeType == VolumeType.MAX){
                if (nowVolume == maxVolume) {
                    result.resultCode = ProcessResultCode.TTS;
                    result.tts = context.getString(R.string.speech_cmd_volume_ready_max);
                    return result;
                }else{
                    keepSRData = srData;
                    // The request and its time are stored in the inherited keepSRData and
                    // lastProcessTime fields before the executable reply is set.
                    lastProcessTime = System.currentTimeMillis();
                    result.resultCode = ProcessResultCode.TTS;
                    result.tts = getExecutableString(MainApplication.getInstance());
                }
            }else if(volumeType == VolumeType.MIN){
                // Level 0 belongs to mute, so the minimum test looks for level 1.
                if (nowVolume == 1) {
                    result.resultCode = ProcessResultCode.TTS;
                    result.tts = context.getString(R.string.speech_cmd_volume_ready_min);
                    return result;
                }else{
                    keepSRData = srData;
                    lastProcessTime = System.currentTimeMillis();
                    result.resultCode = ProcessResultCode.TTS;
                    result.tts = getExecutableString(MainApplication.getInstance());
                }
            }else if(volumeType == VolumeType.MUTE){
                if (nowVolume == 0) {
                    result.resultCode = ProcessResultCode.TTS;
                    result.tts = context.getString(R.string.speech_cmd_volume_ready_mute);
                    return result;
                }else{
                    keepSRData = srData;
                    lastProcessTime = System.currentTimeMillis();
                    // Mute reports Succeed, while the max and min replies here use the TTS code.
                    result.resultCode = ProcessResultCode.Succeed;
                    result.tts = getExecutableString(MainApplication.getInstance());
                }
            }
        }
        // A phrase match ends here: the change is applied when isCheckProcess is true, and
        // otherwise the reply is returned, so the certainty check has no side effect.
        if(volumeType!=null){
            if(isCheckProcess){
                doAction(volumeType);
            }else{
                return result;
            }
        }else{
            // Falls back to the recognizer's structured result; only the volume category is
            // handled, and any other category leaves resultCode at None.
            if("cmd".equalsIgnoreCase(srData.getFocus())) {
                String srCategory = srData.getResult().getResultObject().getCategory();
                if (!TextUtils.isEmpty(srCategory) && srCategory.equalsIgnoreCase(context.getString(R.string.speech_cmd_category_volume))) {
                    keepSRData = srData;
                    lastProcessTime = System.currentTimeMillis();
                    result.resultCode = ProcessResultCode.TTS;
                    result.tts = getExecutableString(MainApplication.getInstance());
                    // Each command name is compared case-insensitively with a string resource. A
                    // name that matches none, or an empty name, leaves volumeType null; doAction
                    // then returns without acting, although the reply still carries the TTS code.
                    String srCommand = srData.getResult().getResultObject().getName();
                    if (!TextUtils.isEmpty(srCommand)) {
                        if (srCommand.equalsIgnoreCase(context.getString(R.string.speech_cmd_volume_add))) {
                            volumeType = VolumeType.ADD;
                        } else if (srCommand.equalsIgnoreCase(context.getString(R.string.speech_cmd_volume_delete))) {
                            volumeType = VolumeType.DELETE;
                        } else if (srCommand.equalsIgnoreCase(context.getString(R.string.speech_cmd_volume_min))) {
                            volumeType = VolumeType.MIN;
                        } else if (srCommand.equalsIgnoreCase(context.getString(R.string.speech_cmd_volume_max))) {
                            volumeType = VolumeType.MAX;
                        } else if (srCommand.equalsIgnoreCase(context.getString(R.string.speech_cmd_volume_mute))) {
                            volumeType = VolumeType.MUTE;
                        }
                        // A missing AudioManager gives a maximum of 0 here, which equals the
                        // default current level of 0, so ADD and MAX get the ready-max reply.
                        if (audioManager != null) {
                            nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        } else {
                            maxVolume = 0;
                        }
                        // MUTE has no limit test in this branch, so a stream already at 0 is still
                        // passed to doAction.
                        if (volumeType == VolumeType.ADD || volumeType == VolumeType.MAX) {
                            if (nowVolume == maxVolume) {
                                result.resultCode = ProcessResultCode.TTS;
                                result.tts = context.getString(R.string.speech_cmd_volume_ready_max);
                                return result;
                            }
                        } else if (volumeType == VolumeType.MIN || volumeType == VolumeType.DELETE) { /* 音量减少 */
                            if (nowVolume == 1) {
                                result.resultCode = ProcessResultCode.TTS;
                                result.tts = context.getString(R.string.speech_cmd_volume_ready_min);
                                return result;
                            }
                        }
                    }
                    if(isCheckProcess){
                        doAction(volumeType);
                    }else{
                        return result;
                    }
                }
            }else{
                // Last stage: one-step phrases on the raw text, with the increase phrases checked
                // before the decrease phrases.
                Matcher increaseMatcher = increaseBitPattern.matcher(srData.getRawText());
                Matcher add_volume_matcher1 = add_volume_pattern1.matcher(srData.getRawText());
                Matcher decreaseMatcher = decreaseBitPattern.matcher(srData.getRawText());
                Matcher delete_volume_matcher = delete_volume_pattern1.matcher(srData.getRawText());
                if(audioManager!=null){
                    nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                }else{
                    maxVolume = 0;
                }
                if (increaseMatcher.matches() || add_volume_matcher1.matches()) {  //大一点  音量大一点
                    // At the maximum the request gets the ready-max reply and nothing changes; for
                    // example, with a maximum of 15, a level of 15 stops here while 14 leads to
                    // ADD.
                    if(nowVolume == maxVolume){
                        result.resultCode = ProcessResultCode.TTS;
                        result.tts = context.getString(R.string.speech_cmd_volume_ready_max);
                        return result;
                    }
                    volumeType = VolumeType.ADD;
                    result.resultCode = ProcessResultCode.TTS;
                    result.tts = getExecutableString(MainApplication.getInstance());
                    if(isCheckProcess){
                        doAction(volumeType);
                    }else{
                        return result;
                    }

                }else if (decreaseMatcher.matches() || delete_volume_matcher.matches()){ //小一点 音量小一点
                    // The floor is 1, the same as the MIN level, so a request at level 1 stops
                    // here, while a muted stream at 0 is still passed on as DELETE.
                    if (nowVolume == 1) {
                        result.resultCode = ProcessResultCode.TTS;
                        result.tts = context.getString(R.string.speech_cmd_volume_ready_min);
                        return result;
                    }
                    volumeType = VolumeType.DELETE;
                    result.resultCode = ProcessResultCode.TTS;
                    result.tts = getExecutableString(MainApplication.getInstance());
                    if(isCheckProcess){
                        doAction(volumeType);
                    }else{
                        return result;
                    }
                }
            }
        }
        return result;

    }

    /**
     * 执行音量调节动作
     */
    public void doAction(VolumeType volumeType) {
        // Returns at once for a null type, which the cmd branch can pass when the command name
        // matches nothing.
        if(context == null || volumeType == null){
            return;
        }
        // Fetches its own AudioManager rather than using the field, and does nothing when the
        // service is unavailable.
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            final int CurrentVoulme = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            final int MaxVoulme = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (volumeType == VolumeType.ADD) {
                // Raises by one step, so with a maximum of 15 a level of 7 becomes 8;
                // resolveVolumeCommand replies instead of calling here when the level already
                // equals the maximum.
                int voulme = CurrentVoulme + 1;
                if (CurrentVoulme > MaxVoulme) {
                    voulme = MaxVoulme;
                }
                L.i("SlaverVolume", "-----------" + (CurrentVoulme + 1) + "----------" + voulme + "-------------" + MaxVoulme);
                // Flags 0 ask for no on-screen volume panel or feedback sound, and the other
                // setStreamVolume calls below pass 0 as well.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, voulme, 0);
            } else if (volumeType == VolumeType.DELETE) {
                // Lowers by one step, so 5 becomes 4; a level below 1, such as a muted 0, is set
                // to 1 instead.
                int voulme = CurrentVoulme - 1;
                if (CurrentVoulme < 1) {
                    voulme = 1;
                }
                L.i("SlaverVolume", "-----------" + (CurrentVoulme - 1) + "----------" + voulme + "-------------" + MaxVoulme);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, voulme, 0);
            } else if (volumeType == VolumeType.MIN) {   /* 调到最小 */
                // The minimum is 1, so the stream stays audible; level 0 is set only for MUTE.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            } else if (volumeType == VolumeType.MAX) {  /* 调到最大 */
                am.setStreamVolume(AudioManager.STREAM_MUSIC, MaxVoulme, 0);
            }else if(volumeType == VolumeType.MUTE){
                am.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
            }
        }
    }
}
