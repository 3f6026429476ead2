/*
 * Routes playback requests to one of three ExoAudioPlayer instances, picked by the audio type
 * string ("local", "xmly" or "radio"). The chosen one is kept in mMediaPlayer, so position, seek,
 * volume, pause and stop calls all act on the player selected last. play() resets and selects the
 * matching player, then either plays the item or only prepares it, depending on the lock state in
 * MusicPlayerStatusManager. resume() selects by type and passes the actual resume to a shared
 * runnable on the thread pool, sometimes after requesting the Bluetooth A2DP link. The last
 * AudioInfo per type is cached, and a play start time plus album id are recorded when original
 * playing begins.
 */
package net.fennora.sytaren.music;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.RunnableWithParameter;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.CustomAudioManager;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.player.BaseAudioPlayer;
import net.fennora.sytaren.music.player.ExoAudioPlayer;
import net.fennora.sytaren.music.player.PlayerEvents;
import net.fennora.sytaren.music.player.PlayerStates;
import net.fennora.sytaren.music.utils.MusicStatUtils;
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.tts.IFlytekTTS;
import net.fennora.sytaren.utils.L;

public class MusicService implements MusicPlayerStatusManager.OnMusicFocusLossListener {
    public final static String TAG = "MusicService";

    /**
     * Always points at one of the three players below, or is null, so releasing those three in
     * onDestroy also covers it.
     */
    private BaseAudioPlayer mMediaPlayer = null;
    private ExoAudioPlayer mExoAudioPlayer = null;
    private ExoAudioPlayer mXmlyAudioPlayer = null;
    private ExoAudioPlayer mRadioAudioPlayer = null;
    /**
     * Keyed by AudioInfo.getType(), so each source keeps only its latest item; play() writes the
     * entry even when the player only prepared or none was selected.
     */
    private final Map<String, AudioInfo> mAudioInfoMap = new HashMap<>();
    private PlayerEvents mPlayerEvents;
    /**
     * -1 means no start time is recorded; clearStartTime() restores this together with an empty
     * albumId.
     */
    private long playStartTime = -1;
    private String albumId = "";
    private Context mContext;

    /**
     * The players must exist before the saved source is applied, and the focus-loss listener
     * registered here is removed only in onDestroy.
     */
    public MusicService() {
        mContext = MainApplication.getInstance();
        initMediaPlayer();
        MusicPlayerStatusManager.getInstance(mContext).addOnMusicFocusLossListener(this);
    }

    private void clearStartTime(){
        playStartTime = -1;
        albumId = "";
    }

    private void initMediaPlayer() {
        // Each player is created only if it is missing or released, so a live player keeps its
        // state.
        if (mExoAudioPlayer == null || mExoAudioPlayer.getStates().isReleased()) {
            mExoAudioPlayer = new ExoAudioPlayer(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC, "local");
        }
        if (mXmlyAudioPlayer == null || mXmlyAudioPlayer.getStates().isReleased()) {
            mXmlyAudioPlayer = new ExoAudioPlayer(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC, "xmly");
        }
        if (mRadioAudioPlayer == null || mRadioAudioPlayer.getStates().isReleased()) {
            mRadioAudioPlayer = new ExoAudioPlayer(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC, "radio");
        }
        // 设置默认音源
        String source = SpMusicUtil.getString(mContext, "SP_MUSIC_PLAYED_TYPE", "");
        // An empty or unknown saved value falls through to the xmly player in setMediaPlayer.
        setMediaPlayer(source);
    }

    /**
     * A missing file is reported to the listener, if one is set, as onError(-1) before returning
     * false, so callers can simply return.
     */
    private boolean isLocalFileExist(String path) {
        File tmp = new File(path);
        if (!tmp.exists()) {
            if (mPlayerEvents != null) {
                mPlayerEvents.onError(-1);
            }
            L.d(TAG, "local file is not exist");
            return false;
        }
        return true;
    }

    /**
     * The match ignores case; anything other than "local" or "radio", including null or an empty
     * string, selects the xmly player.
     */
    private void setMediaPlayer(String type) {
        if ("local".equalsIgnoreCase(type)) {
            mMediaPlayer = mExoAudioPlayer;
        } else if ("radio".equalsIgnoreCase(type)) {
            mMediaPlayer =  mRadioAudioPlayer;
        } else {//默认xmly
            mMediaPlayer =  mXmlyAudioPlayer;
        }
    }

    /**
     * With a null audioInfo (the resume path), an existing start time is kept; with a non-null one
     * (the play path), the time and album id are always stamped again. Any exception from stamping
     * is caught so the playback call carries on.
     */
    private void setStartTime(AudioInfo audioInfo){
        try {
            if (audioInfo == null){
                if (playStartTime != -1){
                    return;
                }
            } else {
                if (playStartTime != -1){
                    TextUtils.isEmpty(albumId);
                }
            }
            setStartTime();
        } catch (Exception e) {
            L.e(TAG, e.getMessage());
        }
    }

    public AudioInfo getCurrentAudioInfo(String type) {
        return mAudioInfoMap.get(type);
    }

    public long getCurrentPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * Returns null when no player is selected, while the numeric getters return 0 and
     * isReadyChangeItem returns false.
     */
    public PlayerStates getStates() {
        return mMediaPlayer != null ? mMediaPlayer.getStates() : null;
    }

    public boolean isReadyChangeItem() {
        return mMediaPlayer != null ? mMediaPlayer.isReadyChangeItem() : false;
    }

    /**
     * Clears the cache and releases all three players; mMediaPlayer is only set to null because it
     * aliases one of them. Nothing here recreates the players, so later play calls find them null.
     */
    public void onDestroy() {
        mAudioInfoMap.clear();
        if (mExoAudioPlayer != null) {
            mExoAudioPlayer.release();
            mExoAudioPlayer = null;
        }
        if (mXmlyAudioPlayer != null) {
            mXmlyAudioPlayer.release();
            mXmlyAudioPlayer = null;
        }
        if (mRadioAudioPlayer != null) {
            mRadioAudioPlayer.release();
            mRadioAudioPlayer = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer = null;
        }
        MusicPlayerStatusManager.getInstance(mContext).removeOnMusicFocusLossListener(this);
        L.d(TAG, "onDestroy");
    }

    @Override
    public boolean onMusicAudioFocusLoss() {
        L.d(TAG, "onMusicAudioFocusLoss remove resume");
        // Drops the shared resume runnable from the thread pool, so a resume still waiting there
        // does not restart playback after focus is lost.
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(runnable);
        return false;
    }

    public void pause(String from) {
        // The original-playing flag is cleared even when no player is selected.
        MusicPlayerStatusManager.setOriginalPlaying(false, from);
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * If isPlayOrPrepare is false, or the status is locked, the item is only prepared and a pause
     * is reported so the UI shows the play icon.
     */
    public void play(AudioInfo audioInfo, String from, boolean isPlayOrPrepare) {
        L.e(TAG, "play from ==========" + from + "===========startPlay:" + isPlayOrPrepare);
        if (audioInfo == null) {
            L.e(TAG, ",audioInfo is null");
            return;
        }
        // A focus regain while music is already playing is ignored, so the current track is not
        // restarted.
        if ("AUDIOFOCUS_GAIN".equalsIgnoreCase(from) && (mMediaPlayer != null && mMediaPlayer.getStates().isPlaying())){
            L.d(TAG, from + " ,return");
            return;
        }
        // Only the player matching the incoming type is reset; players of the other types keep
        // their state.
        if (mExoAudioPlayer != null && "local".equalsIgnoreCase(audioInfo.getType())) {
            mExoAudioPlayer.reset();
        }
        if (mXmlyAudioPlayer != null && "xmly".equalsIgnoreCase(audioInfo.getType())) {
            mXmlyAudioPlayer.reset();
        }
        if (mRadioAudioPlayer != null && "radio".equalsIgnoreCase(audioInfo.getType())) {
            mRadioAudioPlayer.reset();
        }
        // An unrecognised type leaves mMediaPlayer on the previous player and musicSource null,
        // and the item is still handed to that player.
        String musicSource = null;
        if ("local".equalsIgnoreCase(audioInfo.getType())) {
            // Returns before any player switch or status change if the file is gone, although the
            // local player has already been reset above.
            if (!isLocalFileExist(audioInfo.getPlay_url())) return;
            mMediaPlayer = mExoAudioPlayer;
            L.d(TAG, "Player:MediaPlayer,url:" + audioInfo.getPlay_url());
            musicSource = "本地音乐";
        } else if ("radio".equalsIgnoreCase(audioInfo.getType())) {
            mMediaPlayer = mRadioAudioPlayer;
            L.d(TAG, "Player:Radio,ID:" + audioInfo.getId());
            musicSource = "网络电台";
        } else if ("xmly".equalsIgnoreCase(audioInfo.getType())) {
            mMediaPlayer = mXmlyAudioPlayer;
            L.d(TAG, "Player:Xmly,url:" + audioInfo.getPlay_url());
            musicSource = "喜马拉雅";
        }
        // The returned flag decides whether the start time is stamped at the end of this method.
        boolean isOriginalPlaying = MusicPlayerStatusManager.setOriginalPlaying(true, from);
        L.d(TAG, "MusicService->play->isLocked:" + MusicPlayerStatusManager.isLocked() + ",dump:" + MusicPlayerStatusManager.dump());
        if (mMediaPlayer != null) {
            // Example: locked with isPlayOrPrepare true still prepares; only unlocked and true
            // plays and records the source statistic.
            if ((!MusicPlayerStatusManager.isLocked()) && isPlayOrPrepare) {
                mMediaPlayer.play(audioInfo);
                MusicStatUtils.onEvent(MainApplication.getInstance(), musicSource);
            } else {
                mMediaPlayer.prepare(audioInfo);
                // 音乐被锁，显示播放图标
                if (mPlayerEvents != null) {
                    mPlayerEvents.onPause(audioInfo.getType());
                }
                // The toast is shown only for a button click, using the split-screen variant when
                // MediaProjectService reports that mode.
                if ("BTN_CLICK".equalsIgnoreCase(from)) {
                    if (MediaProjectService.getInstance().isSplitScreenMode()) {
                        MToast.show(R.string.music_error_play_toast);
                    } else {
                        CToast.show(R.string.music_error_play_toast);
                    }
                }
            }
        } else {
            L.e(TAG, "mMediaPlayer is null");
        }
        mAudioInfoMap.put(audioInfo.getType(), audioInfo);
        if (isOriginalPlaying) {
            setStartTime(audioInfo);
        }
    }

    /**
     * Returns false only when a local file is missing, or when the status is locked and a listener
     * is set; locked with no listener, or a null player, still returns true.
     */
    public boolean resume(AudioInfo audioInfo, String from, String type) {
        // True only for the "local" type, which alone gets a file check before resuming.
        boolean localFileExist = "local".equalsIgnoreCase(type);
        if (localFileExist && !isLocalFileExist(audioInfo.getPlay_url())) return false;
        setMediaPlayer(type);
        boolean isOriginalPlaying = MusicPlayerStatusManager.setOriginalPlaying(true, from);
        if (mMediaPlayer != null) {
            boolean resumed = true;
            if (!MusicPlayerStatusManager.isLocked()) {
                PXCForCar mPXCForCar = PXCService.getInstance(mContext).getPXCForCar();
                // The Bluetooth step runs only while isConnecting() is true, phone music is not
                // already routed to the car, and the request came from one of the listed triggers;
                // all other cases resume without the A2DP command.
                if (mPXCForCar.isConnecting() && !mPXCForCar.isPhoneMusicAudioDownload2Car()
                        && ("BTN_CLICK".equalsIgnoreCase(from) || "ASR".equalsIgnoreCase(from) || "WRC_CLICK".equalsIgnoreCase(from) || "ECP_EVENT".equalsIgnoreCase(from)|| "bc_when_speech_destroy".equalsIgnoreCase(from)
                        || "AUTO_PLAYING".equalsIgnoreCase(from))) {
                    long time = System.currentTimeMillis();
                    // Runs on the calling thread before the resume is queued; the cost line below
                    // measures it together with sending the album info.
                    acquireMusicPlayEventForBlueTooth();
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if (musicPlaying != null) {
                        AudioAlbum playingAudioAlbum = musicPlaying.getPlayingAudioAlbum();
                        if (playingAudioAlbum != null) {
                            CustomAudioManager.get().sendPlayingAudioInfo(audioInfo, playingAudioAlbum, audioInfo.duration, false);
                        }
                    }
                    L.d(TAG, "resume cost:" + (System.currentTimeMillis() - time));
                    // The one shared runnable is reconfigured on every resume, so it runs with the
                    // parameters of the latest call.
                    runnable.setParameter(new Pair<>(mMediaPlayer, true));
                } else {
                    runnable.setParameter(new Pair<>(mMediaPlayer, false));
                }
                CBThreadPoolExecutor.getThreadPoolExecutor().execute(runnable);
            } else if (mPlayerEvents != null) {
                L.d(TAG, MusicPlayerStatusManager.dump());
                mPlayerEvents.onPause(type);
                resumed = false;
            }
            if (isOriginalPlaying) {
                // Passing null keeps any existing start time, so resuming does not reset the start
                // recorded by play().
                setStartTime(null);
            }
            return resumed;
        }
        return true;
    }


    /**
     * Takes a percentage, while seekTo takes a time; both act only on the selected player.
     */
    public void seek(int percent) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seek(percent);
        }
    }

    public void seekTo(long seektime) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(seektime);
        }
    }

    /**
     * The listener is attached to all three players, not just the selected one, so events still
     * arrive after play() switches players. It is also kept for this class's own error and pause
     * reports.
     */
    public void setEventsListener(PlayerEvents playerEvents) {
        if (mExoAudioPlayer != null) {
            mExoAudioPlayer.setEventsListener(playerEvents);
        }
        if (mXmlyAudioPlayer != null) {
            mXmlyAudioPlayer.setEventsListener(playerEvents);
        }
        if (mRadioAudioPlayer != null) {
            mRadioAudioPlayer.setEventsListener(playerEvents);
        }
        mPlayerEvents = playerEvents;
    }

    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume);
        }
    }

    public void setVolumeChangeRate(float rate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolumeChangeRate(rate);
        }
    }

    public void stop(String from) {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        // Unlike pause(), the flag is cleared after the player call.
        MusicPlayerStatusManager.setOriginalPlaying(false, from);
    }

    /**
     * Writes 100 zero bytes, i.e. 50 mono 16-bit samples at 8000 Hz (about 6 ms), to a new
     * STREAM_MUSIC track. The track is stopped and released in finally whether or not play() or
     * write threw.
     */
    public static void acquireMusicPlayEventForBlueTooth() {
        byte[] mData = new byte[100];
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, mData.length, AudioTrack.MODE_STREAM);
        try {
            audioTrack.play();
            audioTrack.write(mData, 0, mData.length);
            IFlytekTTS.blockUntilCompletion(audioTrack, 50, null);
            L.d(TAG, "MutePlay start new audioTrack");
        } catch (IllegalStateException e) {
            L.e(TAG, e);
        } finally {
            audioTrack.stop();
            audioTrack.release();
        }
    }

    /**
     * One instance is shared by every resume and is the same object that onMusicAudioFocusLoss
     * removes; its fields hold the last parameter set and are read when the pool runs it.
     */
    private final RunnableWithParameter<Pair<BaseAudioPlayer, Boolean>> runnable = new RunnableWithParameter<Pair<BaseAudioPlayer, Boolean>>() {
        private BaseAudioPlayer audioPlayer;
        private boolean sendA2dp;

        @Override
        public void run() {
            L.d(TAG, "sendA2dp = " + sendA2dp);
            if (sendA2dp) {
                // The command carries the original-playing flag as read when the runnable runs,
                // not when resume() queued it.
                PXCService.getInstance(mContext).getPXCForCar().sendAcquireBtA2dpCommand
                        ("resume play music", MusicPlayerStatusManager.isOriginalPlaying());
            }
            if (audioPlayer != null) {
                audioPlayer.resume();
            }
        }

        @Override
        public Pair<BaseAudioPlayer, Boolean> getParameter() {
            // Builds a new Pair from the fields instead of returning the object that was passed
            // in.
            return new Pair<>(audioPlayer, sendA2dp);
        }

        @Override
        public void setParameter(Pair<BaseAudioPlayer, Boolean> parameter) {
            audioPlayer = parameter.first;
            sendA2dp = parameter.second;
        }
    };


    /**
     * Maps the playing album's source: "local" gives LOCAL_MUSIC, "qplay" stays qplay, any other
     * source uses the album id, and no album also gives LOCAL_MUSIC. With no current MusicPlaying,
     * only the time changes and albumId keeps its old value.
     */
    private void setStartTime(){
        L.d(TAG, "setStartTime");
        playStartTime = System.currentTimeMillis();
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying !=null ){
            AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
            if (audioAlbum != null) {
                if ("local".equals(audioAlbum.getSource())){
                    albumId = "LOCAL_MUSIC";
                } else if ("qplay".equals(audioAlbum.getSource())) {
                    albumId = "qplay";
                } else {
                    albumId = audioAlbum.getId();
                }
            } else {
                albumId = "LOCAL_MUSIC";
            }
        }
    }

}
