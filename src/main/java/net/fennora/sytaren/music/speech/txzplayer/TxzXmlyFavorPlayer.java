/*
 * Handles the voice actions 10010, 31 and 32 for "xmly" favourites. A play request stops playback,
 * records whether the xmly music layer is in front, and fetches favourites. An empty result speaks
 * an apology and shows the collection page. Otherwise it reconfigures the shared model as a PLAY
 * from position 0, dispatches through XmlyMusicDispatcher, and pushes the player page if the layer
 * was in front. Actions 31 and 32 favour or unfavour the current item via the dispatcher after
 * checkCanFavor passes, and getPriority bids 100 for them while the original player is playing
 * "xmly" content.
 */
package net.fennora.sytaren.music.speech.txzplayer;

import android.os.Bundle;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Objects;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.data.source.http.HttpSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.speech.dispatcher.XmlyMusicDispatcher;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.collection.XmlyCollectionLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMainLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.music.utils.KeywordTrack;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.speech.txz.tmp.ITmpAudioPlayer;
import net.fennora.sytaren.speech.txz.tmp.ITmpMusicPlayer;
import net.fennora.sytaren.utils.L;

public class TxzXmlyFavorPlayer extends TxzBasePlayer implements ITmpAudioPlayer, ITmpMusicPlayer {
    private final String TAG = "TxzXmlyFavorPlayer";
    private final XmlyMusicDispatcher xmlyMusicDispatcher;

    public TxzXmlyFavorPlayer(TxzMusicTools.TxzMusicSlaverActionListener callback, XmlyMusicDispatcher xmlyMusicDispatcher) {
        super(callback);
        this.xmlyMusicDispatcher = xmlyMusicDispatcher;
    }

    /**
     * Only actions 31 and 32 are restricted. They are refused, with the same text shown as a toast
     * and spoken, unless the original player is playing and the current type is "xmly". With no
     * MusicPlaying the check only logs and still returns true.
     */
    private boolean checkCanFavor(SlaverNewMusic.SlaverMusicResult result, int musicAction) {
        if ((musicAction == 31 || musicAction == 32)) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                L.d(TAG, "checkCanFavor()   currentType = " + musicPlaying.getCurrentMusicType());
                if (!MusicPlayerStatusManager.isOriginalPlaying() || !"xmly".equalsIgnoreCase(musicPlaying.getCurrentMusicType())) {
                    MToast.show(context.getString(R.string.favor_not_support_by_txz));
                    playTTS(result, context.getString(R.string.favor_not_support_by_txz));
                    return false;
                }
            } else {
                L.e(TAG, "musicPlaying == null");
            }
        }
        return true;
    }

    /**
     * Playback stops only when the current item is flagged favourite and the type is "xmly".
     */
    private void closePlayXmlyFavor() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
            if (audioInfo != null && audioInfo.is_favourite() && TextUtils.equals(musicPlaying.getCurrentMusicType(), "xmly")) {
                L.d(TAG, "audioInfo.is_favourite()");
                stopMusicByCar();
            }
        }

        // Page changes happen only while the car connection is active. A MusicPlayingLayer on top
        // is replaced by the xmly music layer, and a collection page on top of the fragment stack
        // is replaced by the xmly main page.
        if (PXCService.getInstance(context).getPXCForCar().isConnecting()) {
            Layer layer = LayerManager.get().getTop();
            if (layer != null) {
                if (layer instanceof MusicPlayingLayer) {
                    layer.getLayerManager().replaceAll(new XmlyMusicFragmentLayer());
                } else {
                    if (Objects.requireNonNull(layer.getFragmentLayerManager()).getTop() instanceof XmlyCollectionLayer) {
                        LayerManager.get().getTop().getFragmentLayerManager().replaceAll(new XmlyMainLayer());
                    }
                }
            }
        }
    }

    private void getSubscribeAlbumList(SlaverNewMusic.SlaverMusicResult result, SRData data, boolean isFront) {
        (MusicSource.get().getFavourite(0)).subscribe(new SingleObserver<Bundle>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "getSubscribeAlbumList  onError");
                // On failure a fetch-failed prompt is spoken after the voice UI closes, and the
                // page is left unchanged.
                runOnVoiceDestroy(() -> TTSPresenter.getPresenter(MainApplication.getInstance()).directionSpeak("获取节目失败"));
            }

            @Override
            public void onSuccess(Bundle bundle) {
                List<AudioInfo> audioInfoList = bundle.getParcelableArrayList("list");
                // An empty favourites list speaks an apology after the voice UI closes and opens
                // the collection page so the empty list is visible. Anything else goes on to
                // playback.
                if (audioInfoList.size() <= 0) {
                    runOnVoiceDestroy(() -> TTSPresenter.getPresenter(MainApplication.getInstance()).directionSpeak("抱歉，收藏节目没有可播放的内容"));
                    toListPage(isFront);
                } else {
                    playFavorProgram(result, data, isFront, audioInfoList);
                }
            }
        });
    }

    private void playFavorProgram(SlaverNewMusic.SlaverMusicResult result, SRData data, boolean isFront, List<AudioInfo> audioInfoList) {
        data.setRawText("我的收藏");

        // The shared model from the base player is overwritten: action PLAY, source action 32,
        // position 0, so the dispatcher starts from the first favourite.
        model.setMusicaction(MusicSpeechModel.MUSICACTION.PLAY);
        model.setSourceAction(32);
        model.setPlayingPosition(0);

        KeywordTrack.isRandom = false;
        xmlyMusicDispatcher.dispatchPlay(result, data, model);
        // The prompt is cleared after dispatch and before asrTools, so any text the dispatch left
        // in result is not passed on.
        result.ttsString = "";

        VoicePresenter.getPresenter().asrTools(data, result);

        toPlayerPage(isFront);
    }

    private void playXmlyFavor(SlaverNewMusic.SlaverMusicResult result, SRData srData) {
        L.e(TAG, "playXmlySubscribe ");
        L.e(TAG, "playXmlySubscribe   是否在XmlyMusicFragmentLayer === " + (LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer));
        stopMusicByCarWithScene();
        // isFront is taken after stopping playback and before the async fetch; the page logic
        // later uses this value, and the list page also checks the layer at callback time.
        boolean isFront = LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer;
        getSubscribeAlbumList(result, srData, isFront);
    }

    /**
     * Acts only while the car connection is active. Without incoming projection data it falls back
     * to the same page request as open.
     */
    private void toListPage(boolean isFront) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", 0);
        bundle.putBoolean("need_refresh", true);
        if (PXCService.getInstance(context).getPXCForCar().isConnecting()) {
            if (MediaProjectService.isDataReceiving()) {
                // The top layer is checked again here because it may have changed during the
                // fetch. An existing collection page is refreshed in place rather than pushed a
                // second time.
                if (isFront && LayerManager.get().getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer) {
                    // The cast is made only when the top layer is still the xmly layer at
                    // callback time.
                    XmlyMusicFragmentLayer xmlyMusicFragmentLayer = (XmlyMusicFragmentLayer) LayerManager.get().getTopExcludeSpeech();
                    if (xmlyMusicFragmentLayer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlyCollectionLayer) {
                        ((XmlyCollectionLayer) xmlyMusicFragmentLayer.getFragmentLayerManager().getTopExcludeSpeech()).initData();
                    } else {
                        xmlyMusicFragmentLayer.getFragmentLayerManager().add(new XmlyCollectionLayer(), bundle);
                    }
                } else {
                    // When the xmly layer is not in front, the stack is replaced only if one of
                    // these four music layers is on top, and the xmly layer is told to open on its
                    // favourites page. Any other top layer is left alone.
                    if (LayerManager.get().getTop() instanceof QQMusicFragmentLayer
                            || LayerManager.get().getTop() instanceof MusicPlayingLayer
                            || LayerManager.get().getTop() instanceof LocalMusicFragmentLayer
                            || LayerManager.get().getTop() instanceof RadioMusicFragmentLayer) {
                        L.e(TAG, "isFront== " + isFront);
                        bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_FAVOR);
                        LayerManager.get().replaceAll(new XmlyMusicFragmentLayer(), bundle);
                    }
                }
            } else {
                TxzBizDefault.getInstance().asrPage(114);
            }
        }
    }

    /**
     * The player page is pushed with position 0 and need_refresh only when the xmly layer was in
     * front at command time. Otherwise navigation is unchanged.
     */
    private void toPlayerPage(boolean isFront) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", 0);
        bundle.putBoolean("need_refresh", true);
        if (isFront) {
            LayerManager.get().add(new MusicPlayingLayer(), bundle);
        }
    }

    @Override
    protected boolean close(SRData data, SlaverNewMusic.SlaverMusicResult result) {
        closePlayXmlyFavor();
        return false;
    }

    @Override
    protected boolean doActionForBiz(SRData data, SlaverNewMusic.SlaverMusicResult result, int musicaction) {
        L.e(TAG, "doActionForBiz -> action:" + musicaction);
        if (musicaction == 31) {
            if (checkCanFavor(result, musicaction)) {
                xmlyMusicDispatcher.favorOrUnFavor(true, result);
            }
        } else if (musicaction == 32) {
            if (checkCanFavor(result, musicaction)) {
                xmlyMusicDispatcher.favorOrUnFavor(false, result);
            }
        }
        return true;
    }

    @Override
    public String getDisableReasonForBiz(int musicAction, boolean checkResult) {
        if (musicAction == 10010 ||
                musicAction == 31 ||
                musicAction == 32) {
            if (HttpSource.needLogin(MainApplication.getInstance())) {
                return context.getString(R.string.xmly_login_error);
            }
            return null;
        }
        return super.getDisableReasonForBiz(musicAction, checkResult);
    }

    @Override
    public long getPriority(int musicAction) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        boolean isMyPlay = MusicPlayerStatusManager.isOriginalPlaying() && musicPlaying != null
                && musicPlaying.getCurrentMusicType().equalsIgnoreCase("xmly")
                && (musicAction == 31 || musicAction == 32);
        if (isMyPlay) {
            helper.setGoalPlayer(this);
            L.d(TAG, "getPriority()  (playing：XMLY)   Priority  ===  100");
            return 100L;
        }
        return 90L;
    }

    @Override
    public int[] getPlayerType() {
        return new int[]{10010, 31, 32};
    }

    @Override
    protected boolean open(SRData data, SlaverNewMusic.SlaverMusicResult result) {
        // Requests page 114, the same page toListPage falls back to when no projection data is
        // arriving.
        TxzBizDefault.getInstance().asrPage(114);
        return false;
    }

    @Override
    protected boolean play(SRData data, SlaverNewMusic.SlaverMusicResult result) {
        L.e(TAG, "play");
        playXmlyFavor(result, data);
        return false;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
