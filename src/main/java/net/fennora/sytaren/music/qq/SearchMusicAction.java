/*
 * Carries a keyword search that QQMusicController runs through IConnectedAction once QQ Music is
 * connected. The returned song JSON is parsed into Data.Song items, and the first one is played,
 * tagged "ASR". The listener is always given a list, which is empty when there are no results or
 * an error.
 */
package net.fennora.sytaren.music.qq;

import android.content.Context;

import com.google.gson.JsonArray;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.utils.GsonUtils;

/**
 * Run once QQ Music is connected: searches the spoken keyword, plays the first result and hands
 * the results (empty when nothing was found) to the listener.
 */
public class SearchMusicAction implements IConnectedAction {
    private final Context mContext;
    private final String mKeyword;
    private final OnResultListener mListener;

    public interface OnResultListener {
        void onResult(List<Data.Song> songs);
    }

    public SearchMusicAction(Context context, String keyword, OnResultListener listener) {
        mContext = context;
        mKeyword = keyword;
        mListener = listener;
    }

    @Override
    public void doAction() {
        QQMusicController controller = QQMusicController.getInstance(mContext);
        controller.searchSongByKeyword(mKeyword, new QQMusicApi.DataReceiveListener() {
            @Override
            public void onReceive(boolean isFolderTag, String data) {
                List<Data.Song> songs = new ArrayList<>();
                // Data that does not parse gives null and so an empty result; items that do not
                // convert are skipped.
                JsonArray array = GsonUtils.parseStringAsJsonArray(data);
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        Data.Song song = GsonUtils.fromJson(array.get(i), Data.Song.class);
                        if (song != null) {
                            songs.add(song);
                        }
                    }
                }
                if (!songs.isEmpty()) {
                    // Nothing is played when no song was found.
                    controller.playSongAtIndex("ASR", songs, 0, null);
                }
                if (mListener != null) {
                    mListener.onResult(songs);
                }
            }

            @Override
            public void onError(boolean isFolderTag, int errorCode) {
                if (mListener != null) {
                    // An error reaches the listener as an empty list, never null.
                    mListener.onResult(new ArrayList<>());
                }
            }
        });
    }
}
