/*
 * Answers content chat requests such as jokes, stories, poems and a set of knowledge topics by
 * speaking the content text the recognizer returned, and it also serves follow-up requests for
 * another item. getProcessCertainty and process both take the topic from the result object and
 * fall back to the focus when that topic is empty. A handled request stores its SRData in
 * keepSRData and a search phrase in the static replyText. A later utterance with focus "joke" that
 * matches mNextJoke sends replyText to IFLY_mspSearch, parses the reply into a new SRData and runs
 * process on it recursively. Each call returns a new SlaverJokeResult.
 */
package net.fennora.sytaren.speech.slaver;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Pattern;

import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.utils.XmlUtils;
import net.fennora.sytaren.utils.L;

public class SlaverContentService extends VoiceSlaver {
    Context context;

    public SlaverContentService(Context context) {
        this.context = context;
    }

    /**
     * These topic strings are compared case-insensitively with the recognizer topic.
     * ttsTopicStringHello and ttsTopicStringRiddle are not in the certainty list, so those topics
     * alone never claim an utterance.
     */
    public final static String ttsTopicStringJoke = "chat_笑话_说笑话";
    public final static String ttsTopicStringIdiom = "chat_故事_成语故事";
    public final static String ttsTopicStringAdult = "chat_故事_成人故事";
    public final static String ttsTopicStringStory = "chat_故事_讲故事";
    public final static String ttsTopicStringHello = "chat_问候";
    public final static String ttsTopicStringRiddle = "chat_谜语_猜谜语";
    public final static String ttsTopicStringTongueTwister = "chat_绕口令_说个绕口令";
    public final static String ttsTopicStringPoetry = "chat_诗词名句_背首诗";
    public final static String ttsTopicStringBrainTwister = "chat_脑筋急转弯_脑筋急转弯";
    // 匹配"再来一个"、"继续"等续讲请求
    public static Pattern mNextJoke = Pattern.compile("(([在再])?([讲来])?一个(笑话|成语故事|故事)?)|不好听|继续");
    /**
     * This field is static, so every instance shares one follow-up phrase: the phrase for the
     * topic handled last, or empty for topics that have none.
     */
    private static String replyText;

    /**
     * @param speechText
     * @return 如果可处理，返回1.0，如果不可处理，返回0.
     * @brief 本函数快速检查speechText是否可以处理
     */
    @Override
    public float getProcessCertainty(SRData speechText) {
        // The topic from the result object wins; the focus is used only when that topic is null or
        // empty, and when both are empty the method returns 0.
        String topic = speechText.getResult().getResultObject().getTopic();
        if (TextUtils.isEmpty(topic)) {
            topic = speechText.getFocus();
        }
        if(!TextUtils.isEmpty(topic)){
            if (ttsTopicStringJoke.equalsIgnoreCase(topic)
                    ||ttsTopicStringIdiom.equalsIgnoreCase(topic)
                    ||ttsTopicStringAdult.equalsIgnoreCase(topic)
		            ||ttsTopicStringStory.equalsIgnoreCase(topic)
		            ||ttsTopicStringBrainTwister.equalsIgnoreCase(topic)
		            ||ttsTopicStringTongueTwister.equalsIgnoreCase(topic)
		            ||ttsTopicStringPoetry.equalsIgnoreCase(topic)
                    ||"poetry".equalsIgnoreCase(topic)
                    ||"datetimeX".equalsIgnoreCase(topic)
                    ||"calc".equalsIgnoreCase(topic)
                    ||"historyToday".equalsIgnoreCase(topic)
                    ||"carNumber".equalsIgnoreCase(topic)
                    ||"baike".equalsIgnoreCase(topic)
                    ||"joke".equalsIgnoreCase(topic)
                    ||"chat".equalsIgnoreCase(topic)
                    ||"holiday".equalsIgnoreCase(topic)
                   ){
                return 1f;
            }
        }

        return 0f;

    }

    /**
     * process writes this result's fields directly, and isExit returns true whatever resultCode
     * holds.
     */
    public static class SlaverJokeResult extends ProcessResult{
        private String ttsText;
        private VoiceSlaver.ProcessResultCode resultCode;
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

        @Override
        public boolean isExit() {
            return true;
        }
    }
    @Override
    public String getHelpTips(boolean complete) {
        // Only the short help form has text; the complete form is empty.
        if(!complete) {
            return context.getString(R.string.speech_tips_slaver_joke_summary);
        }else{
            return "";
        }
    }

    @Override
    public ProcessResult process(SRData sr, boolean isCarControl) {
        SlaverJokeResult processResult = new SlaverJokeResult();
        // The result starts as None, so a call that fits neither branch reports that it was not
        // handled.
        processResult.resultCode = VoiceSlaver.ProcessResultCode.None;
        String topic = sr.getResult().getResultObject().getTopic();
        if (TextUtils.isEmpty(topic)) {
            topic = sr.getFocus();
        }
        // Interrupt-type results are not spoken even when the topic fits. A certainty of 1 also
        // guarantees a non-empty topic, which the string switch below relies on, because switching
        // on a null String throws.
        if ( getProcessCertainty(sr) == 1 && !sr.isInterruptType()) {
            this.keepSRData = sr;
            String content = sr.getResult().getContent();
            // A single trailing full stop 。 is removed before the text is spoken.
            if (content != null && content.endsWith("。")){
                content = content.substring(0, content.length() - 1);
            }
            if (TextUtils.isEmpty(content)){
                L.e("SlaverContentService","content empty");
            }else{
                // Markers made of k or h plus one digit in brackets, such as "[k0]", are removed
                // along with newlines. lastProcessTime is updated only when there is text to
                // speak.
                processResult.ttsText = content.replaceAll("\\[[kh]\\d\\]", "").replaceAll("\\n", "");
                processResult.resultCode = VoiceSlaver.ProcessResultCode.TTS;
                lastProcessTime = System.currentTimeMillis();
                // 更新替换词(用于"再来一个"结合IFLY搜索)
                switch (topic) {
                    case ttsTopicStringIdiom:
                        replyText = "讲个成语故事";
                        break;
                    case ttsTopicStringAdult:
                        replyText = "讲个成人故事";
                        break;
                    case ttsTopicStringStory:
                        replyText = "讲个故事";
                        break;
		            case ttsTopicStringPoetry:
			            replyText = "背首诗";
			            break;
		            case ttsTopicStringTongueTwister:
			            replyText = "绕口令";
			            break;
		            case ttsTopicStringBrainTwister:
			            replyText = "脑筋急转弯";
			            break;
		            case ttsTopicStringRiddle:
			            replyText = "讲个谜语";
			            break;
                    case "joke":
		            case ttsTopicStringJoke:
			            replyText = "讲个笑话";
			            break;
                    default:
                    	// Topics such as "chat" or "baike" have no follow-up phrase, so replyText
                    	// is cleared for them.
                    	replyText = "";
                        break;
                }
            }
        } else if ( "joke".equalsIgnoreCase(sr.getFocus()) && keepSRData != null){
            if (mNextJoke.matcher(sr.getRawText()).matches()) {
                // The stored phrase is searched, and a non-empty reply is parsed into SRData and
                // processed again, so the nested call goes through the first branch when the
                // parsed topic qualifies.
                String srText = IFLY_mspSearch(replyText);
                if (!TextUtils.isEmpty(srText)) {
                	// 重新封装为SRData, 进行处理
                    SRData srd = XmlUtils.parseContentToSRDAta(srText);
                    return process(srd, isCarControl);
                }
                // When the search reply is empty, the result is TTS with no text set.
                processResult.resultCode = VoiceSlaver.ProcessResultCode.TTS;
                lastProcessTime = System.currentTimeMillis();
            }else{
                processResult.resultCode = VoiceSlaver.ProcessResultCode.None;
            }
        }
        return processResult;
    }

    @Override
    public String getStatFriendlyName() {
        // Fixed label meaning "joke", returned as the statistics name.
        return "笑话";
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }
}
