/*
 * Fallback voice handler that replies with a 'not recognised' phrase and ends the session once the
 * count of unrecognised turns reaches MAX_UN_RECOGNIZED_TIMES. The counter and the limit are
 * inherited from VoiceSlaver; this class only increments the counter and reads it.
 */
package net.fennora.sytaren.speech.slaver;

import android.content.Context;

import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.utils.RandomStringUtils;

/**
 * Answers what no other handler took: "not understood", and after the second time in a row the
 * session ends.
 */
public class SlaverDefault extends VoiceSlaver {
    private final Context context;

    public SlaverDefault(Context context) {
        this.context = context;
    }

    @Override
    public ProcessResult process(SRData srData, boolean keepAlive) {
        // The count is raised before use, so the first unrecognised turn passes index 0 to
        // getSpeechNotRecognized, and the exit check already includes this turn.
        unRecognizedTimes++;
        // Fixed once per call, so getResult and isExit give the same answer for this turn even if
        // the inherited counter changes afterwards.
        final boolean exit = unRecognizedTimes >= MAX_UN_RECOGNIZED_TIMES;
        final String tts = RandomStringUtils.getSpeechNotRecognized(context, unRecognizedTimes - 1);
        return new ProcessResult() {
            @Override
            public ProcessResultCode getResult() {
                return exit ? ProcessResultCode.Exit : ProcessResultCode.TTS;
            }

            @Override
            public String getTTS() {
                return tts;
            }

            @Override
            public Object getObject() {
                return null;
            }

            @Override
            public boolean isExit() {
                return exit;
            }
        };
    }

    @Override
    public String getStatFriendlyName() {
        return "未识别";
    }
}
