/*
 * Front for music playback that the rest of the app calls. It owns a MusicService and forwards
 * volume, seek, position, stop, pause and resume to it, returning 0, false or null once the
 * service is released. Before starting or resuming it runs checkCanPlay, which refuses playback
 * while the status manager forbids it, voice recognition is alive, the IM voice player is
 * speaking, or a call is incoming or outgoing. bindService initialises the playing list and the
 * local and QQ Music controllers, and unBindService destroys the service and drops the singleton.
 * The playing-state checks consult QQ Music before the local service.
 */
package net.fennora.sytaren.music.manager;

import android.content.Context;
import android.text.TextUtils;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.MusicService;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.player.PlayerEvents;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.tts.IMVoicePlayer;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

public class MusicServiceManager {
    public static final String TAG = "MusicServiceManager";
    private final IMVoicePlayer imVoicePlayer;
    private final VoicePresenter voicePresenter;
    private final MusicPlayerStatusManager musicPlayerStatusManager;
    private static MusicServiceManager controller;
    private MusicService musicService;
    /**
     * Time of the last state log; printState uses it to log at most once every 2000 ms.
     */
    private long time = 0L;

    /**
     * Double-checked lazy creation. After unBindService clears controller, the next call builds a
     * fresh manager with a new MusicService.
     */
    public static MusicServiceManager get() {
        if (controller == null) {
            synchronized (MusicServiceManager.class) {
                if (controller == null) {
                    controller = new MusicServiceManager();
                }
            }
        }
        return controller;
    }

    private MusicServiceManager() {
        musicPlayerStatusManager = MusicPlayerStatusManager.getInstance(MainApplication.getInstance());
        imVoicePlayer = IMVoicePlayer.getInstance(MainApplication.getInstance());
        voicePresenter = VoicePresenter.getPresenter();
        // The service is created directly here, and only unBindService sets it to null, which is
        // why the methods below guard against null.
        musicService = new MusicService();
    }

    public void setVolume(float volume) {
        if (musicService != null) {
            musicService.setVolume(volume);
        }
    }

    public void setVolumeChangeRate(float changeRate) {
        if (musicService != null) {
            musicService.setVolumeChangeRate(changeRate);
        }
    }


    /**
     * 检查是否可以播放
     */
    public boolean checkCanPlay() {
        // The checks run in order, and the first one that fails logs its reason and returns false.
        boolean canPlay = musicPlayerStatusManager.canPlay();
        if (!canPlay) {
            L.e(TAG, "cannot play ！");
            return false;
        }

        if (voicePresenter != null && voicePresenter.isAlive()) {
            L.e(TAG, "cannot play when VRing！");
            return false;
        }

        if (imVoicePlayer != null && imVoicePlayer.isSpeaking()) {
            L.e(TAG, "cannot play when im speaking!");
            return false;
        }

        PhoneListenerUtils utils = PhoneListenerUtils.getInstance(MainApplication.getInstance());
        boolean isIncoming = utils.isIncoming();
        boolean isOutcoming = utils.isOutcoming();
        if (isIncoming || isOutcoming) {
            L.e(TAG, "cannot play when phoning incoming: " + isIncoming + " outcoming: " + isOutcoming);
            return false;
        }


        return true;
    }

    public void bindService(Context context) {
        L.d(TAG, "bindService");
        /* 初始化播放列表，并非异步 */
        MusicPlayingManager.get().init(context);

        LocalMusicController.get().init(context);
        QPlayController.get().init(context);
    }

    /**
     * Only the first call after construction does anything: it destroys the service and clears the
     * singleton. A second call finds musicService null and returns.
     */
    public synchronized void unBindService() {
        if (musicService != null) {
            musicService.onDestroy();
            musicService = null;
            controller = null;
        }
    }

    /**
     * A playing QQ Music app counts as playing without consulting the local service. Otherwise
     * buffering also counts, so a track that is still loading reports true.
     */
    public boolean isPlaying() {
        if (QQMusicController.getInstance(MainApplication.getInstance()).isPlaying()) {
            return true;
        }
        // Runs before the service check, so a missing service is also logged, together with the
        // original-playing flag.
        printState();
        if (musicService != null && musicService.getStates() != null) {
            return musicService.getStates().isPlaying() || musicService.getStates().isBuffering();
        }
        return false;
    }

    /**
     * For "qplay" only the QQ Music API state matters. Any other type counts as playing only if it
     * equals MusicPlaying's current music type and the service is playing or buffering. For
     * example, "local" while another type is current gives false even though audio is playing.
     */
    public boolean isPlaying(String type) {
        if (TextUtils.equals(type, "qplay")) {
            return QQMusicApi.getInstance(MainApplication.getInstance()).isPlaying();
        }
        if (musicService != null && musicService.getStates() != null) {
            MusicPlaying music = MusicPlayingManager.get().getMusicPlaying();
            return music != null
                    && TextUtils.equals(type, music.getCurrentMusicType())
                    && (musicService.getStates().isPlaying()
                    || musicService.getStates().isBuffering());
        }
        return false;
    }
    private void printState(){
        if(System.currentTimeMillis() - time > 2000){
            if (musicService != null && musicService.getStates() != null) {
                L.d(TAG,"play state = " + musicService.getStates());
            }else{
                L.e(TAG,"music service null origin palying = " + MusicPlayerStatusManager.isOriginalPlaying());
            }
            time = System.currentTimeMillis();
        }
    }


    /**
     * Like isPlaying, except that a buffering service reports false and no state is logged.
     */
    public boolean isPlayingWithoutBuffing() {
        if (QQMusicController.getInstance(MainApplication.getInstance()).isPlaying()) {
            return true;
        }
        if (musicService != null && musicService.getStates() != null) {
            return musicService.getStates().isPlaying();
        }
        return false;
    }

    public void setPlayEvents(PlayerEvents playerEvents) {
        L.i(TAG, "---------setPlayEvents----------" + playerEvents.toString());
        if (musicService != null) {
            musicService.setEventsListener(playerEvents);
        }
    }

    /**
     * True only when the service exists and holds a current item for this type.
     */
    public boolean isContainInfo(String type) {
        return musicService != null && musicService.getCurrentAudioInfo(type) != null;
    }


    /**
     * @param from          用于判断不同的功能调用的，上仓门口，首页等等
     */
    public void play(AudioInfo audioInfo, String from) {
        // Local tracks need the storage permission from PermissionCheck. Without it, a toast asks
        // for the permission and the mirror loading or the dialog is dismissed, depending on
        // split-screen mode, and nothing plays.
        if ("local".equalsIgnoreCase(audioInfo.type) && !PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(16))) {
            //local garand read external storage permission
            if (MediaProjectService.getInstance().isSplitScreenMode()) {
                MToast.show(R.string.please_grant_read_external_storage_permission);
                MirrorLoadingUtils.dismiss();
            } else {
                CToast.show(R.string.please_grant_read_external_storage_permission);
                SytarenDialogUtil.dismiss();
            }
            return;
        }

        // A locked status skips this gate. Otherwise a refusal marks original playing as false for
        // this origin. It shows the error toast only for the BTN_CLICK, ECP_EVENT and BT_MESG
        // origins, so other callers fail without a toast.
        if (!MusicPlayerStatusManager.isLocked() && !checkCanPlay()) {
            L.d(TAG,"skip play when status not locked and can't play.");
            MusicPlayerStatusManager.setOriginalPlaying(false,from);
            if ("BTN_CLICK".equalsIgnoreCase(from) || "ECP_EVENT".equalsIgnoreCase(from) ||
                    "BT_MESG".equalsIgnoreCase(from)) {
                if (MediaProjectService.getInstance().isSplitScreenMode()) {
                    MToast.show(R.string.music_error_play_toast);
                    MirrorLoadingUtils.dismiss();
                } else {
                    CToast.show(R.string.music_error_play_toast);
                    SytarenDialogUtil.dismiss();
                }
            }
            return;
        }


        if (musicService != null) {
            L.d(TAG, "play() audioInfo: " + audioInfo);
            // checkCanPlay is evaluated again and passed on, so even under a lock the service
            // learns whether playback is currently allowed.
            musicService.play(audioInfo, from, checkCanPlay());
        } else {
            L.e(TAG, "musicService == null");
        }
    }

    public void seekTo(long time) {
        if (musicService != null) {
            musicService.seekTo(time);
        }

    }

    public void seek(int progress) {
        if (musicService != null) {
            musicService.seek(progress);
        }
    }

    /**
     * 0 is also what callers get once the service has been released.
     */
    public long getDuration() {
        return musicService != null ? musicService.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return musicService != null ? musicService.getCurrentPosition() : 0;
    }

    public void stop(String from) {
        if (musicService != null) {
            musicService.stop(from);
        }
    }


    public void pause(String from) {
        if (musicService != null) {
            L.d(TAG, "pause() -> from: " + from);
            musicService.pause(from);
        }
    }

    /**
     * Unlike play, resume has no lock bypass, so the service is reached only when checkCanPlay
     * passes. A refusal shows the toast for the same three origins but dismisses no loading or
     * dialog, and returns false.
     */
    public boolean resume(AudioInfo playingAudioInfo, String from, String curMusicType) {
        if (musicService != null && checkCanPlay()) {
            L.d(TAG, "resume() -> from: " + from + " type: " + curMusicType);
            return musicService.resume(playingAudioInfo, from, curMusicType);
        } else {
            if ("BTN_CLICK".equalsIgnoreCase(from) || "ECP_EVENT".equalsIgnoreCase(from) ||
                    "BT_MESG".equalsIgnoreCase(from)) {
                if (MediaProjectService.getInstance().isSplitScreenMode()) {
                    MToast.show(R.string.music_error_play_toast);
                } else {
                    CToast.show(R.string.music_error_play_toast);
                }
            }
            return false;
        }
    }

    public AudioInfo getCurrentAudioInfo(String from) {
        return musicService != null ? musicService.getCurrentAudioInfo(from) : null;
    }

    public boolean isReadyChangeItem() {
        return musicService != null && musicService.isReadyChangeItem();
    }
}
