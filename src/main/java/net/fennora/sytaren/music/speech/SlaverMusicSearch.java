/*
 * Answers voice input on the QQ Music search page. process() cleans the spoken text into a keyword
 * and returns at once, and the QQ Music search runs after that. The search callback posts the
 * MusicSpeechModel on the EventBus, so the page gets the result asynchronously, not from the
 * returned ProcessResult.
 */
package net.fennora.sytaren.music.speech;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.utils.GsonUtils;

import org.greenrobot.eventbus.EventBus;

import com.google.gson.JsonArray;

/**
 * Voice input on the QQ Music search page: searches QQ Music for what was said and hands the
 * keyword and the songs found to the page as a MusicSpeechModel on the EventBus.
 */
public class SlaverMusicSearch extends VoiceSlaver {
    private final Context context;

    public SlaverMusicSearch(Context context) {
        this.context = context;
    }

    @Override
    public ProcessResult process(SRData srData, boolean keepAlive) {
        // Commas are stripped and the text trimmed; a missing srData or raw text counts as empty.
        String keyword = srData == null || srData.getRawText() == null ? "" : srData.getRawText().replace(",", "").trim();
        SlaverXmlySearch.SearchResult result = new SlaverXmlySearch.SearchResult();
        if (TextUtils.isEmpty(keyword)) {
            // Nothing usable was said: the user hears the no-data text and no search starts.
            result.code = ProcessResultCode.TTS;
            result.tts = context.getString(R.string.search_no_data);
            return result;
        }
        MusicSpeechModel model = new MusicSpeechModel();
        model.setKeyWord(keyword);
        // Success with no spoken answer is returned before any songs are known. The result carries
        // no model, so its doAction posts nothing.
        result.code = ProcessResultCode.Succeed;
        result.tts = "";
        QQMusicController.getInstance(context).searchSongByKeyword(keyword, new QQMusicApi.DataReceiveListener() {
            @Override
            public void onReceive(boolean isFolderTag, String data) {
                List<Data.Song> songs = new ArrayList<>();
                JsonArray array = GsonUtils.parseStringAsJsonArray(data);
                for (int i = 0; array != null && i < array.size(); i++) {
                    songs.add(GsonUtils.fromJson(array.get(i), Data.Song.class));
                }
                // Items that fail to convert are added as they come back from fromJson.
                model.setSongList(songs);
                EventBus.getDefault().post(model);
            }

            @Override
            public void onError(boolean isFolderTag, int errorCode) {
                // On error the model is still posted, with the keyword and a null song list.
                EventBus.getDefault().post(model);
            }
        });
        return result;
    }

    @Override
    public String getStatFriendlyName() {
        return "QQ音乐搜索";
    }

    @Override
    public SpeechSource getSource() {
        return SpeechSource.SEARCH_MUSIC;
    }
}
