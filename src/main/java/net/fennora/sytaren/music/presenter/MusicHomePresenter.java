/*
 * Connects a music home view to the shared MusicPlaying player. User and Bluetooth commands become
 * play, pause, next and previous calls on the player, and playback callbacks (received after
 * registerCallBack) are forwarded to the view. init must run first to attach the view, since every
 * view call is skipped while it is null. bindSuccess registers with the QQ music listener and,
 * when permission is granted, seeds a local "play_all" album if nothing is loaded; destroy removes
 * both the player callback and the QQ listener registration.
 */
package net.fennora.sytaren.music.presenter;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.manager.Callback;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.qplay.QQMusicListener;
import net.fennora.sytaren.music.view.ClickPlayStatusListener;
import net.fennora.sytaren.music.view.IMusicHome;
import net.fennora.sytaren.music.view.IMusicHomePresenter;
import net.fennora.sytaren.music.view.IQPlay;
import net.fennora.sytaren.music.view.PlayingCallBack;
import net.fennora.sytaren.music.xmly.model.TrackBean;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

public class MusicHomePresenter implements IMusicHomePresenter, PlayingCallBack, IQPlay {
    static String TAG = "MusicHomePresenter";
    /**
     * Source filter set through setType: null or "local" allows local-list seeding, and "xmly"
     * enables requestPlayUrl.
     */
    private String mType;
    private IMusicHome musicHome;
    /**
     * Last suspend flag received by playingPause, replayed by playingLastProgress because that
     * callback carries none.
     */
    private boolean mIsSuspend = false;
    /**
     * Split-screen mode picks the mirror loader and MToast over SytarenDialogUtil and CToast in
     * requestPlayUrl.
     */
    private boolean isMirror() {
        return MediaProjectService.getInstance().isSplitScreenMode();
    }
    
    /**
     * One-shot listener: it is notified on the next playingBegin and then cleared, so one click
     * yields at most one success callback.
     */
    private ClickPlayStatusListener listener;

    /**
     * Does nothing when no player exists yet, so destroy can run before any player is created.
     */
    private void unRegisterCallBack() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            musicPlaying.unRegisterPlayingCallBack(this);
        }
    }

    /**
     * QPlay registration happens whether or not permission is granted; only local-list seeding
     * depends on the permission set for request code 16.
     */
    public void bindSuccess() {
        QQMusicListener.getInstance(MainApplication.getInstance()).setQplay(MusicHomePresenter.this);
        L.d(TAG, "mType " + mType);
        if (PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(16))) {
            checkInitLocalAudioList();
        }
    }

    /**
     * Seeds a player only when the type allows local music, the current music type is "local" or
     * empty, no album is loaded, and the local controller has at least one album; otherwise the
     * player is left untouched.
     */
    public void checkInitLocalAudioList() {
        if (mType == null || "local".equalsIgnoreCase(mType)) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                String currentMusicType = musicPlaying.getCurrentMusicType();
                if (currentMusicType.equals("local") || TextUtils.isEmpty(currentMusicType)) {
                    if (musicPlaying.getPlayingAudioAlbum() == null) {
                        List<AudioAlbum> audioAlbumList = LocalMusicController.get().getAudioAlbumList();
                        if (audioAlbumList == null || audioAlbumList.size() == 0) {
                            return;
                        }
                        // A synthetic album named "play_all" with source "local" stands for the
                        // whole local library, and its name is also the key used to load the track
                        // list.
                        AudioAlbum album = new AudioAlbum();
                        album.setName("play_all");
                        album.setSource("local");
                        musicPlaying.setAudioAlbum(album);
                        // The track list is passed with index -1.
                        musicPlaying.setAudioInfoList(LocalMusicController.get().getAudioInfoList(album.getName()), -1);
                        // An existing "local" type is left alone; only an empty type is filled in.
                        if (TextUtils.isEmpty(currentMusicType)) {
                            musicPlaying.setCurrentMusicType("local");
                        }
                    }else{
                        AudioInfo playingAduioInfo = musicPlaying.getPlayingAudioInfo();
                        L.d(TAG, "playingAduioInfo: "+playingAduioInfo);
                    }
                }
            }
        }
    }

    /**
     * 执行蓝牙请求下一首
     */
    @Override
    public void blePlay(String from) {
        // Bluetooth "next": an empty list, or any exception while reading it, returns silently. If
        // playback is running it skips ahead; otherwise it resumes the current track instead of
        // skipping.
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            try {
                musicPlaying.getAudioInfoList();
                if (musicPlaying.getAudioInfoList().size() == 0) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            if (MusicServiceManager.get().isPlaying()) {
                musicPlaying.playNext(from);
            } else {
                musicPlaying.playResume(from);
            }
        }
    }

    /**
     * 执行蓝牙请求上一首
     */
    @Override
    public void blePlayPre(String from) {
        // Bluetooth "previous", with the same guards as blePlay: it steps back only while playing
        // and otherwise resumes the current track.
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            try {
                musicPlaying.getAudioInfoList();
                if (musicPlaying.getAudioInfoList().size() == 0) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            if (MusicServiceManager.get().isPlaying()) {
                musicPlaying.playPrev(from);
            } else {
                musicPlaying.playResume(from);
            }
        }
    }


    @Override
    public void clearAllPlayingStatus() {
        if(musicHome!=null) {
            musicHome.clearAllStatus();
        }
    }

    @Override
    public void destroy() {
        unRegisterCallBack();
        QQMusicListener.getInstance(MainApplication.getInstance()).removeQplay(this);
    }

    /**
     * homeBLEClick, homeClick and homeLongClick all open fragment index 1, so these three entry
     * points lead to the same screen.
     */
    @Override
    public void homeBLEClick() {
        if (musicHome != null) {
            musicHome.skipFragment(1);
        }
    }

    /**
     * 跳转至播放面板
     */
    @Override
    public void homeClick() {
        if (musicHome != null) {
            musicHome.skipFragment(1);
        }
    }

    @Override
    public void homeLongClick() {
        if (musicHome != null) {
            musicHome.skipFragment(1);
        }
    }

    /**
     * Stores the view before calling initSuccess, so any presenter call made from that callback
     * already sees a non-null view.
     */
    @Override
    public void init(IMusicHome musicHome, Context context) {
        this.musicHome = musicHome;
        musicHome.initSuccess();
    }

    @Override
    public void onConnected() {
        if(musicHome!=null) {
            musicHome.playingQQConncected();
        }
    }

    @Override
    public void onDisconnected() {
        if (musicHome != null) {
            musicHome.playingQQDisconnected();
        }
    }

    /**
     * Forwarded only when the loaded album's source is "qplay"; discovery while a local or xmly
     * album is loaded is ignored.
     */
    @Override
    public void onDiscovered() {
        if (musicHome != null) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                AudioAlbum playingAudioAlbum = musicPlaying.getPlayingAudioAlbum();
                if (playingAudioAlbum != null && "qplay".equals(playingAudioAlbum.getSource())) {
                    musicHome.playingQQDiscovered();
                }
            }
        }
    }

    @Override
    public void onHlsException() {
        if (musicHome != null) {
            musicHome.onHlsException();
        }
    }


    @Override
    public void onlyRefreshList(List<AudioInfo> audioInfos) {
        if (musicHome != null) {
            musicHome.onlyRefreshList(audioInfos);
        }
    }

    /**
     * Unlike blePlay, an empty list opens fragment 1 so the user sees the play panel, and a
     * non-empty list always skips ahead rather than resuming.
     */
    @Override
    public void playNext(String from) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            try {
                musicPlaying.getAudioInfoList();
                if (musicPlaying.getAudioInfoList().size() == 0) {
                    if (musicHome != null) {
                        musicHome.skipFragment(1);
                    }
                    return;
                }
            } catch (Exception e) {
                return;
            }
            musicPlaying.playNext(from);
        }
    }

    /**
     * Same empty-list handling as playNext; otherwise the player decides between pause and resume.
     */
    @Override
    public void playOrPause(String from) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            try {
                musicPlaying.getAudioInfoList();
                if (musicPlaying.getAudioInfoList().size() == 0) {
                    if (musicHome != null) {
                        musicHome.skipFragment(1);
                    }
                    L.d(TAG, "no music");
                    return;
                }
            } catch (Exception e) {
                return;
            }
            musicPlaying.playPauseOrResume(from);
        }
    }

    @Override
    public void playPrev(String from) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            try {
                musicPlaying.getAudioInfoList();
                if (musicPlaying.getAudioInfoList().size() == 0) {
                    if (musicHome != null) {
                        musicHome.skipFragment(1);
                    }
                    return;
                }
            } catch (Exception e) {
                return;
            }
            musicPlaying.playPrev(from);
        }
    }

    /**
     * audioInfo must be non-null, because its title is read before any check. The view is updated
     * before the click listener is notified.
     */
    @Override
    public void playingBegin(AudioAlbum audioAlbum, AudioInfo audioInfo) {
        L.d(TAG, audioInfo.getTitle());
        if (musicHome != null) {
            musicHome.playingInfo(audioAlbum,audioInfo);
        }
        if (listener != null){
            listener.clickPlaySuccess(audioAlbum,audioInfo);
            // Clearing here keeps a later, unrelated track start from reporting success to an old
            // click.
            listener = null;
        }
    }

    @Override
    public void playingBufferProgress(int bufferPercent) {

    }

    @Override
    public void playingLastLength(long lastPosMillis) {

    }

    /**
     * Pause state is pushed before progress, using the stored mIsSuspend flag.
     */
    @Override
    public void playingLastProgress(long lengthMillis, int progressPercent) {
        if (musicHome != null) {
            musicHome.playingPause(mIsSuspend);
            musicHome.playingProgress(progressPercent);
        }
    }

    @Override
    public void playingLength(long lengthMillis) {

    }

    @Override
    public void playingModel(MusicPlaying.MusicPlayModel playModel, String from) {

    }

    /**
     * The flag is stored even when no view is attached, so a later playingLastProgress still has
     * it.
     */
    @Override
    public void playingPause(boolean suspend) {
        L.d(TAG,"playingPause");
        mIsSuspend = suspend;
        L.d(TAG,"musicHome is null : "+Boolean.toString(musicHome == null));
        if (musicHome != null) {
            L.d(TAG,"playingPause2");
            musicHome.playingPause(suspend);
        }
    }

    @Override
    public void playingPosition(int posMillis) {

    }

    /**
     * 进度通知
     */
    @Override
    public void playingProgress(long lengthMillis, int progressPercent) {
        // Play state is derived again from the service on every progress tick, so the view's
        // play/pause display follows the service even without a separate pause or resume event.
        if (musicHome != null) {
            if (progressPercent == 0) {
                musicHome.playingProgress(1);//进度为1并且未播放状态 标识缓冲状态
            } else {
                musicHome.playingProgress(progressPercent);
            }
            if (MusicServiceManager.get().isPlaying()) {
                playingResume();
            } else {
                // The suspend flag comes from MusicPlayerStatusManager.isOriginalPlaying(), and
                // this call also overwrites mIsSuspend.
                playingPause(MusicPlayerStatusManager.isOriginalPlaying());
            }

        }
    }

    @Override
    public void playingResume() {
        if (musicHome != null) {
            musicHome.playingPlay();

        } else {
            L.e(TAG, "musicHome is null");
        }
    }

    @Override
    public void registerCallBack() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            musicPlaying.registerPlayingCallBack(this);
        }
    }

    @Override
    public void requestAlbum(String source) {

    }

    /**
     * 请求喜马拉雅播放链接，仅在当前类型为 xmly 时生效
     */
    @Override
    public void requestPlayUrl(final String path, final Callback<String> callback) {
        if (!"xmly".equals(mType)) {
            return;
        }
        // The loader is shown on the top mirror layer's context; if there is no layer, no loader
        // is shown in mirror mode.
        if (isMirror()) {
            Layer top = LayerManager.get().getTop();
            if (top!=null) {
                MirrorLoadingUtils.show(top.getContext());
            }
        } else {
            SytarenDialogUtil.show();
        }

        MusicSource.get().getPlayInfo(path).subscribe(new SingleObserver<TrackBean.PlayInfoBean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(TrackBean.PlayInfoBean playInfoBean) {
                if (isMirror()) {
                    MirrorLoadingUtils.dismiss();
                } else {
                    SytarenDialogUtil.dismiss();
                }
                // A null result dismisses the loader but never calls the callback.
                if (playInfoBean == null) return;
                String playUrl = playInfoBean.getPlayUrl();
                // An empty URL shows the xmly_buy message and is still passed on to the callback,
                // so the caller decides how to handle it.
                if (TextUtils.isEmpty(playUrl)) {
                    if (isMirror()) {
                        MToast.show(R.string.xmly_buy);
                    } else {
                        CToast.show(R.string.xmly_buy);
                    }
                }
                // Exceptions from the callback are logged here and not passed back to the RxJava
                // chain.
                try {
                    callback.callback(playUrl);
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
                // On failure the callback gets an empty string, but only when a player exists.
                try {
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if (musicPlaying != null) {
                        callback.callback("");
                    }
                } catch (Exception e1) {
                    L.e(TAG, e1);
                }
            }
        });
    }

    /**
     * Replaces any pending listener, so only the most recently set one can fire.
     */
    @Override
    public void setClickStatusListener(ClickPlayStatusListener listeners){
        listener = listeners;
    }
    public void setType(String type) {
        this.mType = type;
    }
}
