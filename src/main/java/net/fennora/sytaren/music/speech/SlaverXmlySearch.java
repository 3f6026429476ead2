/*
 * Answers voice input on the Ximalaya search page without searching itself. The spoken text
 * becomes the keyword of a MusicSpeechModel that rides on the returned SearchResult. The model is
 * posted on the EventBus only when the caller runs the result's doAction. SlaverMusicSearch also
 * uses SearchResult.
 */
package net.fennora.sytaren.music.speech;

import android.content.Context;
import android.text.TextUtils;

import net.fennora.sytaren.music.R;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;

import org.greenrobot.eventbus.EventBus;

/**
 * Voice input on the Ximalaya search page: what was said becomes the search keyword, handed to
 * the page as a MusicSpeechModel on the EventBus.
 */
public class SlaverXmlySearch extends VoiceSlaver {
    private final Context context;

    public SlaverXmlySearch(Context context) {
        this.context = context;
    }

    @Override
    public ProcessResult process(SRData srData, boolean keepAlive) {
        String keyword = srData == null || srData.getRawText() == null ? "" : srData.getRawText().replace(",", "").trim();
        SearchResult result = new SearchResult();
        if (TextUtils.isEmpty(keyword)) {
            result.code = ProcessResultCode.TTS;
            result.tts = context.getString(R.string.search_no_data);
            return result;
        }
        MusicSpeechModel model = new MusicSpeechModel();
        model.setKeyWord(keyword);
        result.code = ProcessResultCode.Succeed;
        result.tts = "";
        // The model is attached here, unlike in SlaverMusicSearch, so getObject and doAction can
        // hand it on.
        result.model = model;
        return result;
    }

    @Override
    public String getStatFriendlyName() {
        return "喜马拉雅搜索";
    }

    @Override
    public SpeechSource getSource() {
        return SpeechSource.SEARCH_XMLY;
    }

    /**
     * A holder for result code, spoken text and model, whose fields the slavers in this package
     * set directly.
     */
    static class SearchResult extends ProcessResult {
        ProcessResultCode code;
        String tts;
        MusicSpeechModel model;

        @Override
        public ProcessResultCode getResult() {
            return code;
        }

        @Override
        public String getTTS() {
            return tts;
        }

        @Override
        public Object getObject() {
            return model;
        }

        @Override
        public void doAction() {
            // A result without a model, such as the empty-keyword answer, posts nothing.
            if (model != null) {
                EventBus.getDefault().post(model);
            }
        }
    }
}
