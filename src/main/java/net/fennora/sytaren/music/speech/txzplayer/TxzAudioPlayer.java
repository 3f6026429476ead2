/*
 * Handles voice commands for the online radio source: it searches, plays, stops and closes radio,
 * and reports when radio actions are unavailable. Both doSearch and the play path fill the shared
 * model inherited from TxzBasePlayer, which is then handed to XmlyMusicDispatcher or
 * RadioMusicDispatcher. Playback waits 300 ms and, while the voice presenter is alive, also waits
 * through runOnVoiceDestroy. A separate 2500 ms task opens the playing screen if the radio list
 * layer is on top. HttpSource.needLogin gates both search and action 101.
 */
package net.fennora.sytaren.music.speech.txzplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.http.HttpSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.speech.dispatcher.RadioMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.XmlyMusicDispatcher;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.speech.txz.tmp.ITmpAudioPlayer;
import net.fennora.sytaren.speech.txz.tmp.ITmpCancelableTask;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataMediaItem;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataMediaItemInfo;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataMediaSearchRequest;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataMediaSearchResult;
import net.fennora.sytaren.speech.txz.tmp.ITmpMediaSearchListener;
import net.fennora.sytaren.speech.txz.tools.TxzACMTools;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 仅指电台
 */
public class TxzAudioPlayer extends TxzBasePlayer implements ITmpAudioPlayer {

    private static final String TAG = "TxzAudioPlayer";

    /**
     * Used by playRadio to start radio playback with the prepared model.
     */
    private RadioMusicDispatcher radioMusicDispatcher;
    /**
     * Used only by doSearch.
     */
    private XmlyMusicDispatcher xmlyMusicDispatcher;

    public TxzAudioPlayer(RadioMusicDispatcher radioMusicDispatcher, XmlyMusicDispatcher xmlyMusicDispatcher, TxzMusicTools.TxzMusicSlaverActionListener txzMusicSlaverActionListener) {
        super(txzMusicSlaverActionListener);
        this.radioMusicDispatcher = radioMusicDispatcher;
        this.xmlyMusicDispatcher = xmlyMusicDispatcher;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void cancelSearch(ITmpCancelableTask task) {
        super.cancelSearch(task);
    }

    @Override
    protected boolean doActionForBiz(SRData srData, SlaverNewMusic.SlaverMusicResult result, int action) {
        L.d(TAG, "doActionForBiz, action = " + action);
        // Only action 3 is handled here. It stops playback and claims the action only when the
        // current source type is "radio"; otherwise every action, including 3, falls through to
        // the base class.
        switch (action) {
            case 3:
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null && TextUtils.equals(musicPlaying.getCurrentMusicType(), "radio")) {
                    stopMusicByCar();
                    return true;
                } else {
                    L.d(TAG, "music source is not radio");
                }
                break;
        }
        return super.doActionForBiz(srData, result, action);
    }

    @Override
    public ITmpCancelableTask doSearch(ITmpDataMediaSearchRequest metaData, ITmpMediaSearchListener listener) {
        L.e(TAG, "doSearch()");
        // The same task is returned on every path, including the not-logged-in branch, so the
        // caller always has something to cancel; results arrive only through the listener.
        final ITmpCancelableTask task = new ITmpCancelableTask();

        // 未登录屏蔽所有动作
        if (HttpSource.needLogin(MainApplication.getInstance())) {
            listener.onError(MainApplication.getInstance().getString(R.string.speech_xmly_notinstalled));
            EventCenter<String> eventCenter = new EventCenter<>(1400, "xmly_login_none");
            EventBus.getDefault().post(eventCenter);
            return task;
        }

        String name = metaData.getTitle();
        String[] keywords = metaData.getKeywrods();
        String[] artist = metaData.getArtist();
        String album = metaData.getAlbum();
        // Takes the first artist, falling back to the album and then to an empty string: artist
        // ["A"] with album "B" gives "A", artist [""] with album "B" gives "B", and a null artist
        // with a null album gives "".
        String singer = ((artist == null || artist.length == 0) ? (TextUtils.isEmpty(album) ? "" : album) : (TextUtils.isEmpty(artist[0]) ? (TextUtils.isEmpty(album) ? "" : album) : artist[0]));
        L.d(TAG, "name = " + name + "\n"
                + "keywords = " + (keywords == null ? "null" : Arrays.asList(keywords)) + "\n"
                + "artist = " + (artist == null ? "null" : Arrays.asList(artist)) + "\n"
                + "album = " + album + "\n"
                + "singer = " + singer
        );
        // With a null dispatcher or a null listener nothing is searched and the empty task is
        // returned.
        if (xmlyMusicDispatcher != null && listener != null) {
            ITmpDataMediaSearchResult searchResult = new ITmpDataMediaSearchResult();
            // The inherited result is refreshed from the action listener before searching, so both
            // callbacks write their code and TTS text into the current one.
            result = actionListener.getResult();
            // Only keywords[0] is used; a null or empty keywords array searches with an empty
            // keyword by title and singer.
            xmlyMusicDispatcher.search((keywords == null || keywords.length == 0) ? "" : keywords[0], name, singer, model, result, new XmlyMusicDispatcher.SearchListener() {
                @Override
                public void success(MusicSpeechModel model) {
                    // Current playback is stopped before the search result is applied.
                    stopMusicByCar();
                    // The copy runs 300 ms later on the pool thread, and it goes field by field
                    // into the shared model, so the same model object is kept.
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
                        // A task found in taskList skips the copy and the listener callback, but
                        // the result still becomes Succeed and the list is cleared either way.
                        if (!taskList.contains(task)) {
                            TxzAudioPlayer.this.model.setAudioAlbum(model.getAudioAlbum());
                            TxzAudioPlayer.this.model.setAudioInfoList(model.getAudioInfoList());
                            TxzAudioPlayer.this.model.setPlayingPosition(model.getPlayingPosition());
                            TxzAudioPlayer.this.model.setMusicaction(model.getMusicaction());
                            TxzAudioPlayer.this.model.setSourceAction(model.getSourceAction());
                            TxzAudioPlayer.this.model.setType(model.getType());
                            TxzAudioPlayer.this.model.setSongList(model.getSongList());
                            helper.parseResult(searchResult, TxzAudioPlayer.this.model);
                            listener.onResult(searchResult);
                            result.ttsString = "";
                        }
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        taskList.clear();
                    }, 300);
                }

                @Override
                public void faild() {
                    // On failure the listener receives the still-empty result object, and the
                    // result carries Fail with spoken error text.
                    listener.onResult(searchResult);
                    result.resultCode = VoiceSlaver.ProcessResultCode.Fail;
                    result.ttsString = "搜索出现错误";
                }
            });

        }
        return task;
    }

    @Override
    public ITmpDataMediaItemInfo getPlayingMediaInfo() {
        return null;
    }

    @Override
    public String getDisableReasonForBiz(int action, boolean checkResult) {
        L.e(TAG, "getDisableReasonForBiz()  action ==" + action);
        // Action 10013 never gets a disable reason, action 101 depends on login, and other actions
        // go to the base class.
        if (action == 10013) {
            return null;
        } else if (action == 101) {
            if (HttpSource.needLogin(MainApplication.getInstance())) {
                // Checks run in order: a screen that is off or locked gives one message; a true
                // mirror with the home activity hidden gives another; otherwise the login event is
                // posted and the not-installed text is returned.
                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                    return MainApplication.getInstance().getString(R.string.open_app_no_operation);
                }
                if (MediaProjectService.getInstance().isTrueMirror() && !isHomeShowing()) {
                    return MainApplication.getInstance().getString(R.string.please_open_app);
                } else {
                    EventCenter<String> eventCenter = new EventCenter<>(1400, "xmly_login_none");
                    EventBus.getDefault().post(eventCenter);
                    return MainApplication.getInstance().getString(R.string.speech_xmly_notinstalled);
                }
            } else {
                return null;
            }
        } else {
            return super.getDisableReasonForBiz(action, checkResult);
        }
    }

    @Override
    public int[] getPlayerType() {
        // These are the two action codes this player claims, and getDisableReasonForBiz answers
        // both of them itself.
        return new int[]{10013, 101};
    }

    @Override
    public void play(ITmpDataMediaItem mediaItem) {
        super.play(mediaItem);
    }

    @Override
    protected boolean close(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        // Returns true, while open and play return false.
        closeRadio();
        return true;
    }

    private void closeRadio() {
        L.e(TAG, "closeRadio");
        // Stopping and closing the page are separate checks. Playback stops only when radio is the
        // current type. Layers are popped when the radio list is on top, or when the playing layer
        // is on top while radio is the current type.
        Layer top = LayerManager.get().getTopExcludeSpeech();
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null && "radio".equals(musicPlaying.getCurrentMusicType())) {//关闭正在播放的音乐
            stopMusicByCar();
        }
        if (top instanceof RadioMusicFragmentLayer || (top instanceof MusicPlayingLayer && musicPlaying != null && TextUtils.equals(musicPlaying.getCurrentMusicType(), "radio"))) { //如果电台界面已打开，则直接退出
            LayerManager.get().popAll();
        }
    }

    @Override
    protected boolean open(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        // Only forwards the page request; no playback starts here.
        TxzBizDefault.getInstance().asrPage(13);
        return false;
    }

    @Override
    protected boolean play(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        Context context = MainApplication.getInstance();
        // With no network, the car radio text command goes through TxzACMTools instead of the
        // online radio path.
        boolean isOpenNet = NetUtils.isOpenNetWork(context);
        L.d(TAG, "is net open = " + isOpenNet);
        if (isOpenNet) {
            openRadio(result, srData, true);
        } else {
            TxzACMTools.getInstance(context).doAction(context.getString(R.string.play_car_radio));
        }
        return false;
    }

    private void openRadio(SlaverNewMusic.SlaverMusicResult result, SRData srData, boolean openPage) {
        L.e(TAG, "openRadio");
        // play always passes true.
        if (openPage) {
            stopMusicByCarWithScene();
            // playRadio is wrapped so it can run now or be deferred. 300 ms after stopping, it
            // waits in runOnVoiceDestroy if the voice presenter is still alive; otherwise it runs
            // at once on the pool thread.
            final Runnable run = () -> {
                playRadio(result, srData);
            };
            final Runnable start = () -> {
                if (VoicePresenter.getPresenter().isAlive()) {
                    runOnVoiceDestroy(run);
                } else {
                    run.run();
                }
            };
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(start, 300);
        }
        // Runs whether or not openPage is set. After 2500 ms, if the radio list is the top
        // non-speech layer, a MusicPlayingLayer with position -1 is added; any other top layer is
        // left as is.
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
            Layer top = LayerManager.get().getTopExcludeSpeech();
            if (top instanceof RadioMusicFragmentLayer) {
                Bundle bundle = new Bundle();
                bundle.putInt("position", -1);
                LayerManager.get().add(new MusicPlayingLayer(), bundle);

            }
        }, 2500);
    }


    private void playRadio(SlaverNewMusic.SlaverMusicResult result, SRData srData) {
        L.e(TAG, "playRadio() model: " + model);
        MusicPlaying m = MusicPlayingManager.get().getMusicPlaying();
        // With no MusicPlaying, the model keeps its earlier source action and playing position.
        if (m != null) {
            // When another source type is current, the source action is set to 16 before dispatch.
            if (!TextUtils.equals("radio", m.getCurrentMusicType())) {
                //如果不是当前电台的情况
                model.setSourceAction(16);
            }
            AudioInfo audio = m.getPlayingAudioInfo();
            // Playback resumes from the current audio item's order position when one exists.
            if (audio != null) {
                model.setPlayingPosition(audio.getOrder_position());
            } else {
                L.e(TAG, "audio == null");
            }
        }
        model.setMusicaction(MusicSpeechModel.MUSICACTION.PLAY);
        radioMusicDispatcher.dispatchPlay(result, srData, model);
        // The TTS text is cleared and the presenter is told to skip TTS, so the result is
        // dispatched without spoken text.
        result.ttsString = "";
        VoicePresenter.getPresenter().asrActionSkipTTs(result);
    }

    private boolean isHomeShowing() {
        boolean isShowing = false;
        // Any top activity that is not a BaseActivity, including none at all, counts as showing.
        // So the "please open app" message appears only when a BaseActivity reports it is hidden.
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if (topActivity instanceof BaseActivity) {
            isShowing = ((BaseActivity) topActivity).isShowing();
        } else {
            isShowing = true;
        }
        return isShowing;
    }

    private boolean isRadioPage() {
        // Unlike the other layer checks, this uses getTop, which may return a speech layer.
        Layer top = LayerManager.get().getTop();
        return top instanceof RadioMusicFragmentLayer || top instanceof MusicPlayingLayer;
    }


}
