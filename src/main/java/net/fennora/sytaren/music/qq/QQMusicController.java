/*
 * Singleton front end over QQMusicApi for the rest of the app. Each playback, search and mode call
 * forwards to the API with an action name and a prompt target chosen from the split-screen state.
 * A single pending IConnectedAction lets work requested while disconnected run after the service
 * connects: searchKeywordAndPlay stores it and calls syncData to bind or greet the service, and
 * onConnect runs and clears it. Static helpers mark QQ Music as the current music source, request
 * the car's Bluetooth A2DP link before playback, and check whether QQ Music is installed.
 */
package net.fennora.sytaren.music.qq;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.tencent.qqmusic.third.api.contract.Data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

import org.greenrobot.eventbus.EventBus;

public class QQMusicController implements QQMusicApi.OnConnectListener {

    public static final String QQ_PCK = "com.tencent.qqmusic";
    private final WeakReference<Context> mContextReference;
    private static QQMusicController mInstance;
    private final static String TAG = "QQMusicController";
    /**
     * At most one action waits for a connection; setting a new one replaces the earlier one, and
     * onConnect clears it after running it.
     */
    private IConnectedAction iConnectedAction;
    private final QQMusicApi mQQMusicApi;


    /**
     * Play.
     *
     * @param method the method
     */
    public void play(String method) {
        // The audio-list change event is posted after the play request, as playOrResume and
        // playSongAtIndex also do.
        mQQMusicApi.doPlayAction("playMusic", method, getPromptFrom());
        EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
    }

    /**
     * Pause.
     *
     * @param method the method
     */
    public void pause(String method) {
        // Pausing passes PROMPT_NONE, for which the handler's toast and loading-dialog helpers
        // show nothing.
        mQQMusicApi.doPlayAction("pauseMusic", method, QQMusicApiHandler.PROMPT_NONE);
    }

    /**
     * Resume.
     *
     * @param method the method
     */
    public void resume(String method) {
        mQQMusicApi.doPlayAction("resumeMusic", method, getPromptFrom());
    }

    /**
     * Play next.
     *
     * @param method the method
     */
    public void playNext(String method) {
        mQQMusicApi.doPlayAction("skipToNext", method, getPromptFrom());
    }

    /**
     * Play previous.
     *
     * @param method the method
     */
    public void playPrevious(String method) {
        mQQMusicApi.doPlayAction("skipToPrevious", method, getPromptFrom());
    }


    /**
     * 当播放暂停的时候，那么恢复播放
     *
     * @param method 播放的具体方式
     */
    public void playOrResume(String method) {
        L.d(TAG, "playOrResume  " + method);
        mQQMusicApi.playOrResume(method, getPromptFrom());
        EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
    }

    /**
     * 当播放的时候，那么暂停
     *
     * @param method 播放的具体方式
     */
    public void playOrPause(String method) {
        mQQMusicApi.playOrPause(method, getPromptFrom());
    }

    /**
     * Play song at index.
     *
     * @param method   the method
     * @param songList the song list
     * @param index    the index
     * @param listener the listener
     */
    public void playSongAtIndex(String method, List<Data.Song> songList, int index,
                                QQMusicApi.SongPlayListener listener) {
        mQQMusicApi.playSongAtIndex(method, songList, index, listener, QQMusicApiHandler.PROMPT_NONE);
        EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
    }

    /**
     * Search song by keyword.
     *
     * @param keyword  the keyword
     * @param listener the listener
     */
    public void searchSongByKeyword(String keyword, QQMusicApi.DataReceiveListener listener) {
        mQQMusicApi.searchByKeyword(keyword, true, listener, getPromptFrom(), false);
    }

    /**
     * Search keyword and play.
     *
     * @param keyword the keyword
     */
    public void searchKeywordAndPlay(final String keyword) {
        // If connected, the search runs at once; otherwise it is stored as the pending action and
        // syncData is called, so it runs from onConnect.
        if (isConnected()) {
            doSearchAndPlay(keyword);
        } else {
            setConnectedAction(new IConnectedAction() {
                @Override
                public void doAction() {
                    doSearchAndPlay(keyword);
                }
            });
            syncData();
        }
    }

    /**
     * Parses the result as a JSON array of songs and plays from the first one with method ASR; an
     * empty array plays nothing, and the boolean flag is not checked.
     */
    private void doSearchAndPlay(String keyword) {
        searchSongByKeyword(keyword, new QQMusicApi.DataReceiveListener() {
            @Override
            public void onReceive(boolean b, String result) {
                JsonArray songArray = GsonUtils.parseStringAsJsonArray(result);
                List<Data.Song> songList = new ArrayList<>();
                for (int i = 0; i < songArray.size(); i++) {
                    Data.Song song = GsonUtils.fromJson(songArray.get(i), Data.Song.class);
                    songList.add(song);
                }
                if (!songList.isEmpty()) {
                    playSongAtIndex("ASR", songList, 0, null);
                }
            }
        });
    }

    /**
     * Switch model.
     *
     * @param mode the mode
     */
    public void switchModel(int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt("playMode", mode);
        // Uses the same setPlayMode action name and playMode key that
        // QQMusicApiHandler.checkPlayModeState reads, passing the raw mode value.
        mQQMusicApi.executeSync("setPlayMode", bundle, null, getPromptFrom());
    }

    /**
     * Is connected boolean.
     *
     * @return the boolean
     */
    public boolean isConnected() {
        return mQQMusicApi.isConnected();
    }

    /**
     * Is playing boolean.
     *
     * @return the boolean
     */
    public boolean isPlaying() {
        // True only when the API reports playing and the current music type is qplay, the value
        // that setMusicSource writes.
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        return playing != null && mQQMusicApi.isPlaying()
                && "qplay".equals(playing.getCurrentMusicType());
    }

    /**
     * Registers itself as a connect listener so that onConnect can run the pending action.
     */
    private QQMusicController(Context context) {
        mContextReference = new WeakReference<>(context);
        mQQMusicApi = QQMusicApi.getInstance(context);
        mQQMusicApi.addConnectListener(this);
    }

    /**
     * Get instance qq music controller.
     *
     * @param context the context
     * @return the qq music controller
     */
    public static QQMusicController getInstance(Context context){
        // Created on the first call; the context passed to later calls is ignored.
        if(mInstance == null){
            mInstance = new QQMusicController(context);
        }
        return mInstance;
    }

    public static void stopPlay() {
    }

    /**
     * Ready to play.
     */
    public static void readyToPlay() {
        // Marks QQ Music as the source before requesting A2DP, which may block the caller for up
        // to about one second.
        setMusicSource();
        sendAcquireBtCmd();
    }

    /**
     * Send acquire bt cmd.
     */
    public static void sendAcquireBtCmd() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        long start = System.currentTimeMillis();
        pxcForCar.sendAcquireBtA2dpCommand("play aidl music", MusicPlayerStatusManager.isOriginalPlaying());
        // Pads the whole call to about one second: a command that took 300 ms leaves a needSleep
        // of 700. Sleeping is skipped when 10 ms or less remain, when isNiProduct is true, or when
        // neither A2DP nor a headset is connected. An interrupt just ends the wait.
        long needSleep = 1000 - (System.currentTimeMillis() - start);
        if (needSleep > 10) {
            try {
                if (pxcForCar.isNiProduct() || !BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected()) {
                    L.d(TAG, "Ni project or bluetooth not connect skip sleeping");
                } else {
                    L.d(TAG, "needSleep " + needSleep);
                    Thread.sleep(needSleep);
                }
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * 设置音源为qq音乐
     */
    private static void setMusicSource() {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            playing.setCurrentMusicType("qplay");
        }
    }

    @Override
    public void onConnect() {
        // Runs the pending action on the main thread 500 ms after the connect callback, then
        // clears it so it runs only once.
        CBThreadPoolExecutor.runOnMainThread((Runnable) () -> {
            if (iConnectedAction != null) {
                iConnectedAction.doAction();
                iConnectedAction = null;
            }
        }, 500);
    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onConnectFailed() {

    }

    /**
     * Sync data.
     */
    public void syncData() {
        ActivityBridge.getImpl().showOwnActivityIfHidden();
        L.i(TAG, "syncData");
        // A service that is already connected gets sayHi(false); otherwise the service is bound,
        // and a failed bind starts the API's reconnect timer.
        if (mQQMusicApi.isServiceConnected()) {
            mQQMusicApi.sayHi(false);
        } else {
            boolean bindReturn = mQQMusicApi.bindService();
            if (!bindReturn) {
                L.w(TAG, "bind service failed");
                mQQMusicApi.startReconnectTimer();
            } else {
                L.i(TAG, "bind service success");
            }
        }
    }

    private int getPromptFrom() {
        // Split-screen mode sends prompts to the mirrored toast; otherwise they go to the phone
        // toast and dialog.
        if (MediaProjectService.getInstance().isSplitScreenMode()) {
            return QQMusicApiHandler.PROMPT_MIRROR;
        }
        return QQMusicApiHandler.PROMPT_PHONE;
    }

    public void setConnectedAction(IConnectedAction interfaceAction) {
        this.iConnectedAction = interfaceAction;
    }

    public static Intent getQQMusicLaunchIntent() {
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        return pm.getLaunchIntentForPackage(QQ_PCK);
    }

    /**
     * QQ Music counts as installed when the package manager has a launch intent for its package.
     */
    public static boolean isAppInstalled() {
        Intent intent = getQQMusicLaunchIntent();
        return intent != null;
    }
}
