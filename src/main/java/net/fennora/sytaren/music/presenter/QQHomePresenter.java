/*
 * Feeds a home-screen music card with QQ Music's current song and play state, and forwards
 * play/pause and next to QQ Music. The constructor registers this object with QQMusicApi for
 * song/state and connection events, and onDestroy removes both and drops the card's listener.
 * Every callback checks the listener, so nothing reaches the card after onDestroy. getPlayState
 * reports cached values at once and, when connected, asks QQ Music for the live state. onConnect
 * calls it, so the card refreshes on each connection.
 */
package net.fennora.sytaren.music.presenter;

import android.content.Context;
import android.os.Bundle;

import com.tencent.qqmusic.third.api.contract.Data;

import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;

/**
 * The QQ Music card on the home screens: play/pause and next through QQ Music, and the song and
 * play state it reports.
 */
public class QQHomePresenter implements QQMusicApi.SongChangeListener, QQMusicApi.OnConnectListener {
    private final QQMusicApi mApi;
    private final QQMusicController mController;
    /**
     * Not final because onDestroy sets it to null.
     */
    private SongChangeListener mListener;

    public interface SongChangeListener {
        void onSongChanged(Data.Song song);

        void onStateChanged(int state);

        void onDisconnect();
    }

    public QQHomePresenter(Context context, SongChangeListener listener) {
        mListener = listener;
        mApi = QQMusicApi.getInstance(context);
        mController = QQMusicController.getInstance(context);
        mApi.addStateChangeListener(this);
        mApi.addConnectListener(this);
    }

    /**
     * Shows what is known now, and asks QQ Music for its state when connected.
     */
    public void getPlayState() {
        if (mListener != null) {
            // The cached song and state go out first, so the card shows something even when QQ
            // Music is not connected.
            mListener.onSongChanged(QQConstant.CURRENT_PLAY_SONG);
            mListener.onStateChanged(mApi.getPlayState());
        }
        if (mApi.isConnected()) {
            mApi.executeSync("getPlaybackState", null, new QQMusicApi.ExecuteListener() {
                @Override
                public void onExecuteSuccess(String url, Bundle request, Bundle response) {
                    if (mListener != null) {
                        // The live state under key "data" follows and replaces the cached one; on
                        // error the cached value stands.
                        mListener.onStateChanged(response.getInt("data"));
                    }
                }

                @Override
                public void onExecuteError(String url, int errorCode) {
                }
            }, 0);
        }
    }

    public boolean isPlaying() {
        return mController.isPlaying();
    }

    public void next(String from) {
        mController.playNext(from);
    }

    /**
     * @param promptFrom where a prompt goes: 0 none, 1 phone, 2 car display
     */
    public void playOrPause(String from, int promptFrom) {
        mApi.playOrPause(from, promptFrom);
    }

    public void onDestroy() {
        mApi.removeStateChangeListener(this);
        mApi.removeConnectListener(this);
        mListener = null;
    }

    @Override
    public void onStateChanged(int playState) {
        if (mListener != null) {
            mListener.onStateChanged(playState);
        }
    }

    @Override
    public void onPlayModeChanged(int playMode) {
    }

    @Override
    public void onSongChanged(Data.Song song) {
        if (mListener != null) {
            mListener.onSongChanged(song);
        }
    }

    @Override
    public void onPlayListChanged() {
    }

    @Override
    public void onSongPlayError() {
    }

    @Override
    public void onConnect() {
        getPlayState();
    }

    @Override
    public void onConnectFailed() {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onDisconnect() {
        if (mListener != null) {
            mListener.onDisconnect();
        }
    }
}
