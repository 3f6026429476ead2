/*
 * Adapts the voice engine's media-player interface to the app's music dispatchers. getPriority and
 * getDisableReason let the engine choose among registered players, and a matching player records
 * itself as the goal player in the shared TxzMusicHelper. doAction and doCommonAction turn an
 * action code into a dispatcher call or a model change, then hand the shared SlaverMusicResult
 * back to the voice session. doSearch runs on a pool thread: it tries local music first, then the
 * QQ dispatcher, and reports to the search listener unless the task was passed to cancelSearch. A
 * successful search stores its result, which a later play(ITmpDataMediaItem) replays; newSession
 * drops that result and any cancel markers.
 */
package net.fennora.sytaren.music.speech.txzplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qplay.QQMusicListener;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.SearchMusicAction;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.MusicSpeechModel.MUSICACTION;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.speech.SpeechMusicUtils;
import net.fennora.sytaren.music.speech.dispatcher.BaseMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.LocalMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.QQMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.RadioMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.XmlyMusicDispatcher;
import net.fennora.sytaren.music.utils.TrafficRemindManager;
import net.fennora.sytaren.music.utils.TxzMusicHelper;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.txz.tmp.ITmpAudioPlayer;
import net.fennora.sytaren.speech.txz.tmp.ITmpCancelableTask;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataMediaItem;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataMediaItemInfo;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataMediaSearchRequest;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataMediaSearchResult;
import net.fennora.sytaren.speech.txz.tmp.ITmpDisableReason;
import net.fennora.sytaren.speech.txz.tmp.ITmpIMediaPlayer;
import net.fennora.sytaren.speech.txz.tmp.ITmpMediaSearchListener;
import net.fennora.sytaren.speech.txz.tmp.ITmpMusicPlayer;
import net.fennora.sytaren.speech.txz.tools.TxzACMTools;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.PermissionCheck;

import org.greenrobot.eventbus.EventBus;

public class TxzBasePlayer implements ITmpIMediaPlayer {
    private static final String TAG = "TxzBasePlayer";
    /**
     * getPriority returns 100 when the action is in getPlayerType and 90 for every other action.
     */
    static final int PRIORITY_FIRSTLY = 100;
    static final int PRIORITY_SECONDLY = 90;
    /**
     * Shared singleton that holds the goal player read by getDisableReason and converts the model
     * into search results.
     */
    protected TxzMusicHelper helper;

    /**
     * Set only by doSearch when results are delivered, replayed by play(ITmpDataMediaItem) and
     * cleared by newSession.
     */
    protected SlaverNewMusic.SlaverMusicResult result;
    protected Context context;
    protected TxzMusicTools.TxzMusicSlaverActionListener actionListener;
    protected MusicSpeechModel model;
    /**
     * Tasks passed to cancelSearch; the pool thread in doSearch checks this list before
     * delivering, so it is synchronized against adds from the caller's thread.
     */
    protected List<ITmpCancelableTask> taskList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Any dispatcher may be null (the protected constructor sets none), and each use below checks
     * for null first.
     */
    protected LocalMusicDispatcher localMusicDispatcher;
    protected XmlyMusicDispatcher xmlyMusicDispatcher;
    protected QQMusicDispatcher qqMusicDispatcher;
    protected RadioMusicDispatcher radioMusicDispatcher;
    protected BaseMusicDispatcher defaultMusicDispatcher;

    /**
     * Reads the speech model from the listener once, so actionListener must be non-null and the
     * model is shared with it for this player's lifetime.
     */
    public TxzBasePlayer(LocalMusicDispatcher localMusicDispatcher,
                         XmlyMusicDispatcher xmlyMusicDispatcher,
                         QQMusicDispatcher qqMusicDispatcher,
                         RadioMusicDispatcher radioMusicDispatcher,
                         BaseMusicDispatcher defaultMusicDispatcher,
                         TxzMusicTools.TxzMusicSlaverActionListener actionListener) {
        this.helper = TxzMusicHelper.getInstance();
        this.localMusicDispatcher = localMusicDispatcher;
        this.xmlyMusicDispatcher = xmlyMusicDispatcher;
        this.qqMusicDispatcher = qqMusicDispatcher;
        this.radioMusicDispatcher = radioMusicDispatcher;
        this.defaultMusicDispatcher = defaultMusicDispatcher;
        this.actionListener = actionListener;
        this.model = actionListener.getSpeechModel();
        this.context = MainApplication.getInstance();
        L.e(TAG, "  context ====  "+context);
    }

    /**
     * Leaves every dispatcher null, so doSearch skips the local and QQ searches and reports no
     * data, and tryPlayOrderly does nothing.
     */
    protected TxzBasePlayer(TxzMusicTools.TxzMusicSlaverActionListener actionListener) {
        this.helper = TxzMusicHelper.getInstance();
        this.actionListener = actionListener;
        this.model = actionListener.getSpeechModel();
        this.context = MainApplication.getInstance();
    }

    /**
     * Uses the runtime class name, so each subclass gets its own id without overriding.
     */
    @Override
    public String getId() {
        return this.getClass().getName();
    }

    @Override
    public String getName() {
        return "TxzBasePlayer";
    }


    /**
     * Action codes this player claims; matchOwnType scans this array, so a subclass narrows what
     * it answers by overriding it.
     */
    public int[] getPlayerType() {
        return new int[]{123, 122, 133, 134, 101, 22, 21, 23, 25, 12, 11, 4, 3, 2};
    }

    /**
     * Besides ranking, a matching action records this player as the goal player, which makes every
     * other player's getDisableReason return the silence reason.
     */
    @Override
    public long getPriority(int action) {
        if (matchOwnType(action)) {
            helper.setGoalPlayer(this);
            L.d(TAG, "getPriority matchOwnType  this = " + this + ",action = " + action);
            return PRIORITY_FIRSTLY;
        }

        return PRIORITY_SECONDLY;
    }

    /**
     * Checks in order: a known playback with an empty music type under action 122 gives a spoken
     * no-music reason; another goal player gives silence; otherwise getDisableReasonForBiz
     * decides. Music and audio players ask it only for their own action types, while other players
     * always ask. A null answer means the default reason, non-empty text is spoken as the reason,
     * and empty text falls through to silence. The base hook returns "", so the base class yields
     * silence.
     */
    @Override
    public final ITmpDisableReason getDisableReason(int action, boolean checkResult) {
        L.e(TAG, "getDisableReason()  action == " + action + ",this = " + this);
        if (action == 122) {
            MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
            // With no playback object at all this check is skipped and the later rules decide.
            if (playing != null && TextUtils.isEmpty(playing.getCurrentMusicType())) {
                L.d(TAG, "no music source");
                return TxzMusicTools.createDisableReason(false, true, context.getString(R.string.tts_no_music));
            }
        }
        if (helper.getGoalPlayer() != null && helper.getGoalPlayer() != this) {
            return TxzMusicTools.createSilenceDisableReason();
        }

        if (this instanceof ITmpMusicPlayer || this instanceof ITmpAudioPlayer) {
            if (matchOwnType(action)) {
                String words = getDisableReasonForBiz(action, checkResult);
                L.d(TAG, "getDisableReasonFor IMusicPlayer , words = " + words + ", action = " + action + ", player = " + this);
                if (words == null) {
                    return TxzMusicTools.createDefaultDisableReason();
                }
                if (!TextUtils.isEmpty(words)) {
                    return TxzMusicTools.createDisableReason(false, true, words);
                }
            }
        } else {
            String words = getDisableReasonForBiz(action, checkResult);
            L.d(TAG, "getDisableReasonFor other player, words = " + words + ", action = " + action + ", player = " + this);
            if (words == null) {
                return TxzMusicTools.createDefaultDisableReason();
            }
            if (!TextUtils.isEmpty(words)) {
                return TxzMusicTools.createDisableReason(false, true, words);
            }
        }
        return TxzMusicTools.createSilenceDisableReason();
    }

    /**
     * Hook for subclasses: return null for the default reason, text to speak it, or "" for
     * silence.
     */
    public String getDisableReasonForBiz(int action, boolean checkResult) {
        L.e(TAG, "getDisableReasonForBiz action = " + action + ",inDialog = " + checkResult + ", player is = " + this);
        return "";
    }

    /**
     * Returns nothing; the session outcome is decided from the boolean the handler returns and the
     * result's ttsString. For example, play returning false with ttsString "ok" keeps the session
     * open and speaks "ok", while returning false with no text goes to asrActionSkipTTs.
     */
    @Override
    public final void doAction(int action) {
        L.e(TAG, "doAction()  action == " + action);
        SlaverNewMusic.SlaverMusicResult result = actionListener.getResult();
        if (VoicePresenter.getPresenter().isAlive()) {
            EngineManager.uploadStats("", actionListener.getStatFriendlyName(), true);
        }
        // Clears the previous command's state before a handler fills the model.
        model.reset();
        SRData srData = new SRData();
        boolean isExit = true;
        switch (action) {
            case 2:
                isExit = play(srData, result);
                break;
            case 1:
                isExit = open(srData, result);
                break;
            case 5:
                isExit = close(srData, result);
                break;
            default:
                // Every action code other than 2, 1 and 5 goes to the subclass hook.
                isExit = doActionForBiz(srData, result, action);
                break;
        }

        if (isExit) {
            result.setExit(true);
            closeVoice(new SRData(), result);
        } else {
            if (TextUtils.isEmpty(result.ttsString)) {
                VoicePresenter.getPresenter().asrActionSkipTTs(result);
            } else {
                result.setExit(false);
                closeVoice(new SRData(), result);
            }
        }
    }

    /**
     * Default hooks return true, so the session is marked to exit and closed.
     */
    protected boolean doActionForBiz(SRData srData, SlaverNewMusic.SlaverMusicResult result, int action) {
        L.e(TAG, "doActionForBiz action = " + action);
        return true;
    }

    protected boolean play(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        L.d(TAG, "play");
        return true;
    }

    protected boolean open(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        L.d(TAG, "open");
        return true;
    }

    protected boolean close(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        L.d(TAG, "exit");
        return true;
    }

    /**
     * Uses the voice presenter while its session is alive, otherwise MvWDispatcher, so the result
     * is delivered either way.
     */
    public void closeVoice(SRData srData, SlaverNewMusic.SlaverMusicResult result) {
        if (VoicePresenter.getPresenter().isAlive()) {
            VoicePresenter.getPresenter().asrTools(srData, result);
        } else {
            MvWDispatcher.get().asrTools(result);
        }
    }

    /**
     * Maps a common action code to a raw command text and a handler, then always reports the
     * result with exit false. Codes 11, 12 and 25 share tryNextOrPreviousControl, which tells them
     * apart only by the raw text set here. Unknown codes reach closeVoice with the result
     * unchanged.
     */
    void doCommonAction(int action) {
        L.e(TAG, "doCommonAction()  action === " + action);
        SlaverNewMusic.SlaverMusicResult result = actionListener.getResult();
        SRData srData = new SRData();
        switch (action) {
            case 11:
                srData.setRawText("上一曲");
                tryNextOrPreviousControl(result, srData);
                break;
            case 12:
                srData.setRawText("下一曲");
                tryNextOrPreviousControl(result, srData);
                break;
            case 3:
            case 4:
                // Codes 3 and 4 both pause through tryClose.
                tryClose(result);
                break;
            case 21:
                srData.setRawText("顺序循环");
                // tryHandlePlayOrder gets the literal string directly rather than reading it from
                // srData.
                tryHandlePlayOrder(result, "顺序循环");
                break;
            case 22:
                srData.setRawText("单曲循环");
                tryHandlePlayOrder(result, "单曲循环");
                break;
            case 23:
                srData.setRawText("顺序播放");
                tryHandlePlayOrder(result, "顺序播放");
                break;
            case 25:
                srData.setRawText("随机播放");
                tryNextOrPreviousControl(result, srData);
                break;
            case 2:
                srData.setRawText("播放音乐");
                tryPlayOrderly(result, srData);
                break;
            case 5://发送请求开启播放
                Intent intent = new Intent();
                intent.setAction("bc_when_asr_play");
                intent.putExtra("music_action", 2);
                // Calls the receiver's onReceive directly instead of broadcasting the intent; if
                // no receiver is registered the request is dropped.
                BroadcastReceiver receiver = MusicPlayerStatusManager.getInstance(context).getBroadcastReceiver();
                if (receiver != null) {
                    receiver.onReceive(context, intent);
                }
                break;
            default:
                break;
        }
        result.setExit(false);
        closeVoice(srData, result);
    }


    /**
     * Returns the task at once; the listener is called later from the pool thread, or never when
     * the keywords are null or empty.
     */
    @Override
    public ITmpCancelableTask doSearch(ITmpDataMediaSearchRequest dataMediaSearchRequest, ITmpMediaSearchListener iMediaSearchListener) {
        L.d(TAG, "doSearch dataMediaSearchRequest = " + dataMediaSearchRequest);
        ITmpCancelableTask task = new ITmpCancelableTask();
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            String title = dataMediaSearchRequest.getTitle();
            String[] keywrods = dataMediaSearchRequest.getKeywrods();
            if (keywrods == null || keywrods.length == 0) {
                L.e(TAG, "doSearch keyword == null or empty");
                return;
            }
            String[] artist = dataMediaSearchRequest.getArtist();
            String album = dataMediaSearchRequest.getAlbum();
            L.d(TAG, "tittle = " + dataMediaSearchRequest.getTitle() + "keyword = " + Arrays.asList(keywrods) + "artist = " + (artist == null ? "" : Arrays.asList(artist)) + "album = " + album);
            // A non-empty first artist replaces the album text, for example artist ["A"] with
            // album "B" gives "A"; with no artist a null album becomes "".
            if (artist != null && artist.length != 0) {
                album = !TextUtils.isEmpty(artist[0]) ? artist[0] : TextUtils.isEmpty(album) ? "" : album;
            } else {
                album = TextUtils.isEmpty(album) ? "" : album;
            }
            // An empty title falls back to the second keyword, so keywords ["k","t"] with no title
            // search with title "t".
            if (TextUtils.isEmpty(title)) {
                if (keywrods.length > 1) {
                    title = keywrods[1];
                }
            }
            model.reset();
            model.setKeyWord(keywrods[0]);
            SlaverNewMusic.SlaverMusicResult result = actionListener.getResult();
            boolean isSearchSucceed = false;
            // Local search runs only with the dispatcher present and the permissions of request
            // group 16 granted.
            if (this.localMusicDispatcher != null && PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(16)) && this.localMusicDispatcher.search(keywrods[0], title, album, model, result)) {
                isSearchSucceed = true;
            }
            if (isSearchSucceed) {
                if (iMediaSearchListener != null) {
                    ITmpDataMediaSearchResult searchResult = new ITmpDataMediaSearchResult();
                    helper.parseResult(searchResult, model);
                    // A task passed to cancelSearch still runs to here but skips the callback;
                    // clearing ttsString stops the later replay from speaking.
                    if (!taskList.contains(task)) {
                        L.d(TAG, " iMediaSearchListener.onResult  == " + searchResult);
                        iMediaSearchListener.onResult(searchResult);
                        result.ttsString = "";
                    }
                    // Stored even when cancelled, and clearing the list also drops cancel markers
                    // of other tasks.
                    this.result = result;
                    taskList.clear();
                }
            } else {
                if (this.qqMusicDispatcher != null && this.qqMusicDispatcher.search(keywrods[0], title, album, model, result)) {
                    // When the model contains action 4 the listener gets the not-installed
                    // message; with action 8 it gets the connecting message and the result is
                    // deferred to doSyncQQ.
                    if (model.containAction(4)) {
                        iMediaSearchListener.onError(context.getString(R.string.txz_qq_music_not_installed));
                    } else if (model.containAction(8)) {
                        iMediaSearchListener.onError(context.getString(R.string.speech_understand_music_qq_connecting));
                        // After the connection search finishes, an empty or null list speaks
                        // no-data once the voice session ends; the model is posted either way.
                        doSyncQQ(result, list -> {
                            if (list == null || list.isEmpty()) {
                                runOnVoiceDestroy(() -> TTSPresenter.getPresenter(context).directionSpeak(context.getString(R.string.search_no_data)));
                            }
                            EventBus.getDefault().post(model);
                        });
                    } else if (model.isSearchTimeOut()) {
                        iMediaSearchListener.onTimeout();
                    } else {
                        if (model.getSongList() != null && model.getSongList().size() > 0) {
                            if (iMediaSearchListener != null) {
                                ITmpDataMediaSearchResult searchResult = new ITmpDataMediaSearchResult();
                                helper.parseResult(searchResult, model);
                                if (!taskList.contains(task)) {
                                    iMediaSearchListener.onResult(searchResult);
                                    result.ttsString = "";
                                }
                                this.result = result;
                                taskList.clear();
                            }
                            EventBus.getDefault().post(model);
                        } else {
                            // Without songs, any text the dispatcher left in ttsString becomes the
                            // error, otherwise the generic no-data message.
                            if (!TextUtils.isEmpty(result.ttsString)) {
                                iMediaSearchListener.onError(result.ttsString);
                            } else {
                                iMediaSearchListener.onError(context.getString(R.string.search_no_data));
                            }
                            EventBus.getDefault().post(model);
                        }
                    }
                } else {
                    iMediaSearchListener.onError(context.getString(R.string.search_no_data));
                }
            }
        });
        return task;
    }

    /**
     * Returns null when nothing is playing or no audio info exists; the title also serves as the
     * only keyword.
     */
    @Override
    public ITmpDataMediaItemInfo getPlayingMediaInfo() {
        L.d(TAG, "getPlayingMediaInfo  ");
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            // For the qplay type the current song comes from QQConstant; if it is null this falls
            // through to the local audio info.
            if ("qplay".equals(playing.getCurrentMusicType())) {
                Data.Song song = QQConstant.CURRENT_PLAY_SONG;
                if (song != null) {
                    Data.Singer singer = song.getSinger();
                    Data.Album album = QQConstant.CURRENT_PLAY_SONG.getAlbum();
                    String title = QQConstant.CURRENT_PLAY_SONG.getTitle();

                    String artis = singer != null ? singer.getTitle() : "";
                    String albumTitle = album != null ? album.getTitle() : "";
                    return new ITmpDataMediaItemInfo("", title, new String[]{artis}, albumTitle, new String[]{title});
                }
            }
            // 当前本地或者喜马拉雅的歌曲
            AudioInfo audioInfo = playing.getPlayingAudioInfo();
            if (audioInfo != null) {
                String title = audioInfo.getTitle();
                String artis = audioInfo.getArtist();
                AudioAlbum album = audioInfo.getAlbum();
                String albumTitle = album != null ? album.getName() : "";
                return new ITmpDataMediaItemInfo("", title, new String[]{artis}, albumTitle, new String[]{title});
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Only records the task; the search keeps running and doSearch drops its callback when it
     * finishes.
     */
    @Override
    public void cancelSearch(ITmpCancelableTask iCancelableTask) {
        L.d(TAG, "cancelSearch  ");
        if (iCancelableTask instanceof ITmpCancelableTask) {
            taskList.add(iCancelableTask);
        }
    }

    /**
     * Ignores the given item and replays the result stored by the last delivered search with exit
     * false; it does nothing after newSession or before any delivered search.
     */
    @Override
    public void play(ITmpDataMediaItem dataMediaItem) {
        L.d(TAG, "play dataMediaItem result = " + result);
        if (VoicePresenter.getPresenter().isAlive()) {
            EngineManager.uploadStats("", actionListener.getStatFriendlyName(), true);
        }
        if (this.result != null) {
            this.result.setExit(false);
            VoicePresenter.getPresenter().asrTools(new SRData(), this.result);
        }
    }

    /**
     * Registers with the engine's adapter manager; the constructors do not, so subclasses must
     * call this.
     */
    protected void init() {
        EngineManager.getEngine().adapterManager().addMediaPlayer(this);
    }

    /**
     * Installs the callback for the connection search before the session continues without
     * speaking.
     */
    private void doSyncQQ(SlaverNewMusic.SlaverMusicResult result, SearchMusicAction.OnResultListener onResultListener) {
        if (this.qqMusicDispatcher != null) {
            this.qqMusicDispatcher.setConnectSearchResultListener(onResultListener);
        }
        VoicePresenter.getPresenter().asrActionSkipTTs(result);
    }

    boolean isQQMusicLogin() {
        return QQMusicListener.getInstance(MainApplication.getInstance()).isQQMusicLogin();
    }


    /**
     * Sets the result to a TTS code with the given text and sends it after the current voice
     * session ends, or at once if none is alive.
     */
    protected void playTTS(SlaverNewMusic.SlaverMusicResult result, String ttsString) {
        runOnVoiceDestroy(() -> {
            result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
            result.ttsString = ttsString;
            VoicePresenter.getPresenter().asrTools(new SRData(), result);
        });
    }

    /**
     * Marks the model as paused with success and no speech, then sends the pause command to the
     * audio control tool whatever the source is.
     */
    private void tryClose(SlaverNewMusic.SlaverMusicResult result) {
        model.setMusicaction(MUSICACTION.PAUSE);
        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
        result.ttsString = "";
        stopMusicByCar();
    }

    /**
     * Sets SEQUENTIAL or SINGLE only for qplay (when QQ music is enabled), xmly or local; other
     * types, including qplay with QQ disabled, get the unsupported-source message with ###
     * replaced by the loop word. The sequential group is tested first, so text matching both
     * groups becomes SEQUENTIAL; text matching neither leaves the result untouched.
     */
    private void tryHandlePlayOrder(SlaverNewMusic.SlaverMusicResult result, String rawText) {
        L.e(TAG, "tryHandlePlayOrder()   rawText === " + rawText);
        Context context = MainApplication.getInstance();
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            if (!TextUtils.isEmpty(rawText)) {
                String currentMusicType = playing.getCurrentMusicType();
                if (ChannelUtil.isQQMusicEnable(context) && "qplay".equalsIgnoreCase(currentMusicType)) {
                    if (rawText.contains(context.getString(R.string.speech_cmd_music_loop)) || rawText.contains(context.getString(R.string.speech_cmd_music_seq_loop)) || rawText.contains(context.getString(R.string.speech_cmd_music_sequential))) {
                        model.setMusicaction(MUSICACTION.SEQUENTIAL);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    } else if (rawText.contains(context.getString(R.string.speech_cmd_music_sin_loop))) {
                        model.setMusicaction(MUSICACTION.SINGLE);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    }
                } else if ("xmly".equalsIgnoreCase(currentMusicType)) {
                    if (rawText.contains(context.getString(R.string.speech_cmd_music_loop)) || rawText.contains(context.getString(R.string.speech_cmd_music_seq_loop)) || rawText.contains(context.getString(R.string.speech_cmd_music_sequential))) {
                        model.setMusicaction(MUSICACTION.SEQUENTIAL);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    } else if (rawText.contains(context.getString(R.string.speech_cmd_music_sin_loop))) {
                        model.setMusicaction(MUSICACTION.SINGLE);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    }
                } else if ("local".equalsIgnoreCase(currentMusicType)) {
                    if (rawText.contains(context.getString(R.string.speech_cmd_music_loop)) || rawText.contains(context.getString(R.string.speech_cmd_music_seq_loop)) || rawText.contains(context.getString(R.string.speech_cmd_music_sequential))) {
                        model.setMusicaction(MUSICACTION.SEQUENTIAL);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    } else if (rawText.contains(context.getString(R.string.speech_cmd_music_sin_loop))) {
                        model.setMusicaction(MUSICACTION.SINGLE);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    }
                } else {
                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    result.ttsString = context.getString(R.string.speech_understand_music_unsupport_model_source).replace("###", context.getString(R.string.speech_cmd_music_loop));
                }
            }
        }
    }

    /**
     * Picks one dispatcher in order: local, QQ, xmly, radio, then the default. An empty music type
     * goes to local when local music exists and otherwise to QQ if enabled, for example an empty
     * type with local music found plays local with source action 0. The default dispatcher gets
     * the model without a play action or source set, and nothing happens when no playback object
     * exists.
     */
    void tryPlayOrderly(SlaverNewMusic.SlaverMusicResult result, SRData srData) {
        L.e(TAG, "tryPlayOrderly()  this.qqMusicDispatcher == " + qqMusicDispatcher);
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            String currentMusicType = playing.getCurrentMusicType();
            boolean isLocalMusic = false;
            boolean isQQMusic = false;
            if (this.localMusicDispatcher != null && ("local".equalsIgnoreCase(currentMusicType) || (TextUtils.isEmpty(currentMusicType) && SpeechMusicUtils.isHaveLocalMusic()))) {
                isLocalMusic = true;
            }
            if (this.qqMusicDispatcher != null && ChannelUtil.isQQMusicEnable(MainApplication.getInstance()) && ("qplay".equalsIgnoreCase(currentMusicType) || (TextUtils.isEmpty(currentMusicType) && !SpeechMusicUtils.isHaveLocalMusic()))) {
                isQQMusic = true;
            }
            if (isLocalMusic) {
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(0);
                localMusicDispatcher.dispatchPlay(result, srData, model);
                result.ttsString = "";
            } else if (isQQMusic) {
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(1);
                qqMusicDispatcher.dispatchPlay(result, srData, model);
                result.ttsString = "";
            } else if (xmlyMusicDispatcher != null && "xmly".equalsIgnoreCase(currentMusicType)) {
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(32);
                xmlyMusicDispatcher.dispatchPlay(result, srData, model);
                result.ttsString = "";
            } else if (radioMusicDispatcher != null && "radio".equalsIgnoreCase(currentMusicType)) {
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(16);
                radioMusicDispatcher.dispatchPlay(result, srData, model);
                result.ttsString = "";
            } else {
                if (defaultMusicDispatcher != null) {
                    defaultMusicDispatcher.dispatchPlay(result, srData, model);
                }
            }
        }
    }

    /**
     * rawText must be set, as doCommonAction does, since it is compared without a null check. The
     * source dispatcher runs first, and a true return means it has already filled the result, so
     * the checks after it are skipped.
     */
    void tryNextOrPreviousControl(SlaverNewMusic.SlaverMusicResult result, SRData srData) {
        L.e(TAG, "tryNextOrPreviousControl");
        String rawText = srData.getRawText();
        Context context = MainApplication.getInstance();
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            String currentMusicType = playing.getCurrentMusicType();
            boolean isRandom = false;
            if (xmlyMusicDispatcher != null && "xmly".equalsIgnoreCase(currentMusicType)) {
                isRandom = xmlyMusicDispatcher.dispatchPlayException(result, srData, model);
            } else if (localMusicDispatcher != null && "local".equalsIgnoreCase(currentMusicType)) {
                isRandom = localMusicDispatcher.dispatchPlayException(result, srData, model);
            } else if (ChannelUtil.isQQMusicEnable(MainApplication.getInstance()) && "qplay".equalsIgnoreCase(currentMusicType)) {
                if (this.qqMusicDispatcher != null) {
                    isRandom = qqMusicDispatcher.dispatchPlayException(result, srData, model);
                }
            }
            // The previous and next texts are literals matching doCommonAction, while random is
            // matched against a string resource.
            final String random = MainApplication.getInstance().getString(R.string.speech_cmd_music_random);
            boolean isNext = rawText.equalsIgnoreCase("下一曲");
            boolean isPrev = rawText.equalsIgnoreCase("上一曲");
            boolean isRandomplay = rawText.equalsIgnoreCase(random);
            if (isPrev) {
                model.setMusicaction(MUSICACTION.PREV);
            } else if (isNext) {
                model.setMusicaction(MUSICACTION.NEXT);
            } else if (isRandomplay) {
                model.setMusicaction(MUSICACTION.RANDOM);
            }

            if (!isRandom) {
                result.ttsString = "";
                if (isRandomplay) {
                    result.ttsString = "";
                }
                // With an empty play list, any type but qplay reports no music; qplay skips this
                // check because its list lives in the QQ player.
                if (MusicPlayingManager.get().getPlayingAudioInfoList().size()==0 && !"qplay".equals(playing.getCurrentMusicType())){
                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    result.ttsString = MainApplication.getInstance().getString(R.string.speech_understand_music_no_music);
                    }
                else if ((NetUtils.isMobileNetwork(context) && TrafficRemindManager.get().isNeedRemind())) {
                    if (ChannelUtil.isQQMusicEnable(context) && "qplay".equalsIgnoreCase(currentMusicType)) {
                        result.ttsString = MainApplication.getInstance().getString(R.string.speech_music_not_wifi_notice_qq);
                        TrafficRemindManager.get().setSpeechRemind(true);
                    } else if (!"local".equalsIgnoreCase(currentMusicType)) {
                        result.ttsString = MainApplication.getInstance().getString(R.string.speech_music_not_wifi_notice_qq);
                        TrafficRemindManager.get().setSpeechRemind(true);
                    }
                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                } else if ("radio".equals(currentMusicType) && MUSICACTION.RANDOM == model.getMusicaction()) {
                    result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                    result.ttsString = context.getString(R.string.random_not_support);
                } else {
                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                }
            }
        }
    }

    /**
     * Defers the runnable until the live voice session is destroyed so it runs after speech ends;
     * with no live session it runs on the calling thread now.
     */
    protected void runOnVoiceDestroy(Runnable r) {
        if (VoicePresenter.getPresenter().isAlive()) {
            VoicePresenter.getPresenter().addOnDestroy(r);
        } else {
            r.run();
        }
    }

    protected void stopMusicByCar() {
        TxzACMTools.getInstance(context).doAction("暂停播放");
    }

    /**
     * Pauses only when the current type is qplay; other types and a missing playback object are
     * only logged.
     */
    protected void stopMusicByCarWithScene() {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing != null) {
            if (TextUtils.equals("qplay", playing.getCurrentMusicType())) {
                TxzACMTools.getInstance(context).doAction("暂停播放");
            } else {
                L.e(TAG, "current not qq play");
            }
        } else {
            L.ps(TAG, "stopMusicByCarWithScene musicPlaying null");
        }
    }

    /**
     * Linear scan of getPlayerType; a null array matches no action.
     */
    boolean matchOwnType(int action) {
        int[] playerTypes = getPlayerType();
        if (playerTypes != null) {
            for (int type : playerTypes) {
                if (type == action) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Forgets cancel markers and the stored search result, so play(ITmpDataMediaItem) does nothing
     * until another search delivers.
     */
    void newSession() {
        taskList.clear();
        result = null;
    }
}
