/*
 * Handles the voice command for the daily-listen playlist. A play request checks the network,
 * stops current car playback, fetches the daily-listen list from MusicSource and, on success,
 * loads it into the shared MusicPlaying under a synthetic "xmly" album. It then schedules playback
 * for after the voice UI closes and pushes the daily-listen page if the xmly music layer is
 * showing. A close request stops playback only when that synthetic album is the one playing. An
 * open request only asks TxzBizDefault for a page.
 */
package net.fennora.sytaren.music.speech.txzplayer;

import android.text.TextUtils;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.ui.mirror.xmly.daily.XmlyDailyListenLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.speech.txz.tmp.ITmpNewsPlayer;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * getPlayerType reports only action 10014, and getDisableReasonForBiz returns null for that action
 * instead of running the base check.
 */
public class TxzNewsPlayer extends TxzBasePlayer implements ITmpNewsPlayer {
    private static final String TAG = "TxzNewsPlayer";

    public TxzNewsPlayer(TxzMusicTools.TxzMusicSlaverActionListener callback) {
        super(callback);
    }

    /**
     * The srData and result arguments are not read here.
     */
    private void closeXmlyNewsLayer(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        L.e(TAG, "closeXmlyNewsLayer musicPlaying = " + musicPlaying);
        if (musicPlaying != null && TextUtils.equals("xmly", musicPlaying.getCurrentMusicType())) {
            AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
            // "1000000002" is the album id used for the daily-listen list
            if (audioAlbum != null && "1000000002".equals(audioAlbum.getId())) {
                L.d(TAG, "每日必听类型");
                // Playback stops only when the source is "xmly" and the playing album carries the
                // daily-listen id, so closing leaves other content playing.
                stopMusicByCar();
            } else {
                L.e(TAG, " audioAlbum = null");
            }
        }
    }

    private void openXmlyNewLayer(boolean needPlay) {
        // When offline, the network-exception prompt is spoken and nothing is fetched, stopped or
        // shown.
        if(!NetUtils.isOpenNetWork(TxzNewsPlayer.this.context)){
            TTSPresenter.getPresenter(context).naviSpeak(context.getResources().getString(R.string.mirror_net_exception));
            return;
        }
        if (needPlay) {
            stopMusicByCar();
        }
        (MusicSource.get().getDailyListen()).subscribe(new OpenNewsSingleSubscriber(needPlay, this));
    }

    /**
     * Static nested observer that holds the player explicitly, so it can call back into
     * runOnVoiceDestroy and toXmlyNewsLayer once the list arrives.
     */
    private static class OpenNewsSingleSubscriber implements SingleObserver<List<AudioInfo>> {
        private final boolean needPlay;
        private final TxzNewsPlayer player;

        public OpenNewsSingleSubscriber(boolean needPlay, TxzNewsPlayer player) {
            this.needPlay = needPlay;
            this.player = player;
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onError(Throwable e) {
            // A failed fetch is only logged: nothing is spoken, nothing plays and the page is not
            // changed.
            L.e(TAG, "OpenNewsSingleSubscriber error = " + e);
        }

        @Override
        public void onSuccess(List<AudioInfo> audioInfos) {
            // With needPlay false the list is discarded and only the page navigation below runs.
            if (needPlay) {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    musicPlaying.checkAndSetMusicType("xmly");
                    // The album id set here is the one closeXmlyNewsLayer compares against, so a
                    // later close request recognises this playlist as daily listen.
                    AudioAlbum audioAlbum = new AudioAlbum();
                    audioAlbum.setId("1000000002");
                    audioAlbum.setName("dailyListen");
                    audioAlbum.setSource("xmly");
                    musicPlaying.setAudioAlbum(audioAlbum);
                    musicPlaying.setAudioInfoList(audioInfos, 0);
                    // Playback waits until the voice UI is destroyed and then a further 400 ms on
                    // the pool. It then starts at index 0 with the "ASR" tag and posts the
                    // audio-list change event.
                    player.runOnVoiceDestroy(() -> CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
                        musicPlaying.play(0, "ASR");
                        EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                    }, 400));
                }
            }
            // Navigation runs even when needPlay is true but musicPlaying was null.
            player.toXmlyNewsLayer();
        }

    }

    /**
     * The daily-listen page is added only when the top non-speech layer is the xmly music layer
     * and its inner top is not already that page, so repeated commands do not stack duplicates.
     * Otherwise nothing changes.
     */
    private void toXmlyNewsLayer() {
        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
        if (topLayer instanceof XmlyMusicFragmentLayer && !(topLayer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlyDailyListenLayer)) {
            LayerManager.get().getTopExcludeSpeech().getFragmentLayerManager().add(new XmlyDailyListenLayer());
        }
    }

    @Override
    protected boolean close(SRData data, SlaverNewMusic.SlaverMusicResult result) {
        L.e(TAG, "close()");
        closeXmlyNewsLayer(data, result);
        return false;
    }

    @Override
    public String getDisableReasonForBiz(int musicAction, boolean checkResult) {
        if (musicAction == 10014) {
            return null;
        }
        return super.getDisableReasonForBiz(musicAction, checkResult);
    }

    @Override
    protected boolean open(SRData data, SlaverNewMusic.SlaverMusicResult result) {
        L.e(TAG, "open()");
        TxzBizDefault.getInstance().asrPage(117);
        return false;
    }

    @Override
    protected boolean play(SRData data, SlaverNewMusic.SlaverMusicResult result) {
        L.e(TAG, "play()");
        openXmlyNewLayer(true);
        return false;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public int[] getPlayerType() {
        return new int[]{10014};
    }
}
