/*
 * Connects the app to the QQ Music third-party AIDL service and wraps its play, list, search,
 * favourite, lyric and authorization requests and its push events. bindService leads to
 * onServiceConnected, which stores the binder and sends hi; a successful hi reply or a verify
 * broadcast with ret "0" runs onConnect, which marks the link ready, seeds the cached state and
 * registers for events. Each request passes a small response class to QQMusicRequest; that class
 * reaches the singleton for shared state and posts callbacks to the main looper. Binder failures
 * and service loss share the onDisconnect teardown.
 */
package net.fennora.sytaren.music.qq;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.CommonCmd;
import com.tencent.qqmusic.third.api.contract.Data;
import com.tencent.qqmusic.third.api.contract.IQQMusicApi;
import com.tencent.qqmusic.third.api.contract.IQQMusicApiEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.SoundMixTrack;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.normal.MusicPlayingFragment;
import net.fennora.sytaren.music.ui.normal.QQMusicBaseFragment;
import net.fennora.sytaren.music.utils.MusicStatUtils;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.tts.IMVoicePlayer;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MediaPlayerUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class QQMusicApi {
    public static final String TAG = "QQMusicApi";

    private static final List<String> mMusicLockList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Listeners for connection changes. Each notification is posted to the main looper rather than
     * called in place, and addConnectListener refuses duplicates.
     */
    private final List<OnConnectListener> mConnectListenerList = new ArrayList<>();
    /**
     * Receivers of play state, mode, song, play list and play error changes. The event listener
     * and several responses walk this list. Callers that add through addSingleStateChangeListener
     * keep at most one instance per class.
     */
    private final List<SongChangeListener> mStateChangeListenerList = new ArrayList<>();
    /**
     * Handler on the main looper. Response and event paths post through it so listener code runs
     * on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reports music state to the car side. It is built in the constructor and handed to commonOpen
     * by each response class.
     */
    private final QQMusicWithCar qqMusicWithCar;
    /**
     * Holds the application context weakly. Methods that need it return early, or report failure,
     * once it has been cleared.
     */
    private final WeakReference<Context> mContextReference;

    /**
     * Credentials stored by RequestAuthResponse after a verified sign check. They are sent with
     * user list requests and cleared when such a request returns code 7 or 203.
     */
    private String mOpenId = null;
    private String mOpenToken = null;
    /**
     * Binder proxy, set in onServiceConnected and cleared at the end of onDisconnect. Most request
     * methods return early while it is null.
     */
    private IQQMusicApi iqqMusicApi;
    /**
     * Last play state from getPlaybackState or a play state event, using the codes named in
     * formatPlayState. It starts at 0 (IDLE) and is reset to 0 on disconnect.
     */
    private int mPlayState;
    private int mPlayMode;
    /**
     * Source tag of the last user play action, reused when a start or pause event sets the
     * original playing flag. doPlayAction leaves it unchanged for the "bc_when_speech_destroy"
     * source.
     */
    private String mFrom;

    /**
     * Connection callbacks, each delivered through mHandler. onConnect follows the handshake,
     * onConnectFailed follows a rejected verify broadcast, and onDisconnect comes from the shared
     * teardown.
     */
    public interface OnConnectListener {
        void onConnect();

        void onConnectFailed();

        void onConnecting();

        void onDisconnect();
    }

    /**
     * Callbacks fed by the remote push events and by getCurrentSong. onSongPlayError also fires
     * when playSongAtIndex gets an error code and its own listener is set.
     */
    public interface SongChangeListener {
        void onStateChanged(int playState);

        void onPlayModeChanged(int playMode);

        void onSongChanged(Data.Song song);

        void onPlayListChanged();

        void onSongPlayError();
    }

    /**
     * onError has an empty default, so only implementers that override it see the timeout code
     * 201.
     */
    public interface AuthListener {

        void onSuccess();

        void onAuthError();

        default void onError(int errorCode) {
        }
    }

    /**
     * isFolderTag carries FolderInfo.isSongFolder() for list requests and is true for keyword
     * search. data is the raw JSON string from the response.
     */
    public interface DataReceiveListener {
        void onReceive(boolean isFolderTag, String data);

        default void onError(boolean isFolderTag, int errorCode) {
        }
    }

    /**
     * onPlayError gets either the remote code or a local one: 2 without a binder, 100 when play is
     * refused, 106 on timeout.
     */
    public interface SongPlayListener {
        void onPlaySuccess();

        void onPlayError(int errorCode);
    }

    /**
     * request is the Bundle that was sent, or null where the caller passed none. response holds
     * "code" and, for queries, "data".
     */
    public interface ExecuteListener {

        void onExecuteSuccess(String url, Bundle request, Bundle response);

        void onExecuteError(String url, int errorCode);
    }

    /**
     * onLyricSearched receives the map from QQMusicParser.parseLyric. onError gets a short reason
     * string.
     */
    public interface OnSongLyricListener {
        void onLyricSearched(Map<Integer, String> lyric);

        void onError(String error);
    }

    /**
     * Single instance, created lazily by getInstance and reached from the static response classes.
     */
    private static QQMusicApi mInstance;
    /**
     * True from onServiceConnected until unbind or service loss. unbindService only unbinds while
     * it is set.
     */
    private boolean mBindSuccess;
    /**
     * Set once the handshake succeeds in onConnect. executeSync refuses to send anything until
     * both this flag and mBindSuccess are true.
     */
    private boolean mInterfaceSuccess;
    /**
     * Scheduled 500 ms after the service connects. When the app is mirroring and its own activity
     * is in front, it moves the app to the background.
     */
    private Runnable mRunSyncFinish = () -> {
        L.d(TAG, "mRunSyncFinish");
        boolean isSelfAppFront = ActivityStackManager.getInstance().isAppStarted();
        if (SplitMirrorManager.getInstance().onMirroring() && isSelfAppFront) {
            CheckFrontAppUtils.moveToBackGround("QQMusicHomeModel syncData finish");
        }
    };

    /**
     * Loads saved song info before creating QQMusicWithCar, which gets this instance as its owner.
     */
    private QQMusicApi(Context context) {
        mContextReference = new WeakReference<>(context);
        QQMusicApiHandler.loadSongInfo(context);
        qqMusicWithCar = new QQMusicWithCar(this);
    }

    /**
     * Keeps the application context rather than the passed one, so the weak reference does not tie
     * the singleton to an activity. The first caller's context is the one stored.
     */
    public static QQMusicApi getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new QQMusicApi(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Log helper for play state codes. A code outside 0 to 12 comes back as its decimal text; for
     * example, 13 becomes "13".
     */
    private String formatPlayState(int playState) {
        switch (playState) {
            case 0:
                return "IDLE";
            case 1:
                return "INITIALIZED";
            case 2:
                return "PREPARED";
            case 3:
                return "PREPARING";
            case 4:
                return "STARTED";
            case 5:
                return "PAUSED";
            case 6:
                return "STOPPED";
            case 7:
                return "PLAYBACKCOMPLETED";
            case 8:
                return "END";
            case 9:
                return "ERROR";
            case 10:
                return "BUFFERING";
            case 11:
                return "PAUSING";
            case 12:
                return "STOPPING";
            default:
                return "" + playState;
        }
    }

    /**
     * Shared teardown for a failed binder call: it closes the loading dialog for the source,
     * unbinds, clears both flags and runs onDisconnect. unbindService must run before mBindSuccess
     * is cleared here, because it only unbinds while that flag is still true.
     */
    private void handleRemoteException(RemoteException e, int from) {
        L.e(TAG, e);
        QQMusicApiHandler.dismissLoadingDialog(from);
        unbindService();
        mBindSuccess = false;
        mInterfaceSuccess = false;
        onDisconnect();
    }

    /**
     * Builds one log line such as "aidl request url:hi->sdkVersionCode:10000,platformType:phone,"
     * covering every key in params. A null params logs just the url.
     */
    private static void printRequestParams(String url, Bundle params) {
        StringBuilder builder = new StringBuilder("aidl request url:" + url);
        if (params != null) {
            builder.append("->");
            for (String key : params.keySet()) {
                builder.append(key);
                builder.append(":");
                // 不在日志中输出令牌
                builder.append("openToken".equals(key) ? "***" : params.get(key));
                builder.append(",");
            }
        }
        L.d(TAG, builder.toString());
    }

    /**
     * Ignores null and an instance already in the list. Different instances of the same class are
     * all kept.
     */
    public void addConnectListener(OnConnectListener listener) {
        if (null == listener || mConnectListenerList.contains(listener)) {
            return;
        }
        mConnectListenerList.add(listener);
    }

    public void removeConnectListener(OnConnectListener listener) {
        mConnectListenerList.remove(listener);
    }

    public void addStateChangeListener(SongChangeListener listener) {
        if (null == listener || mStateChangeListenerList.contains(listener)) {
            return;
        }
        mStateChangeListenerList.add(listener);
    }

    /**
     * Keeps one listener per class: any listener whose class name equals the new one's is removed
     * before adding. For example, if a fragment instance is registered and a new instance of the
     * same class arrives, the old one is dropped. A recreated screen therefore does not receive
     * every callback twice.
     */
    public void addSingleStateChangeListener(SongChangeListener listener) {
        if (null == listener) {
            return;
        }
        Iterator<SongChangeListener> iterator = mStateChangeListenerList.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getClass().getName(), listener.getClass().getName())) {
                iterator.remove();
            }
        }
        mStateChangeListenerList.add(listener);
    }

    /**
     * Applies the same one-per-class rule as addSingleStateChangeListener to connection listeners.
     */
    public void addSingleConnectListener(OnConnectListener listener) {
        if (null == listener) {
            return;
        }
        Iterator<OnConnectListener> iterator = mConnectListenerList.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getClass().getName(), listener.getClass().getName())) {
                iterator.remove();
            }
        }
        mConnectListenerList.add(listener);
    }

    public void removeStateChangeListener(SongChangeListener listener) {
        mStateChangeListenerList.remove(listener);
    }

    /**
     * Binds to the remote app's API service by action and package. The returned boolean only says
     * whether the bind was accepted; the binder itself arrives later in conn.onServiceConnected.
     */
    public boolean bindService() {
        Context mContext = mContextReference.get();
        if (null == mContext) {
            L.e(TAG, "context is null");
            return false;
        }
        Intent i = new Intent("com.tencent.qqmusic.third.api.QQMusicApiService");
        i.setPackage("com.tencent.qqmusic");
        return mContext.bindService(i, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing unless mBindSuccess is set. An exception from unbindService is logged, and the
     * flag is cleared anyway.
     */
    public void unbindService() {
        Context context = mContextReference.get();
        if (context == null) {
            return;
        }
        if (mBindSuccess) {
            try {
                context.unbindService(conn);
            } catch (Throwable e) {
                L.e(TAG, e.getLocalizedMessage());
            }
            mBindSuccess = false;
        }
    }

    /**
     * Receiver for the verify broadcast. It is kept so registration happens once and
     * unregisterReceiver can release it.
     */
    private Receiver mReceiver;

    public void registerReceiver() {
        Context context = mContextReference.get();
        if (context == null) {
            return;
        }
        // A second call while a receiver is registered is a no-op.
        if (mReceiver == null) {
            mReceiver = new Receiver();
            IntentFilter filter = new IntentFilter("callback_verify_notify");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The receiver is exported for API 26 and above, so the verification broadcast
                // from the other app can arrive.
                context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(mReceiver, filter);
            }
        }
    }

    public void unregisterReceiver() {
        Context context = mContextReference.get();
        if (context == null) {
            return;
        }
        try {
            // Reads the field into a local first. The field is cleared only after the unregister
            // call returns, so an exception leaves it set.
            Receiver receiver = mReceiver;
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                mReceiver = null;
            }
        } catch (Exception e) {
            L.e(TAG, e, "unregisterReceiver error");
        }
    }

    /**
     * Handles the verify result broadcast. ret "0" completes the connection, a missing ret retries
     * hi in auth-only mode, and any other value is reported as a failed connection. After any of
     * these, the app is sent to the background if it is mirroring with its own activity in front.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String ret = extras.getString("ret");
                L.i(TAG, "mReceiver onReceive->" + ret);
                if (TextUtils.equals(ret, "0")) {
                    onConnect();
                } else if (ret == null) {
                    // Auth-only hi: SayHiResponse then runs onConnect on code 0 alone, without
                    // going through commonOpen.
                    sayHi(true);
                } else {
                    L.w(TAG, "授权失败->" + ret);
                    onConnectFailed();
                }
                boolean isSelfAppFront = ActivityStackManager.getInstance().isAppStarted();
                if (SplitMirrorManager.getInstance().onMirroring() && isSelfAppFront) {
                    CheckFrontAppUtils.moveToBackGround("QQMusicApi Receiver");
                }
            }
        }
    }

    /**
     * Returns true whenever MusicServiceManager allows playback. When it refuses, a toast appears
     * only for the BTN_CLICK, ECP_EVENT and BT_MESG sources: DELAY_TIME 2 uses MToast, 1 uses
     * CToast, and any other value stays silent. Other sources get false with no toast.
     */
    public boolean checkCanPlay(String from, int DELAY_TIME) {
        L.d(TAG, "checkCanPlay()   from  == " + from);
        L.d(TAG, "checkCanPlay()   promptFrom == " + DELAY_TIME);
        if (MusicServiceManager.get().checkCanPlay()) {
            return true;
        } else if ("BTN_CLICK".equalsIgnoreCase(from) || "ECP_EVENT".equalsIgnoreCase(from)
                || "BT_MESG".equalsIgnoreCase(from)) {
            if (DELAY_TIME == 2) {
                MToast.show(R.string.music_error_play_toast);
            } else if (DELAY_TIME == 1) {
                CToast.show(R.string.music_error_play_toast);
            }
        }
        return false;
    }

    /**
     * Entry point for play commands from the app. It checks that playback is allowed, skips a play
     * or resume while already playing, records the original playing state and the source, then
     * sends the command through executeSync.
     */
    public void doPlayAction(String action, String from, int promptFrom) {
        L.d(TAG, "doPlayAction() url=== " + action);
        if (TextUtils.equals(action, "playMusic") || TextUtils.equals(action, "resumeMusic") || TextUtils.equals(action, "skipToPrevious") || TextUtils.equals(action, "skipToNext")) {
            if (!checkCanPlay(from, promptFrom)) {
                return;
            }
            // Only play and resume are suppressed while playing; skipToPrevious and skipToNext go
            // through. The "bc_when_speech_destroy" source is let through even while playing, so
            // its resume still reaches the remote player.
            if (isPlaying()) {
                if (TextUtils.equals(action, "playMusic") || TextUtils.equals(action, "resumeMusic")) {
                    if (!"bc_when_speech_destroy".equals(from)) {
                        L.d(TAG, "qq music is playing");
                        return;
                    } else {
                        L.e(TAG, "resume qq music from voice destroy but QQMusic isPlaying");
                    }
                }
            }
            QQMusicApiHandler.setOriginalPlaying(true, from);
        } else if (TextUtils.equals(action, "stopMusic") || TextUtils.equals(action, "pauseMusic")) {
            // During a short focus loss the original playing flag is left alone, so the pause does
            // not count as the user stopping music.
            if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isShotFocusLoss()) {
                L.d(TAG, "skip setOriginPlaying by isShotFocusLoss");
            } else {
                QQMusicApiHandler.setOriginalPlaying(false, from);
            }
        }
        // Keeps the earlier source when the command comes from voice teardown. Later play state
        // events are then attributed to the action that came before the voice session.
        if (!"bc_when_speech_destroy".equals(from)) {
            mFrom = from;
        }
        MobclickAgent.onAction(NewMotion.GLOBAL_CONNECTED_USE_FUNCTION,
                "MUSIC-QQ" + (MediaProjectService.isDataReceiving() ? "-Connected" : "-NotConnected"));
        executeSync(action, null, null, promptFrom);
    }

    /**
     * Sends playMusic directly, with no checkCanPlay, original playing flag, mFrom update or
     * response listener.
     */
    public void excutePlayQuiet() {
        if (null == iqqMusicApi) {
            return;
        }
        QQMusicRequest.doRequest(iqqMusicApi, "playMusic", null, null);
        L.d(TAG, "excutePlayQuiet");
    }

    /**
     * 执行音乐的操作，并且返回执行结果
     * 执行的操作包含 ("playMusic", "pauseMusic", "resumeMusic", "stopMusic",
     * "skipToPrevious", "skipToNext", "getCurrentSong", "getPlaybackState",
     * "getPlayList", "getPlayMode")
     *
     * @param url 执行的操作
     * @param params 执行操作需要传递的参数
     * @param listener 回调函数
     * @param from 触发这次操作的来源，来做一些UI提示
     */
    public void executeSync(String url, Bundle params, ExecuteListener listener, int from) {
        // A null binder or an unfinished handshake drops the call after logging. In both cases no
        // listener is called.
        if (null == iqqMusicApi) {
            L.w(TAG, "executeSync->" + url + ",iqqMusicApi is null");
            return;
        }

        if (!isConnected()) {
            L.w(TAG, "executeSync->" + url + ",iqqMusicApi not connected");
            return;
        }

        printRequestParams(url, params);

        // The local controller is prepared for playback or stopped before the request goes out, so
        // local state is already set even if the remote call later fails.
        if (TextUtils.equals(url, "playMusic") ||
                TextUtils.equals(url, "resumeMusic") ||
                TextUtils.equals(url, "skipToPrevious") ||
                TextUtils.equals(url, "skipToNext")) {
            QQMusicController.readyToPlay();
        } else if (TextUtils.equals(url, "stopMusic") ||
                TextUtils.equals(url, "pauseMusic")) {
            QQMusicController.stopPlay();
        }

        QQMusicRequest.doRequest(iqqMusicApi, url, params, new ExecuteSyncResponse(url, params, listener, from));

        // Only play and resume count toward the usage statistics; skip commands do not.
        if (TextUtils.equals(url, "playMusic") || TextUtils.equals(url, "resumeMusic")) {
            MusicStatUtils.onEvent(MainApplication.getInstance(), "QQ音乐");
        }
    }

    /**
     * 调用aidl接口的返回回调类
     */
    private static class ExecuteSyncResponse implements QQMusicRequest.OnResponseListener {
        /**
         * These fields hold the request context so the shared response path can report back to the
         * caller's listener.
         */
        private String url;
        private Bundle request;
        private ExecuteListener listener;
        private int from;

        public ExecuteSyncResponse(String url, Bundle request, ExecuteListener listener, int from) {
            this.url = url;
            this.request = request;
            this.listener = listener;
            this.from = from;
        }

        @Override
        public void onException(RemoteException e) {
            // A binder failure on any executeSync call tears down the connection through
            // handleRemoteException.
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "ExecuteSyncResponse->iqqMusicApi is null");
                return;
            }
            instance.handleRemoteException(e, from);
        }

        @Override
        public void onResponse(Bundle response) {
            if (null == response) {
                L.e(TAG, "execute result is null");
                return;
            }

            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "ExecuteSyncResponse->iqqMusicApi is null");
                return;
            }

            // commonOpen runs on every non-null response before the code is read.
            QQMusicApiHandler.commonOpen(response, instance.mContextReference, instance, instance.qqMusicWithCar, from);

            int code = response.getInt("code");
            L.d(TAG, "executeSync->" + url + " response code:" + code);

            // checkVipSong gets the raw code and url, so it sees error codes as well as success.
            QQMusicApiHandler.checkVipSong(instance, instance.iqqMusicApi, url, code);

            if (null != listener) {
                // Both outcomes reach the listener on the main looper. checkPlayModeState runs
                // there after onExecuteSuccess, and only for code 0.
                instance.mHandler.post(() -> {
                    if (0 == code) {
                        listener.onExecuteSuccess(url, request, response);
                        QQMusicApiHandler.checkPlayModeState(url, request);
                    } else {
                        listener.onExecuteError(url, code);
                    }
                });

            }

        }

        @Override
        public void onTimeout() {
            // A timeout is only logged: the listener gets no callback and the loading dialog is
            // not touched here.
            L.i(TAG, "executeSync->" + url + " time out");
        }
    }

    /**
     * 点击id，播放列表中的索引，歌曲的id列表
     *
     * @param from 触发的方法
     * @param songList 播放列表
     * @param index 点击的歌曲id索引
     * @param listener 回调函数
     * @param promptFrom 弹窗的方法
     */
    public void playSongAtIndex(String from, List<Data.Song> songList, int index,
            SongPlayListener listener, int promptFrom) {
        // Plays songList from index by sending the songs' mids to playSongMidAtIndex. Failures
        // before the request reach the listener through mHandler: 2 when no binder is bound, 100
        // when checkCanPlay refuses. An ASR source first locks music for voice, and
        // PlaySongAtIndexResponse resets that lock later.
        L.d(TAG, "playSongAtIndex() from = " + from);

        if (null == iqqMusicApi) {
            L.w(TAG, "playSongAtIndex->iqqMusicApi is null");
            if (null != listener) {
                mHandler.post(() -> listener.onPlayError(2));
            }
            return;
        }

        if (!checkCanPlay(from, promptFrom)) {
            L.e(TAG, "skip cannot play");
            if (null != listener) {
                mHandler.post(() -> listener.onPlayError(100));
            }
            return;
        }

        L.i(TAG, "playSongAtIndex->" + index);

        if ("ASR".equals(from)) {
            MusicPlayerStatusManager.getInstance(mContextReference.get()).lockMusicByAsr(from);
        }

        // Each song adds its mid in list order, so index points into midList the same way it
        // points into songList. For songs A, B, C and index 1, the remote player starts at B.
        ArrayList<String> idList = new ArrayList<>();
        for (Data.Song song : songList) {
            idList.add(song.getMid());
        }

        Bundle params = new Bundle();
        params.putStringArrayList("midList", idList);
        params.putInt("index", index);

        printRequestParams("playSongMidAtIndex", params);

        // The loading dialog, the original playing flag, the controller and mFrom are all set
        // before the index check below.
        QQMusicApiHandler.showLoadingDialog(promptFrom);
        QQMusicApiHandler.setOriginalPlaying(true, from);
        QQMusicController.readyToPlay();
        mFrom = from;

        // An index at or past the end of the list stops here with a log, no request and no
        // listener call.
        if (index >= songList.size()) {
            L.ps(TAG, "error index = " + index + ", list = " + songList);
            return;
        }

        // The response object keeps the mid list and index, so a VIP failure can move on to the
        // next song without rebuilding the request.
        QQMusicRequest.doRequestAsync(iqqMusicApi, "playSongMidAtIndex", params, new PlaySongAtIndexResponse(listener, promptFrom, songList.get(index), idList, index));
    }

    /**
     * Response for playSongMidAtIndex that also retries the next song on a VIP code. mIndex and
     * mTryCount live in this object, and each retry passes this same object, so both values carry
     * across attempts.
     */
    private static class PlaySongAtIndexResponse implements QQMusicRequest.OnResponseListener {

        private int mTryCount;
        private int mIndex;
        private final SongPlayListener listener;
        private final int promptFrom;
        private final Data.Song mSong;
        private final ArrayList<String> mIdList;

        public PlaySongAtIndexResponse(SongPlayListener listener, int promptFrom, Data.Song song, ArrayList<String> idList, int index) {
            this.listener = listener;
            this.promptFrom = promptFrom;
            mSong = song;
            mIdList = idList;
            mIndex = index;
            // Retry budget: the first request plus at most four retries, so five requests per
            // playSongAtIndex call.
            mTryCount = 5;
        }

        @Override
        public void onException(RemoteException e) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "PlaySongAtIndexResponse->iqqMusicApi is null");
                return;
            }
            instance.handleRemoteException(e, promptFrom);
        }

        @Override
        public void onResponse(Bundle response) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "PlaySongAtIndexResponse->iqqMusicApi is null");
                return;
            }

            // The voice lock taken for ASR sources is reset on every response, success or error.
            MusicPlayerStatusManager.getInstance(MainApplication.getInstance()).tryResetVoiceAsrLockState();

            QQMusicApiHandler.commonOpen(response, instance.mContextReference, instance, instance.qqMusicWithCar, promptFrom);
            QQMusicApiHandler.dismissLoadingDialog(promptFrom);

            int code = response.getInt("code");

            // Code 1030 is handled the same as 0.
            if (0 != code && 1030 != code) {
                L.e(TAG, "play song error:" + code);

                // onSongPlayError for state listeners is sent from inside this post, so it fires
                // only when a SongPlayListener was passed.
                if (null != listener) {
                    instance.mHandler.post(() -> {
                        listener.onPlayError(code);
                        for (SongChangeListener c : instance.mStateChangeListenerList) {
                            if (c != null) {
                                c.onSongPlayError();
                            }
                        }
                    });
                }

                // Worked example: mids [a, b, c], index 0, and every reply is a VIP code. First
                // failure: mIndex becomes 1, mTryCount 4, retry b. Second: mIndex 2, mTryCount 3,
                // retry c. Third: mIndex 3 is past the last index 2, so the chain stops. A set
                // listener gets onPlayError for each failure.
                if (QQMusicApiHandler.isVipCode(code)) {//无权限,试播下一首
                    mIndex++;
                    if (mIndex > mIdList.size() - 1) {
                        L.d(TAG, "skip play next when reach end");
                        return;
                    }
                    // The count is decremented before the test, so the fifth failure takes it from
                    // 1 to 0 and ends the chain even when songs remain.
                    if (--mTryCount <= 0) {
                        L.d(TAG, "skip play next when try max count");
                        return;
                    }
                    L.d(TAG, "play next: " + mIdList.size() + ", " + mIndex + ", " + mTryCount);
                    Bundle params = new Bundle();
                    params.putStringArrayList("midList", mIdList);
                    params.putInt("index", mIndex);
                    printRequestParams("playSongMidAtIndex", params);
                    QQMusicRequest.doRequestAsync(instance.iqqMusicApi, "playSongMidAtIndex", params, this);
                }

            } else {
                L.i(TAG, "play song begin");
                if (null != listener) {
                    instance.mHandler.post(listener::onPlaySuccess);
                }
            }
        }

        @Override
        public void onTimeout() {
            // On timeout the voice lock is reset, a time-out toast is shown for the source, and
            // the listener gets 106 on the main thread through CBThreadPoolExecutor.
            MusicPlayerStatusManager.getInstance(MainApplication.getInstance()).tryResetVoiceAsrLockState();
            QQMusicApiHandler.showToast(R.string.qq_music_time_out, promptFrom);
            QQMusicApiHandler.dismissLoadingDialog(promptFrom);
            if (null != listener) {
                CBThreadPoolExecutor.runOnMainThread(() -> listener.onPlayError(106));
            }
        }
    }


    /**
     * Picks the command from the cached mPlayState. STARTED (4) does nothing, IDLE (0) or STOPPED
     * (6) sends playMusic, and any other state, such as PAUSED (5), sends resumeMusic.
     */
    public void playOrResume(String from, int DELAY_TIME) {
        if (4 == mPlayState) {
            L.i(TAG, "mPlayState is STARTED");
        } else if (0 == mPlayState ||
                6 == mPlayState) {
            doPlayAction("playMusic", from, DELAY_TIME);
        } else {
            doPlayAction("resumeMusic", from, DELAY_TIME);
        }
    }

    /**
     * Toggles on the cached state: STARTED (4) pauses, IDLE (0) or STOPPED (6) plays from the
     * start, and anything else resumes. Because mPlayState is reset to 0 on disconnect, a toggle
     * right after reconnecting sends playMusic until a state arrives.
     */
    public void playOrPause(String from, int DELAY_TIME) {
        if (4 == mPlayState) {
            doPlayAction("pauseMusic", from, DELAY_TIME);
        } else if (0 == mPlayState || 6 == mPlayState) {
            doPlayAction("playMusic", from, DELAY_TIME);
        } else {
            doPlayAction("resumeMusic", from, DELAY_TIME);
        }
    }

    /**
     * 获取歌单列表中的一般列表方法
     * @param folderInfo 待获取的歌单
     * @param page QQ音乐请求时翻页支持
     * @param listener 回调函数
     * @param from 弹framgnet的标志
     */
    public void getNormalList(Data.FolderInfo folderInfo, int page, DataReceiveListener listener,
            int from) {

        // Sends getSongList for a song folder and getFolderList otherwise; a null folder id is
        // sent as an empty string. The loading dialog opened here is closed by NormalListResponse
        // on both a response and a timeout.
        if (null == iqqMusicApi) {
            L.w(TAG, "getNormalList->iqqMusicApi is null");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("folderId", null == folderInfo.getId() ? "" : folderInfo.getId());
        bundle.putInt("folderType", folderInfo.getType());
        bundle.putInt("page", page);

        QQMusicApiHandler.showLoadingDialog(from);

        String command = folderInfo.isSongFolder() ? "getSongList" : "getFolderList";

        printRequestParams(command, bundle);

        QQMusicRequest.doRequestAsync(iqqMusicApi, command, bundle, new NormalListResponse(folderInfo, listener, from));
    }

    /**
     * Reports list data or errors to the listener on the main looper, tagged with whether the
     * folder holds songs.
     */
    private static class NormalListResponse implements QQMusicRequest.OnResponseListener {

        private final Data.FolderInfo folderInfo;
        private final int from;
        private final DataReceiveListener listener;

        public NormalListResponse(Data.FolderInfo folderInfo, DataReceiveListener listener, int from) {
            this.folderInfo = folderInfo;
            this.from = from;
            this.listener = listener;
        }

        @Override
        public void onException(RemoteException e) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "NormalListResponse->iqqMusicApi is null");
                return;
            }
            instance.handleRemoteException(e, from);
        }

        @Override
        public void onResponse(Bundle response) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "NormalListResponse->iqqMusicApi is null");
                return;
            }

            QQMusicApiHandler.dismissLoadingDialog(from);

            QQMusicApiHandler.commonOpen(response, instance.mContextReference, instance, instance.qqMusicWithCar, from);
            int code = response.getInt("code");
            // A code 0 response with no "data" string reaches neither onReceive nor onError.
            if (0 == code) {
                String data = response.getString("data");
                L.i(TAG, "getNormalList->" + data);
                if (null != listener && null != data) {
                    instance.mHandler.post(() -> listener.onReceive(folderInfo.isSongFolder(), data));
                }
            } else {
                if (null != listener) {
                    instance.mHandler.post(() -> listener.onError(folderInfo.isSongFolder(), code));
                }
                L.e(TAG, "getNormalList error:" + code);
            }
        }

        @Override
        public void onTimeout() {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "NormalListResponse->iqqMusicApi is null");
                return;
            }

            QQMusicApiHandler.showToast(R.string.qq_music_time_out, from);
            QQMusicApiHandler.dismissLoadingDialog(from);
            if (null != listener) {
                // Timeouts surface as error code 201, so callers handle them through the same
                // onError path as remote errors.
                instance.mHandler.post(() -> listener.onError(folderInfo.isSongFolder(), 201));
            }
        }
    }

    /**
     * Completes the handshake. mInterfaceSuccess must be set first, because the follow-up requests
     * go through executeSync, which refuses to send while isConnected() is false. The state, mode,
     * current song and play list are then requested to seed the caches. After that, push events
     * are registered and connection listeners are notified on the main looper; a pauseMusic
     * command is sent last.
     */
    private void onConnect() {
        L.i(TAG, "onConnect");

        mInterfaceSuccess = true;

        requestPlayState();

        requestPlayMode();

        getCurrentSong();

        getPlayList(null);

        registerEventListener();

        for (OnConnectListener listener : mConnectListenerList) {
            if (null != listener) {
                mHandler.post(() -> listener.onConnect());
            }
        }

        executeSync("pauseMusic", null, null, 0);
    }

    /**
     * Public so other classes can report a failed connection. Each listener is notified on the
     * main looper.
     */
    public void onConnectFailed() {
        for (OnConnectListener listener : mConnectListenerList) {
            if (null != listener) {
                mHandler.post(() -> listener.onConnectFailed());
            }
        }
    }

    public void onConnecting() {
        for (OnConnectListener listener : mConnectListenerList) {
            if (null != listener) {
                mHandler.post(() -> listener.onConnecting());
            }
        }
    }

    /**
     * Tears down after a lost or failed connection. The disconnect toast is skipped when the top
     * screen is a QQ music page or the player showing this source; in split screen such a player
     * layer is also popped. unregisterEventListener must run before iqqMusicApi is cleared,
     * because it returns early on a null binder. The cached state goes back to IDLE, and the car
     * side gets state 1.
     */
    private void onDisconnect() {
        L.i(TAG, "onDisconnect");
        boolean isQPlay = isQPlay();
        if (MediaProjectService.getInstance().isSplitScreenMode()) {
            Layer layer = LayerManager.get().getTop();
            boolean isQQPlayModel = layer instanceof QQMusicFragmentLayer;
            boolean isQQPlayerModel = (layer instanceof MusicPlayingLayer) && isQPlay;

            if (!isQQPlayModel && !isQQPlayerModel) {
                MToast.show(R.string.toast_qq_disconnect);
            }
            if (isQQPlayerModel) {//如果当前为播放器界面, 做一次返回操作
                LayerManager.get().pop();
            }
        } else {
            BaseFragment fragment = ActivityBridge.getImpl().getTopFragment();
            boolean isQQPlayModel = fragment instanceof QQMusicBaseFragment;
            boolean isQQPlayerModel = (fragment instanceof MusicPlayingFragment) && isQPlay;

            if (!isQQPlayModel && !isQQPlayerModel) {
                CToast.show(R.string.toast_qq_disconnect);
            }
        }
        unregisterEventListener();

        for (OnConnectListener listener : mConnectListenerList) {
            if (null != listener) {
                mHandler.post(() -> listener.onDisconnect());
            }
        }
        // Original playing is cleared with the "QPLAY" source only when it was set and the current
        // music type is "qplay".
        if (MusicPlayerStatusManager.isOriginalPlaying() && isQPlay()) {
            MusicPlayerStatusManager.setOriginalPlayingByQQMusic(false, "QPLAY");
        }
        mPlayState = 0;
        qqMusicWithCar.sendMusicState(1, true);
        iqqMusicApi = null;
    }

    /** 获取当前播放列表方法
     * @param runnable 获取成功后执行的任务
     */
    public void getPlayList(Runnable runnable) {

        // Refreshes the shared QQConstant.PLAY_LIST. runnable is posted to the main looper only
        // after the list has been replaced, so it sees the new contents.
        if (null == iqqMusicApi) {
            L.w(TAG, "getPlayList->iqqMusicApi is null");
            return;
        }

        Bundle bundle = new Bundle();

        QQMusicRequest.doRequestAsync(iqqMusicApi, "getPlayList", bundle, new PlayListResponse(runnable));
    }

    private static class PlayListResponse implements QQMusicRequest.OnResponseListener {

        private final Runnable runnable;

        public PlayListResponse(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void onException(RemoteException e) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "PlayListResponse->iqqMusicApi is null");
                return;
            }
            instance.handleRemoteException(e, 0);
        }

        @Override
        public void onResponse(Bundle response) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "PlayListResponse->iqqMusicApi is null");
                return;
            }
            QQMusicApiHandler.commonOpen(response, instance.mContextReference, instance, instance.qqMusicWithCar, 0);
            int code = response.getInt("code");
            if (0 == code) {
                String data = response.getString("data");
                // Empty data keeps the previous list, and the runnable is not run.
                if (TextUtils.isEmpty(data)) {
                    L.w(TAG, "getPlayList->list is empty");
                    return;
                }
                L.i(TAG, "thread:" + Thread.currentThread() + ",getPlayList->" + data);
                // The JSON array is parsed into Data.Song objects and copied into the shared list
                // in place (clear, then addAll), so holders of that list reference see the new
                // songs.
                List<Data.Song> playList = GsonUtils.fromJson(data, new TypeToken<List<Data.Song>>(){}.getType());

                List<Data.Song> localList = QQConstant.PLAY_LIST;
                localList.clear();
                localList.addAll(playList);
                if (runnable != null) {
                    instance.mHandler.post(runnable);
                }
            } else {
                L.e(TAG, "getPlayList error:" + code);
            }
        }

        /**
         * A timeout leaves the cached list as it was and runs nothing.
         */
        @Override
        public void onTimeout() {
        }
    }

    /**
     * Asks which of the given mids are favourites through isFavouriteMid. The listener receives
     * the raw response on the main looper.
     */
    public void getFavouriteState(final ArrayList<String> idList, ExecuteListener listener, int from) {
        if (null == iqqMusicApi) {
            L.w(TAG, "getFavouriteState->iqqMusicApi is null");
            return;
        }
        Bundle params = new Bundle();
        params.putStringArrayList("midList", idList);

        String url = "isFavouriteMid";
        printRequestParams(url, params);

        QQMusicApiHandler.showLoadingDialog(from);

        QQMusicRequest.doRequestAsync(iqqMusicApi, url, params, new GetFavouriteStateResponse(listener, from, url));
    }

    private static class GetFavouriteStateResponse implements QQMusicRequest.OnResponseListener {

        private final ExecuteListener listener;
        private final int from;
        private final String url;

        public GetFavouriteStateResponse(ExecuteListener listener, int from, String url) {
            this.listener = listener;
            this.from = from;
            this.url = url;
        }

        @Override
        public void onException(RemoteException e) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "GetFavouriteStateResponse->iqqMusicApi is null");
                return;
            }
            instance.handleRemoteException(e, from);
        }

        @Override
        public void onResponse(Bundle response) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "GetFavouriteStateResponse->iqqMusicApi is null");
                return;
            }

            QQMusicApiHandler.dismissLoadingDialog(from);

            QQMusicApiHandler.commonOpen(response, instance.mContextReference, instance, instance.qqMusicWithCar, from);
            int code = response.getInt("code");
            if (0 == code) {
                instance.mHandler.post(() -> listener.onExecuteSuccess(url, null, response));
            } else {
                instance.mHandler.post(() -> listener.onExecuteError(url, code));
            }
        }

        @Override
        public void onTimeout() {
            // A timeout shows the time-out toast and closes the dialog without calling the
            // listener.
            QQMusicApiHandler.showToast(R.string.qq_music_time_out, from);
            QQMusicApiHandler.dismissLoadingDialog(from);
        }
    }

    /**
     * 收藏指定的list
     * @param favourite 是否收藏, true 收藏  false 取消收藏
     * @param idList 收藏或不收藏的歌曲ID列表
     * @param listener 回调函数
     * @param from 弹framgnet的标志
     */
    public void setFavouriteState(boolean favourite, final ArrayList<String> idList, ExecuteListener listener, int from) {
        // Chooses addToFavourite or removeFromFavourite by the flag and sends the mid list
        // unchanged.
        if (null == iqqMusicApi) {
            L.w(TAG, "getFavouriteState->iqqMusicApi is null");
            return;
        }
        Bundle params = new Bundle();
        params.putStringArrayList("midList", idList);
        String url = favourite ? "addToFavourite" : "removeFromFavourite";
        printRequestParams(url, params);

        QQMusicApiHandler.showLoadingDialog(from);

        QQMusicRequest.doRequestAsync(iqqMusicApi, url, params, new SetFavouriteStateResponse(listener, from, url));
    }

    private static class SetFavouriteStateResponse implements QQMusicRequest.OnResponseListener {

        private final ExecuteListener listener;
        private final int from;
        private final String url;

        public SetFavouriteStateResponse(ExecuteListener listener, int from, String url) {
            this.listener = listener;
            this.from = from;
            this.url = url;
        }

        @Override
        public void onException(RemoteException e) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "SetFavouriteStateResponse->iqqMusicApi is null");
                return;
            }
            instance.handleRemoteException(e, from);
        }

        @Override
        public void onResponse(Bundle response) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "SetFavouriteStateResponse->iqqMusicApi is null");
                return;
            }

            QQMusicApiHandler.dismissLoadingDialog(from);

            QQMusicApiHandler.commonOpen(response, instance.mContextReference, instance, instance.qqMusicWithCar, from);

            int code = response.getInt("code");
            if (0 == code) {
                instance.mHandler.post(() -> listener.onExecuteSuccess(url, null, response));
            } else {
                instance.mHandler.post(() -> listener.onExecuteError(url, code));
            }
        }

        @Override
        public void onTimeout() {
            // As in GetFavouriteStateResponse, a timeout gives the listener no callback.
            QQMusicApiHandler.showToast(R.string.qq_music_time_out, from);
            QQMusicApiHandler.dismissLoadingDialog(from);
        }
    }

    /**
     * Fetches the current song through executeSync, so its listener already runs on the main
     * looper. The raw JSON is saved under "aidl_play_song" before parsing, and the parsed song
     * becomes QQConstant's current song. State listeners then get onSongChanged; a parse or
     * listener exception is logged and swallowed.
     */
    private void getCurrentSong() {
        executeSync("getCurrentSong", null, new ExecuteListener() {
            @Override
            public void onExecuteSuccess(String url, Bundle request, Bundle response) {
                try {
                    String data = response.getString("data");
                    SpMusicUtil.put(MainApplication.getInstance(), "aidl_play_song", data);
                    Data.Song currentSong = GsonUtils.fromJson(data, Data.Song.class);
                    QQConstant.setCurrentPlaySong(currentSong);

                    for (SongChangeListener listener : mStateChangeListenerList) {
                        if (null != listener) {
                            listener.onSongChanged(QQConstant.CURRENT_PLAY_SONG);
                        }
                    }
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }

            @Override
            public void onExecuteError(String url, int errorCode) {

            }
        }, 0);
    }

    /**
     * Seeds mPlayState at connect time; later values come from play state events. An error leaves
     * the previous value in place.
     */
    private void requestPlayState() {

        executeSync("getPlaybackState", null, new ExecuteListener() {
            @Override
            public void onExecuteSuccess(String url, Bundle request, Bundle response) {
                mPlayState = response.getInt("data");
            }

            @Override
            public void onExecuteError(String url, int errorCode) {

            }
        }, 0);
    }

    /**
     * Seeds mPlayMode the same way; mode change events update it afterwards.
     */
    private void requestPlayMode() {
        executeSync("getPlayMode", null, new ExecuteListener() {
            @Override
            public void onExecuteSuccess(String url, Bundle request, Bundle response) {
                mPlayMode = response.getInt("data");
                L.d(TAG, "requestPlayMode success mPlayMode = " + mPlayMode);
            }

            @Override
            public void onExecuteError(String url, int errorCode) {
                L.d(TAG, "requestPlayMode fail ");
            }
        }, 0);
    }

    /**
     * Returns the current binder, which is null before the service connects and after
     * onDisconnect.
     */
    public IQQMusicApi getIqqMusicApi() {
        return iqqMusicApi;
    }

    /**
     * 向QQ音乐发送hi请求
     * @param isOnlyAuth 为true时只按返回码判断是否连接成功
     */
    public void sayHi(boolean isOnlyAuth) {
        // Sends hi with a fixed SDK version value and the "phone" platform type, matching
        // CommonCmd.init("phone") in onServiceConnected. Unlike most requests here, it uses
        // doRequest rather than doRequestAsync.
        if (null == iqqMusicApi) {
            L.w(TAG, "sayHi->iqqMusicApi is null");
            return;
        }

        L.i(TAG, "sayHi->append:" + isOnlyAuth);

        Bundle hiExtra = new Bundle();
        int version = 10000;
        hiExtra.putInt("sdkVersionCode", version);
        hiExtra.putString("platformType", "phone");

        printRequestParams("hi", hiExtra);

        QQMusicRequest.doRequest(iqqMusicApi, "hi", hiExtra, new SayHiResponse(isOnlyAuth));
    }

    /**
     * append stores the isOnlyAuth flag. When it is true, onConnect runs on code 0 alone; when
     * false, commonOpen decides and onConnect runs only if it returns true. A false result does
     * not call onConnectFailed here.
     */
    private static class SayHiResponse implements QQMusicRequest.OnResponseListener {

        private final boolean append;

        public SayHiResponse(boolean isOnlyAuth) {
            this.append = isOnlyAuth;
        }

        @Override
        public void onException(RemoteException e) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "SayHiResponse->iqqMusicApi is null");
                return;
            }
            instance.handleRemoteException(e, 0);
        }

        @Override
        public void onResponse(Bundle response) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "SayHiResponse->iqqMusicApi is null");
                return;
            }
            if (append) {
                if (null != response && 0 == response.getInt("code")) {
                    instance.onConnect();
                }
            } else {
                boolean commonRet = QQMusicApiHandler.commonOpen(response, instance.mContextReference, instance, instance.qqMusicWithCar, 0);
                if (commonRet) {
                    instance.onConnect();
                }
            }
        }

        /**
         * A hi timeout leaves the connection unfinished, with no callback.
         */
        @Override
        public void onTimeout() {

        }
    }

    /**
     * Subscribes eventListener to six push events. The names must match those in
     * unregisterEventListener so that disconnect removes the same set. A RemoteException is only
     * logged, and the connection stays marked ready.
     */
    private void registerEventListener() {
        if (null == iqqMusicApi) {
            L.w(TAG, "registerEventListener->iqqMusicApi is null");
            return;
        }

        try {
            iqqMusicApi.registerEventListener(Arrays.asList("API_EVENT_PLAY_SONG_CHANGED",
                    "API_EVENT_SONG_FAVORITE_STATE_CHANGED",
                    "API_EVENT_PLAY_MODE_CHANGED",
                    "API_EVENT_PLAY_LIST_CHANGED",
                    "API_EVENT_PLAY_STATE_CHANGED",
                    "API_EVENT_SONG_PLAY_ERROR"), eventListener);
        } catch (RemoteException e) {
            L.e(TAG, e);
        }
    }

    /**
     * Mirror of registerEventListener, called from onDisconnect while the binder is still set.
     */
    private void unregisterEventListener() {
        if (null == iqqMusicApi) {
            L.w(TAG, "unregisterEventListener->iqqMusicApi is null");
            return;
        }

        try {
            iqqMusicApi.unregisterEventListener(Arrays.asList("API_EVENT_PLAY_SONG_CHANGED",
                    "API_EVENT_SONG_FAVORITE_STATE_CHANGED",
                    "API_EVENT_PLAY_MODE_CHANGED",
                    "API_EVENT_PLAY_LIST_CHANGED",
                    "API_EVENT_PLAY_STATE_CHANGED",
                    "API_EVENT_SONG_PLAY_ERROR"), eventListener);
        } catch (RemoteException e) {
            L.e(TAG, e);
        }
    }

    /** 获取用户的歌单
     * @param folderInfo 待获取的文件夹或歌曲列表
     * @param page 待请求的分页
     * @param listener 回调函数
     * @param from 弹出Fragment的标识
     */
    public void getUserList(Data.FolderInfo folderInfo,
                            int page, DataReceiveListener listener, int from) {
        // Like getNormalList, but for the user's own lists, adding the openId and openToken from
        // requestAuth; printRequestParams masks the token in the log. Without a prior successful
        // requestAuth, both values are sent as null.
        if (null == iqqMusicApi) {
            L.w(TAG, "getUserList->iqqMusicApi is null");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("folderId", null == folderInfo.getId() ? "" : folderInfo.getId());
        bundle.putInt("folderType", folderInfo.getType());
        bundle.putInt("page", page);

        bundle.putString("openId", mOpenId);
        bundle.putString("openToken", mOpenToken);

        QQMusicApiHandler.showLoadingDialog(from);

        String command = folderInfo.isSongFolder() ? "getUserSongList" : "getUserFolderList";

        printRequestParams(command, bundle);

        QQMusicRequest.doRequestAsync(iqqMusicApi, command, bundle, new UserListResponse(folderInfo, listener, from));
    }

    private static class UserListResponse implements QQMusicRequest.OnResponseListener {

        private final Data.FolderInfo folderInfo;
        private final DataReceiveListener listener;
        private final int from;

        public UserListResponse(Data.FolderInfo folderInfo, DataReceiveListener listener, int from) {
            this.folderInfo = folderInfo;
            this.listener = listener;
            this.from = from;
        }

        @Override
        public void onException(RemoteException e) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "UserListResponse->iqqMusicApi is null");
                return;
            }
            instance.handleRemoteException(e, from);
        }

        @Override
        public void onResponse(Bundle response) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "UserListResponse->iqqMusicApi is null");
                return;
            }

            QQMusicApiHandler.dismissLoadingDialog(from);
            QQMusicApiHandler.commonOpen(response, instance.mContextReference, instance, instance.qqMusicWithCar, from);

            int code = response.getInt("code");
            if (0 == code) {
                String data = response.getString("data");
                L.i(TAG, "getUserList->" + data);
                instance.mHandler.post(() -> listener.onReceive(folderInfo.isSongFolder(), data));
            } else {
                L.e(TAG, "getUserList error:" + code);
                // Clearing the pair means the next requestAuth asks the remote app again instead
                // of returning the cached credentials.
                if (7 == code || 203 == code) {//清除已保存的openId和openToken
                    instance.mOpenId = null;
                    instance.mOpenToken = null;
                }
                instance.mHandler.post(() -> listener.onError(folderInfo.isSongFolder(), code));
            }
        }

        @Override
        public void onTimeout() {
            QQMusicApiHandler.showToast(R.string.qq_music_time_out, from);
            QQMusicApiHandler.dismissLoadingDialog(from);
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "NormalListResponse->iqqMusicApi is null");
                return;
            }

            if (null != listener) {
                instance.mHandler.post(() -> listener.onError(folderInfo.isSongFolder(), 201));
            }
        }
    }

    /**
     * 歌单搜索关键字方法
     * @param text 待搜索的关键字
     * @param firstPage 是否为第一页
     * @param listener DataReceiveListener列表加载的接口
     * @param from Fragment标识位来源
     */
    public void searchByKeyword(String text, boolean firstPage, final DataReceiveListener listener, int from) {

        // Keeps delivering callbacks on the main thread by default.
        searchByKeyword(text, firstPage, listener, from, true);
    }

    /**
     * 根据关键字来查找歌单
     * @param text 待搜索的关键字
     * @param firstPage 是否为第一页
     * @param listener DataReceiveListener列表加载的接口
     * @param from  Fragment标识位来源
     * @param callbackInMain 是否在主线程进行回调
     */
    public void searchByKeyword(String text, boolean firstPage, final DataReceiveListener listener, int from, boolean callbackInMain) {

        // Runs a keyword search with searchType 0; firstPage is passed through for paging. The
        // dialog is opened through mHandler rather than in place.
        if (null == iqqMusicApi) {
            L.w(TAG, "searchByKeyword->iqqMusicApi is null");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("keyword", text);
        bundle.putInt("searchType", 0);
        bundle.putBoolean("firstPage", firstPage);

        printRequestParams("search", bundle);

        mHandler.post(() -> QQMusicApiHandler.showLoadingDialog(from));

        QQMusicRequest.doRequestAsync(iqqMusicApi, "search", bundle, new SearchByKeywordResponse(listener, from, callbackInMain));
    }

    /**
     * With callBackInMain false, onReceive runs on the thread that delivers the response. Results
     * always carry isFolderTag true. An error code is only logged, so the listener's onError is
     * not called.
     */
    private static class SearchByKeywordResponse implements QQMusicRequest.OnResponseListener {

        private final DataReceiveListener listener;
        private final int from;
        private final boolean callBackInMain;

        public SearchByKeywordResponse(DataReceiveListener listener, int from, boolean callBackInMain) {
            this.listener = listener;
            this.from = from;
            this.callBackInMain = callBackInMain;
        }

        @Override
        public void onException(RemoteException e) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "PlaySongAtIndexResponse->iqqMusicApi is null");
                return;
            }
            instance.handleRemoteException(e, from);
        }

        @Override
        public void onResponse(Bundle response) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "PlaySongAtIndexResponse->iqqMusicApi is null");
                return;
            }

            instance.mHandler.post(() -> QQMusicApiHandler.dismissLoadingDialog(from));

            QQMusicApiHandler.commonOpen(response, instance.mContextReference, instance, instance.qqMusicWithCar, from);

            int code = response.getInt("code");

            if (0 == code) {

                String data = response.getString("data");
                L.i(TAG, "searchByKeyword->" + data);

                if (null != listener && null != data) {

                    if (callBackInMain) {
                        instance.mHandler.post(() -> listener.onReceive(true, data));
                    } else {
                        listener.onReceive(true, data);
                    }
                }
            } else {
                L.e(TAG, "searchByKeyword error:" + code);
            }
        }

        @Override
        public void onTimeout() {
            // A timeout shows a toast and closes the dialog but makes no listener call.
            QQMusicApiHandler.showToast(R.string.qq_music_time_out, from);
            QQMusicApiHandler.dismissLoadingDialog(from);
        }
    }

    /**
     * Requests lyrics for a song id. Unlike the other request paths, SongLyricResponse calls its
     * listener directly and leaves the connection alone on errors.
     */
    public void searchSongLyric(String id, final OnSongLyricListener lyricSearchListener) {
        if (null == iqqMusicApi) {
            L.w(TAG, "getUserList->iqqMusicApi is null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("songId", id);

        printRequestParams("getLyricWithId", bundle);

        QQMusicRequest.doRequestAsync(iqqMusicApi, "getLyricWithId", bundle, new SongLyricResponse(lyricSearchListener));
    }

    private static class SongLyricResponse implements QQMusicRequest.OnResponseListener {

        private final OnSongLyricListener listener;

        public SongLyricResponse(OnSongLyricListener lyricSearchListener) {
            this.listener = lyricSearchListener;
        }

        @Override
        public void onException(RemoteException e) {
            // A binder failure here only reports an error string; it does not run
            // handleRemoteException.
            L.d(TAG, "SongLyricResponse onException = " + e);
            if (listener == null) {
                L.d(TAG, "SongLyricResponse listener = null");
                return;
            }
            listener.onError("qq music error");
        }

        @Override
        public void onResponse(Bundle response) {

            if (response == null) {
                return;
            }
            // A non-empty "error" string takes priority over any data.
            String error = response.getString("error");
            if (listener == null) {
                L.d(TAG, "SongLyricResponse listener = null");
                return;
            }
            if (!TextUtils.isEmpty(error)) {
                L.d(TAG, "SongLyricResponse error = " + error);
                listener.onError(error);
                return;
            }
            String lyricWord = response.getString("data");
            L.d(TAG, "SongLyricResponse lyricWord = " + lyricWord);
            if (TextUtils.isEmpty(lyricWord)) {
                listener.onError("empty content");
                return;
            }

            Map<Integer, String> map = QQMusicParser.parseLyric(lyricWord);
            // A lyric is delivered only when parsing gives more than one entry and the text lacks
            // the no-lyrics marker. Otherwise it is logged, and the listener gets neither
            // callback.
            if (map.size() > 1 && !lyricWord.contains("没有填词")) {
                listener.onLyricSearched(map);
            } else {
                L.d(TAG, "no lyric " + map);
            }

        }

        @Override
        public void onTimeout() {
            L.d(TAG, "SongLyricResponse onTimeout");
            if (listener == null) {
                L.d(TAG, "SongLyricResponse listener = null");
                return;
            }
            listener.onError("time out");
        }
    }

    /**
     * 判断是否处于播放中或准备播放的状态
     * return 是否处于播放状态
     */
    public boolean isPlaying() {
        // Counts INITIALIZED, PREPARED, PREPARING, STARTED and BUFFERING as playing, by the codes
        // in formatPlayState; PAUSED, PAUSING and the rest do not count.
        return mPlayState == 4 ||
                mPlayState == 1 ||
                mPlayState == 2 ||
                mPlayState == 3 ||
                mPlayState == 10;
    }

    /**
     * True only when both the bind and the handshake have succeeded; executeSync uses this as its
     * gate.
     */
    public boolean isConnected() {
        return mBindSuccess && mInterfaceSuccess;
    }

    /**
     * True as soon as the binder is bound, even before the hi handshake finishes.
     */
    public boolean isServiceConnected() {
        return mBindSuccess;
    }

    /**
     * Brings the app to the front if it is not on top and drops any pending message or callback on
     * mQQHandler. It then queues one message with arg1 = 10 for one second later. Repeated calls
     * restart the one-second delay rather than stacking messages.
     */
    public void startReconnectTimer() {
        launchSelfToFront();
        mQQHandler.removeCallbacksAndMessages(null);
        Message message = new Message();
        message.arg1 = 10;
        mQQHandler.sendMessageDelayed(message, 1000L);
    }

    /**
     * The SDK build reads the flag from KeyConfig; other builds ask ChannelUtil with the stored
     * context.
     */
    public boolean supportQQMusic() {
        return Config.isSdk() ? KeyConfig.get().supportQQMusic() : ChannelUtil.isQQMusicEnable(mContextReference.get());
    }

    /**
     * Switches to the foreground only when the app is not on top and the application instance
     * exists.
     */
    private void launchSelfToFront() {
        if (!CheckFrontAppUtils.isAppRunningOnTop() && null != MainApplication.getInstance()) {
            CheckFrontAppUtils.switchForegroundIfOnBackground();
            L.i(TAG, "launch self app to front");
        }
    }

    /**
     * Handler built by QQMusicApiHandler around this instance. In this class, only
     * startReconnectTimer sends to it.
     */
    private final QQMusicApiHandler.QQHandler mQQHandler = new QQMusicApiHandler.QQHandler(this);

    /**
     * Bind callbacks. On connect, the binder is wrapped, mBindSuccess is set and hi is sent;
     * mInterfaceSuccess stays false until a hi reply or verify broadcast leads to onConnect.
     * Losing the service clears both flags and runs the same onDisconnect teardown as a binder
     * failure, but without calling unbindService.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            iqqMusicApi = IQQMusicApi.Stub.asInterface(service);
            L.i(TAG, "bind qq music aidl success");
            mBindSuccess = true;
            // Sets the command platform to "phone" before the first request, the same value sayHi
            // sends.
            CommonCmd.init("phone");

            sayHi(false);
            CBThreadPoolExecutor.runOnMainThread(mRunSyncFinish, 500L);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            L.i(TAG, "lose connection with qq music");
            mBindSuccess = false;
            mInterfaceSuccess = false;
            onDisconnect();
        }
    };

    public int getPlayMode() {
        return mPlayMode;
    }

    public int getPlayState() {
        return mPlayState;
    }

    public String getmOpenId() {
        return mOpenId;
    }

    public String getmOpenToken() {
        return mOpenToken;
    }

    /**
     * 请求认证
     * @param listener 回调类
     * @param from 弹framgnet的标志
     */
    public void requestAuth(AuthListener listener, int from) {
        // Returns at once when a cached openId and openToken exist. Otherwise it encrypts the
        // current time in milliseconds with OpenIDHelper and sends it as "encryptString";
        // RequestAuthResponse keeps credentials only after checking the reply's sign. The cached
        // path and the no-binder path both call the listener in place, not through mHandler.
        if (!TextUtils.isEmpty(mOpenId) && !TextUtils.isEmpty(mOpenToken)) {
            listener.onSuccess();
            return;
        }

        if (null == iqqMusicApi) {
            L.w(TAG, "requestAuth->iqqMusicApi is null");
            listener.onAuthError();
            return;
        }

        String str = String.valueOf(System.currentTimeMillis());
        String encryptString = OpenIDHelper.getEncryptString(str);

        Bundle params = new Bundle();
        params.putString("encryptString", encryptString);

        QQMusicApiHandler.showLoadingDialog(from);

        QQMusicRequest.doRequestAsync(iqqMusicApi, "requestAuth", params, new RequestAuthResponse(listener, from));
    }

    private static class RequestAuthResponse implements QQMusicRequest.OnResponseListener {

        private final AuthListener listener;
        private final int from;

        public RequestAuthResponse(AuthListener listener, int from) {
            this.listener = listener;
            this.from = from;
        }

        @Override
        public void onException(RemoteException e) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "RequestAuthResponse->iqqMusicApi is null");
                return;
            }
            instance.handleRemoteException(e, from);
        }

        @Override
        public void onResponse(Bundle response) {
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "RequestAuthResponse->iqqMusicApi is null");
                return;
            }

            QQMusicApiHandler.dismissLoadingDialog(from);

            QQMusicApiHandler.commonOpen(response, instance.mContextReference, instance, instance.qqMusicWithCar, from);

            int code = response.getInt("code");
            if (0 == code) {
                // The reply is decrypted and parsed as JSON holding sign, nonce, openId and
                // openToken. The credentials are stored only when checkQMSign accepts the sign and
                // nonce. A missing key throws JSONException, which becomes onAuthError.
                String encryptString = response.getString("encryptString");

                encryptString = OpenIDHelper.decryptQQMEncryptString(encryptString);
                // 解密结果含有令牌, 只输出长度
                L.i(TAG, "decrypt auth result length:" + (encryptString == null ? 0 : encryptString.length()));

                // An empty decrypt result ends here without any listener call.
                if (!TextUtils.isEmpty(encryptString)) {
                    try {
                        JSONObject jsonObject = new JSONObject(encryptString);
                        String sign = jsonObject.getString("sign");
                        String nonce = jsonObject.getString("nonce");
                        boolean checkSuccess = OpenIDHelper.checkQMSign(sign, nonce);
                        if (checkSuccess) {
                            instance.mOpenId = jsonObject.getString("openId");
                            instance.mOpenToken = jsonObject.getString("openToken");

                            L.i(TAG, "startAIDLAuth success:" + instance.mOpenId);
                            instance.mHandler.post(listener::onSuccess);
                        } else {
                            L.w(TAG, "checkQMSign error");
                            instance.mHandler.post(listener::onAuthError);
                        }
                    } catch (JSONException e) {
                        L.e(TAG, e);
                        instance.mHandler.post(listener::onAuthError);
                    }


                }
            } else {
                L.w(TAG, "startAIDLAuth error:" + code);
                instance.mHandler.post(listener::onAuthError);
            }

        }

        @Override
        public void onTimeout() {
            QQMusicApiHandler.showToast(R.string.qq_music_time_out, from);
            QQMusicApiHandler.dismissLoadingDialog(from);
            QQMusicApi instance = QQMusicApi.getInstance(MainApplication.getInstance());
            if (null == instance) {
                L.w(TAG, "NormalListResponse->iqqMusicApi is null");
                return;
            }

            // A timeout goes to onError(201), which does nothing unless the listener overrides
            // that default.
            instance.mHandler.post(() -> listener.onError(201));

        }
    }

    /**
     * True while the IM voice player is speaking. Once the context is gone it returns false.
     */
    private boolean isImSpeaking() {
        Context context = mContextReference.get();
        if (context == null) {
            return false;
        }
        return IMVoicePlayer.getInstance(context).isSpeaking();
    }

    /**
     * Checks whether this app's current music source has type "qplay". With no MusicPlaying object
     * it returns false.
     */
    private boolean isQPlay() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            return TextUtils.equals(musicPlaying.getCurrentMusicType(), "qplay");
        }
        return false;
    }

    /**
     * Receives the six registered push events. State caches and QQConstant are updated in place,
     * while state listeners are called through mHandler. Play state handling also decides whether
     * a start must be undone because voice interaction is active, and it reports states to the car
     * side.
     */
    private IQQMusicApiEventListener.Stub eventListener = new IQQMusicApiEventListener.Stub() {
        @Override
        public void onEvent(String event, Bundle data) {
            L.i(TAG, "eventListener onEvent->" + event);

            // Every event needs a Bundle; a null one is logged and dropped before the switch.
            if (null == data) {
                L.w(TAG, "bundle is null");
                return;
            }

            switch (event) {
                case "API_EVENT_PLAY_SONG_CHANGED": {//当前播放歌曲发生变化
                    String playSongString = data.getString("playSong");

                    if (null == playSongString) {
                        L.e(TAG, "playSongString is null");
                        return;
                    }

                    // The raw JSON is saved before parsing, under the same key getCurrentSong
                    // uses, so a song that fails to parse is still stored.
                    SpMusicUtil.put(MainApplication.getInstance(), "aidl_play_song", playSongString);
                    Data.Song playSong = GsonUtils.fromJson(playSongString, Data.Song.class);
                    if (null == playSong) {
                        L.e(TAG, "playSongString covert json is null");
                        return;
                    }

                    QQConstant.setCurrentPlaySong(playSong);

                    mHandler.post(() -> {
                        for (SongChangeListener listener : mStateChangeListenerList) {
                            if (null != listener) {
                                listener.onSongChanged(playSong);
                            }
                        }
                    });

                    break;
                }
                case "API_EVENT_SONG_FAVORITE_STATE_CHANGED": {//手机端手动收藏改变时
                    try {
                        String songJson = data.getString("song");
                        if (songJson != null) {
                            Data.Song song = GsonUtils.fromJson(songJson, Data.Song.class);

                            // Only changes for the song now playing are forwarded, compared by
                            // mid. A missing "isFavorite" key posts nothing; otherwise the value
                            // of the add or remove constant goes out on the default EventBus.
                            if (song != null
                                    && QQConstant.CURRENT_PLAY_SONG != null
                                    && TextUtils.equals(song.getMid(), QQConstant.CURRENT_PLAY_SONG.getMid())) {
                                boolean isFavorite = data.keySet() != null && data.keySet().contains("isFavorite");

                                if (isFavorite) {
                                    boolean isFavorite1 = data.getBoolean("isFavorite");
                                    L.d(TAG, "isFavorite = " + isFavorite1);
                                    EventBus.getDefault().post(
                                            (isFavorite1 ? EventConstants.QQ_ADD_FAVOURITE : EventConstants.QQ_REMOVE_FAVOURITE).VALUE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        L.e(TAG, "API_EVENT_SONG_FAVORITE_STATE_CHANGED " + e);
                    }
                    break;
                }
                case "API_EVENT_PLAY_MODE_CHANGED": {//手机端更改播放模式时
                    mPlayMode = data.getInt("playMode");
                    L.d(TAG, "play mode changed mPlayMode = " + mPlayMode);

                    mHandler.post(() -> {
                        for (SongChangeListener listener : mStateChangeListenerList) {
                            if (null != listener) {
                                listener.onPlayModeChanged(mPlayMode);
                            }
                        }
                    });

                    break;
                }
                case "API_EVENT_PLAY_LIST_CHANGED": {//当前播放列表改变时

                    // The reported size is only logged. The list is fetched again, and listeners
                    // hear onPlayListChanged after the shared list has been replaced.
                    int size = data.getInt("playListSize");

                    L.i(TAG, "play list changed:" + size);

                    getPlayList(() -> {
                        for (SongChangeListener listener : mStateChangeListenerList) {
                            if (null != listener) {
                                listener.onPlayListChanged();
                            }
                        }
                    });

                    break;
                }
                case "API_EVENT_PLAY_STATE_CHANGED": {//播放状态变化时
                    // The cache and the listeners are updated for any source. The steps after the
                    // qplay check run only when this app's current source is "qplay".
                    mPlayState = data.getInt("playState");
                    L.i(TAG, "mPlayState is: " + formatPlayState(mPlayState) + " " + mPlayState);

                    // The lambda reads mPlayState when it runs, so listeners get the value current
                    // at that moment.
                    mHandler.post(() -> {
                        for (SongChangeListener listener : mStateChangeListenerList) {
                            if (null != listener) {
                                listener.onStateChanged(mPlayState);
                            }
                        }
                    });

                    if (!isQPlay()) {
                        L.e(TAG, "current music source is not qq music");
                        return;
                    }

                    // STARTED: a start while the voice presenter is alive is paused again at once.
                    if (mPlayState == 4) {//开始
                        if (VoicePresenter.getPresenter().isAlive()) {
                            executeSync("pauseMusic", null, null, 0);
                            L.e(TAG, "pause qq music by vr is alive!");
                            SoundMixTrack.getInstance().BTFixMsg("try pause qq music by vr is alive!");
                        } else {
                            // A start within 1300 ms of the voice session ending is paused when
                            // A2DP is connected, QQ music original playing is not set, and the
                            // product is not a DA product. The last state change must also have
                            // come from ASR, BTN_CLICK or QPLAY. For example, voice ends at t and
                            // play arrives at t + 800 ms: since 800 < 1300, the music is paused,
                            // but at t + 1500 ms it plays on.
                            final long lastDestroyTime = VoicePresenter.getPresenter().getLastDestroyTime();
                            final String LastChangeStatFrom = MusicPlayerStatusManager.getLastChangeStatFrom();
                            boolean isLastPause = "ASR".equalsIgnoreCase(LastChangeStatFrom)
                                    || "BTN_CLICK".equalsIgnoreCase(LastChangeStatFrom)
                                    || "QPLAY".equalsIgnoreCase(LastChangeStatFrom);
                            Context context = MainApplication.getInstance();
                            PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                            if (BluetoothUtil.isBlueToothA2DPConnected()
                                    && !MusicPlayerStatusManager.isQQMusicOriginalPlaying()
                                    && !pxcForCar.isDAProduct()
                                    && isLastPause && System.currentTimeMillis() - lastDestroyTime < 1300L) {
                                executeSync("pauseMusic", null, null, 0);
                                L.e(TAG, "pause qq music by vr pause music !");
                                SoundMixTrack.getInstance().BTFixMsg("try pause qq music because asr is set pause but BT send play!");
                            } else {
                                // Otherwise the start is accepted. If TTS is speaking, audio focus
                                // is requested for TTS with 3 when SCO is off or the wake-up
                                // setting allows Bluetooth, and 0 otherwise. The car side then
                                // gets state 3 and original playing is set with mFrom or "QPLAY".
                                // Finally the Bluetooth acquire command is sent and the local
                                // media player is stopped.
                                boolean isTtsTest = TTSPresenter.getPresenter(context).isSpeaking();
                                if (isTtsTest) {
                                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                    boolean isBTConnected = !audioManager.isBluetoothScoOn() || EngineManager.getSettings().supportWakeupAndBlueToothIsConnected();
                                    int audioFocus =
                                            isBTConnected ? 3 : 0;
                                    MusicPlayerStatusManager.getInstance(context).requestAudioFocusBySelf(audioFocus, 3, "TTSPlay");
                                }
                                qqMusicWithCar.sendMusicState(3);
                                QQMusicApiHandler.setOriginalPlaying(true, !TextUtils.isEmpty(mFrom) ? mFrom : "QPLAY");
                                QQMusicController.sendAcquireBtCmd();
                                MediaPlayerUtils.getInstance().stopPlay();
                            }
                        }
                    } else if (mPlayState == 5) {//暂停
                        // PAUSED: the car side gets state 2. Original playing is cleared only when
                        // neither the voice presenter nor IM playback is active and the car is not
                        // reversing. Outside LHU builds, a short focus loss also keeps the flag,
                        // matching doPlayAction.
                        qqMusicWithCar.sendMusicState(2);
                        if (!VoicePresenter.getPresenter().isAlive() && !isImSpeaking()) {
                            if (Config.isLHU()) {
                                boolean isReversing = PXCService.getInstance(MainApplication.getInstance()).getPXCForLHU().isCarReversing();
                                if (isReversing) {
                                    L.d(TAG, "car is reversing, not to setOriginalPlaying");
                                } else {
                                    QQMusicApiHandler.setOriginalPlaying(false, !TextUtils.isEmpty(mFrom) ? mFrom : "QPLAY");
                                }
                            } else {
                                final PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
                                if (pxcForCar.isCarReversing()) {
                                    L.d(TAG, "car is reversing, not to setOriginalPlaying");
                                } else if (pxcForCar.isShotFocusLoss()) {
                                    L.d(TAG, "car request shotFocus, not to setOriginalPlaying");
                                } else {
                                    QQMusicApiHandler.setOriginalPlaying(false, !TextUtils.isEmpty(mFrom) ? mFrom : "QPLAY");
                                }
                            }
                        } else {
                            L.d(TAG, "VoicePresenter is alive or im is speaking");
                        }
                    } else if (mPlayState == 6) {//停止
                        // STOPPED sends state 1 and leaves the original playing flag as it is;
                        // other states such as BUFFERING do nothing past the listener update.
                        qqMusicWithCar.sendMusicState(1);
                    }
                    break;
                }

                case "API_EVENT_SONG_PLAY_ERROR": {
                    // Play errors are forwarded only while the current source is "qplay".
                    if (!isQPlay()) {
                        L.e(TAG, "current music source is not qq music");
                        return;
                    }

                    mHandler.post(() -> {
                        for (SongChangeListener listener : mStateChangeListenerList) {
                            if (null != listener) {
                                listener.onSongPlayError();
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Sends pauseMusic through doPlayAction with prompt source 0. Pause skips checkCanPlay, so
     * from only affects mFrom and the original playing flag.
     */
    public void pause(String from) {
        doPlayAction("pauseMusic", from, 0);
    }
}
