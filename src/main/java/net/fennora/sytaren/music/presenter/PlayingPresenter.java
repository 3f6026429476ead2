/*
 * Connects a playing screen (IPlaying) to the shared MusicPlaying player and, when the source is
 * "qplay", to the mQQMusicApi and qqMusicController services. Each instance serves one play source
 * string, and most player callbacks are dropped unless that source matches the type MusicPlaying
 * reports as current. The qplay path sends async requests through mQQMusicApi, and their results
 * come back into onExecuteSuccess by action name. Two weak handlers schedule work from there: one
 * polls the current time once per second while the state is 4, and one fetches lyrics into a
 * static map read by getLyricFromTime. init must run before most calls, and destroy drops the view
 * and listeners so late async results do nothing.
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.manager.Callback;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.ui.normal.MusicPlayingFragment;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.view.ClickPlayStatusListener;
import net.fennora.sytaren.music.view.IPlaying;
import net.fennora.sytaren.music.view.IPlayingPresenter;
import net.fennora.sytaren.music.view.PlayingCallBack;
import net.fennora.sytaren.music.xmly.model.TrackBean;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.WeakReferenceHandler;

import org.greenrobot.eventbus.EventBus;

/**
 *  播放管理的一个封装。
 *  它内部有一个mPlaySource，播放上下文
 *
 */

public class PlayingPresenter implements IPlayingPresenter, PlayingCallBack, QQMusicApi.SongChangeListener, QQMusicApi.ExecuteListener {

    public static final String TAG = "PlayingPresenter";

    /**
     * Seek step sizes in milliseconds, 15 * 1000 = 15000, i.e. 15 seconds each way.
     */
    public static final int FORWARD_TIME = 15 * 1000;
    public static final int REWIND_TIME = 15 * 1000;

    /**
     * Context given to the constructor; kept after destroy and passed to MusicPlaying when
     * switching play model.
     */
    private Context mContext;
    /**
     * Context given to init; used for preference reads and lyric lookups, and set to null in
     * destroy so later callbacks skip saving.
     */
    private Context context;
    private IPlaying iPlaying;
    /**
     * Source string such as "local", "xmly", "radio" or "qplay"; it picks both the branch each
     * action takes and which preference keys are read.
     */
    private String mPlaySource;//来源
    /**
     * Position passed to init; a value above zero makes playingLastLength and playingLastProgress
     * skip restoring the last session's progress.
     */
    private int position;
    /**
     * One-shot listener: playingBegin notifies it once and then clears it.
     */
    private ClickPlayStatusListener listener;

    /**
     * Cached qplay play mode code (0 to 2), updated on confirmation from the service or by
     * switchModel.
     */
    private int mPlayMode;
    /**
     * Favourite flag of the current qplay song; setFavouriteState() sends its inverse, so it must
     * reflect the last known server state for the toggle to be right.
     */
    private boolean mIsFavourite;

    private final QQMusicApi mQQMusicApi;
    private final QQMusicController qqMusicController;

    /**
     * Polls the current qplay time every DELAY_TIME while onStateChanged sees state 4.
     */
    private final Handler mTimerHandler;

    /**
     * Runs delayed lyric fetches and the delayed total-time request after a song change.
     */
    private final Handler mHandler;
    private static final int MSG_GET_LYRIC = 1;
    private static final int DELAY_TIME = 1000;
    /**
     * Static, so one lyric map is shared by every presenter instance; onSongChanged clears it and
     * the lyric search callback replaces it.
     */
    private static Map<Integer, String> lyric;

    /**
     * Both handlers hold the presenter only weakly, so pending messages do not keep it alive after
     * the screen goes away.
     */
    public PlayingPresenter(Context context, String playSource) {
        this.mContext = context;
        mPlaySource = playSource;
        mQQMusicApi = QQMusicApi.getInstance(context);
        qqMusicController = QQMusicController.getInstance(context);
        mTimerHandler = new TimerHandler(this);
        mHandler = new PlayHandler(this);
    }

    /**
     * Registers for qplay state changes first, so that events arriving while the view is set up
     * are not lost.
     */
    @Override
    public void init(Context context, IPlaying iPlaying, int position) {
        mQQMusicApi.addStateChangeListener(this);
        this.context = context;
        this.iPlaying = iPlaying;
        iPlaying.initSuccess();
        this.position = position;
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            // qplay only refreshes title, song and mode, and binds the service if needed; it never
            // starts a song here.
            if (isQQMusicPlay()) {
                initQQTitle();
                if(!isConnected()) {
                    mQQMusicApi.bindService();
                }
            }else {
                // A non-negative position means the user picked an item. Without a network a
                // non-local song is not started, and the view is only told a new song was chosen.
                if (position >= 0) {
                    boolean canPlayNow = NetUtils.isOpenNetWork(context) || TextUtils.equals(musicPlaying.getCurrentMusicType(), "local");
                    if (!canPlayNow) {
                        iPlaying.onPlayNewSong();
                    } else if (!isSameSongWithLast(musicPlaying, position) || !isSameWithMusicPlaying(musicPlaying, position)) {
                        musicPlaying.play(position, "BTN_CLICK");
                        iPlaying.onPlayNewSong();
                    } else {
                        musicPlaying.playResume("BTN_CLICK");
                    }
                } else {
                    // No position picked: just show the current title in a non-playing state.
                    initTitle(false);
                }
            }
            // The callback and presenter are registered even on the qplay path, which is why every
            // callback below checks the source.
            musicPlaying.registerPlayingCallBack(this);
            musicPlaying.setPlayingPresenter(this);
        }
    }

    public void favi() {

    }

    public boolean isConnected() {
        return mQQMusicApi.isConnected();
    }

    public void updateFavouriteState(boolean isFavourite) {
        mIsFavourite = isFavourite;
    }

    public void updatePlaySource(String playSource) {
        mPlaySource = playSource;
    }

    public void unfavi() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying == null) return;
        final AudioAlbum album = musicPlaying.getPlayingAudioAlbum();
        if (album == null) return;

        final List<String> albumIds = new ArrayList<>(1);
        albumIds.add(album.getId());
    }

    /**
     * qplay always needs the network. Other sources need it unless the source is "local"; the
     * music type is set on the player before moving on so the right list is used.
     */
    @Override
    public void next(String from) {
        if (isQQMusicPlay()) {
            if (MusicUtils.checkNetwork(MainApplication.getInstance(), true)) {
                qqMusicController.playNext(from);
            }
        } else {
            if (!"local".equals(mPlaySource) && !MusicUtils.checkNetwork(MainApplication.getInstance(), true))
                return;
            MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
            if (playing != null) {
                if (mPlaySource != null) {
                    playing.checkAndSetMusicType(mPlaySource);
                }
                playing.playNext(from);
            }
        }
    }

    @Override
    public void play(String url) {

    }

    /**
     * For qplay, pausing a song that is playing is allowed offline; resuming needs the network.
     * Other sources may toggle when local, when the service is already playing, or when online.
     */
    @Override
    public void pauseOrResume(String btnClick, int count) {
        if (isQQMusicPlay()) {
            if (mQQMusicApi.isPlaying() || MusicUtils.checkNetwork(MainApplication.getInstance(), true)) {
                mQQMusicApi.playOrPause(btnClick, count);
            }
        } else {
            if (!"local".equals(mPlaySource) && !MusicServiceManager.get().isPlaying() && !MusicUtils.checkNetwork(MainApplication.getInstance(), true))
                return;
            MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
            if (playing != null) {
                if (mPlaySource != null) {
                    playing.checkAndSetMusicType(mPlaySource);
                }
                playing.playPauseOrResume(btnClick);
            }
        }
    }

    @Override
    public void play(int position, String from) {

    }

    /**
     * Returns 0 when there is no player, so callers cannot tell that case apart from the first
     * item.
     */
    @Override
    public int getPlayingPosition() {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            return playing.getCurrentPosition();
        }
        return 0;
    }

    /**
     * For "local" it removes entries whose file path no longer exists. Walking backwards keeps
     * indices valid while removing; e.g. for a list of three where item 1 is gone, indices 2, 1, 0
     * are visited and only item 1 is dropped.
     */
    @Override
    public List<AudioInfo> getPlayingList() {
        List<AudioInfo> list = getAudioInfoList();
        if ("local".equals(mPlaySource)) {
            for (int i = list.size() - 1; i >= 0; i--) {
                AudioInfo audioInfo = list.get(i);
                // Entries with an empty path are kept, since there is no file to test.
                if (!TextUtils.isEmpty(audioInfo.getPlay_url())) {
                    File file = new File(audioInfo.getPlay_url());
                    if(!file.exists()){
                        list.remove(audioInfo);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Shows a loading indicator in the current mode (mirror layer or dialog), fetches play info
     * for the id, then hands the url to the callback.
     */
    @Override
    public void requestPlayUrl(String id, final Callback<String> callback) {
        if (isMirror()) {
            Layer top = LayerManager.get().getTop();
            // In mirror mode with no top layer, no loading indicator is shown, but the dismiss in
            // the result still runs.
            if (top != null)
                MirrorLoadingUtils.show(top.getContext());
        } else
            SytarenDialogUtil.show();
        MusicSource.get().getPlayInfo(id).subscribe(new SingleObserver<TrackBean.PlayInfoBean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(TrackBean.PlayInfoBean playInfoBean) {
                if (isMirror()) {
                    MirrorLoadingUtils.dismiss();
                } else
                    SytarenDialogUtil.dismiss();
                // A null result returns without calling the callback, so the caller gets no answer
                // in that case.
                if (playInfoBean == null) return;
                String playUrl = playInfoBean.getPlayUrl();
                // An empty url shows the xmly_buy message but still falls through to the callback
                // with that empty or null url.
                if (TextUtils.isEmpty(playUrl)) {
                    if (isMirror()) {
                        MToast.show(R.string.xmly_buy);
                    } else
                        CToast.show(R.string.xmly_buy);
                }
                // Callback failures are logged rather than thrown into the observer.
                try {
                    callback.callback(playUrl);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }

            @Override
            public void onError(Throwable e) {
                // On failure the caller is still given an empty url, but only while a MusicPlaying
                // exists.
                if (isMirror()) {
                    MToast.show(R.string.xmly_buy);
                    MirrorLoadingUtils.dismiss();
                } else {
                    CToast.show(R.string.xmly_buy);
                    SytarenDialogUtil.dismiss();
                }
                try {
                    MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
                    if (playing != null)
                        callback.callback("");
                } catch (Exception e1) {
                    L.e(TAG, e1);
                }
            }
        });
    }

    public void refreshAudioInfoListFromDownload() {

    }

    /**
     * Mirrors next: same network rules and music type setup, but steps to the previous item.
     */
    @Override
    public void prevous(String from) {
        if (isQQMusicPlay()) {
            if (MusicUtils.checkNetwork(MainApplication.getInstance(), true)) {
                qqMusicController.playPrevious(from);
            }
        } else {
            if (!"local".equals(mPlaySource) && !MusicUtils.checkNetwork(MainApplication.getInstance(), true))
                return;
            MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
            if (playing != null) {
                if (mPlaySource != null) {
                    playing.checkAndSetMusicType(mPlaySource);
                }
                playing.playPrev(from);
            }
        }
    }

    /**
     * Returns the type MusicPlaying reports as current, or null without a player; the source
     * checks in the callbacks compare against this.
     */
    public String getCurrentPlaySource() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            return musicPlaying.getCurrentMusicType();
        }
        return null;
    }

    /**
     * Reads the last saved item for this source from a JSON string stored under a per-source key.
     * Sources other than local, xmly and radio return null, as does any parse or read failure.
     */
    public AudioInfo getAudioInfo() {
        try {
            String key = "";
            if (TextUtils.equals(mPlaySource, "local")) {
                key = "SP_PLAYING_INFO";
            } else if (TextUtils.equals(mPlaySource, "xmly")) {
                key = "SP_XMLY_PLAYING_INFO";
            } else if (TextUtils.equals(mPlaySource, "radio")) {
                key = "SP_RADIO_PLAYING_INFO";
            } else {
                return null;
            }
            String info = SpMusicUtil.getString(context, key, null);
            return GsonUtils.fromJson(info, AudioInfo.class);
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
    }

    /**
     * Falls back to a new empty list without a player, so getPlayingList can always iterate.
     */
    private List<AudioInfo> getAudioInfoList() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            return musicPlaying.getAudioListByType(mPlaySource);
        }
        return new ArrayList<>();
    }

    /**
     * Only a MusicPlayingFragment view can report itself inactive; any other view, or none, counts
     * as active.
     */
    private boolean isActive() {
        if (iPlaying instanceof MusicPlayingFragment) {
            return iPlaying.isActive();
        } else {
            return true;
        }
    }


    /**
     * Toggles based on the item's own is_favourite flag: a favourite is removed, otherwise it is
     * added. On success, while active, the view, the item, the player's copy and the saved xmly
     * record are all updated to the new state.
     */
    private void addOrCancelFavourite(final AudioInfo currInfo) {
        final String id = currInfo.getId();

        if (currInfo.is_favourite()) {
            MusicSource.get().cancelFavourite(id).subscribe(new SingleObserver<String>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(String obj) {
                    // Results that arrive after the screen went inactive are ignored, so neither
                    // the item nor the stored record changes.
                    if (isActive()) {
                        if (iPlaying != null)
                            iPlaying.updateIsFavi(false);
                        currInfo.setIs_favourite(false);
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        if (musicPlaying != null) {
                            musicPlaying.setFavorite(currInfo, false);
                        }
                        saveXmlyAudioInfo(currInfo);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Context context = MainApplication.getInstance();
                    if (iPlaying != null) {
                        iPlaying.onError(context.getString(R.string.collection_failed));
                    }
                }
            });

        } else {
            MusicSource.get().addFavourite(id).subscribe(new SingleObserver<String>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(String obj) {
                    if (isActive()) {
                        if (iPlaying != null)
                            iPlaying.updateIsFavi(true);
                        currInfo.setIs_favourite(true);
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        if (musicPlaying != null) {
                            musicPlaying.setFavorite(currInfo, true);
                        }
                        saveXmlyAudioInfo(currInfo);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Context context = MainApplication.getInstance();
                    if (iPlaying != null) {
                        iPlaying.onError(context.getString(R.string.collection_failed));
                    }
                }
            });
        }

    }

    /**
     * True while the split-screen mirror mode is on; it picks mirror-layer toasts and loading
     * views over the normal ones.
     */
    private boolean isMirror() {
        return MediaProjectService.getInstance().isSplitScreenMode();
    }

    @Override
    public void seek(int progress) {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            playing.seek(progress);
        }
    }

    /**
     * Always writes to the xmly key whatever the current source; it is skipped once destroy has
     * cleared context.
     */
    private void saveXmlyAudioInfo(AudioInfo audioInfo) {
        if (context != null) {
            String info = GsonUtils.toJson(audioInfo);
            SpMusicUtil.put(context, "SP_XMLY_PLAYING_INFO", info);
        }
    }

    /**
     * qplay cycles the cached code 0 to 1 to 2 and back to 0; e.g. 2 + 1 = 3 is above 2, so it
     * wraps to 0. Other sources ask the model for its next value for this source; nothing happens
     * without a player or source.
     */
    public void switchNextModel() {
        if (isQQMusicPlay()) {
            int playMode = mPlayMode + 1;
            if (playMode > 2) {
                playMode = 0;
            }
            switchModel(MusicPlaying.MusicPlayModel.Companion.parseFrom(playMode));
        } else {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                if (mPlaySource != null) {
                    MusicPlaying.MusicPlayModel model = musicPlaying.getPlayModel(mPlaySource);
                    model = model.switchOrderNext(mPlaySource);
                    switchModel(model);
                }
            }
        }
    }

    /**
     * For qplay the mode is cached and sent to the service at once, and onExecuteSuccess confirms
     * it again when the service replies to setPlayMode.
     */
    @Override
    public void switchModel(MusicPlaying.MusicPlayModel model) {
        if (isQQMusicPlay()) {
            int oldMode = mPlayMode;
            mPlayMode = model.getCode();
            L.d(TAG,"switchModel-> " + oldMode + " to " + mPlayMode);
            setPlayMode(mPlayMode);
        } else {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                musicPlaying.switchPlayModel(mContext, model, mPlaySource);
            }
        }
    }

    /**
     * Returns the same 0 to 2 scale for both paths: Order is 0, Single is 1 and any other model is
     * 2. Without a player it returns 0.
     */
    public int getCurrentModel() {
        if (isQQMusicPlay()) {
            return mPlayMode;
        } else {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                MusicPlaying.MusicPlayModel model = musicPlaying.getPlayModel(mPlaySource);
                if (model == MusicPlaying.MusicPlayModel.Order) {
                    return 0;
                } else if (model == MusicPlaying.MusicPlayModel.Single) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }
        return 0;
    }


    /**
     * Clearing iPlaying and context turns the pending async and handler callbacks into no-ops,
     * since they check these before acting.
     */
    @Override
    public void destroy() {
        context = null;
        iPlaying = null;
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            musicPlaying.unRegisterPlayingCallBack(this);
        }
        mQQMusicApi.removeStateChangeListener(this);
        mTimerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only the non-qplay path reacts. For "local" the progress bar is reset to 0 only when the new
     * item has a positive duration and an id that differs from the player's playing item.
     */
    @Override
    public void playingBegin(AudioAlbum audioAlbum, AudioInfo audioInfo) {
        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;
        if (!isQQMusicPlay()) {
            initTitle(true);
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            AudioInfo lastAudioInfo = musicPlaying.getPlayingAudioInfo();
            if ("local".equals(getCurrentPlaySource())) {
                if (audioInfo != null && audioInfo.duration > 0 &&
                        (lastAudioInfo == null || !TextUtils.equals(lastAudioInfo.getId(), audioInfo.getId()))) {
                    initPlayProgress(audioInfo.duration);
                }
            }
            // The listener is cleared after one success, so a later song start does not fire it
            // again.
            if (listener != null) {
                listener.clickPlaySuccess(audioAlbum, audioInfo);
                listener = null;
            }
        }
    }

    /**
     * Compares, ignoring case, the id at the position in the player's list with the player's
     * playing item. An out-of-range position, a missing playing item or a null id all count as
     * different.
     */
    private boolean isSameWithMusicPlaying(MusicPlaying musicPlaying, int position) {
        List<AudioInfo> audioInfoListMusciPlaying = musicPlaying.getAudioInfoList();
        AudioInfo audioInfoMusicPlaying = musicPlaying.getMPlayingAudioInfo();
        int size = audioInfoListMusciPlaying.size();
        if (position < size && position >= 0 && audioInfoMusicPlaying != null) {
            AudioInfo audioInfoGoal = audioInfoListMusciPlaying.get(position);
            L.d(TAG, "audioInfoMusicPlaying = " + audioInfoGoal + ",audioInfoNow = " + audioInfoMusicPlaying);
            return audioInfoGoal != null
                    && audioInfoMusicPlaying.getId() != null
                    && audioInfoMusicPlaying.getId().equalsIgnoreCase(audioInfoGoal.getId());
        }
        return false;
    }

    /**
     * 判断要播放的歌曲和正在播放歌曲是否一致。
     */
    public boolean isSameSongWithLast(MusicPlaying musicPlaying, int position) {
        String type = musicPlaying.getCurrentMusicType();
        AudioInfo audioInfoNow = MusicServiceManager.get().getCurrentAudioInfo(type);
        List<AudioInfo> audioInfoList = musicPlaying.getAudioInfoList();
        if (audioInfoList == null || audioInfoList.size() <= 0 || position >= audioInfoList.size()) return false;
        AudioInfo audioInfoGoal = audioInfoList.get(position);
        L.d(TAG,"audioInfoGoal = " + audioInfoGoal + ",audioInfoNow = " + audioInfoNow);
        if ("local".equals(type) && audioInfoGoal.getPlay_url() != null && audioInfoNow != null) {
            return audioInfoGoal.getPlay_url().equals(audioInfoNow.getPlay_url());
        } else {
            return audioInfoGoal != null && audioInfoNow != null && audioInfoGoal.getId() != null
                    && audioInfoGoal.getId().equals(audioInfoNow.getId());
        }
    }


    /**
     * A locked player state keeps the view from switching to resumed.
     */
    @Override
    public void playingResume() {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        boolean locked = MusicPlayerStatusManager.isLocked();
        if (iPlaying != null && !isQQMusicPlay() && !locked)
            iPlaying.resume();
    }

    @Override
    public void playingPause(boolean manual) {
        if (iPlaying != null && !isQQMusicPlay()) {
            iPlaying.pause(manual);
        }
    }

    @Override
    public void playingLength(long totalLength) {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        if (iPlaying != null && !isQQMusicPlay()) {
            iPlaying.playingTotalLength(totalLength);
        }
    }

    @Override
    public void playingProgress(long currentPosition, int percent) {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        if (iPlaying != null && !isQQMusicPlay()) {
            if (mTimerHandler.hasMessages(0)) {
                mTimerHandler.removeMessages(0);
            }
            iPlaying.playingProgress(currentPosition, percent);
        }
    }

    @Override
    public void playingBufferProgress(int percent) {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        if (iPlaying != null && !isQQMusicPlay()) {
            iPlaying.playingBufferProgress(percent);
        }
    }

    @Override
    public void playingPosition(int position) {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        L.i(TAG, "---------------" + position);
        if (iPlaying != null)
            iPlaying.playingPosition(position);
    }

    @Override
    public void playingModel(MusicPlaying.MusicPlayModel model, String from) {
        if (iPlaying != null && !isQQMusicPlay()) {
            iPlaying.playingModel(model, from);
        }
    }

    /**
     * The last session's total length is shown only when the screen was opened without a picked
     * position, i.e. position 0 or below.
     */
    @Override
    public void playingLastLength(long totalLength) {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;


        if (iPlaying != null && !isQQMusicPlay()) {
            if (position > 0) {
                return;
            }
            iPlaying.playingTotalLength(totalLength);
        }
    }

    @Override
    public void playingLastProgress(long currentPosition, int percent) {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;


        // The view is paused first either way, marked manual only when both the original-playing
        // and locked flags are set; the saved progress is then shown only when no position was
        // picked.
        if (iPlaying != null && !isQQMusicPlay()) {
            iPlaying.pause(MusicPlayerStatusManager.isOriginalPlaying() && MusicPlayerStatusManager.isLocked());
            if (position > 0) {
                return;
            }
            iPlaying.playingProgress(currentPosition, percent);
        }
    }

    @Override
    public void onlyRefreshList(List<AudioInfo> audioInfos) {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        if (iPlaying != null) {
            iPlaying.onlyRefreshList(audioInfos);
        }
    }

    @Override
    public void clearAllPlayingStatus() {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        if (iPlaying != null) {
            iPlaying.clearAllStatus();
        }
    }

    @Override
    public void seekTo(long changeProgress) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            musicPlaying.seekTo(changeProgress);
        }
        MusicUtils.checkNetwork(MainApplication.getInstance(), true);
    }

    @Override
    public void setClickStatusListener(ClickPlayStatusListener listener) {
        this.listener = listener;
    }

    /**
     * When the player removes the item and it has a file path, the file is deleted and the local
     * list is reloaded, then the view gets the full "play_all" list.
     */
    @Override
    public void removePlayingList(AudioInfo audioInfo, int position) {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            if (playing.removeAudioInfo(audioInfo, position)) {
                if (!TextUtils.isEmpty(audioInfo.getPlay_url())) {
                    File file = new File(audioInfo.getPlay_url());
                    if (file.exists()) {
                        file.delete();
                    }
                    LocalMusicController.get().againGetAudioAlbumList();
                    List<AudioInfo> audioInfos = LocalMusicController.get().getAudioInfoList("play_all");
                    if (iPlaying != null) {
                        iPlaying.refreshList(audioInfos);
                    }
                }
            }
        }
    }

    /**
     * An album whose source is "qplay" in any case is reported to the view as a server error.
     */
    @Override
    public void refreshData(AudioAlbum playingAudioAlbum) {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        if ("qplay".equalsIgnoreCase(playingAudioAlbum.getSource())) {
            if (iPlaying != null) {
                iPlaying.serverError();
            }
        }
    }

    @Override
    public void refreshDownloadList() {

        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        refreshAudioInfoListFromDownload();
    }

    public void setLoadingMoreList(int state) {
        if (iPlaying != null) {
            iPlaying.setLoadingMoreList(state);
        }
    }

    /**
     * Sets the total length before zeroing progress so the view has a range for the 0 position.
     */
    private void initPlayProgress(long totalLength) {
        if (iPlaying != null) {
            iPlaying.playingTotalLength(totalLength);
            iPlaying.playingProgress(0, 0);
            L.d(TAG, "getCurrentPlaySource");
        }
    }

    private void initTitle(boolean isPlaying) {
        if (iPlaying != null)
            iPlaying.playingInfo(isPlaying);
    }

    /**
     * Sorts in place by id string. Null items come first, then items with an empty id, then ids in
     * text order reversed when asc is false. Text order means "10" sorts before "9" ascending;
     * e.g. ids "9", "10", "2" become "10", "2", "9".
     */
    @Override
    public void sort(List<AudioInfo> audioInfoList, final boolean asc) {

        if (audioInfoList == null || audioInfoList.size() == 0) {
            return;
        }

        // The first and last ids are logged before and after to show the effect of the sort.
        L.p("sortlist before", "id 0:" + audioInfoList.get(0).getId() + " id end:" +
                audioInfoList.get(audioInfoList.size() - 1).getId() + " asc:" + asc);

        Collections.sort(audioInfoList, (o1, o2) -> {
            if (o1 == null) {
                return -1;
            }

            if (o2 == null) {
                return 1;
            }

            if (TextUtils.isEmpty(o1.getId())) {
                return -1;
            }

            if (TextUtils.isEmpty(o2.getId())) {
                return 1;
            }
            if (o1.getId() != null && o2.getId() != null) {
                if (asc) {
                    return o1.getId().compareTo(o2.getId());
                } else {
                    return o2.getId().compareTo(o1.getId());
                }
            }
            return 1;
        });
        L.p("sortlist after", "id 0:" + audioInfoList.get(0).getId() + " id end:" +
                audioInfoList.get(audioInfoList.size() - 1).getId() + " asc:" + asc);
    }
    @Override
    public void onPlayListChanged(){
        if(iPlaying != null){
            iPlaying.onPlayListChanged();
        }
    }

    /**
     * Picks a caller code, 1 for an Activity context and 2 otherwise. Without a cached song it
     * asks the service for it and lets onExecuteSuccess finish the job; with a cached song it
     * replays the change at once and queues a lyric fetch after 300 ms.
     */
    private void initQQTitle() {
        if (!isQQMusicPlay()) return;

        if (iPlaying != null) {
            int from;
            if (context instanceof Activity) {
                from = 1;
            } else {
                from = 2;
            }
            if (QQConstant.CURRENT_PLAY_SONG == null) {
                mQQMusicApi.executeSync("getCurrentSong", null, this, from);
            }else {
                mHandler.sendEmptyMessageDelayed(MSG_GET_LYRIC, 300L);
                onSongChanged(QQConstant.CURRENT_PLAY_SONG);
            }

            // The play mode is read and pushed to the view every time, whether or not a song was
            // cached.
            int planMode = mQQMusicApi.getPlayMode();
            mPlayMode = planMode;
            iPlaying.onPlayModeChanged(planMode);
        }
    }

    public boolean isMusicPlaying() {
        MusicServiceManager musicServiceManager = MusicServiceManager.get();
        return musicServiceManager.isPlaying(mPlaySource);
    }

    public boolean isQQMusicPlay() {
        return "qplay".equals(mPlaySource);
    }

    /**
     * Service callbacks take the delayed path for total time.
     */
    @Override
    public void onSongChanged(Data.Song song) {
        onSongChanged(song, false);
    }

    /**
     * Clears the old lyrics, shows the song and its state, then asks for total time either now or
     * after DELAY_TIME - 300 = 700 ms. A lyric fetch is queued for 300 ms, and current time and
     * favourite state are requested at once.
     */
    public void onSongChanged(Data.Song song, boolean getTotalImmediately) {
        if (!isQQMusicPlay()) return;

        if (lyric != null) {
            lyric.clear();
        }
        if (iPlaying != null) {
            iPlaying.onSongChanged(song);
        }
        int state = mQQMusicApi.getPlayState();
        onStateChanged(state);
        if (getTotalImmediately) {
            getTotalTime();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTotalTime();
                }
            }, DELAY_TIME - 300);
        }
        mHandler.sendEmptyMessageDelayed(MSG_GET_LYRIC, 300L);
        getCurrentTime();
        getFavouriteState();
    }

    /**
     * State 4 restarts the once-per-second time polling (remove first, so only one loop runs); any
     * other state stops it.
     */
    @Override
    public void onStateChanged(int state) {
        if (!isQQMusicPlay()) return;

        if (iPlaying != null) {
            iPlaying.onStateChanged(state);
        }
        if (state == 4) {
            mTimerHandler.removeMessages(0);
            mTimerHandler.sendEmptyMessage(0);
        } else {
            mTimerHandler.removeMessages(0);
        }
    }

    @Override
    public void onPlayModeChanged(int newPlayMode) {
        if (!isQQMusicPlay()) return;
        mPlayMode = newPlayMode;
        if (iPlaying != null) {
            iPlaying.onPlayModeChanged(newPlayMode);
        }
    }

    /**
     * A song error re-runs the title setup, which re-reads the song and the play mode from the
     * service.
     */
    @Override
    public void onSongPlayError() {
        initQQTitle();
    }

    @Override
    public void onHlsException() {
        if (iPlaying != null) {
            iPlaying.onHlsException();
        }
    }

    /**
     * Dispatches async service replies by action name; nothing is done once the view is gone or
     * the source is no longer qplay.
     */
    @Override
    public void onExecuteSuccess(final String action, Bundle request, Bundle rtnData) {
        if (iPlaying == null) return;
        if (!isQQMusicPlay()) return;
        if (TextUtils.equals(action, "getTotalTime")) {
            // Times arrive as long and are cast to int for the view.
            long totalTime = rtnData.getLong("data");
            iPlaying.onTotalTimeGet((int) totalTime);
            L.i(TAG, "onTotalTimeGet:" + (int) totalTime);
        } else if (TextUtils.equals(action, "getCurrTime")) {
            long currTime = rtnData.getLong("data");
            iPlaying.onCurrentTimeGet((int) currTime);
            L.i(TAG, "onCurrentTimeGet:" + (int) currTime);
        } else if ("setPlayMode".equals(action)) {
            // The confirmed mode is read back from the request bundle; -1 means it was absent, and
            // then the cache is left alone.
            if (request != null) {
                int mode = request.getInt("playMode", -1);
                L.i(TAG, "setPlayMode success mode: " + mode);
                if (mode != -1) {
                    onPlayModeChanged(mode);
                }
            }
        } else if ("isFavouriteMid".equals(action)) {
            // Only the first entry is used, because getFavouriteState sends a single mid.
            boolean[] favourite = rtnData.getBooleanArray("data");
            if (favourite != null && favourite.length > 0) {
                mIsFavourite = favourite[0];
                L.i(TAG, "get is favourite success:" + mIsFavourite);

                if (iPlaying != null) {
                    iPlaying.updateIsFavi(mIsFavourite);
                }
            }
        } else if ("addToFavourite".equals(action)) {
            // Adding and removing both post the same change event on the default EventBus so other
            // screens can refresh, then update the cache and view.
            mIsFavourite = true;
            EventBus.getDefault().post(EventConstants.QQ_FAVOURITE_STATE_CHANGE.VALUE);
            L.i(TAG, "addToFavourite success");
            if (iPlaying != null) {
                iPlaying.updateIsFavi(mIsFavourite);
            }
        } else if ("removeFromFavourite".equals(action)) {
            mIsFavourite = false;
            EventBus.getDefault().post(EventConstants.QQ_FAVOURITE_STATE_CHANGE.VALUE);
            L.i(TAG, "removeFromFavourite is success");
            if (iPlaying != null) {
                iPlaying.updateIsFavi(mIsFavourite);
            }
        } else if ("getCurrentSong".equals(action)) {
            // Parses the song JSON and caches it globally before replaying onSongChanged; a parse
            // failure is logged and the view is left as is.
            String data = rtnData.getString("data");
            try {
                Data.Song song = GsonUtils.fromJson(data, Data.Song.class);
                QQConstant.setCurrentPlaySong(song);
                mHandler.sendEmptyMessageDelayed(MSG_GET_LYRIC, 300L);
                onSongChanged(QQConstant.CURRENT_PLAY_SONG);
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    }

    /**
     * Needs the cached song; with none it logs and sends nothing.
     */
    private void getFavouriteState() {
        if (QQConstant.CURRENT_PLAY_SONG == null) {
            L.w(TAG, "current song is null");
            return;
        }
        ArrayList<String> mids = new ArrayList<>();
        mids.add(QQConstant.CURRENT_PLAY_SONG.getMid());
        mQQMusicApi.getFavouriteState(mids, this, 0);
    }

    @Override
    public void onExecuteError(String url, int errorCode) {
        if (iPlaying != null) {
            iPlaying.onExecuteError(url, errorCode);
        }
    }

    /**
     * Weak reference handler for lyric requests; removing pending MSG_GET_LYRIC messages when one
     * runs makes several quick requests result in one fetch.
     */
    private static class PlayHandler extends WeakReferenceHandler<PlayingPresenter> {

        public PlayHandler(PlayingPresenter reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayingPresenter presenter = mWeakReferenceInstance.get();
            switch (msg.what) {
                case MSG_GET_LYRIC:
                    removeMessages(MSG_GET_LYRIC);
                    if (presenter != null) {
                        presenter.getLyricForQQMuic();
                    }
                    break;
            }
        }
    }

    /**
     * Only searches when a song with an id is cached and the source is qplay; the result replaces
     * the shared static map.
     */
    private void getLyricForQQMuic() {
        if (QQConstant.CURRENT_PLAY_SONG != null && QQConstant.CURRENT_PLAY_SONG.getId() != null
                && isQQMusicPlay()) {
            QQMusicApi.getInstance(context).searchSongLyric(QQConstant.CURRENT_PLAY_SONG.getId(), new QQMusicApi.OnSongLyricListener() {
                @Override
                public void onError(String s) {
                    L.d(TAG, "onError = " + s);
                }

                @Override
                public void onLyricSearched(Map<Integer, String> map) {
                    L.d(TAG, "lyric = " + map);
                    lyric = map;
                }
            });
        }
    }

    /**
     * Walks down from the given key to the nearest earlier entry. E.g. with keys 10 and 20, asking
     * for 15 tries 15 to 11 and returns the text at 10. With nothing at or below, it stops after
     * trying -1 and returns what that lookup gives.
     */
    public String getLyricFromTime(int second) {
        String lyricInfo = null;
        if (lyric != null && lyric.size() > 0) {
            lyricInfo = lyric.get(second);
            while ((lyricInfo == null && second >= 0)) {
                second--;
                lyricInfo = lyric.get(second);
            }
        }
        return lyricInfo;
    }

    /**
     * Sets an explicit state for the cached song's mid, unlike the parameterless version, which
     * toggles mIsFavourite.
     */
    private void setFavouriteState(boolean favourite) {
        if (QQConstant.CURRENT_PLAY_SONG == null) {
            L.w(TAG, "current song is null");
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(QQConstant.CURRENT_PLAY_SONG.getMid());
        mQQMusicApi.setFavouriteState(favourite, ids, this, 0);
    }

    /**
     * Explicit-state entry point: needs the network. qplay goes to the service; other sources act
     * on the player's playing item.
     */
    public void addOrCancelCollection(boolean favourite) {
        if (!MusicUtils.checkNetwork(MainApplication.getInstance(), true))
            return;
        if (isQQMusicPlay()) {
            setFavouriteState(favourite);
        } else {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
                if (audioInfo != null) {
                    addOrCancelFavourite(audioInfo, favourite);
                }
            }
        }
    }

    /**
     * Sets the given state rather than toggling it. On add success the player's copy and the saved
     * xmly record are updated too; on remove success only the view and the item's flag change.
     */
    private void addOrCancelFavourite(final AudioInfo currInfo, boolean favourite) {
        final String id = currInfo.getId();

        if (!favourite) {
            MusicSource.get().cancelFavourite(id).subscribe(new SingleObserver<String>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(String obj) {
                    if (isActive()) {
                        if (iPlaying != null)
                            iPlaying.updateIsFavi(false);
                        currInfo.setIs_favourite(false);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Context context = MainApplication.getInstance();
                    if (iPlaying != null) {
                        iPlaying.onError(context.getString(R.string.collection_failed));
                    }
                }
            });

        } else {
            MusicSource.get().addFavourite(id).subscribe(new SingleObserver<String>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(String obj) {
                    if (isActive()) {
                        if (iPlaying != null)
                            iPlaying.updateIsFavi(true);
                        currInfo.setIs_favourite(true);
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        if (musicPlaying != null) {
                            musicPlaying.setFavorite(currInfo, true);
                        }
                        saveXmlyAudioInfo(currInfo);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Context context = MainApplication.getInstance();
                    if (iPlaying != null) {
                        iPlaying.onError(context.getString(R.string.collection_failed));
                    }
                }
            });
        }
    }

    /**
     * Toggle entry point: for non-qplay sources it starts from the saved item for this source.
     * When that equals the player's playing item, the player's instance is changed so the flag
     * lands on the object the player holds.
     */
    @Override
    public void addOrCancelCollection() {
        if (!MusicUtils.checkNetwork(MainApplication.getInstance(), true))
            return;
        if (isQQMusicPlay()) {
            setFavouriteState();
        } else {
            final AudioInfo audioInfo = getAudioInfo();
            if (audioInfo != null) {
                final MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    AudioInfo playingAudioInfo = musicPlaying.getPlayingAudioInfo();
                    if (audioInfo.equals(playingAudioInfo)) {
                        addOrCancelFavourite(playingAudioInfo);
                    } else {
                        addOrCancelFavourite(audioInfo);
                    }
                }
            }
        }
    }

    /**
     * Sends the inverse of the cached flag; the result comes back through onExecuteSuccess as
     * addToFavourite or removeFromFavourite.
     */
    private void setFavouriteState() {
        if (QQConstant.CURRENT_PLAY_SONG == null) {
            L.w(TAG, "current song is null");
            return;
        }
        ArrayList<String> mids = new ArrayList<>();
        mids.add(QQConstant.CURRENT_PLAY_SONG.getMid());
        mQQMusicApi.setFavouriteState(!mIsFavourite, mids, this, 0);
    }

    /**
     * Only shows a loading indicator; it is not dismissed here.
     */
    @Override
    public void requestAlbum(String from) {
        if (!TextUtils.equals(mPlaySource, getCurrentPlaySource())) return;

        if (MediaProjectService.getInstance().isSplitScreenMode()) {
            MirrorLoadingUtils.show(context);
        } else {
            SytarenDialogUtil.show();
        }
    }

    /**
     * Each message requests the current time and reschedules itself after DELAY_TIME, so polling
     * runs until onStateChanged or destroy removes message 0.
     */
    private static class TimerHandler extends WeakReferenceHandler<PlayingPresenter> {

        public TimerHandler(PlayingPresenter reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            // Removing first keeps a single pending poll even if message 0 was also sent from
            // elsewhere.
            removeMessages(0);
            PlayingPresenter presenter = mWeakReferenceInstance.get();
            if (presenter != null) {
                presenter.getCurrentTime();
            }
            sendEmptyMessageDelayed(0, DELAY_TIME);
        }
    }

    public void getCurrentTime() {
        mQQMusicApi.executeSync("getCurrTime", null, this, 0);
    }

    private void getTotalTime() {
        mQQMusicApi.executeSync("getTotalTime", null, this, 0);
    }

    public boolean isRadioPlay() {
        return TextUtils.equals("radio", mPlaySource);
    }

    private void setPlayMode(int playMode) {
        Bundle bundle = new Bundle();
        bundle.putInt("playMode", playMode);
        mQQMusicApi.executeSync("setPlayMode", bundle, this, 0);
    }

    /**
     * Returns the saved position in milliseconds: "local" reads it straight from preferences;
     * "xmly" converts played seconds, e.g. 42 s gives 42 * 1000 = 42000. Other sources, or any
     * failure, give 0.
     */
    public int getCurrentTms() {
        try {
            int time = 0;
            if (TextUtils.equals(mPlaySource, "local")) {
                L.d(TAG, "get xmly playrecords : " + SpMusicUtil.getLong(context, "SP_PLAYING_INFO_CURRENT_TMS", 0L));
                return (int) SpMusicUtil.getLong(context, "SP_PLAYING_INFO_CURRENT_TMS", 0L);
            } else if (TextUtils.equals(mPlaySource, "xmly")) {
                AudioInfo audioInfo = getAudioInfo();
                if (audioInfo != null)
                    time = MusicSource.get().getPlayedSeconds(audioInfo.getId()) * 1000;
            }
            return time;
        } catch (Exception e) {
            L.e(TAG, e);
            return 0;
        }
    }

    /**
     * Reads the saved total length in milliseconds for "local" or "xmly" from their own keys, cast
     * from long to int; other sources and failures give 0.
     */
    public int getTotalTms() {
        try {
            String key = "";
            if (TextUtils.equals(mPlaySource, "local")) {
                key = "SP_PLAYING_INFO_TOTAL_TMS";
            } else if (TextUtils.equals(mPlaySource, "xmly")) {
                key = "SP_XMLY_PLAYING_INFO_TOTAL_TMS";
            } else {
                return 0;
            }
            int total = (int) SpMusicUtil.getLong(context, key, 0L);
            return total;
        } catch (Exception e) {
            L.e(TAG, e);
            return 0;
        }
    }

}
