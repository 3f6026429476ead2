/*
 * Voice handler that ends the session when the whole utterance is an exit or cancel phrase,
 * replying with R.string.speech_exit_1; any other text gives None with no reply. getMatchPattern
 * offers the same two patterns to VoiceSlaver, and process tests them again on the raw text, so a
 * call on non-matching text still returns None.
 */
package net.fennora.sytaren.speech.slaver;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;

/**
 * Ends the voice session on "退出", "再见", "没事了" and the like.
 */
public class SlaverExit extends VoiceSlaver {
    /**
     * Everything before the closing word is optional, so bare '再见' matches, as do '我想退出' and
     * '没事了啊'. A verb with a noun also needs a closing word: '退出语音' alone does not match.
     */
    public static final Pattern SPEECH_EXIT_PATTERN = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:退出|关闭|结束|停止)?(?:语音|对话|助手)?(?:退出|关闭|再见|拜拜|没事了|不用了|不需要了|算了|就这样吧?)(?:吧|了|啊|哦)?$");
    /**
     * Matches the whole text only, for example '取消吧' or '都不要了'; '算了' appears in both this pattern
     * and the exit pattern.
     */
    public static final Pattern SPEECH_MULTI_CANCEL = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:取消|都不要|都不是|不选了|算了)(?:吧|了|啊)?$");
    /**
     * The room, team or group word is required: '离开对讲车队' and '我要退出房间' match, while bare '退出' does
     * not.
     */
    public static final Pattern LEAVE_ROOM_PATTERN = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:退出|离开)(?:对讲)?(?:房间|车队|群组)$");

    private final Context context;

    public SlaverExit(Context context) {
        this.context = context;
    }

    @Override
    protected List<Pattern> getMatchPattern() {
        return Arrays.asList(SPEECH_EXIT_PATTERN, SPEECH_MULTI_CANCEL);
    }

    @Override
    public ProcessResult process(SRData srData, boolean keepAlive) {
        // A null srData or null text counts as no match, which gives a None result with a null
        // reply.
        final boolean exit = srData != null && srData.getRawText() != null
                && (SPEECH_EXIT_PATTERN.matcher(srData.getRawText()).matches()
                || SPEECH_MULTI_CANCEL.matcher(srData.getRawText()).matches());
        final String tts = exit ? context.getString(R.string.speech_exit_1) : null;
        return new ProcessResult() {
            @Override
            public ProcessResultCode getResult() {
                return exit ? ProcessResultCode.Exit : ProcessResultCode.None;
            }

            @Override
            public String getTTS() {
                return tts;
            }

            @Override
            public Object getObject() {
                return null;
            }
        };
    }

    @Override
    public String getStatFriendlyName() {
        return "退出";
    }
}
