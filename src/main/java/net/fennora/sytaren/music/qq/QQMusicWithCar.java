/*
 * Reports the current playback state and song to the car through
 * CustomAudioManager.sendMusicStateByPXC. A normal update is a chain of two QQ Music queries.
 * sendMusicState stores the state and asks for getTotalTime; that success stores the duration and
 * asks for getCurrentSong, whose success parses the song JSON and sends it. A forced update skips
 * both queries and sends QQConstant.CURRENT_PLAY_SONG with the duration from the last chain.
 */
package net.fennora.sytaren.music.qq;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.qqmusic.third.api.contract.Data;

import net.fennora.sytaren.music.manager.CustomAudioManager;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

public class QQMusicWithCar implements QQMusicApi.ExecuteListener {
    private static final String TAG = QQMusicWithCar.class.getSimpleName();
    private final QQMusicApi mQQMusicApi;
    private int mState;
    private long mTotalTime;

    public QQMusicWithCar(QQMusicApi qqMusicApi) {
        mQQMusicApi = qqMusicApi;
    }

    /**
     * A null song sends nothing, and a missing album or singer is sent as an empty string.
     */
    private void sendSongInfo(Data.Song song) {
        if (song == null) {
            return;
        }
        String title = song.getTitle();
        String albumTitle = "";
        String artistTitle = "";

        if (song.getAlbum() != null)
            albumTitle = song.getAlbum().getTitle();
        if (song.getSinger() != null)
            artistTitle = song.getSinger().getTitle();

        L.i(TAG,"sendMusicStateByPXC->" + title + ","+albumTitle + ","+artistTitle +","+mTotalTime+","+mState);
        CustomAudioManager.get().sendMusicStateByPXC(mState, title, artistTitle, artistTitle, albumTitle,
                mTotalTime);
    }

    @Override
    public void onExecuteSuccess(String method, Bundle params, Bundle result) {
        if (TextUtils.equals(method, "getTotalTime")) {
            mTotalTime = result.getLong("data");
            mQQMusicApi.executeSync("getCurrentSong", null, this, 0);
        } else if (TextUtils.equals(method, "getCurrentSong")) {
            // If parsing throws, the error is logged and no update is sent.
            String songString = result.getString("data");
            try {
                sendSongInfo(GsonUtils.fromJson(songString, Data.Song.class));
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    }

    @Override
    public void onExecuteError(String method, int code) {

    }

    public void sendMusicState(int state) {
        sendMusicState(state, false);
    }

    public void sendMusicState(int state, boolean isForceUpdateTime) {
        // Stored before the queries start, so if another call arrives mid-chain, the latest state
        // is the one sent.
        mState = state;
        if (!isForceUpdateTime) {
            mQQMusicApi.executeSync("getTotalTime", null, this, 0);
        } else {
            sendSongInfo(QQConstant.CURRENT_PLAY_SONG);
        }
    }
}
