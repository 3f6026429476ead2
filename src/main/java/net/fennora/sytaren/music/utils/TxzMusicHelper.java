/*
 * Keeps the player that took the current voice command in a volatile field that any thread can set
 * and read. It also fills a search result from a speech model: each song becomes a JSON object
 * with id, title, artist and album, wrapped as an ITmpDataMediaItem and added to the result.
 */
package net.fennora.sytaren.music.utils;

import android.text.TextUtils;

import com.tencent.qqmusic.third.api.contract.Data;

import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.txzplayer.TxzBasePlayer;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataMediaItem;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataMediaSearchResult;
import net.fennora.sytaren.utils.L;

import org.json.JSONObject;

/**
 * Shared state of the TXZ music players: which player took the current command, and the search
 * results handed back to the platform as media items.
 */
public class TxzMusicHelper {
    private static final String TAG = "TxzMusicHelper";
    private static final TxzMusicHelper sInstance = new TxzMusicHelper();
    private volatile TxzBasePlayer goalPlayer;

    public static TxzMusicHelper getInstance() {
        return sInstance;
    }

    public void setGoalPlayer(TxzBasePlayer player) {
        goalPlayer = player;
    }

    public TxzBasePlayer getGoalPlayer() {
        return goalPlayer;
    }

    /**
     * One media item per song of the model: the QQ Music songs when it holds some, else its
     * audio list.
     */
    public void parseResult(ITmpDataMediaSearchResult result, MusicSpeechModel model) {
        if (result == null || model == null) {
            return;
        }
        try {
            // The song list wins whenever it holds at least one song; the audio list is used only
            // when the song list is null or empty.
            if (model.getSongList() != null && !model.getSongList().isEmpty()) {
                for (Data.Song song : model.getSongList()) {
                    JSONObject json = new JSONObject();
                    json.put("id", song.getMid());
                    json.put("title", song.getTitle());
                    // A missing singer or album is written as "" rather than null, because putting
                    // null into a JSONObject removes the key.
                    json.put("artist", song.getSinger() == null ? "" : song.getSinger().getTitle());
                    json.put("album", song.getAlbum() == null ? "" : song.getAlbum().getTitle());
                    result.addItem(new ITmpDataMediaItem(json));
                }
            } else if (model.getAudioInfoList() != null) {
                for (AudioInfo info : model.getAudioInfoList()) {
                    JSONObject json = new JSONObject();
                    json.put("id", info.getId());
                    json.put("title", info.getTitle());
                    json.put("artist", TextUtils.isEmpty(info.getArtist()) ? "" : info.getArtist());
                    json.put("album", info.getAlbum() == null ? "" : info.getAlbum().getName());
                    result.addItem(new ITmpDataMediaItem(json));
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
}
