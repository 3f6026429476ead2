/*
 * Handles voice commands for local music and the QQ music app: play, pause and close. play picks a
 * source from the last type stored in shared preferences. When no type is stored, it tries local
 * music, then QQ music, then the inherited default dispatcher. Playback starts are deferred
 * through runOnVoiceDestroy, and QQ playback first waits for a connection through
 * QQMusicController when the API is not connected.
 */
package net.fennora.sytaren.music.speech.txzplayer;

import android.text.TextUtils;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.speech.SpeechMusicUtils;
import net.fennora.sytaren.music.speech.dispatcher.LocalMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.QQMusicDispatcher;
import net.fennora.sytaren.music.ui.mirror.MusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.utils.TrafficRemindManager;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.txz.tmp.ITmpMusicPlayer;
import net.fennora.sytaren.speech.txz.tools.TxzACMTools;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class TxzCommonPlayer extends TxzBasePlayer implements ITmpMusicPlayer {
    private final String TAG = "TxzCommonPlayer";

    private LocalMusicDispatcher localMusicDispatcher;
    private QQMusicDispatcher qqMusicDispatcher;
    private QQMusicApi mQQMusicApi;

    protected TxzCommonPlayer(TxzMusicTools.TxzMusicSlaverActionListener actionListener, LocalMusicDispatcher localMusicDispatcher, QQMusicDispatcher qqMusicDispatcher) {
        super(actionListener);
        this.localMusicDispatcher = localMusicDispatcher;
        this.qqMusicDispatcher = qqMusicDispatcher;
        mQQMusicApi = QQMusicApi.getInstance(context);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected boolean play(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        playMusic(srData, result);
        return false;
    }

    @Override
    public String getDisableReasonForBiz(int action, boolean checkResult) {
        L.e(TAG, "getDisableReasonForBiz()");
        // Returns no reason for actions 5 and 10015, the two codes from getPlayerType, and passes
        // every other action to the base class.
        if (action != 5 && action != 10015) {
            return super.getDisableReasonForBiz(action, checkResult);
        }
        return null;
    }

    @Override
    public int[] getPlayerType() {
        L.e(TAG, "getPlayerType()  ACTION_EXIT  ACTION_PLAY_TYPE_MUSIC");
        return new int[]{5, 10015};
    }

    @Override
    protected boolean close(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        L.e(TAG, "close()");
        // Layers are popped first and playback is stopped after; the method returns false, like
        // play.
        closeMusicApp();
        stopMusicByCar();
        return false;
    }

    public void pause(String from) {
        L.e(TAG, "pause()");
        // Only "qplay" and "local" are handled, so a null or other source type makes pause do
        // nothing. A QQ pause is sent as a text command through TxzACMTools, and a local pause
        // goes to MusicPlaying.playPause with the caller's tag.
        String currentType = getCurrentPlaySource();
        if ("qplay".equals(currentType)) {
            TxzACMTools.getInstance(context).doAction("暂停播放");
        } else if ("local".equals(currentType)) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                musicPlaying.playPause(from);
            }
        }
    }

    private String getCurrentPlaySource() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            return musicPlaying.getCurrentMusicType();
        }
        return null;
    }

    protected void closeMusicApp() {
        Layer top = LayerManager.get().getTopExcludeSpeech();
        // All layers are popped only when a music list or playing layer is the top non-speech
        // layer; other screens stay open.
        if (top instanceof MusicFragmentLayer
                || top instanceof MusicPlayingLayer) {
            LayerManager.get().popAll();
        }
    }

    private void playMusic(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        L.e(TAG, "playMusic()  qqMusicDispatcher == " + qqMusicDispatcher);
        MusicPlaying m = MusicPlayingManager.get().getMusicPlaying();
        // Nothing happens when there is no MusicPlaying, or when the stored type is not empty,
        // "qplay" or "local".
        if (m != null) {
            String lastMusicType = SpMusicUtil.getString(context, "SP_MUSIC_LAST_TYPE", "");
            //如果本地没有播放过音乐，则优先使用本地，使用默认方式

            if (TextUtils.isEmpty(lastMusicType)) {
                //如果有本地音乐
                if (localMusicDispatcher != null && SpeechMusicUtils.isHaveLocalMusic()) {
                    L.d(TAG, "localMusicDispatcher do");
                    model.setMusicaction(MusicSpeechModel.MUSICACTION.PLAY);
                    model.setSourceAction(0);
                    localMusicDispatcher.dispatchPlay(result, srData, model);
                    result.ttsString = "";
                } else if (qqMusicDispatcher != null && ChannelUtil.isQQMusicEnable(MainApplication.getInstance()) && !SpeechMusicUtils.isHaveLocalMusic()) {//否则判断是否有QQ音乐
                    L.d(TAG, "qqMusicDispatcher do");
                    // On mobile data with the traffic reminder due, the result is marked Succeed
                    // with the notice text, and playback is still started below.
                    if (NetUtils.isMobileNetwork(context) && TrafficRemindManager.get().isNeedRemind()) {
                        TrafficRemindManager.get().setSpeechRemind(true);
                        //如果使用手机流量
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        result.ttsString = context.getString(R.string.speech_music_not_wifi_notice_qq);
                    }
                    // If the API is not connected, the play request is attached as the connected
                    // action before syncData runs, and it still waits for the voice session to
                    // end. If connected, it only waits for the voice session.
                    if (!QQMusicApi.getInstance(context).isConnected()) {
                        QQMusicController controller = QQMusicController.getInstance(MainApplication.getInstance());
                        controller.setConnectedAction(() -> runOnVoiceDestroy(() -> QQMusicController.getInstance(context).playOrResume("ASR")));
                        controller.syncData();
                    } else {
                        runOnVoiceDestroy(()-> QQMusicController.getInstance(context).playOrResume("ASR"));
                    }
                } else {
                    if (defaultMusicDispatcher != null) {
                        defaultMusicDispatcher.dispatchPlay(result, srData, model);
                    }
                }
            } else if (TextUtils.equals("qplay", lastMusicType)) {
                // A stored "qplay" goes straight to QQ playback, with no traffic notice and no
                // local music check.
                if (!QQMusicApi.getInstance(context).isConnected()) {
                    QQMusicController controller = QQMusicController.getInstance(MainApplication.getInstance());
                    controller.setConnectedAction(() -> runOnVoiceDestroy(() -> QQMusicController.getInstance(context).playOrResume("ASR")));
                    controller.syncData();
                } else {
                    runOnVoiceDestroy(()-> QQMusicController.getInstance(context).playOrResume("ASR"));
                }
            } else if (TextUtils.equals("local", lastMusicType)) {
                // The music type is set back to "local" before resuming, inside the deferred task.
                runOnVoiceDestroy(() -> {
                    if (lastMusicType != null)
                        m.checkAndSetMusicType(lastMusicType);
                    m.playResume("ASR");
                });
            }
        }
    }
}
