/*
 * Handles the voice command for QQ Music itself, under action code 10012. Opening requests
 * TxzBizDefault page 123. Playing sets MUSICACTION.PLAY and source action 1 on the shared model,
 * adding source action 8 when the QQ Music service is not connected, and clears the reply text.
 * Closing pops the layer stack for a QQ Music layer on top, or a playing layer with a "qplay"
 * track, then stops any "qplay" playback. When QQ Music is missing, getDisableReasonForBiz calls
 * downloadQQMusic and returns a not-installed message.
 */
package net.fennora.sytaren.music.speech.txzplayer;

import android.text.TextUtils;

import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.speech.dispatcher.QQMusicDispatcher;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.speech.txz.tmp.ITmpMusicPlayer;
import net.fennora.sytaren.utils.L;

public class TxzMusicQQPlayer extends TxzBasePlayer implements ITmpMusicPlayer {

    private final String TAG = "TxzMusicQQPlayer";

    @Override
    public int[] getPlayerType() {
        return new int[]{
                10012
        };
    }

    @Override
    public String getName() {
        return TAG;
    }
    /**
     * Used only by toInstallQQMusic; the open, play and close paths write to the model directly.
     */
    private QQMusicDispatcher qqMusicDispatcher;


    public TxzMusicQQPlayer(QQMusicDispatcher qqMusicDispatcher,TxzMusicTools.TxzMusicSlaverActionListener actionListener) {
        super(actionListener);
        this.qqMusicDispatcher = qqMusicDispatcher;
    }

    @Override
    protected boolean open(SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        TxzBizDefault.getInstance().asrPage(123);
        return false;
    }

    @Override
    protected boolean play(SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        playQQMusic(tts);
        return false;
    }

    @Override
    protected boolean close(SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        closeQQMusic();
        return true;
    }

    private void playQQMusic(SlaverNewMusic.SlaverMusicResult tts) {
        L.e(TAG, "playQQMusic");
        // Both branches set PLAY and source action 1; the disconnected branch differs only in also
        // calling addSourceAction(8).
        if (!QQMusicApi.getInstance(context).isConnected()) {

            model.setMusicaction(MusicSpeechModel.MUSICACTION.PLAY);
            model.setSourceAction(1);
            model.addSourceAction(8);
        } else {
            model.setMusicaction(MusicSpeechModel.MUSICACTION.PLAY);
            model.setSourceAction(1);

        }
        // Cleared after the model is set, so play leaves no spoken text in tts.
        tts.ttsString = "";
    }

    private void closeQQMusic() {
        L.d(TAG, "closeQQMusic()" );
        final Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        final MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // && binds tighter than ||, so a QQMusicFragmentLayer on top always triggers popAll, while
        // a MusicPlayingLayer does so only when the current type is "qplay".
        if (topLayer instanceof QQMusicFragmentLayer
                || topLayer instanceof MusicPlayingLayer && musicPlaying != null
                && TextUtils.equals(musicPlaying.getCurrentMusicType(), "qplay")) {
            LayerManager.get().popAll();
        }

        if(musicPlaying != null && TextUtils.equals("qplay",musicPlaying.getCurrentMusicType())){
            // The original-playing flag is reset with "ASR" only while the voice presenter is
            // alive and QQ Music is flagged as playing; stopMusicByCar runs for any "qplay" track
            // either way.
            if(VoicePresenter.getPresenter().isAlive()&&MusicPlayerStatusManager.isQQMusicOriginalPlaying()){
                MusicPlayerStatusManager.setOriginalPlayingByQQMusic(false,"ASR");
            }
            stopMusicByCar();
        }
    }


    public void toInstallQQMusic() {
        // Takes the listener's current result and dispatches it with a new, empty SRData, first as
        // play and then as an action with an empty completion callback.
        final SlaverNewMusic.SlaverMusicResult tts = actionListener.getResult();
        final SRData data = new SRData();
        qqMusicDispatcher.dispatchPlay(tts, data, model);
        qqMusicDispatcher.dispatchAction(model, () -> {
        });

    }


    @Override
    public String getDisableReasonForBiz(int action, boolean checkResult) {
        L.e(TAG, "getDisableReasonForBiz()  action ==" + action);
        if (action == 10012) {
            final boolean qQMusicInstalled = QPlayController.isQQMusicInstalled(context);
            if (!qQMusicInstalled) {
                QPlayController.downloadQQMusic(context);
                return context.getString(R.string.speech_qq_music_not_install);
            } else {
                return null;
            }
        } else {
            return super.getDisableReasonForBiz(action, checkResult);
        }

    }
}
