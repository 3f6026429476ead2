/*
 * A single, process-wide listener on QQMusicApi that fans connection events out to every
 * registered IQPlay card. It also tells the current voice command when QQ Music's play list has
 * loaded. getInstance creates it once and registers it with the API for the life of the process.
 * Cards add and remove themselves with setQplay and removeQplay.
 */
package net.fennora.sytaren.music.qplay;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.view.IQPlay;

/**
 * Passes the QQ Music connection state on to the music cards (IQPlay) and the loaded play list to
 * the voice command in progress.
 */
public class QQMusicListener implements QQMusicApi.OnConnectListener, QQMusicApi.SongChangeListener {
    private static QQMusicListener sInstance;
    private final QQMusicApi mApi;
    /**
     * Copy-on-write, so cards may register or unregister while a callback is looping over the
     * list.
     */
    private final List<IQPlay> mQPlays = new CopyOnWriteArrayList<>();
    private OnVoiceCommandListener mCommandListener;

    public interface OnVoiceCommandListener {
        void onPlayListLoad();
    }

    public static synchronized QQMusicListener getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QQMusicListener(context);
        }
        return sInstance;
    }

    private QQMusicListener(Context context) {
        mApi = QQMusicApi.getInstance(context);
        mApi.addConnectListener(this);
        mApi.addStateChangeListener(this);
    }

    public void setQplay(IQPlay qPlay) {
        // Null and repeat registrations are ignored, so each card hears each event once.
        if (qPlay != null && !mQPlays.contains(qPlay)) {
            mQPlays.add(qPlay);
        }
    }

    public void removeQplay(IQPlay qPlay) {
        mQPlays.remove(qPlay);
    }

    public void setCommandListener(OnVoiceCommandListener listener) {
        mCommandListener = listener;
    }

    /**
     * True once QQ Music has authorised this app for the user's folders.
     */
    public boolean isQQMusicLogin() {
        return mApi.isConnected() && !TextUtils.isEmpty(mApi.getmOpenId());
    }

    @Override
    public void onConnect() {
        for (IQPlay qPlay : mQPlays) {
            qPlay.onConnected();
        }
    }

    @Override
    public void onConnectFailed() {
        for (IQPlay qPlay : mQPlays) {
            qPlay.onDisconnected();
        }
    }

    @Override
    public void onConnecting() {
        for (IQPlay qPlay : mQPlays) {
            // The connecting state reaches cards as onDiscovered.
            qPlay.onDiscovered();
        }
    }

    @Override
    public void onDisconnect() {
        for (IQPlay qPlay : mQPlays) {
            qPlay.onDisconnected();
        }
    }

    @Override
    public void onPlayListChanged() {
        // Read once, so a listener cleared on another thread between the check and the call cannot
        // lead to a call on null.
        OnVoiceCommandListener listener = mCommandListener;
        if (listener != null) {
            listener.onPlayListLoad();
        }
    }

    @Override
    public void onStateChanged(int playState) {
    }

    @Override
    public void onPlayModeChanged(int playMode) {
    }

    @Override
    public void onSongChanged(Data.Song song) {
    }

    @Override
    public void onSongPlayError() {
    }
}
