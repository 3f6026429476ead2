/*
 * Routes parsed voice music commands for the "xmly" source. The dispatchPlay and wake-word
 * handlers inspect the recognised text and the action flags on a MusicSpeechModel, then fill a
 * SlaverMusicResult with a TTS string and result code; when HttpSource.needLogin is true they may
 * divert to an open-app prompt instead. dispatchAction later carries out the prepared model:
 * action 2 posts event 1400 and waits on EventBus for event 1401, action 128 with QUERY plays a
 * ready list, and anything else goes through play(). Keyword searches run through KeywordTrack and
 * report to SpeechSearchResult, which either hands a QUERY model to a SearchListener or starts
 * playback. Favour changes call MusicSource and, on success, store the playing AudioInfo under
 * SP_XMLY_PLAYING_INFO, the same key isPlayedXmly reads.
 */
package net.fennora.sytaren.music.speech.dispatcher;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.data.source.http.HttpSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.speech.SlaverNewMusic.SlaverMusicResult;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.collection.XmlyCollectionLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.music.utils.KeywordTrack;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 喜马拉雅MusicSpeechDispatcher
 */
public class XmlyMusicDispatcher extends BaseMusicDispatcher {

    private static final String TAG = "XmlyMusicDispatcher";
    /**
     * Model saved by dispatchAction for the action-2 path; onEventMainThread reads it when event
     * 1401 arrives and clears it after replaying an action-128 model. It is null when nothing is
     * pending.
     */
    private MusicSpeechModel speechModel;

    /**
     * Receives search outcomes. success gets a new model with action 128, QUERY and the found
     * list, which dispatchAction can play directly; faild is called on error or on an empty or
     * null result.
     */
    public interface SearchListener {
        void success(MusicSpeechModel speechModel);
        void faild();
    }

    /**
     * Set only by the six-argument search overload and never cleared, so later five-argument
     * searches also report to it.
     */
    private SearchListener searchListener;

    public XmlyMusicDispatcher(Context mContext) {
        super(mContext);
    }

    /**
     * Counts as showing unless the current activity is a BaseActivity that reports it is not; a
     * null or non-BaseActivity activity fails the instanceof test and leaves the default true.
     */
    private boolean isHomeShowing() {
        Activity currentActivity = getActivity();
        boolean show = true;
        if (currentActivity instanceof BaseActivity) {
            show = ((BaseActivity) currentActivity).isShowing();
        }
        return show;
    }

    /**
     * 判断当前是否播放过喜马拉雅电台，未播放过返回False,播放过返回true
     */
    private boolean isPlayedXmly() {
        // The null default makes a missing entry read as empty, so this returns false until
        // setFavorState has written the key.
        String jsonString = SpMusicUtil.getString(mContext, "SP_XMLY_PLAYING_INFO", null);
        return !TextUtils.isEmpty(jsonString);
    }

    /**
     * Three paths are checked in order and only one runs: action 2 defers until event 1401, action
     * 128 with QUERY plays the list already on the model, and everything else goes to play().
     */
    @Override
    public void dispatchAction(MusicSpeechModel speechModel, OnMusicConditionReadyListener listener) {
        if(speechModel.containAction(2)){
            super.dispatchAction(speechModel, listener);
            // Subscribes before posting event 1400 so that a 1401 posted in reply reaches
            // onEventMainThread, and stores the model there so it can be resumed.
            registXmlyLogin();
            this.speechModel = speechModel;
            EventCenter<String> eventCenter = new EventCenter<>(1400, speechModel.getKeyWord());
            EventBus.getDefault().post(eventCenter);
            return ;
        }
        if(speechModel.containAction(128) && speechModel.getMusicaction() == MusicSpeechModel.MUSICACTION.QUERY){
            // Nothing plays when there is no player or the list is null or empty. The album comes
            // from the first item; when that item has none, a new album carrying only the first
            // item's id is used.
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                List<AudioInfo> list = speechModel.getAudioInfoList();
                if(list == null || list.size() <= 0){
                    L.e(TAG, "play list = null or empty");
                    return;
                }
                AudioInfo audioInfo = list.get(0);
                AudioAlbum audioAlbum = null;
                if(audioInfo != null){
                    audioAlbum = audioInfo.getAlbum();
                }
                if(audioAlbum == null){
                    audioAlbum = new AudioAlbum();
                    if (audioInfo != null) {
                        audioAlbum.setId(audioInfo.getId());
                    }else {
                        L.e(TAG, "SEARCH_XMLY_ITEM audioInfo == null");
                    }

                }
                // Every album used here is renamed "search", so later exception checks see a name
                // other than "dailyListen" and treat it as a local list.
                audioAlbum.setName("search");
                audioAlbum.setSource("xmly");
                musicPlaying.checkAndSetMusicType("xmly");
                musicPlaying.setAudioAlbum(audioAlbum);
                musicPlaying.setAudioInfoList(speechModel.getAudioInfoList(), 0);
                musicPlaying.play(0, "ASR");
            }
            return;
        }
        play(speechModel);
    }

    @Override
    public String getMusicType() {
        return "xmly";
    }

    /**
     * Does nothing when there is no player. Otherwise it replaces the flags with 32 alone. The Mvw
     * play words are set only when dispatchMvwPlayMusicException leaves the command unclaimed.
     */
    @Override
    public void dispatchPlayByMvW(SlaverMusicResult result, String command, MusicSpeechModel musicSpeechModel) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if(musicPlaying != null){
            musicSpeechModel.setSourceAction(32);
            if(!dispatchMvwPlayMusicException(result, command, musicSpeechModel)){
                result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                result.ttsString = getMvwPlayWords();
                remindIfPhone(result);
            }
        }
    }

    /**
     * Claims the command only when needLogin is true and a playing album exists whose name is not
     * "dailyListen" in any case, and the model lacks action 64. For example, an album named
     * "search" is claimed, while "DailyListen" is not. When claimed there are three outcomes: a
     * locked or dark screen gives TTS, a mirror with the home screen hidden gives Exit with flags
     * cleared, and otherwise action 2 is added with Succeed. In each of these it returns true.
     */
    @Override
    public boolean dispatchMvwPlayMusicException(SlaverMusicResult result, String command, MusicSpeechModel musicSpeechModel) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
            boolean isFromDailyListenOrHistroy = !musicSpeechModel.containAction(64) && audioAlbum != null && !"dailyListen".equalsIgnoreCase(audioAlbum.getName());
            if (HttpSource.needLogin(MainApplication.getInstance())){
                if(isFromDailyListenOrHistroy){
                    if(ScreenBrightnessUtils.isScreenOffOrLocked()){
                        musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
                        result.ttsString = MainApplication.getInstance().getString(R.string.open_app_no_operation);
                        result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
                    } else if(MediaProjectService.getInstance().isTrueMirror() && !isHomeShowing()){
                        musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
                        musicSpeechModel.setSourceAction(0);
                        result.ttsString = MainApplication.getInstance().getString(R.string.please_open_app);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                    } else{
                        // Adding action 2 routes the model through dispatchAction's deferred path,
                        // which posts event 1400 and waits for 1401 before playing.
                        musicSpeechModel.addSourceAction(2);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        result.ttsString = MainApplication.getInstance().getString(R.string.speech_xmly_notinstalled);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same test as dispatchMvwPlayMusicException but has a single outcome: it resets the
     * action to DEFAULT and returns TTS with an empty string. The originResult argument is not
     * read.
     */
    @Override
    public boolean dispatchMvwException(SlaverMusicResult result, String originResult, MusicSpeechModel musicSpeechModel) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
            boolean isFromDailyListenOrHistroy = !musicSpeechModel.containAction(64) && audioAlbum != null && !"dailyListen".equalsIgnoreCase(audioAlbum.getName());
            if (HttpSource.needLogin(MainApplication.getInstance()) && isFromDailyListenOrHistroy){
                musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
                result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
                result.ttsString = "";
                return true;
            }
        }
        return false;
    }

    /**
     * 根据关键字检索内容
     */
    public void search(String rawText, String xmlyKey, String keyword, MusicSpeechModel musicSpeechModel, SlaverMusicResult result, SearchListener searchListener) {
        // Stores the listener before delegating so that the five-argument search attaches it to
        // its observer.
        this.searchListener = searchListener;
        search(rawText, xmlyKey, keyword, musicSpeechModel, result);
    }

    @Override
    public boolean search(String result, String xmlyKey, String keyword, MusicSpeechModel musicSpeechModel, SlaverMusicResult slaverMusicResult) {
        L.e(TAG, "search()");
        musicSpeechModel.addSourceAction(32);
        StringBuilder stringBuilder = new StringBuilder();
        if(!TextUtils.isEmpty(xmlyKey)){
            stringBuilder.append(xmlyKey);
        }
        if(!TextUtils.isEmpty(keyword)){
            stringBuilder.append(" ");
            stringBuilder.append(keyword);
        }
        String stringxmly = stringBuilder.toString().trim();
        if(!TextUtils.isEmpty(stringxmly)){
            result = stringxmly;
        }else if(TextUtils.isEmpty(result)){
            result = "";
        }
        musicSpeechModel.setKeyWord(result);
        SpeechSearchResult speechSearchResult = new SpeechSearchResult(result, false);
        speechSearchResult.setSearchListener(searchListener);
        KeywordTrack.asrSearchKeywordFromSpeech(result, 0)
                .subscribe(speechSearchResult);
        return false;
    }

    /**
     * Observer for KeywordTrack searches. onSubscribe keeps no Disposable, so the request cannot
     * be cancelled from here. A single onSuccess can both notify the listener and, when isAutoPlay
     * is set, start playback.
     */
    private static class SpeechSearchResult implements SingleObserver<List<AudioInfo>> {

        private boolean isAutoPlay;
        private String keyWord;
        private SearchListener searchListener;

        public SpeechSearchResult(String keyWord, boolean isAutoPlay) {
            this.isAutoPlay = isAutoPlay;
            this.keyWord = keyWord;
        }

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onError(Throwable e) {
            // Only the listener learns of the error; no playback or result change happens.
            if(searchListener != null){
                searchListener.faild();
            }
        }

        public void setSearchListener(SearchListener searchListener) {
            this.searchListener = searchListener;
        }

        @Override
        public void onSuccess(List<AudioInfo> audioInfos) {
            // The model sent to the listener has its flags set to exactly 128 and QUERY, which is
            // the combination dispatchAction plays immediately.
            if(searchListener != null){
                if(audioInfos == null || audioInfos.size() <= 0){
                    searchListener.faild();
                }else{
                    MusicSpeechModel musicSpeechModel = new MusicSpeechModel();
                    musicSpeechModel.setKeyWord(keyWord);
                    musicSpeechModel.setSourceAction(128);
                    musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.QUERY);
                    musicSpeechModel.setAudioInfoList(audioInfos);
                    searchListener.success(musicSpeechModel);
                }
            }
            // Only instances created by play() with isAutoPlay true reach this block. The album is
            // derived the same way as in dispatchAction.
            if (isAutoPlay && audioInfos != null && audioInfos.size() > 0) {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                AudioInfo audioInfo = audioInfos.get(0);
                if (musicPlaying != null) {
                    AudioAlbum audioAlbum = null;
                    if(audioInfo != null){
                        audioAlbum = audioInfo.getAlbum();
                    }
                    if(audioAlbum == null){
                        audioAlbum = new AudioAlbum();
                        if (audioInfo != null) {
                            audioAlbum.setId(audioInfo.getId());
                        }else{
                            L.e(TAG, "audioInfo == null");
                        }
                    }
                    audioAlbum.setName("search");
                    audioAlbum.setSource("xmly");
                    musicPlaying.checkAndSetMusicType("xmly");
                    musicPlaying.setAudioAlbum(audioAlbum);
                    musicPlaying.setAudioInfoList(audioInfos, 0);
                    // Starts at index 0 unless KeywordTrack.isRandom is set, in which case the
                    // index is uniform in [0, size); five results give 0 to 4. The size check
                    // above keeps nextInt from receiving 0.
                    int position = 0;
                    if (KeywordTrack.isRandom){
                        int random = new Random().nextInt(audioInfos.size());
                        position = random;
                    }
                    musicPlaying.play(position, "ASR");
                    // Tells subscribers of MUSIC_SPEECH_CHANGE_AUDIOLIST that the playing list was
                    // replaced.
                    EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                }
            }
        }
    }

    /**
     * Speaks the text through VoiceBridge; it is used only after a favour change succeeds while
     * EngineManager.isTxz() is true.
     */
    private void speakTTS(String est){
        VoiceBridge.getImpl().ttsDirection(est);
    }

    /**
     * Acts on the item from getMPlayingAudioInfo. If the item is already in the requested state it
     * shows a toast and sends no request. The network call is asynchronous, and result is written
     * only from onError, which runs when the request fails, possibly after this method has
     * returned.
     */
    @Override
    public void favorOrUnFavor(boolean isFavor, final SlaverMusicResult result) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if(musicPlaying != null){
            AudioInfo audioInfo = musicPlaying.getMPlayingAudioInfo();
            if(audioInfo != null){
                String id = audioInfo.getId();
                final Context context = MainApplication.getInstance();
                if(isFavor){
                    if (audioInfo.is_favourite()){
                        L.e(TAG, "current is favourite = " + audioInfo);
                        MToast.show(context.getString(R.string.favor_error));
                        return;
                    }
                    MusicSource.get().addFavourite(id)
                            .subscribe(new SingleObserver<String>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onSuccess(String s) {
                                    // The toast and speech appear only when EngineManager.isTxz()
                                    // is true; setFavorState runs on every success either way.
                                    if (EngineManager.isTxz()) {
                                        String favor = context.getString(R.string.has_favor);
                                        MToast.show(favor);
                                        speakTTS(favor);
                                    }
                                    setFavorState(true);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    MToast.show(context.getString(R.string.favor_error));
                                    result.ttsString = context.getString(R.string.favor_error);
                                }
                            });
                }else{
                    if (!audioInfo.is_favourite()){
                        L.e(TAG, "current is unFavourite = " + audioInfo);
                        MToast.show(context.getString(R.string.unfavor_error));
                        return;
                    }
                    MusicSource.get().cancelFavourite(id)
                            .subscribe(new SingleObserver<String>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onSuccess(String s) {
                                    if (EngineManager.isTxz()) {
                                        String unFavor = context.getString(R.string.has_unfavor);
                                        MToast.show(unFavor);
                                        speakTTS(unFavor);
                                    }
                                    setFavorState(false);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    MToast.show(context.getString(R.string.unfavor_error));
                                    result.ttsString = context.getString(R.string.unfavor_error);
                                }
                            });
                }
                // Returning after starting the request skips the base-class fallback below.
                return ;
            }
        }
        // Reached only when there is no player or no playing item; the base class then handles the
        // request.
        L.e(TAG, "musicPlaying == null or audio == null");
        super.favorOrUnFavor(isFavor, result);
    }

    /**
     * Reads the item through getPlayingAudioInfo; requireNonNull throws if the player or the item
     * is null. Saving the JSON under SP_XMLY_PLAYING_INFO also makes isPlayedXmly return true
     * afterwards. The top layer is refreshed too: a playing layer only when its source is "xmly",
     * and a collection layer on top of XmlyMusicFragmentLayer is reloaded.
     */
    private void setFavorState(boolean state) {
        AudioInfo audioInfo = Objects.requireNonNull(MusicPlayingManager.get().getMusicPlaying()).getPlayingAudioInfo();
        Layer layer = LayerManager.get().getTop();
        Objects.requireNonNull(audioInfo).setIs_favourite(state);
        String s = GsonUtils.toJson(audioInfo);
        SpMusicUtil.put(mContext, "SP_XMLY_PLAYING_INFO", s);
        if(layer instanceof MusicPlayingLayer){
            MusicPlayingLayer playingLayer = (MusicPlayingLayer) layer;
            if ("xmly".equals(playingLayer.getmPlaySource())) {
                playingLayer.updateIsFavi(state);
            } else{
                L.e(TAG, "setFavorState error play source");
            }
        }
        if(layer instanceof XmlyMusicFragmentLayer){
            L.d(TAG, "layer instanceof XmlyMusicFragmentLayer");
            if(layer.getFragmentLayerManager() != null){
                if(layer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlyCollectionLayer){
                    L.d(TAG, "layer.getFragmentLayerManager().getTopExcludeSpeech() instanceof XmlyCollectionLayer");
                    ((XmlyCollectionLayer)layer.getFragmentLayerManager().getTopExcludeSpeech()).initData();
                }
            }
        }
    }

    /**
     * When needLogin is true the result is Exit with the login-error string. Otherwise, while
     * MusicPlayerStatusManager.isOriginalPlaying() is false the base class handles the request;
     * when it is true the executable string is returned with Succeed.
     */
    @Override
    public void dispatchUnFavorMusic(MusicSpeechModel musicSpeechModel, SlaverMusicResult slaverMusicResult) {
        if (HttpSource.needLogin(MainApplication.getInstance())){
            slaverMusicResult.ttsString = MainApplication.getInstance().getString(R.string.xmly_login_error);
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Exit;
        } else {
            if (!MusicPlayerStatusManager.isOriginalPlaying()) {
                super.dispatchUnFavorMusic(musicSpeechModel, slaverMusicResult);
            } else {
                slaverMusicResult.ttsString = getExecutableString();
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            }
        }
    }

    /**
     * Follows the same needLogin and isOriginalPlaying rules as dispatchUnFavorMusic, with the
     * base favour handler instead.
     */
    @Override
    public void dispatchFavorMusic(MusicSpeechModel musicSpeechModel, SlaverMusicResult slaverMusicResult) {
        if (HttpSource.needLogin(MainApplication.getInstance())){
            slaverMusicResult.ttsString = MainApplication.getInstance().getString(R.string.xmly_login_error);
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Exit;
        } else {
            if (!MusicPlayerStatusManager.isOriginalPlaying()) {
                super.dispatchFavorMusic(musicSpeechModel, slaverMusicResult);
            } else {
                slaverMusicResult.ttsString = getExecutableString();
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            }
        }
    }

    /**
     * Action 32 is checked first, then 128, and then the base handler. Every branch, Exit
     * included, ends with pauseCarResumeIfNeed except on the JSBD28 and JSBD30 channels.
     */
    @Override
    public void dispatchPlay(SlaverNewMusic.SlaverMusicResult result, SRData srData, MusicSpeechModel musicSpeechModel) {
        L.d(TAG, "dispatchPlay");
        if (musicSpeechModel.containAction(32)) {
            // mItemXmly finds a channel name at the end of the raw text; for example, text ending
            // in "每日必听" yields "每日必听". That name and "新闻" add action 64, so play() opens the daily
            // item. Other names, such as "我的收藏", require HttpSource.loggedIn, and their matched
            // name becomes the keyword that play() passes to asrXmlyItem.
            Matcher matcher = mItemXmly.matcher(srData.getRawText());
            if (matcher.find()) {
                String tempName = matcher.group();
                L.d(TAG, "dispatchPlay tempName === " + tempName);
                if ("每日必听".equals(tempName) || "新闻".equalsIgnoreCase(tempName)) {
                    musicSpeechModel.addSourceAction(64);
                    result.ttsString = getExecutableString();
                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                } else {
                    if(HttpSource.loggedIn(mContext)){
                        result.ttsString = getExecutableString();
                        musicSpeechModel.setKeyWord(tempName);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        remindIfPhone(result);
                    }else{
                        if(ScreenBrightnessUtils.isScreenOffOrLocked()){
                            result.ttsString = MainApplication.getInstance().getString(R.string.open_app_no_operation);
                            result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                        } else if(MediaProjectService.getInstance().isTrueMirror() && !isHomeShowing()){
                            musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
                            musicSpeechModel.setSourceAction(0);
                            result.ttsString = MainApplication.getInstance().getString(R.string.please_open_app);
                            result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                        } else {
                            musicSpeechModel.addSourceAction(2);
                            musicSpeechModel.setKeyWord(tempName);
                            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                            result.ttsString = MainApplication.getInstance().getString(R.string.speech_xmly_notinstalled);
                        }
                    }
                }
            } else {
                // Text without a channel name resumes the player's list if an item was stored
                // before, giving Exit with the no-music string when the list is empty. If nothing
                // was ever stored, action 64 is added so play() opens the daily item.
                if(isPlayedXmly()){
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if(musicPlaying != null){
                        musicPlaying.checkAndSetMusicType("xmly");
                        musicPlaying.getAudioInfoList();
                        if(musicPlaying.getAudioInfoList().size() == 0){
                            musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
                            result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                            result.ttsString = MainApplication.getInstance().getString(R.string.speech_understand_music_no_music);
                        } else {
                            // Replaces any flags with 32 alone, so play() skips its 64, 2048 and
                            // 128 branches and reaches the action-32 branch.
                            musicSpeechModel.setSourceAction(32);
                            if(!dispatchPlayException(result, srData, musicSpeechModel)){
                                result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                                result.ttsString = getExecutableString();
                                remindIfPhone(result);
                            }
                        }
                    }
                }else{
                    musicSpeechModel.addSourceAction(64);
                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    result.ttsString = getExecutableString();
                    remindIfPhone(result);
                }
            }
        } else {
            // The keyword is taken from the first step that applies. First, a full match of
            // cmd_listen_xmly_item_2 takes group 1. Second, if mKeyWordPattern finds a genre or
            // channel word, a full match of mKeyWordPattern2 takes group 1; when that fails,
            // process stays false and the playback-source step is skipped. Third, the semantic
            // result's playback source is compared with the text of PLAY_BACK_SOURCE_XMLY.
            if (musicSpeechModel.containAction(128)) {
                String keyWord = null;
                L.d(TAG, "srData.getRawText() == " + srData.getRawText());
                Matcher matcher = mKeyWordPattern.matcher(srData.getRawText());
                Matcher matcher2 = cmd_listen_xmly_item_2.matcher(srData.getRawText());
                boolean process = false;
                if (matcher2.matches()) {
                    keyWord = matcher2.group(1);
                    process = true;
                }else if (matcher.find() && matcher.groupCount() > 0) {
                    Matcher matcher1 = mKeyWordPattern2.matcher(srData.getRawText());
                    if (matcher1.matches()) {
                        keyWord = matcher1.group(1);
                        process = true;
                    }
                } else if ("喜马拉雅".equalsIgnoreCase(srData.getResult().getResultObject().getPlaybackSource())) {
                    keyWord = srData.getResult().getResultObject().getSinger();
                    String song = srData.getResult().getResultObject().getSong();
                    // Singer "A" with song "B" gives "A的B". When either is empty, a null singer
                    // falls back to the song. process is then true, and if the keyword is still
                    // empty the raw text is used below.
                    if (TextUtils.isEmpty(keyWord) || TextUtils.isEmpty(song)) {
                        if (null == keyWord) {
                            keyWord = (null == song) ? "" : song;
                        }
                        process = true;
                    } else {
                        keyWord = keyWord + "的" + song;
                        process = true;
                    }
                }
                // With action 128 set, dispatchPlayException claims the command whenever needLogin
                // is true and a player exists, whatever the album. When the command is not claimed
                // and process is false, the result is left untouched.
                if (!dispatchPlayException(result, srData, musicSpeechModel)) {
                    L.d(TAG, "no exception tempName = " + keyWord);
                    if (process) {
                        result.ttsString = getExecutableString();
                        musicSpeechModel.setKeyWord(TextUtils.isEmpty(keyWord) ? srData.getRawText() : keyWord);
                        L.d(TAG, "model keyword = " + musicSpeechModel.getKeyWord());
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        remindIfPhone(result);
                    }
                } else if (musicSpeechModel.containAction(2)){
                    if(ScreenBrightnessUtils.isScreenOffOrLocked()){
                        result.ttsString = MainApplication.getInstance().getString(R.string.open_app_no_operation);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                    } else if(MediaProjectService.getInstance().isTrueMirror() && !isHomeShowing()){
                        musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
                        musicSpeechModel.setSourceAction(0);
                        result.ttsString = MainApplication.getInstance().getString(R.string.please_open_app);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                    } else {
                        L.d(TAG, "tempName = " + keyWord);
                        result.ttsString = MainApplication.getInstance().getString(R.string.speech_xmly_notinstalled);
                        musicSpeechModel.setKeyWord(TextUtils.isEmpty(keyWord) ? srData.getRawText() : keyWord);
                    }
                }
            } else {
                // For other actions the base dispatchPlay runs only when dispatchPlayException
                // does not claim the command.
                if(!dispatchPlayException(result, srData, musicSpeechModel)){
                    super.dispatchPlay(result, srData, musicSpeechModel);
                }
            }
        }
        if (!ChannelUtil.isJSBD28Channel() && !ChannelUtil.isJSBD30Channel()) {
            pauseCarResumeIfNeed(musicSpeechModel);
        }
    }

    /**
     * A claimed command ends with TTS and an empty string; otherwise the base continue handler
     * runs.
     */
    @Override
    public void dispatchPlayContinueByMvW(SlaverMusicResult result, String cmd, MusicSpeechModel musicSpeechModel) {
        if(!dispatchMvwException(result, cmd, musicSpeechModel)){
            super.dispatchPlayContinueByMvW(result, cmd, musicSpeechModel);
        }
    }

    @Override
    public void dispatchPlayNextOrPreByMvW(SlaverMusicResult result, int op, MusicSpeechModel musicSpeechModel) {
        // Passes "" as the command, since dispatchMvwException ignores that argument.
        if(!dispatchMvwException(result, "", musicSpeechModel)){
            super.dispatchPlayNextOrPreByMvW(result, op, musicSpeechModel);
        }
    }

    /**
     * Claims the command when needLogin is true and either the model has action 128, or the model
     * lacks action 64 and a playing album exists whose name is not "dailyListen". For example,
     * album "dailyListen" with action 128 is claimed, but the same album without 128 is not.
     * Unlike dispatchMvwPlayMusicException, the locked-screen case also clears the flags and ends
     * with Exit instead of TTS.
     */
    @Override
    public boolean dispatchPlayException(SlaverMusicResult result, SRData srData, MusicSpeechModel musicSpeechModel) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
            boolean isFromDailyListenOrHistroy = !musicSpeechModel.containAction(64) && audioAlbum != null && !"dailyListen".equalsIgnoreCase(audioAlbum.getName());
            boolean compareDailyListenOrHistory = musicSpeechModel.containAction(128);
            boolean isLocalList = isFromDailyListenOrHistroy || compareDailyListenOrHistory;
            if (HttpSource.needLogin(MainApplication.getInstance()) && isLocalList){
                if(ScreenBrightnessUtils.isScreenOffOrLocked()){
                    musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
                    musicSpeechModel.setSourceAction(0);
                    result.ttsString = MainApplication.getInstance().getString(R.string.open_app_no_operation);
                    result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                } else if(MediaProjectService.getInstance().isTrueMirror() && !isHomeShowing()){
                    musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
                    musicSpeechModel.setSourceAction(0);
                    result.ttsString = MainApplication.getInstance().getString(R.string.please_open_app);
                    result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                } else{
                    musicSpeechModel.addSourceAction(2);
                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    result.ttsString = MainApplication.getInstance().getString(R.string.speech_xmly_notinstalled);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks actions in priority order 64, 2048, 128, then 32. Action 64 only opens "每日必听". Action
     * 2048 installs the model's album and list, logging nulls but passing them on, and starts
     * playback. Action 128 runs an auto-play search and does nothing when the keyword is empty.
     * Action 32 opens the named item, or resumes the current list when there is no keyword.
     */
    @Override
    public void play(MusicSpeechModel musicSpeechModel) {
        if(musicSpeechModel.containAction(64)){
            KeywordTrack.asrXmlyItem("每日必听");
            return ;
        }
        if(musicSpeechModel.containAction(2048)){
            {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    if(musicSpeechModel.getAudioInfoList() == null){
                        L.e(TAG, "audiolist == null");
                    }
                    if(musicSpeechModel.getAudioAlbum() == null){
                        L.e(TAG, "audioAlbum == null");
                    }
                    musicPlaying.setAudioAlbum(musicSpeechModel.getAudioAlbum());
                    musicPlaying.setAudioInfoList(musicSpeechModel.getAudioInfoList(), 0);
                    musicPlaying.checkAndSetMusicType("xmly");
                    musicPlaying.startPlayAudioInfo("ASR");
                    EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                }
            }
        } else if(musicSpeechModel.containAction(128)){
            String keyWord = musicSpeechModel.getKeyWord();
            if(!TextUtils.isEmpty(keyWord)){
                KeywordTrack.asrSearchKeywordFromSpeech(keyWord, 0)
                        .subscribe(new SpeechSearchResult(keyWord, true));
            }
        } else if(musicSpeechModel.containAction(32)){
            if(!TextUtils.isEmpty(musicSpeechModel.getKeyWord())){
                KeywordTrack.asrXmlyItem(musicSpeechModel.getKeyWord());
            }else {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if(musicPlaying != null){
                    musicPlaying.checkAndSetMusicType("xmly");
                    musicPlaying.startPlayAudioInfo("ASR");
                    EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                }
            }
        }
    }

    /**
     * The check matters because EventBus register throws for an instance that is already
     * registered, and dispatchAction can run several times before event 1401 arrives.
     */
    private void registXmlyLogin() {
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    private void unRegistXmlyLogin() {
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * This instance also receives its own event 1400, which is ignored because only code 1401 is
     * handled. Unregistering first makes the handler fire once per registration. An action-32
     * model with a keyword returns without clearing speechModel or calling the listener; all other
     * cases, including a null model, end with the inherited listener's onReady when it is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter eventCenter){
        if (eventCenter == null) {
            return;
        }
        if(eventCenter.getEventCode() == 1401){
            unRegistXmlyLogin();
            if (speechModel != null) {
                if(speechModel.containAction(128)){
                    play(speechModel);
                    speechModel = null;
                    return ;
                }
                if (speechModel.containAction(32)){
                    if(!TextUtils.isEmpty(speechModel.getKeyWord())){
                        KeywordTrack.asrXmlyItem(speechModel.getKeyWord());
                        return ;
                    }
                }
            }
            if(listener != null){
                listener.onReady();
            }
        }
    }

    /**
     * Matches a whole request built from an optional pronoun, 想 and 要, an optional listen or play
     * verb, the source name matched by 喜[马玛]拉雅, an optional 的 and an optional channel name. The
     * text may therefore end at the source name.
     */
    public static final Pattern cmd_listen_xmly = Pattern
            .compile("^(?:我|朕|你|寡人|俺)?想?要?(?:听|[播放报]{1,2})?(?:喜[马玛]拉雅)的?" +
                    "(?:每日必听|新闻|精选频道|历史播放记录|我的订阅|我的收藏|(?:我的已购|我的已够|我的以后|我的一个))?$" , Pattern.CASE_INSENSITIVE);

    /**
     * Like cmd_listen_xmly, but with an optional 用 and the source name before the verb; for
     * example, 用<name>播放新闻, where <name> matches 喜[马玛]拉雅.
     */
    public static final Pattern cmd_listen_xmly_1 = Pattern
            .compile("^(?:我|朕|你|寡人|俺)?想?要?用?(?:喜[马玛]拉雅)(?:听|[播放报]{1,2})?" +
                    "(?:每日必听|新闻|精选频道|历史播放记录|我的订阅|我的收藏|(?:我的已购|我的已够|我的以后|我的一个))?$" , Pattern.CASE_INSENSITIVE);

    /**
     * Contains no source name and requires a channel at the end; for example, "听每日必听" matches.
     */
    public static final Pattern cmd_listen_xmly_2 = Pattern
            .compile("^(?:我|朕|你|寡人|俺)?想?要?(?:听|[播放报]{1,2})?" +
                    "(?:每日必听|新闻|精选频道|历史播放记录|我的订阅|我的收藏|(?:我的已购|我的已够|我的以后|我的一个))$" , Pattern.CASE_INSENSITIVE);

    /**
     * Requires a genre word as group 2; group 1 lazily takes the text before it, minus one
     * optional particle. For example, "我想听一段单口相声" gives group 1 "单口" and group 2 "相声".
     */
    public static final Pattern cmd_listen_xmly_item = Pattern
            .compile("^(?:我|朕|你|寡人|俺)?想?要?(?:听|播放|来|波)?(?:一(?:个|首|段|曲))?(.+?)" +
                    "(?:了|啦|吧|哦|啊|呀|把|拉|嗯|的)?(相声|评书|脱口秀|戏曲|历史|百家讲坛|广播剧|有声书)$" , Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the text after the source name, minus one trailing particle. For example,
     * 听<name>的评书吧 gives "评书", because the lazy group stops once "吧" can be consumed before the
     * end.
     */
    public static final Pattern cmd_listen_xmly_item_2 = Pattern
            .compile("^(?:我|朕|你|寡人|俺)?想?(?:(?:要?听?喜[马玛]拉雅的?)|" +
                    "(?:用?喜[马玛]拉雅播?放?))(.+?)" +
                    "(?:了|啦|吧|哦|啊|呀|把|拉|嗯|的)?$" , Pattern.CASE_INSENSITIVE);

    /**
     * An unanchored find of any genre or channel word; dispatchPlay uses it only as a gate before
     * mKeyWordPattern2.
     */
    public static Pattern mKeyWordPattern = Pattern.compile("(相声|评书|脱口秀|戏曲|历史|百家讲坛|广播剧|有声书|每日必听|精选频道|历史播放记录|我的订阅|我的收藏|我的已购|我的已够|我的以后|我的一个)");
    /**
     * Requires a verb. Group 1 keeps everything after an optional 一 and measure word, trailing
     * particles included; for example, "来一首相声吧" gives "相声吧".
     */
    public static Pattern mKeyWordPattern2 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?用?(?:听|播放|播|来|波)(?:一(?:个|首|段|曲))?(.+?)$");
    /**
     * The channel must end the text, so "新闻" matches but "新闻联播" does not.
     */
    public static Pattern mItemXmly = Pattern.compile("(每日必听|新闻|精选频道|历史播放记录|我的订阅|我的收藏|(?:我的已购|我的已够|我的以后|我的一个))$");

    /**
     * Same text as the literal that dispatchPlay compares with the playback source.
     */
    public static final String PLAY_BACK_SOURCE_XMLY = "喜马拉雅";
}
