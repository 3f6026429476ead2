/*
 * Bridges a playback bar view (IPlaying) to two players: the app's own MusicPlaying pipeline and
 * the external QQ Music app, reached through QQMusicApi and QQMusicController. The bar's source is
 * the constructor string, or else whatever MusicPlaying is playing. "qplay" sends user commands to
 * QQ Music, and any other source goes to MusicPlaying. Callbacks from both players are filtered so
 * the view only hears about the source it shows. Callers are expected to run init after
 * construction, pair onAttachedToWindow with onDetachedFromWindow for listener and EventBus
 * registration, and call onDestroy to stop the one-second QQ progress poll driven by TimerHandler.
 */
package net.fennora.sytaren.music.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.qqmusic.third.api.contract.Data;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Objects;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.ui.mirror.MusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicHomeLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicSearchResultLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.search.XmlySearchResultLayer;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.view.IPlaying;
import net.fennora.sytaren.music.view.PlayingCallBack;
import net.fennora.sytaren.music.xmly.model.TrackBean;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.WeakReferenceHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the callback target for MusicPlaying (PlayingCallBack) and for QQMusicApi song changes,
 * command results and connection events, so every player event for this bar passes through here.
 */
public class MirrorPlayBarPresenter implements
        PlayingCallBack,
        QQMusicApi.SongChangeListener,
        QQMusicApi.ExecuteListener, QQMusicApi.OnConnectListener {

    /**
     * Interval in milliseconds between getCurrTime polls while QQ Music is in the polled state.
     */
    private final static long DELAY_TIME = 1000;

    private final static String TAG = "MirrorPlayBarPresenter";
    private IPlaying iPlaying;
    private Context mContext;
    /**
     * Source this bar is bound to; it stays null when the boolean constructor is used directly,
     * and then the bar follows whatever MusicPlaying currently plays.
     */
    private String mMusicSource;
    /**
     * Uses message what=0 for the poll chain; every start and stop in this class goes through that
     * single code.
     */
    private Handler mTimerHandler;
    private final QQMusicApi mQQMusicApi;
    private final QQMusicController qqMusicController;
    /**
     * Gates the getCurrTime and getTotalTime queries; the source-taking constructor always sets it
     * to true.
     */
    private final boolean hasProgress;

    /**
     * Delegates with progress enabled, then binds the source afterwards, because the delegated
     * constructor leaves mMusicSource unset.
     */
    public MirrorPlayBarPresenter(Context context, IPlaying iPlaying, String musicSource) {
        this(context, iPlaying, true);
        mMusicSource = musicSource;
    }

    /**
     * Returns null when no MusicPlaying exists, so comparisons against it fall back to
     * TextUtils.equals null handling.
     */
    private String getCurrentPlayingSource() {
        String source = null;
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            source = musicPlaying.getCurrentMusicType();
        }
        return source;
    }

    /**
     * An explicit binding wins; for example, mMusicSource "" with "local" playing yields "local",
     * and with nothing playing yields null.
     */
    private String getViewMusicSource() {
        if (!TextUtils.isEmpty(mMusicSource)) {
            return mMusicSource;
        }

        return getCurrentPlayingSource();
    }

    // Polls the current play time once per second while QQ Music is playing
    private static class TimerHandler extends WeakReferenceHandler<MirrorPlayBarPresenter> {

        /**
         * Holds the presenter weakly so a pending poll message does not keep it reachable.
         */
        public TimerHandler(MirrorPlayBarPresenter reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            // Clearing any queued 0 first keeps a single poll chain even if sendEmptyMessage(0)
            // was issued twice.
            removeMessages(0);
            MirrorPlayBarPresenter reference = mWeakReferenceInstance.get();
            if (reference != null) {
                reference.getCurrentTime();
            }
            // Rescheduling happens even when the presenter is gone; the chain ends only through
            // removeMessages(0) elsewhere.
            sendEmptyMessageDelayed(0, DELAY_TIME);
        }
    }

    /**
     * Only runs for a QQ-bound bar with QQ Music installed; it uses the cached song when present,
     * otherwise asks QQ Music asynchronously, and the answer comes back through onExecuteSuccess.
     */
    private void initQQTitle() {
        if (isQQMusicPlay() && QPlayController.isQQMusicInstalled(mContext)) {
            Data.Song song = QQConstant.CURRENT_PLAY_SONG;
            if (song != null) {
                onSongChanged(song);
            } else {
                getCurrentSong();
            }
        }
    }

    /**
     * The QQ path updates its title from song callbacks instead, so this only pushes the native
     * playing flag.
     */
    private void initTitle(boolean isPlaying) {
        if (iPlaying != null && !isQQMusicPlay()) {
            iPlaying.playingInfo(isPlaying);
        }
    }

    /**
     * Split-screen mode decides whether loaders and toasts use the mirror variants or the phone
     * ones.
     */
    private boolean isMirror() {
        return MediaProjectService.getInstance().isSplitScreenMode();
    }

    private void nextQQMusic(String from) {
        qqMusicController.playNext(from);
    }

    private void playOrPauseQQMusic(String from) {
        mQQMusicApi.playOrPause(from, 2);
    }

    private void playOrResumeQQMusic(String from) {
        mQQMusicApi.playOrResume(from, 2);
    }

    private void prevousQQMusic(String from) {
        qqMusicController.playPrevious(from);
    }

    /**
     * Before opening the playing page, a QQ or Xmly search result on top of the current music
     * fragment is popped so the new layer is not stacked over it. The bundle carries position -1
     * and the bar's source. An Activity context with a phone layer manager gets the layer there;
     * otherwise it goes to the global LayerManager.
     */
    private void toPlayLayer() {
        if (LayerManager.get().getTop() instanceof MusicFragmentLayer) {
            LayerManagerImpl layerManager = Objects.requireNonNull(LayerManager.get()
                    .getTop()).getFragmentLayerManager();
            if (layerManager != null) {
                if (layerManager.getTop() instanceof QQMusicSearchResultLayer
                        || layerManager.getTop() instanceof XmlySearchResultLayer) {
                    layerManager.pop();
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("position", -1);
        bundle.putString("source", getViewMusicSource());
        if (mContext instanceof Activity) {
            LayerManagerImpl layerManager = LayerManager.get().getPhoneImpl();
            if (layerManager != null) {
                layerManager.add(new MusicPlayingLayer(), bundle);
                return;
            }
        }

        LayerManager.get().add(new MusicPlayingLayer(), bundle);
    }

    @Override
    public void clearAllPlayingStatus() {
        if (iPlaying != null) iPlaying.clearAllStatus();
    }

    /**
     * Asynchronous; the JSON song arrives in onExecuteSuccess under "getCurrentSong" and is cached
     * and shown there.
     */
    public void getCurrentSong() {
        mQQMusicApi.executeSync("getCurrentSong", null, this, 2);
    }

    /**
     * Called from the timer each second; the result is delivered as a long and reaches the view
     * through onExecuteSuccess.
     */
    public void getCurrentTime() {
        if (hasProgress)
            mQQMusicApi.executeSync("getCurrTime", null, this, 2);
    }

    /**
     * Its result is routed to onStateChanged, which also starts or stops the progress poll.
     */
    public void getPlayState() {
        mQQMusicApi.executeSync("getPlaybackState", null, this, 0);
    }

    public void getQPlayList() {
        mQQMusicApi.getPlayList(null);
    }

    public void getTotalTime() {
        if (hasProgress)
            mQQMusicApi.executeSync("getTotalTime", null, this, 2);
    }

    /**
     * Registers for MusicPlaying callbacks and fills in the initial title through the QQ or native
     * path. initSuccess is reported even when no MusicPlaying exists.
     */
    public void init() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            musicPlaying.registerPlayingCallBack(this);
            if ("qplay".equals(getViewMusicSource())) {
                initQQTitle();
            } else {
                initTitle(false);
            }
        }

        if (iPlaying != null) iPlaying.initSuccess();
    }

    public boolean isConnected() {
        return qqMusicController.isConnected();
    }

    public boolean isQQInstalled() {
        return QQMusicController.isAppInstalled();
    }

    public boolean isQQMusicPlay() {
        return "qplay".equals(getViewMusicSource());
    }

    /**
     * Both sides may be null; two nulls count as the same.
     */
    public boolean isViewAndPlayingSourceSame() {
        return TextUtils.equals(getViewMusicSource(), getCurrentPlayingSource());
    }

    /**
     * QQ path: the install check comes before the network check, so an uninstalled app is reported
     * first. Without a connection the step is stored with setConnectedAction and a sync is
     * started. Native path: "local" skips the network check, and the music type is switched to the
     * bar's source before playNext, so the command acts on what the bar shows.
     */
    public void next(String from) {
        if (isQQMusicPlay()) {
            if (!QPlayController.isQQMusicInstalled(mContext)) {
                MToast.show(R.string.please_install_qq_music_app_on_phone);
                return;
            }
            if (!NetUtils.isOpenNetWork(mContext)) {
                MToast.show(R.string.stander_network_avoid);
                return;
            }
            if (isConnected()) {
                nextQQMusic(from);
            } else {
                MToast.show(R.string.qq_music_sync_ing);
                qqMusicController.setConnectedAction(() -> nextQQMusic(from));
                syncQQMusic();
            }
        } else {
            if ("local".equals(getViewMusicSource()) || MusicUtils.checkNetwork(mContext, true)) {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    if (!TextUtils.isEmpty(getViewMusicSource())) musicPlaying.checkAndSetMusicType(getViewMusicSource());
                    musicPlaying.playNext(from);
                }
            }
        }
    }

    /**
     * The isRegistered guard keeps repeated attaches from registering twice with EventBus; the QQ
     * listeners are added unconditionally.
     */
    public void onAttachedToWindow() {
        mQQMusicApi.addStateChangeListener(this);
        mQQMusicApi.addConnectListener(this);
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    /**
     * A fresh connection refreshes the shown song, which in turn pulls state and times.
     */
    @Override
    public void onConnect() {
        getCurrentSong();
    }

    @Override
    public void onConnectFailed() {
    }

    @Override
    public void onConnecting() {
    }

    /**
     * Stops the poll and the MusicPlaying callbacks; the QQ listeners and EventBus are only
     * released by onDetachedFromWindow.
     */
    public void onDestroy() {
        mTimerHandler.removeMessages(0);
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            musicPlaying.unRegisterPlayingCallBack(this);
        }
    }

    public void onDetachedFromWindow() {
        mQQMusicApi.removeStateChangeListener(this);
        mQQMusicApi.removeConnectListener(this);
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDisconnect() {
        if (iPlaying != null) iPlaying.onDisconnect();
    }

    /**
     * Only event code 1602 is handled, and it re-runs init when the QQ Music channel is not
     * enabled; other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter<Integer> event) {
        if (event == null) return;

        switch (event.getEventCode()) {
            case 1602:
                if (!ChannelUtil.isQQMusicEnable(mContext)) {
                    init();
                }
                break;
        }
    }

    @Override
    public void onExecuteError(String cmd, int errCode) {
    }

    /**
     * Command results are dropped unless the bar is QQ-bound. Times arrive as a long under "data"
     * and are narrowed to int. The song JSON is parsed, stored in QQConstant, then re-read from
     * there for onSongChanged; parse failures are only logged.
     */
    @Override
    public void onExecuteSuccess(String cmd, Bundle param, Bundle data) {
        if (iPlaying != null && isQQMusicPlay()) {
            if (TextUtils.equals(cmd, "getTotalTime")) {
                iPlaying.onTotalTimeGet((int) data.getLong("data"));
            } else if (TextUtils.equals(cmd, "getCurrTime")) {
                iPlaying.onCurrentTimeGet((int) data.getLong("data"));
            } else if (TextUtils.equals(cmd, "getCurrentSong")) {
                String jsonString = data.getString("data");
                try {
                    Data.Song song = GsonUtils.fromJson(jsonString, Data.Song.class);
                    QQConstant.setCurrentPlaySong(song);
                    onSongChanged(QQConstant.CURRENT_PLAY_SONG);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            } else if (TextUtils.equals(cmd, "getPlaybackState")) {
                onStateChanged(data.getInt("data"));
            }
        }
    }

    @Override
    public void onHlsException() {
        if (iPlaying != null) iPlaying.onHlsException();
    }

    @Override
    public void onPlayListChanged() {
    }

    @Override
    public void onPlayModeChanged(int state) {
        iPlaying.onPlayModeChanged(state);
    }

    /**
     * Resets the view for a new song, then re-reads the play state from the API so the poll timer
     * matches it. Total and current time are requested only for a non-null song, so a cleared song
     * shows no times.
     */
    @Override
    public void onSongChanged(Data.Song song) {
        final boolean isQPlay = isQQMusicPlay();
        L.d(TAG, "onSongChanged, isQPlay = " + isQPlay + " song: " + song);
        if (isQPlay) {
            iPlaying.onPlayNewSong();
            iPlaying.onSongChanged(song);
            onStateChanged(mQQMusicApi.getPlayState());
            if (song != null) {
                getTotalTime();
                getCurrentTime();
            }

        }
    }

    /**
     * Re-syncs the title from the cache or by querying QQ Music.
     */
    @Override
    public void onSongPlayError() {
        initQQTitle();
    }

    /**
     * State 4 restarts the poll from scratch by removing and then sending message 0 and also
     * fetches the total time; every other state stops the poll. Non-QQ bars ignore the call
     * entirely.
     */
    @Override
    public void onStateChanged(int state) {
        L.d(TAG, "onStateChanged : state = " + state + ", isQPlay = " + isQQMusicPlay());
        if (isQQMusicPlay()) {
            iPlaying.onStateChanged(state);
            if (state == 4) {
                mTimerHandler.removeMessages(0);
                mTimerHandler.sendEmptyMessage(0);
                getTotalTime();
            } else {
                mTimerHandler.removeMessages(0);
            }
        }
    }

    @Override
    public void onlyRefreshList(List<AudioInfo> infoList) {
        if (iPlaying != null) iPlaying.onlyRefreshList(infoList);
    }

    /**
     * For QQ, the network check is skipped while QQ Music is playing, so pausing still works
     * offline. For native sources the toggle goes ahead when the bar is "local", when the service
     * is already playing, or when checkNetwork passes.
     */
    public void pauseOrResume(String from) {
        if (isQQMusicPlay()) {
            if (!QPlayController.isQQMusicInstalled(mContext)) {
                MToast.show(R.string.please_install_qq_music_app_on_phone);
                return;
            }

            if (!NetUtils.isOpenNetWork(mContext) && !mQQMusicApi.isPlaying()) {
                MToast.show(R.string.stander_network_avoid);
                return;
            }

            if (isConnected()) {
                playOrPauseQQMusic(from);
            } else {
                MToast.show(R.string.qq_music_sync_ing);
                qqMusicController.setConnectedAction(() -> playOrPauseQQMusic(from));
                syncQQMusic();
            }
        } else {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null && ("local".equals(getViewMusicSource()) || MusicServiceManager.get().isPlaying() || MusicUtils.checkNetwork(mContext, true))) {
                if (!TextUtils.isEmpty(getViewMusicSource())) musicPlaying.checkAndSetMusicType(getViewMusicSource());
                musicPlaying.playPauseOrResume(from);
            }
        }
    }

    /**
     * Ignores the bar's source: QQ Music is paused if it is playing, otherwise native playback if
     * the service reports playing.
     */
    public void pausePlayingMusic(String from) {
        if (QQMusicApi.getInstance(MainApplication.getInstance()).isPlaying()) {
            mQQMusicApi.pause(from);
        } else if (MusicServiceManager.get().isPlaying()) {
            MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
            if (playing != null) {
                playing.playPause(from);
            }
        }
    }

    /**
     * The QQ path has no install check, unlike the other commands. On the native path, if the
     * service is playing and mMusicSource equals the playing source, nothing happens; for example,
     * a bar bound to "local" while local music plays returns early instead of restarting it.
     */
    public void playOrResume(String from) {
        if (isQQMusicPlay()) {
            if (!NetUtils.isOpenNetWork(mContext) && !mQQMusicApi.isPlaying()) {
                MToast.show(R.string.stander_network_avoid);
                return;
            }

            if (isConnected()) {
                playOrResumeQQMusic(from);
            } else {
                MToast.show(R.string.qq_music_sync_ing);
                qqMusicController.setConnectedAction(() -> playOrResumeQQMusic(from));
                syncQQMusic();
            }
        } else {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                if (MusicServiceManager.get().isPlaying()) {
                    String source = getCurrentPlayingSource();
                    if (TextUtils.equals(mMusicSource, source)) {
                        L.e(TAG, "playOrResume() return because music playing source same");
                        return;
                    }
                }
                String source = getViewMusicSource();
                if ("local".equals(source) || MusicUtils.checkNetwork(mContext, true)) {
                    if (!TextUtils.isEmpty(source)) musicPlaying.checkAndSetMusicType(source);
                    musicPlaying.playResume(from);
                }
            }
        }
    }

    /**
     * QQ-bound bars ignore this through initTitle.
     */
    @Override
    public void playingBegin(AudioAlbum audioAlbum, AudioInfo audioInfo) {
        L.d(TAG, "playingBegin :" + audioInfo);
        initTitle(true);
    }

    @Override
    public void playingBufferProgress(int bufferProgress) {
        if (iPlaying != null && !isQQMusicPlay()) iPlaying.playingBufferProgress(bufferProgress);
    }

    /**
     * Replays the last known length when the view and playing sources match.
     */
    @Override
    public void playingLastLength(long length) {
        if (TextUtils.equals(getCurrentPlayingSource(), getViewMusicSource())) {
            iPlaying.playingTotalLength(length);
        }
    }

    /**
     * Restores the saved position; the pause flag is true only when the original player is playing
     * and the status is locked.
     */
    @Override
    public void playingLastProgress(long progress, int currPlayPosition) {
        if (!isQQMusicPlay() && TextUtils.equals(getCurrentPlayingSource(), getViewMusicSource())) {
            iPlaying.pause(MusicPlayerStatusManager.isOriginalPlaying() && MusicPlayerStatusManager.isLocked());
            iPlaying.playingProgress(progress, currPlayPosition);
        }
    }

    @Override
    public void playingLength(long length) {
        if (iPlaying != null && TextUtils.equals(getCurrentPlayingSource(), getViewMusicSource())) {
            iPlaying.playingTotalLength(length);
        }
    }

    @Override
    public void playingModel(MusicPlaying.MusicPlayModel musicPlayModel, String from) {
        if (iPlaying != null && TextUtils.equals(getCurrentPlayingSource(), getViewMusicSource())) {
            iPlaying.playingModel(musicPlayModel, from);
        }
    }

    @Override
    public void playingPause(boolean isManual) {
        if (iPlaying != null) iPlaying.pause(isManual);
    }

    @Override
    public void playingPosition(int position) {
        if (iPlaying != null && TextUtils.equals(getCurrentPlayingSource(), getViewMusicSource())) {
            iPlaying.playingPosition(position);
        }
    }

    /**
     * Native progress arriving cancels any QQ poll still queued, so two progress sources never
     * drive the view together.
     */
    @Override
    public void playingProgress(long currentPlayTime, int currPlayPosition) {
        if (iPlaying != null && !isQQMusicPlay()) {
            if (mTimerHandler.hasMessages(0)) mTimerHandler.removeMessages(0);
            if (TextUtils.equals(getCurrentPlayingSource(), getViewMusicSource())) iPlaying.playingProgress(currentPlayTime, currPlayPosition);
        }
    }

    /**
     * Resume is not shown while the player status is locked.
     */
    @Override
    public void playingResume() {
        boolean locked = MusicPlayerStatusManager.isLocked();
        if (iPlaying != null && !locked && TextUtils.equals(getCurrentPlayingSource(), getViewMusicSource())) {
            iPlaying.resume();
        }
    }

    public void prevous(String from) {
        if (isQQMusicPlay()) {
            if (!QPlayController.isQQMusicInstalled(mContext)) {
                MToast.show(R.string.please_install_qq_music_app_on_phone);
                return;
            }
            if (!NetUtils.isOpenNetWork(mContext)) {
                MToast.show(R.string.stander_network_avoid);
                return;
            }
            if (isConnected()) {
                prevousQQMusic(from);
            } else {
                MToast.show(R.string.qq_music_sync_ing);
                qqMusicController.setConnectedAction(() -> prevousQQMusic(from));
                syncQQMusic();
            }
        } else {
            if ("local".equals(getViewMusicSource()) || MusicUtils.checkNetwork(mContext, true)) {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    if (!TextUtils.isEmpty(getViewMusicSource())) musicPlaying.checkAndSetMusicType(getViewMusicSource());
                    musicPlaying.playPrev(from);
                }
            }
        }
    }

    /**
     * Same routing as init, without registering callbacks or reporting initSuccess.
     */
    public void refreshPlayInfo() {
        if ("qplay".equals(getViewMusicSource())) {
            initQQTitle();
        } else {
            initTitle(false);
        }
    }

    /**
     * Only shows a loading indicator, the mirror one in split screen; the source argument is not
     * used here.
     */
    @Override
    public void requestAlbum(String source) {
        if (MediaProjectService.getInstance().isSplitScreenMode()) {
            MirrorLoadingUtils.show(mContext);
        } else {
            SytarenDialogUtil.show();
        }
    }

    /**
     * Shows a loader (the mirror one on the top layer's context), then fetches play info for the
     * id. A null bean ends without calling back. An empty URL shows the purchase toast but is
     * still handed to the callback. On error the toast is shown and "" is passed only when a
     * MusicPlaying exists. Callback exceptions are logged, not rethrown.
     */
    @Override
    public void requestPlayUrl(String id, net.fennora.sytaren.music.manager.Callback<String> callback) {
        if (isMirror()) {
            Layer topLayer = LayerManager.get().getTop();
            if (topLayer != null) {
                MirrorLoadingUtils.show(topLayer.getContext());
            }
        } else {
            SytarenDialogUtil.show();
        }
        MusicSource.get().getPlayInfo(id).subscribe(new SingleObserver<TrackBean.PlayInfoBean>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(TrackBean.PlayInfoBean bean) {

                // The loader is chosen by the split-screen state at completion time, which may
                // differ from when it was shown.
                if (isMirror()) {
                    MirrorLoadingUtils.dismiss();
                } else {
                    SytarenDialogUtil.dismiss();
                }
                if (bean == null) return;
                String url = bean.getPlayUrl();
                if (TextUtils.isEmpty(url)) {
                    if (isMirror()) {
                        MToast.show(R.string.xmly_buy);
                    } else {
                        CToast.show(R.string.xmly_buy);
                    }
                }
                try {
                    callback.callback(url);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (isMirror()) {
                    MToast.show(R.string.xmly_buy);
                    MirrorLoadingUtils.dismiss();
                } else {
                    CToast.show(R.string.xmly_buy);
                    SytarenDialogUtil.dismiss();
                }
                try {
                    if (MusicPlayingManager.get().getMusicPlaying() != null) callback.callback("");
                } catch (Exception ex) {
                    L.e(TAG, ex);
                }
            }
        });
    }

    /**
     * Starts QQ data sync; actions stored with setConnectedAction are left to the controller.
     */
    public void syncQQMusic() {
        qqMusicController.syncData();
    }

    /**
     * A QQ bar needs the app and a network. Once connected it opens the playing page; otherwise it
     * opens the QQ music fragment unless the QQ home layer is already on top. Native bars always
     * open the playing page.
     */
    public void toPlayHome() {
        if (isQQMusicPlay()) {
            if (!QPlayController.isQQMusicInstalled(mContext)) {
                MToast.show(R.string.please_install_qq_music_app_on_phone);
                return;
            }
            if (!NetUtils.isOpenNetWork(mContext)) {
                MToast.show(R.string.stander_network_avoid);
                return;
            }
            if (isConnected()) {
                toPlayLayer();
            } else {
                if (LayerManager.get().getTop() instanceof QQMusicHomeLayer) {
                    L.d(TAG, "already in qq home layer");
                } else {
                    LayerManager.get().add(new QQMusicFragmentLayer());
                }
            }
        } else {
            toPlayLayer();
        }
    }

    /**
     * Main constructor. The QQ objects are shared instances from getInstance, and the handler is
     * built here, so callbacks that touch mTimerHandler rely on construction having finished.
     */
    public MirrorPlayBarPresenter(Context context, IPlaying iPlaying, boolean hasProgress) {
        mContext = context;
        this.iPlaying = iPlaying;
        this.hasProgress = hasProgress;
        mQQMusicApi = QQMusicApi.getInstance(context);
        qqMusicController = QQMusicController.getInstance(context);
        mTimerHandler = new TimerHandler(this);
    }
}
