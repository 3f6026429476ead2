package net.fennora.sytaren.music.speech.dispatcher;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.MusicSpeechModel.MUSICACTION;
import net.fennora.sytaren.music.speech.SlaverNewMusic.SlaverMusicResult;
import net.fennora.sytaren.music.utils.TrafficRemindManager;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

/**
 * Turns a voice music command into a MusicSpeechModel and the spoken answer, for one music source
 * (getMusicType()). The defaults here serve a source that plays whatever it played last; the
 * local, QQ Music, Ximalaya and radio dispatchers refine them.
 */
public abstract class BaseMusicDispatcher {
    private static final String TAG = "BaseMusicDispatcher";
    protected final Context mContext;
    /** Told when the source is ready (e.g. connected or logged in) so the command can run. */
    protected OnMusicConditionReadyListener listener;

    protected BaseMusicDispatcher(Context context) {
        mContext = context;
    }

    /** The music type this dispatcher serves ("local", "qplay", "xmly", "radio"). */
    public abstract String getMusicType();

    public void init() {
    }

    /**
     * Keeps the listener until the source is ready; the subclass calls it.
     */
    public void dispatchAction(MusicSpeechModel model, OnMusicConditionReadyListener readyListener) {
        // The base class only stores the listener; every call replaces the previous one.
        listener = readyListener;
    }

    /**
     * Plays what the command resolved to (used for results that come ready, e.g. radio).
     */
    public void play(MusicSpeechModel model) {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        // The player is switched to this source before any list is handed over.
        playing.checkAndSetMusicType(getMusicType());
        // The model's list and position are used only when an album and a non-empty list are both
        // present. Otherwise this source resumes what it played before. The position is not
        // range-checked here.
        if (model.getAudioAlbum() != null && model.getAudioInfoList() != null && !model.getAudioInfoList().isEmpty()) {
            playing.setAudioAlbum(model.getAudioAlbum());
            playing.setAudioInfoList(model.getAudioInfoList(), model.getPlayingPosition());
            playing.play(model.getPlayingPosition(), "ASR");
        } else {
            playing.playResume("ASR");
        }
    }

    /**
     * Searches the source for a spoken song; true when the command is answered.
     */
    public boolean search(String text, String name, String singer, MusicSpeechModel model, SlaverMusicResult result) {
        // The base class has no search; false means the command is not answered here.
        return false;
    }

    /** This source is the one in use. */
    public boolean matchFocus() {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        return TextUtils.equals(getMusicType(), playing.getCurrentMusicType());
    }

    /** This source is in use and has something to play. */
    public boolean hasFocusMusic() {
        // Focus alone is not enough; a song must also be loaded.
        return matchFocus() && MusicPlayingManager.get().getMusicPlaying().getPlayingAudioInfo() != null;
    }

    public void dispatchPlay(SlaverMusicResult result, SRData srData, MusicSpeechModel model) {
        // The network check comes first. On success remindIfPhone may append a data notice to the
        // text.
        if (!dispatchPlayException(result, srData, model)) {
            model.setMusicaction(MUSICACTION.PLAY);
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            result.ttsString = getExecutableString();
            remindIfPhone(result);
        }
    }

    /**
     * Answers a play command that cannot be done (no network for an online source); true when
     * answered.
     */
    public boolean dispatchPlayException(SlaverMusicResult result, SRData srData, MusicSpeechModel model) {
        // Only "local" works offline; every other source answers with the network text and exits.
        if (!"local".equals(getMusicType()) && !NetUtils.isOpenNetWork(mContext)) {
            model.setMusicaction(MUSICACTION.DEFAULT);
            result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
            result.ttsString = mContext.getString(R.string.stander_network_avoid);
            return true;
        }
        return false;
    }

    public boolean dispatchMvwException(SlaverMusicResult result, String input, MusicSpeechModel model) {
        // Answers with an empty text. dispatchMvwPlayMusicException makes the same check but says
        // the music is not available.
        if (!hasFocusMusic()) {
            model.setMusicaction(MUSICACTION.DEFAULT);
            result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
            result.ttsString = "";
            return true;
        }
        return false;
    }

    public boolean dispatchMvwPlayMusicException(SlaverMusicResult result, String input, MusicSpeechModel model) {
        if (!hasFocusMusic()) {
            model.setMusicaction(MUSICACTION.DEFAULT);
            result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
            result.ttsString = mContext.getString(R.string.exception_music_not_available);
            return true;
        }
        return false;
    }

    /** A wake word ("播放音乐") without the voice dialog. */
    public void dispatchPlayByMvW(SlaverMusicResult result, String input, MusicSpeechModel model) {
        if (!dispatchMvwPlayMusicException(result, input, model)) {
            model.setMusicaction(MUSICACTION.PLAY);
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            result.ttsString = getMvwPlayWords();
        }
    }

    public void dispatchPlayContinueByMvW(SlaverMusicResult result, String input, MusicSpeechModel model) {
        if (!dispatchMvwException(result, input, model)) {
            model.setMusicaction(MUSICACTION.PLAY);
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            result.ttsString = getMvwPlayWords();
        }
    }

    /**
     * @param direction 2 next, 1 previous
     */
    public void dispatchPlayNextOrPreByMvW(SlaverMusicResult result, int direction, MusicSpeechModel model) {
        if (!dispatchMvwException(result, "", model)) {
            // Any direction other than 1 or 2 leaves the action as it was. No text is set here.
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            if (direction == 2) {
                model.setMusicaction(MUSICACTION.NEXT);
            } else if (direction == 1) {
                model.setMusicaction(MUSICACTION.PREV);
            }
        }
    }

    /**
     * Collecting is done by the sources that have accounts; here nothing is playing that could be
     * collected.
     */
    public void dispatchFavorMusic(MusicSpeechModel model, SlaverMusicResult result) {
        // Needs both focus with a loaded song and isOriginalPlaying; otherwise the result exits
        // with "not available".
        if (hasFocusMusic() && MusicPlayerStatusManager.isOriginalPlaying()) {
            model.setMusicaction(MUSICACTION.FAVOR_MUSIC);
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            result.ttsString = getExecutableString();
        } else {
            model.setMusicaction(MUSICACTION.DEFAULT);
            result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
            result.ttsString = mContext.getString(R.string.exception_music_not_available);
        }
    }

    public void dispatchUnFavorMusic(MusicSpeechModel model, SlaverMusicResult result) {
        // Reuses the favor checks. Only a passed check becomes UNFAVOR_MUSIC; a failed one stays
        // DEFAULT with the same text.
        dispatchFavorMusic(model, result);
        if (model.getMusicaction() == MUSICACTION.FAVOR_MUSIC) {
            model.setMusicaction(MUSICACTION.UNFAVOR_MUSIC);
        }
    }

    /** Nothing playing can be (un)collected. */
    public void favorOrUnFavor(boolean favor, SlaverMusicResult result) {
        // Both texts are error answers, and the result exits.
        result.ttsString = mContext.getString(favor ? R.string.favor_error : R.string.unfavor_error);
        result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
    }

    /** Stops this source ("关闭音乐"). */
    public void close() {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        // Pauses only when this source is in use; another source that is playing is left alone.
        if (matchFocus()) {
            playing.playPause("ASR");
        }
    }

    /**
     * A command that plays on the phone while the car's own player holds the speakers takes the
     * audio back to the phone's music.
     */
    public void pauseCarResumeIfNeed(MusicSpeechModel model) {
        MUSICACTION action = model.getMusicaction();
        // Only commands that start or change playback count. Here the case is only logged.
        boolean plays = action == MUSICACTION.PLAY || action == MUSICACTION.NEXT || action == MUSICACTION.PREV
                || action == MUSICACTION.PLAY_ALL;
        if (plays && PXCService.getInstance(mContext).getPXCForCar().isConnecting()) {
            L.d(TAG, "pauseCarResumeIfNeed " + action + " -> phone music takes the car audio");
        }
    }

    protected String getExecutableString() {
        return mContext.getString(R.string.speech_music_executable);
    }

    protected String getSearchSuccessString() {
        return mContext.getString(R.string.speech_music_search_success);
    }

    protected String getMvwPlayWords() {
        return mContext.getString(R.string.speech_music_mvw_play);
    }

    protected Activity getActivity() {
        return ActivityStackManager.getInstance().getTopActivity();
    }

    /**
     * On the phone over mobile data, the first online play says that data is used.
     */
    protected void remindIfPhone(SlaverMusicResult result) {
        // "On the phone" means neither projection nor the car link is connected.
        boolean onPhone = !MediaProjectService.getInstance().isProjectionConnected()
                && !PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting();
        if (onPhone && !"local".equals(getMusicType()) && NetUtils.isMobileNetwork(mContext)
                && TrafficRemindManager.get().isNeedRemind()) {
            // Appended to any text already set, with null treated as empty.
            result.ttsString = (result.ttsString == null ? "" : result.ttsString)
                    + mContext.getString(R.string.speech_music_not_wifi_notice_append);
            TrafficRemindManager.get().setSpeechRemind(true);
        }
    }
}
