/*
 * Handles voice commands for music stored on the device, registered under action code 10007.
 * getDisableReasonForBiz decides whether the command may go ahead: it keeps the listener's current
 * result, lets LocalMusicDispatcher report a permission problem, and otherwise refuses only when
 * SpeechMusicUtils finds no local music. Playing hands the request to LocalMusicDispatcher
 * together with the inherited model. Opening requests TxzBizDefault page 14 unless the local music
 * layer is already on top. Closing stops local playback and may clear the layer stack.
 */
package net.fennora.sytaren.music.speech.txzplayer;

import android.text.TextUtils;

import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.speech.SpeechMusicUtils;
import net.fennora.sytaren.music.speech.dispatcher.LocalMusicDispatcher;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.speech.txz.tmp.ITmpMusicPlayer;
import net.fennora.sytaren.utils.L;

public class TxzMusicDownloadPlayer extends TxzBasePlayer implements ITmpMusicPlayer {


    private static final String TAG = "TxzMusicDownloadPlayer";

    protected LocalMusicDispatcher localMusicDispatcher;


    @Override
    public int[] getPlayerType() {
        // Only action 10007 is claimed; getDisableReasonForBiz handles that same code and passes
        // any other code to the base class.
        return new int[]{
                10007
        };
    }

    @Override
    public String getName() {
        return TAG;
    }


    public TxzMusicDownloadPlayer(LocalMusicDispatcher localMusicDispatcher, TxzMusicTools.TxzMusicSlaverActionListener actionListener) {
        super(actionListener);
        this.localMusicDispatcher = localMusicDispatcher;
    }


    @Override
    protected boolean doActionForBiz(SRData data, SlaverNewMusic.SlaverMusicResult tts, int bizID) {
        return true;
    }

    @Override
    protected boolean open(SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        openLocalMusic(tts, data);
        return false;
    }

    @Override
    protected boolean play(SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        L.e(TAG, "播放状态  =  " + MusicPlayerStatusManager.isOriginalPlaying());
        // isSecond is passed as true, but playLocalMusic forwards only tts, data and the inherited
        // model to the dispatcher.
        playLocalMusic(tts, data, true);
        return false;
    }

    protected void playLocalMusic(SlaverNewMusic.SlaverMusicResult tts, SRData data, boolean isSecond) {
        L.e(TAG, "playLocalMusic");
        L.e(TAG, "播放状态  playLocalMusic  =  " + MusicPlayerStatusManager.isOriginalPlaying());
        localMusicDispatcher.dispatchPlay(tts, data, model);
        // Cleared after dispatch, so any ttsString text the dispatcher wrote into tts is dropped.
        tts.ttsString = "";
    }

    @Override
    protected boolean close(SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        closeLocalMusic();
        return true;
    }

    private void closeLocalMusic() {
        L.e(TAG, "closeLocalMusic");
        // The top layer is read, skipping the speech layer, before playback is stopped, so the pop
        // decision below uses the layer that was showing when close began.
        final Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        final MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // Playback stops only when the current track type is "local"; other sources keep playing.
        if (musicPlaying != null && TextUtils.equals("local", musicPlaying.getCurrentMusicType())) {
            stopMusicByCar();
        }
        // && binds tighter than ||, so a LocalMusicFragmentLayer on top pops all layers whatever
        // the track type, while a MusicPlayingLayer pops them only when local music is current.
        // Example: a MusicPlayingLayer on top with type "qplay" leaves the stack untouched.
        if (topLayer instanceof LocalMusicFragmentLayer
                || topLayer instanceof MusicPlayingLayer && musicPlaying != null
                && TextUtils.equals(musicPlaying.getCurrentMusicType(), "local")) {
            LayerManager.get().popAll();
        }
    }

    private void openLocalMusic(SlaverNewMusic.SlaverMusicResult tts, SRData data) {
        L.e(TAG, "openLocalMusic");
        final Layer top = LayerManager.get().getTopExcludeSpeech();

        // Page 14 is requested only when the local music layer is not already on top.
        if (!(top instanceof LocalMusicFragmentLayer)) {
            TxzBizDefault.getInstance().asrPage(14);
        }
    }

    @Override
    public String getDisableReasonForBiz(int action, boolean checkResult) {
        L.e(TAG, "getDisableReasonForBiz()  action ==" + action);
        if (action == 10007) {
            final SlaverNewMusic.SlaverMusicResult tts = actionListener.getResult();
            // The fetched result is stored in the inherited result field, and the TTS text below
            // is read from that field.
            result = tts;
            boolean disPatchPermissionException = localMusicDispatcher.disPatchPermissionException(tts, model);
            // A permission exception is checked before the local-music check: the presenter is
            // told to skip TTS for the result, and the result's TTS text becomes the disable
            // reason.
            if (disPatchPermissionException) {
                VoicePresenter.getPresenter().asrActionSkipTTs(result);
                return result.getTTS();
            } else if (SpeechMusicUtils.isHaveLocalMusic()) {
                return null;
            } else {
                return context.getString(R.string.no_download_music);
            }

        } else {
            return super.getDisableReasonForBiz(action, checkResult);
        }
    }
}
