/*
 * Handles voice requests that rename the assistant's global wake-up word, answers the question of
 * what the assistant is called, and gives a spoken tip when a whole utterance sounds like an
 * existing wake-up word. getProcessCertainty claims an utterance either when its punctuation-free
 * text matches SPEECH_CHANGE_NAME_PATTERN or when the recognizer topic is the fixed name-question
 * topic. process repeats those two checks and then tries the pinyin similarity check. Every path
 * writes the ttsText and resultCode fields and returns the one shared processResult object. A new
 * name is stored through SpUtil, applied through MVWPresenter, announced on EventBus and pushed to
 * a connected car terminal.
 */
package net.fennora.sytaren.speech.slaver;

import android.content.Context;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_TIPS_RESULT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.MVWWordUtils;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;

public class SlaverChangeGlobalMVM extends VoiceSlaver{

    private final Context context;

    public SlaverChangeGlobalMVM(Context context) {
        this.context = context;
    }

    @Override
    public float getProcessCertainty(SRData speechText) {
        // Punctuation and whitespace from the POSIX classes are removed before matching, so "给你
        // 改名叫小白" is tested as "给你改名叫小白" against the anchored pattern.
        String text = speechText.getRawText().replaceAll("\\p{Punct}|\\p{Space}", "");
        if(SPEECH_CHANGE_NAME_PATTERN.matcher(text).matches()){
            return 1;
        }else{
            // This is the second trigger: the recognizer topic for the name question claims the
            // utterance even when the rename pattern does not match.
            final String ttsTopicStringHello = "chat_其他_你叫什么";
            String topic = speechText.getResult().getResultObject().getTopic();
            if (ttsTopicStringHello.equalsIgnoreCase(topic)){
                return 1;
            }
        }

        return 0;
    }

    /**
     * One result object is reused for every call, and its getters read ttsText and resultCode only
     * when they are called, so a caller sees whatever the most recent process call left in those
     * fields.
     */
    VoiceSlaver.ProcessResult processResult = new VoiceSlaver.ProcessResult() {
        @Override
        public ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public String getTTS() {
            return ttsText;
        }

        @Override
        public Object getObject() {
            return null;
        }
    };
    private String ttsText;
    private VoiceSlaver.ProcessResultCode resultCode;
    /**
     * Group 1 captures the new name. The group is reluctant and the trailing (吧)? is optional, so a
     * final 吧 is left out of the captured name.
     */
    public static final java.util.regex.Pattern SPEECH_CHANGE_NAME_PATTERN = Pattern.compile("^(?:朕|寡人|我|俺)?重?新?(?:[给封帮]你)重?新?(?:(?:[赐改取起]个?)?新?小?名)?字?[为叫是](.+?)(吧)?$",Pattern.CASE_INSENSITIVE);
    @Override
    public String getHelpTips(boolean complete) {
        // Only the short form of the help has text; it puts the default wake-up word into both
        // placeholders of the resource string, and the complete form is empty.
        if(!complete) {
            return String.format(context.getString(R.string.speech_tips_slaver_change_mvw_name), SpeechConstant.DEFAULT_WVW_WORDS,SpeechConstant.DEFAULT_WVW_WORDS);
        }else{
            return "";
        }
    }


    /**
     * @brief 处理返回的语音识别结果，
     *
     * @parameter sr      传入识别结果
     * @return 处理结果
     */
    @Override
    public ProcessResult process(SRData sr, boolean isCarControl) {
        String speechText = sr.getRawText();

        String textClear = speechText.replaceAll("\\p{Punct}|\\p{Space}", "");
        Matcher matcher = SPEECH_CHANGE_NAME_PATTERN.matcher(textClear);

        // The wake-up setting gates renaming: when it is off, a rename request is answered only
        // with the wake-up tip and nothing is stored.
        boolean debug = EngineManager.getSettings().isSpeechWakeup();

        if (matcher.matches()){

            if (debug){
                // Group 1 is the name after 为/叫/是 with an optional final 吧 dropped, e.g.
                // "我给你改个名叫小白吧" yields "小白", two characters, which passes the length checks.
                String nick = matcher.group(1);
                if (nick != null){
                    // Names must be 2 to 12 characters long; a one-character name gets the
                    // minimum-length tip, a 13-character name gets the maximum-length tip, and
                    // both end the dialog with Exit.
                    if (nick.length() < 2){
                        ttsText = context.getString(R.string.speech_tips_wakeup_words_min);
                        resultCode = VoiceSlaver.ProcessResultCode.Exit;
                        return processResult;
                    }

                    if (nick.length() > 12){
                        ttsText = context.getString(R.string.speech_tips_wakeup_words_max);
                        resultCode = VoiceSlaver.ProcessResultCode.Exit;
                        return processResult;
                    }

                    // A name that itself matches the rename phrase is refused, e.g. "给你改名叫给你改名叫小白"
                    // captures "给你改名叫小白"; otherwise the stored wake-up word would be a rename
                    // command.
                    if (SPEECH_CHANGE_NAME_PATTERN.matcher(nick).matches()){
                        ttsText = context.getString(R.string.speech_tips_wakeup_words_not_legal);
                        resultCode = VoiceSlaver.ProcessResultCode.Exit;
                        return processResult;
                    }

                    nick = matcher.group(1);
                    String[] wakeupKeyword;
                    // 是否包含同音词
                    if (SpUtil.getBoolean(context, "custom_keywords_cb", true)) {
                        wakeupKeyword = MVWWordUtils.buildWVMNames(context, nick);
                        SpUtil.put(context, "custom_keywords_cb", true);
                    } else {
                        wakeupKeyword = new String[] { nick };
                    }
                    // 存入自定义与否
                    SpUtil.put(context, "custom_keywords_isold", false);
                    // 存入用户输入、界面显示用
                    SpUtil.put(context, "key_mwv_keywords", nick);

                    // setGlobalWord receives the plain name, not the homophone list, and only a
                    // return value of 0 counts as success.
                    int ret = MVWPresenter.getInstance().setGlobalWord(nick);

                    if (ret == 0){
                        // After success, the name is stored again and EventBus subscribers receive
                        // the string "MVW_KEYWORDS_CHANGED". The car side gets a fresh tips list
                        // only when it has queried tips or is a DA product.
                        SpUtil.put(context, "key_mwv_keywords", nick);
                        EventBus.getDefault().post("MVW_KEYWORDS_CHANGED");
                        // 通知前装终端
                        PXCForCar pxc = PXCService.getInstance(context).getPXCForCar();
                        if (pxc.getVrTips().isHasQuery() || pxc.isDAProduct()) {
                            ECP_P2C_VR_TIPS_RESULT vrTipsResult = new ECP_P2C_VR_TIPS_RESULT(context);
                            vrTipsResult.addMvwWords(SpeechUtils.getMvmTipsList());
                            pxc.addSendCmdIfConnected(vrTipsResult);
                        }

                        // The confirmation puts the first entry of wakeupKeyword in place of ###,
                        // which is the first built homophone name, or the name itself when
                        // expansion is off.
                        ttsText = context.getString(R.string.speech_tips_slaver_set_mvw_name_succeed).replace("###",wakeupKeyword[0]);
                        resultCode = VoiceSlaver.ProcessResultCode.Exit;
                    }else{
                        // No code in this branch sets resultCode; the Exit that follows this block
                        // covers the failure path too.
                        ttsText = context.getString(R.string.speech_tips_slaver_set_mvw_name_fail);
                    }
                }
            }else{
                ttsText = context.getString(R.string.speech_tips_wakeup);
            }

            // Every utterance that matched the rename pattern ends with Exit, whichever inner
            // branch ran.
            resultCode = VoiceSlaver.ProcessResultCode.Exit;
            return processResult;
        }

        final String ttsTopicStringHello = "chat_其他_你叫什么";
        String topic = sr.getResult().getResultObject().getTopic();

        if (ttsTopicStringHello.equalsIgnoreCase(topic)){
            resultCode = VoiceSlaver.ProcessResultCode.Exit;

            if (context != null){
                SettingsDao daoSetting = SettingsDao.getInstance(context);
                String original = daoSetting.getMvwKeywords();
                String nickname = original;
                // An empty stored keyword means no custom word is set, so the default word fills
                // both placeholders instead.
                if (nickname.length() > 0){
                    // 用以TTS显示，与字符串相关
                    String head = context.getString(R.string.speech_custom_keywords_head);
                    // When the stored value starts with the head resource string and is longer
                    // than it, the first two characters are dropped for display; a value equal to
                    // the head is shown unchanged.
                    if(nickname.startsWith(head) && !nickname.equalsIgnoreCase(head)) {
                        nickname = nickname.substring(2);
                    }

                    String originalNickname = nickname;
                    // The display form goes into ###. For $$$, the code starts again from the full
                    // stored value and, with homophones on, replaces it with the first built name;
                    // an empty build keeps the stored value.
                    nickname = original;

                    // 如果同音词开启则为TTS提供同音词，与识别相关
                    if (SpUtil.getBoolean(context, "custom_keywords_cb", true)) {
                        String[] wakeupKeyword = MVWWordUtils.buildWVMNames(context, nickname);
                        if (wakeupKeyword.length > 0){
                            nickname = wakeupKeyword[0];
                        }
                    }

                    ttsText = context.getString(R.string.speech_tips_slaver_new_mvw_name).replace("###",originalNickname).replace("$$$",nickname);
                }else{
                    ttsText = String.format(context.getString(R.string.speech_tips_slaver_default_mvw_name),SpeechConstant.DEFAULT_WVW_WORDS,SpeechConstant.DEFAULT_WVW_WORDS);
                }

                // With wake-up turned off, the wake-up tip is appended to either answer.
                if (!debug){
                    ttsText = ttsText+context.getString(R.string.speech_tips_wakeup);
                }
            }
            return processResult;
        }

        // Fallback for all other utterances: each global wake-up word whose length equals the raw
        // text length is compared by pinyin, and a similarity above 0.8 returns a tip. Words of
        // any other length are never compared.
        List<String> mvwWords = MVWPresenter.getGlobalMvwWords();
        if (MVWPresenter.getGlobalMvwWords().size() > 0){

            PinyinMatchUnit output[];
            PinyinMatchUnit source = null;
            output = new PinyinMatchUnit[mvwWords.size()];
            int index = 0;
            for (String originalKeyword : mvwWords){
                if (originalKeyword.length() == speechText.length()){
                    // The pinyin unit for the spoken text is built only once, on the first keyword
                    // of matching length.
                    if(source == null) {
                        source = new PinyinMatchUnit(speechText, false);
                    }
                    output[index] = new PinyinMatchUnit(originalKeyword, false);
                    // 用于比对的字符串长度必须一样
                    double similarity = output[index].SimilarityWith(source);
                    if(similarity > 0.8) {
                        ttsText = context.getString(R.string.speech_tips_speak_wakeup_word);
                        if (!debug) {
                            ttsText += context.getString(R.string.speech_tips_wakeup);
                        }
                        // Unlike the other branches, this one returns TTS instead of Exit.
                        resultCode = VoiceSlaver.ProcessResultCode.TTS;
                        return processResult;
                    }
                    index++;
                }
            }
        }

        // No branch applied, so the result is None.
        resultCode = ProcessResultCode.None;
        return processResult;
    }

    @Override
    public String getStatFriendlyName() {
        // Fixed label meaning "change wake-up word", returned as the statistics name.
        return "更改唤醒词";
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }
}
