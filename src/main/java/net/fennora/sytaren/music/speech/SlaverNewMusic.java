/*
 * Turns speech recognition results and wake-word phrases about music into commands for local
 * music, QQ Music, an xmly source, radio or a default handler. process() classifies an SRData
 * using regex patterns and recognizer fields (focus, intType, name, category, topic). It records
 * the chosen MUSICACTION and a source flag in the one shared MusicSpeechModel and lets a source
 * dispatcher fill a SlaverMusicResult; dispatchMvw does the same for wake-word text. Later, the
 * result's doAction() reads that model back and either hands work to a dispatcher or builds a
 * bc_when_asr_play intent that is passed directly to the player status manager's receiver.
 * isConflictWord grades phrases that other handlers may also claim, and newSession resets the
 * model between sessions.
 */
package net.fennora.sytaren.music.speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.config.EcSdkConfig;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.speech.MusicSpeechModel.MUSICACTION;
import net.fennora.sytaren.music.speech.dispatcher.BaseMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.DefaultMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.LocalMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.QQMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.RadioMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.XmlyMusicDispatcher;
import net.fennora.sytaren.music.speech.txzplayer.TxzMusicTools;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.utils.TrafficRemindManager;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_START;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.inter.MvwForSlaverListener;
import net.fennora.sytaren.speech.inter.TxzBusiness;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.txz.tools.TxzACMTools;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DynamicPermissionManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.PermissionCheck;

/**
 * Serves as the music VoiceSlaver and as a wake-word listener. One instance owns one
 * MusicSpeechModel, so every SlaverMusicResult it creates reads whatever the most recent process
 * or dispatchMvw call wrote into that model.
 */
public class SlaverNewMusic extends VoiceSlaver implements MvwForSlaverListener {

    private static final String TAG  = "SlaverNewMusic";

    /**
     *   指明  具体的指令类型
     */
    private static final String INS_TYPE_PLAY = "PLAY";
    private static final String INS_TYPE_NEXT = "NEXT";

    //关闭音乐
    public static final Pattern cmd_close_music = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:关[闭掉了]|退出)(音乐|播放)$");

    //不要放了  但是暂定歌曲
    public static final Pattern music_no_pattern = Pattern.compile("(?:别|不要?)(放|唱)(?:歌|音乐)?(?:了|啦|嗯|呀)");

    /**
     * matchPauseMusic tests this pattern together with the first no-pattern and patterns 3 and 4
     * below. Pattern 3 is a single bare word. Pattern 4 is anchored at both ends, so the whole
     * utterance must be a stop or pause request with at most a pronoun-and-wish prefix.
     */
    public static final Pattern music_no_pattern_2 = Pattern.compile("(?:我|朕|你|寡人|俺)不(想|要)(放|唱|播|听)(?:歌|音乐)?(?:了|啦|嗯|呀)");
    public static final Pattern music_no_pattern_3 = Pattern.compile("闭嘴");
    public static final Pattern music_no_pattern_4 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:停止|暂停)(音乐|播放)$");

    //打开音乐
    public static final Pattern cmd_open_music = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?打开音乐$");

    /**
     * Group 1 lazily captures the keyword between the play-verb prefix and an optional trailing
     * particle. Because the pattern is anchored with ^ and $, the lazy group still has to reach
     * the end, less that particle. Example: 播放月亮吧 gives group 1 = 月亮, and 吧 is consumed by the
     * optional suffix group.
     */
    public static final Pattern music_pattern_1 = Pattern.compile("^给?(?:我|朕|你|寡人|俺|老子)?想?要?(?:播放?|(?:放|听|来))一?点?首?歌?曲?叫?(.+?)(?:了|啦|吧|哦|啊|呀|把|拉|嗯|的)?$");
    /**
     * Needs 放 and allows 来 plus up to three 听 after the keyword, before the particle. Every caller
     * tries this pattern before music_pattern_1, so when both match, this group 1 is used.
     * Example: 放一首月亮来听 gives group 1 = 月亮; 播放音乐 gives 音乐.
     */
    public static final Pattern music_pattern_2 = Pattern.compile("^给?(?:我|朕|你|寡人|俺|老子)?想?要?播?放一?首?(.+?)来?听{0,3}(?:了|啦|吧|哦|啊|呀|把|拉|嗯|的)?$");

    /**
     * Every prefix is optional, so with matches() the text may contain only the optional prefix, a
     * next-item phrase such as 下一首 and an optional trailing 歌. Group 1 holds that phrase. The
     * pattern is not anchored, so any search-style use also accepts it inside longer text.
     */
    public static final Pattern cmd_next_music = Pattern.compile("给?(?:我|朕|你|寡人|俺|老子)?想?要?(?:播放?|(?:放|听|来))?((下|后)一(首|曲|个|台))歌?");
    /**
     * Mirror of cmd_next_music for the previous item. tryNextOrPreviousControl gives this pattern
     * priority, because isPreMatch is tested before isNextMatch there.
     */
    public static final Pattern cmd_prev_music = Pattern.compile("给?(?:我|朕|你|寡人|俺|老子)?想?要?(?:播放?|(?:放|听|来))?((上|前)一(首|曲|个|台))歌?");

    //播放本地所有歌曲
    public static final Pattern music_play_all_local_pattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(播放|听|放)?(((所有|全部)?本地)|(本地(所有|全部)))的?(音乐|歌曲)$");

    /**
     * CASE_INSENSITIVE lets a lower-case "qq" match as well. process consults this pattern only
     * when QQMusicApi reports support and Ni voice is off, and a hit returns at once with source
     * flag 1.
     */
    public static final Pattern cmd_play_qq_music = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:播放|听|收听|同步|连接|放)QQ音乐$", Pattern.CASE_INSENSITIVE);

    /**
     * process tests this pattern and the next one before every other branch. A hit leads to the
     * radio dispatcher with source flag 16, unless Config.isLHU(), Ni voice or missing radio
     * support blocks it; in that case the utterance is still consumed and the default empty result
     * is returned.
     */
    public static final Pattern cmd_listen_radio = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:听|(播?放))(?:(网络)?电台)的?(?:本地台|网络台|最近收听)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Unlike the pattern above, here the trailing qualifier group is required, while the radio or
     * news noun becomes optional, so a qualifier alone after the play verb is enough.
     */
    public static final Pattern cmd_listen_radio_2 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:听|(播?放))(?:((网络)?电台)|(新闻))?的?(?:本地台|网络台|最近收听)$", Pattern.CASE_INSENSITIVE);

    /**
     * Anchored only at the start, so trailing words are allowed. 取消 is not among the optional
     * prefixes, so an unfavor phrase cannot match this pattern, even though process checks favor
     * first.
     */
    public static final Pattern cmd_favor_music = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?收藏这首歌", Pattern.CASE_INSENSITIVE);
    public static final Pattern cmd_unFavor_music = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?取消收藏(这首歌)?", Pattern.CASE_INSENSITIVE);

    /**
     * process tests this with matches() on the comma-stripped text. Its branch is empty, so these
     * requests end with the untouched default result.
     */
    public static final Pattern cmd_unSupport_order = Pattern.compile("播?放(收音机|视屏|视频|图片)");
    /**
     * matchPlayMusic returns true when the whole raw text matches this pattern, before any keyword
     * comparison.
     */
    public static final Pattern text_play = Pattern.compile("播?放一[个首曲]");
    /**
     * Checked before the xmly item patterns and the generic branches. Its branch is empty, so a
     * story request never reaches keyword search in this class.
     */
    public static final Pattern cmd_listen_story = Pattern.compile("给?(?:我|朕|你|寡人|俺|老子)?想?要?(?:播放?|(?:放|听|来|讲))?(一?(首|个))?故事");


    /**
     * Matched with matches() against the recognizer's program field. Only an exact match stops
     * process before tryQueryByNameOrSinger.
     */
    private static final Pattern NOT_SUPPORT_PROGRAM = Pattern.compile("成语|成语故事");

    /**
     * This pattern and the two below are only used by dispatchMvw for wake-word text, each with
     * matches(), so the whole phrase must match.
     */
    private static final  Pattern  pause_music =  Pattern.compile(
            "(我要暂停)|((暂停|停止)(播放|音乐))"
    );
    private static final  Pattern  play_next =  Pattern.compile(
            "(换首歌)|((播放)?下一[首曲个台])"
    );
    private static final  Pattern  play_pre =  Pattern.compile(
            "(播放)?上一[首曲个台]"
    );
    /**
     * isConflictWord tests this pattern together with PLAY_PAUSE before anything else, so any
     * pause or stop phrase gets 3 even if a later pattern would also match.
     */
    private static final  Pattern  STOP =  Pattern.compile(
            "(停止播放)|(暂停音乐)|(我要暂停)|(暂停)"
    );

    private static final  Pattern  OPEN_PLAYER =  Pattern.compile(
            "打开(播放器|播放(页面|界面))"
    );

    /**
     * PLAY_PRE, PLAY_NEXT and PLAY are tested together in isConflictWord. Because PLAY includes a
     * bare 播放 alternative, a lone 播放 goes through the same voice/original-playing logic as next
     * and previous.
     */
    private static final  Pattern  PLAY_PRE =  Pattern.compile(
            "我?想?要?((播放)|听)?[上前]一[曲首个支]?(歌|歌曲|音乐)?"
    );
    private static final  Pattern  PLAY_NEXT =  Pattern.compile(
            "我?想?要?((播放)|听)?[下后]一[曲首个支]?(歌|歌曲|音乐)?|(切歌)|(换首歌)"
    );

    private static final  Pattern  PLAY_PAUSE =  Pattern.compile(
            "((暂停)|(停止))播[放歌]|(暂停音乐)|(我要暂停)|(暂停播放广播)"
    );


    private static final  Pattern  PLAY =  Pattern.compile(
            "(((继续)|(开始))播[放歌]|(播放电台)|(我要播放))|((继续)?播放歌曲)|(我要播放)|(播放)"
    );

    private static final  Pattern  OPEN_AUDIO =  Pattern.compile(
            "(打开)?(电台)"
    );

    /**
     * Exact-match command phrases. isConflictWord answers 2 for these and for the pop-item and
     * favor-radio patterns below.
     */
    private static final  Pattern  SEARCH =  Pattern.compile(
            "(搜索)"
    );


    /**
     * Play-mode phrases. isConflictWord returns 4 for them while MusicPlayerStatusManager reports
     * original playing, and 3 otherwise.
     */
    private static final  Pattern  LIST_LOOP =  Pattern.compile(
            "(列表循环)|(顺序播放)|(按照顺序播放)|((歌|歌曲|音乐)顺序循环)|(顺序循环(歌|歌曲|音乐))"
    );

    private static final  Pattern  SINGLE =  Pattern.compile(
            "(单曲循环|重复播放这首歌|((歌|歌曲|音乐)单曲循环))|(单曲循环(歌|歌曲|音乐))"
    );
    private static final  Pattern  RANDOM =  Pattern.compile(
            "(随机播放)|((歌|歌曲|音乐)随机播放)|(随机播放(歌|歌曲|音乐))"
    );

    protected static final Pattern POP_ITEM_SONG_LISG = Pattern.compile("(歌曲列表)");
    protected static final Pattern POP_ITEM_FOLDER = Pattern.compile("(文件夹)");
    protected static final Pattern POP_ITEM_SCAN = Pattern.compile("(扫描歌曲)");

    protected static final Pattern OPEN_CLOSE_FAVOR_RADIO = Pattern.compile("(打开收藏频道)|(打开收藏的电台)|(关闭收藏频道)|(关闭收藏的电台)");

    private static final  Pattern  PRE_PAGE =  Pattern.compile(
            "(上一页)"
    );

    private static final  Pattern  NEXT_PAGE =  Pattern.compile(
            "(下一页)"
    );

    private static final  Pattern  CLOSE_MEDIA =  Pattern.compile(
            "(关闭多媒体)"
    );
    private static final  Pattern  LOCAL_MUSIC =  Pattern.compile(
            "(本地歌曲)|(本地音乐)"
    );

    /**
     * isConflictWord tests this pattern with NEXT_RADIO. From voice the answer is 3; from wake
     * words it is 4 only when isNeedSeeingSay finds a music layer on top.
     */
    protected static final  Pattern  PRE_RADIO =  Pattern.compile(
            "(上一台)|(上个台)|(播放上一台)|(播放上一频道)|(上一个台)|(上一个频道)|(上一个调频)|(上一调频)|(上一(个)?节目)"
    );
    protected static final  Pattern  NEXT_RADIO =  Pattern.compile(
            "(下一台)|(下个台)|(播放下一台)|(播放下一频道)|(下一个台)|(下一个频道)|(下一个调频)|(下一调频)|(换个台)|(换一个台)|(下一(个)?节目)"
    );

    /**
     * Grouped in isConflictWord with EXIT_RADIO, SELECT_CHANNEL and the two bluetooth patterns,
     * which all return 3.
     */
    private static final  Pattern  OPEN_RADIO =  Pattern.compile(
            "((我想要听|我想听|我要听|听|打开|播放|进入|开启|启动|切到)(收音机|广播))|(收音机|打开收音机|启动收音机|把收音机打开)"

    );

    private static final  Pattern  EXIT_RADIO =  Pattern.compile(
            "(关闭收音机|停止收音机|退出收音机|把收音机关掉|把收音机关了)"

    );

    /**
     * Needs a digit somewhere after the prefix. Example: 调频到101 matches, with 调频 as group 1, 到 as
     * group 2 and 01 as group 3. A prefix with no digit does not match.
     */
    private static final  Pattern  SELECT_CHANNEL =  Pattern.compile(
            "(调频|调频到|我要听FM|我想听FM|FM|收听FM|我想听fm|fm|收听fm|播放调频fm|打开调频fm|播放调频FM|打开调频FM)(.*?)\\d(.*)"
    );

    private static final  Pattern  CLOSE_BLUETOOTH_MUSIC =  Pattern.compile(
            "(关闭|停止|关掉)(蓝牙音乐)"
    );

    private static final  Pattern  CLOSE_MUSIC =  Pattern.compile(
            "(关闭|退出)音乐"
    );

    private static final  Pattern  PAUSE_CLOSE_MUSIC =  Pattern.compile(
            "(把音乐关了)|(关掉音乐)"
    );

    /**
     * When this pattern matches and the current source type is qplay, isConflictWord also records
     * ASR as the last status-change origin before returning 3.
     */
    private static final  Pattern  PLAY_BLUETOOTH =  Pattern.compile(
            "(播放|蓝牙音乐|蓝牙|我要听)(蓝牙音乐|蓝牙|播放)"
    );

    private static final  Pattern  FAVOR =  Pattern.compile(
            "(收藏)|(收藏这首)|(收藏这个)|(我要收藏)|(加入收藏)"
    );

    private static final  Pattern  UNFAVOR =  Pattern.compile(
            "(取消收藏)"
    );

    /**
     * The class [的] forces exactly one 的 between the verb-object pair and the program noun. Both
     * xmly close patterns answer 2 in isConflictWord.
     */
    private static final  Pattern  CLOSE_XMLY_SUBSCRIBE =  Pattern.compile(
            "(关闭|停止|退出)(订阅)[的](节目|网络电台节目|听书节目)"
    );

    private static final  Pattern  CLOSE_XMLY_FAVOR =  Pattern.compile(
            "(关闭|停止|退出)(收藏)[的](节目|网络电台节目|听书节目)"
    );


    /**
     * A whole-phrase list of plain play-music requests. isConflictWord answers 4 from voice and 2
     * from wake words, but skips this pattern on virtual-map or Ni products.
     */
    private static final Pattern PLAY_MUSIC = Pattern.compile("听音乐|我要听音乐|我要听歌曲|我要听歌|开始播放音乐|我想听每日推荐音乐|播放每日推荐音乐|播放音乐");

    /**
     * The single state shared by process, dispatchMvw, every SlaverMusicResult.doAction, the
     * dispatchers and TxzMusicTools through getModel. newSession resets it, and dispatchMvw clears
     * action, source and keyword first.
     */
    private MusicSpeechModel model;

    private Context context;

    /**
     * Created lazily in initSlaverTools. newSession skips it while it is still null.
     */
    private TxzMusicTools txzMusicTools;
    /**
     * Fallback used by the ordered-play and wake-word helpers when the current type is none they
     * recognize.
     */
    private BaseMusicDispatcher defaultMusicDispatcher;
    private QQMusicDispatcher   qqMusicDispatcher;
    /**
     * Taken from a shared singleton, whereas the other dispatchers are built per slaver.
     * getCurrentMusicDispatcher also returns it by default.
     */
    private LocalMusicDispatcher localMusicDispatcher;
    private XmlyMusicDispatcher xmlyMusicDispatcher;
    private RadioMusicDispatcher radioMusicDispatcher ;

    /**
     * Builds the model and every dispatcher except TxzMusicTools, which waits for initSlaverTools.
     */
    public SlaverNewMusic(Context context){
        this.model = new MusicSpeechModel();
        this.context = context;
        qqMusicDispatcher = new QQMusicDispatcher(context);
        localMusicDispatcher = LocalMusicDispatcher.getInstance();
        xmlyMusicDispatcher = new XmlyMusicDispatcher(context);
        radioMusicDispatcher = new RadioMusicDispatcher(context);
        defaultMusicDispatcher = new DefaultMusicDispatcher(context);
    }

    /**
     * Sets PAUSE with a silent success, which doAction later turns into action code 2. On DA
     * products it also sends a pause through TxzACMTools right away, during process rather than in
     * doAction.
     */
    private void tryPause(SlaverMusicResult result){
        model.setMusicaction(MusicSpeechModel.MUSICACTION.PAUSE);
        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
        result.ttsString = "";
        PXCForCar xcForCar = PXCService.getInstance(context).getPXCForCar();
        if(xcForCar.isDAProduct()){
            TxzACMTools.getInstance(context).doAction("暂停播放");
        }
    }

    /**
     * CLOSE leads doPlayAction to do two things: run the current dispatcher's close(), and also
     * send action code 2 through the intent path.
     */
    private void tryClose(SlaverMusicResult result){
        model.setMusicaction(MusicSpeechModel.MUSICACTION.CLOSE);
        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
        result.ttsString = "";
    }


    /**
     * Used for QUERY when the QQ path does not apply. It packs the model's album, a copy of its
     * list, the position and the type into a bc_when_asr_play intent. It does nothing when the
     * album is null or the list is null or empty.
     */
    private void executePlayMusic() {
        AudioAlbum audioAlbum = model != null ? model.getAudioAlbum() : null;
        List<AudioInfo> audioInfos = model != null ? model.getAudioInfoList() : null;
        if (audioAlbum != null && audioInfos != null && audioInfos.size() != 0) {
            Intent intent = new Intent();
            intent.setAction("bc_when_asr_play");
            Bundle bundle = new Bundle();
            bundle.putParcelable("AudioAlbum", audioAlbum);
            // putParcelableArrayList needs an ArrayList, so whatever List the model holds is
            // copied into one.
            ArrayList<AudioInfo> arrayList = new ArrayList<>();
            arrayList.addAll(audioInfos);
            bundle.putParcelableArrayList("AudioList", arrayList);
            bundle.putInt("position", this.model.getPlayingPosition());
            bundle.putInt("type", this.model.getType());
            intent.putExtras(bundle);
            // The intent goes to the status manager's receiver by a direct onReceive call, not as
            // a system broadcast, so it runs on the calling thread; if no receiver is registered,
            // it is dropped.
            BroadcastReceiver receiver =
                    MusicPlayerStatusManager.getInstance(context).getBroadcastReceiver();
            if (receiver != null) {
                receiver.onReceive(context, intent);
            }
        }
    }


    /**
     * 用在ECMUSIC这边做原声播放的一些控制
     */
    public class SlaverMusicResult extends ProcessResult{

        /**
         * Starts as None. process, the dispatchers and the helpers set Succeed or TTS here, and
         * getResult reports that value to the caller.
         */
        public ProcessResultCode resultCode = ProcessResultCode.None;

        private int page;

        private int selectIndex = -1;

        public String ttsString;
        private Object object;

        /**
         * Defaults to true. Dispatchers can change it through setExit.
         */
        private boolean exit = true;

        @Override
        public ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public boolean isReplaceFragment() {
            return false;
        }

        @Override
        public int getRefreshPage() {
            return page;
        }

        @Override
        public int getSelectedIndexFromDialog() {
            return selectIndex;
        }

        @Override
        public String getTTS() {
            return ttsString;
        }

        @Override
        public Object getObject() {
            return object;
        }

        /**
         * Every result returns the outer slaver's single musicCustomItem, so all music lists share
         * one row binder.
         */
        @Override
        public SpeechConstant.CustomItem getCustomItem() {
            return musicCustomItem;
        }

        @Override
        public boolean isExit() {
            return exit;
        }

        public void setExit(boolean exit) {
            this.exit = exit;
        }

        /**
         * Carries out what process or dispatchMvw stored in the shared model, in this order:
         * permission requests, then favor or unfavor for the current xmly or qplay source, then
         * source flags that route to the xmly, radio or QQ dispatchers, and only otherwise
         * doPlayAction directly. Dispatcher work is wrapped in runOnVoiceDestroy.
         */
        @Override
        public void doAction() {
            // Captured once and passed into doPlayAction callbacks, so the intent reports the
            // presenter state at the time of doAction, not when the deferred work runs.
            final boolean isFromVoice = VoicePresenter.getPresenter().isAlive();
            L.e(TAG, "doAction()" + " isFromVoice = " + isFromVoice);
            MUSICACTION action = model.getMusicaction();
            if (action == MUSICACTION.LOCATION_PERMISSION){ //申请位置权限
                PermissionCheck.startCheckPermission(6);
            } else if(action == MUSICACTION.SDCARD_PERMISSION){//申请读写权限
                // Only after a successful grant does it reload the local audio list and then
                // notify listeners with the same id, 16.
                PermissionCheck.startCheckPermission(16, success -> {
                    if(success) {
                        MusicUtils.checkInitLocalAudioList();
                        DynamicPermissionManager.getManager().notifyPermissionGrant(16);
                    }
                });
            }
            else if(model.getMusicaction() == MUSICACTION.FAVOR_MUSIC){
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if(musicPlaying!=null){
                    // Both type checks run independently. The xmly favor call runs at once, while
                    // the QQ one is wrapped in runOnVoiceDestroy.
                    if("xmly".equalsIgnoreCase(musicPlaying.getCurrentMusicType())){
                        xmlyMusicDispatcher.favorOrUnFavor(true,this);
                    }
                    if("qplay".equalsIgnoreCase(musicPlaying.getCurrentMusicType())){
                        runOnVoiceDestroy(()-> qqMusicDispatcher.favorOrUnFavor(true,this));
                    }
                }
            }
            else if(model.getMusicaction() == MUSICACTION.UNFAVOR_MUSIC){
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if(musicPlaying!=null){
                    if("xmly".equalsIgnoreCase(musicPlaying.getCurrentMusicType())){
                        xmlyMusicDispatcher.favorOrUnFavor(false,this);
                    }
                    if("qplay".equalsIgnoreCase(musicPlaying.getCurrentMusicType())){
                        runOnVoiceDestroy(()-> qqMusicDispatcher.favorOrUnFavor(false,this));
                    }
                }
            }
            else{
                // Flags are tested in this order, so a model carrying both an xmly flag and a
                // radio flag goes to xmly. process sets 32 and 128 for xmly requests, 16 for radio
                // and 1 for QQ; the other values tested here are never set by this class.
                if(model.containAction(2)
                        || model.containAction(1024)
                        || model.containAction(32)
                        || model.containAction(64)
                        || model.containAction(128)) {
                    // Unless flag 2 is present, any original playback is paused and its flag
                    // cleared before the xmly dispatcher runs.
                    if (!model.containAction(2)) {
                        setOriginPlayState("xmly");
                    }
                    // doPlayAction is handed in as a callback, so whether the generic intent path
                    // runs afterwards depends on the xmly dispatcher.
                    runOnVoiceDestroy(()->xmlyMusicDispatcher.dispatchAction(model,() -> doPlayAction(action,isFromVoice)));
                    return;
                }
                if (model.containAction(16) || model.containAction(512)) {
                    // The radio path always clears original playback and never calls doPlayAction
                    // from here.
                    setOriginPlayState("radio");
                    runOnVoiceDestroy(() -> radioMusicDispatcher.play(model));
                    return;
                }
                // The QQ flags are honored only when QQ Music is supported. Original playback is
                // cleared only for PLAY, because other actions such as NEXT may still target it.
                if (QQMusicApi.getInstance(context).supportQQMusic() &&(model.containAction(1) ||
                        model.containAction(4) ||
                        model.containAction(8))) {
                    if (action == MUSICACTION.PLAY) {
                        setOriginPlayState("qplay");
                    }
                    runOnVoiceDestroy(()->qqMusicDispatcher.dispatchAction(model,() -> doPlayAction(action,isFromVoice)));
                    return;
                }
                doPlayAction(action,isFromVoice);
            }
        }

         /**
          * goalType is only logged. If original playback is active, it pauses QQ Music when that
          * is playing and clears the flag with ASR as the origin.
          */
         private void setOriginPlayState(String goalType){
             L.d(TAG,"setOriginPlayState()  goalType == "+goalType);
              if(MusicPlayerStatusManager.isOriginalPlaying()) {
                  if (QQMusicApi.getInstance(context).isPlaying()) {
                      QQMusicApi.getInstance(context).pause("ASR");
                  }
                  MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
              }
         }

        /**
         * DEFAULT does nothing. QUERY clears original playback and then plays either the QQ song
         * list (QQ supported and model type 55) or the local album through executePlayMusic. Every
         * other action becomes a numbered music_action extra in a bc_when_asr_play intent,
         * delivered 200 ms later.
         */
        private void doPlayAction(final MUSICACTION action, boolean isFromVoice){
            L.e(TAG, "doPlayAction()  musicaction = " + action);
            if(action != MUSICACTION.DEFAULT){
                if(action == MUSICACTION.CLOSE){//关闭播放
                    runOnVoiceDestroy(()-> getCurrentMusicDispatcher().close());
                }
                if (action == MUSICACTION.QUERY) {

                    if (MusicPlayerStatusManager.isOriginalPlaying()) {
                        MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
                    }
                    runOnVoiceDestroy(() -> {
                        if (QQMusicApi.getInstance(context).supportQQMusic() && model.getType() == 55) {
                            executePlayQQMusic("ASR");
                        }else{
                            executePlayMusic();
                        }
                    });

                } else {
                    final Intent intent = new Intent();
                    intent.setAction("bc_when_asr_play");
                    // Tells the receiver whether the voice presenter was alive when doAction ran.
                    String source = isFromVoice ? "music_action_from_voice" : "music_action_from_mvw";
                    intent.putExtra("music_action_from", source);
                    int actionCode = -1;
                    if(action == MUSICACTION.NEXT){
                        actionCode = 3;
                    }
                    else if(action == MUSICACTION.PREV){
                        actionCode = 4;
                    }
                    else if(action == MUSICACTION.PLAY) {
                        // The PLAY code depends on the model flags: 21 when QQ is supported and
                        // flag 1 is set, else 22 when flag 256 is set, else 1. Example:
                        // cmd_play_qq_music sets flag 1, so that request sends 21.
                        if(QQMusicApi.getInstance(context).supportQQMusic()&&model.containAction(1)) {
                            actionCode = 21;
                        }else if(model.containAction(256)){
                            actionCode = 22;
                        }
                        else{
                            actionCode = 1;
                        }
                    }
                    else if(action == MUSICACTION.PAUSE || action == MUSICACTION.CLOSE){
                        actionCode = 2;
                    }
                    else if(action == MUSICACTION.RANDOM){
                        actionCode = 5;
                    }
                    else if(action == MUSICACTION.SEQUENTIAL){
                        actionCode = 13;
                    }
                    else if(action == MUSICACTION.PLAY_ALL){
                        actionCode = 20;
                    }
                    else if(action == MUSICACTION.SINGLE){
                        actionCode = 15;
                    }

                    // An action with no mapping still sends the intent, with code -1.
                    intent.putExtra("music_action",actionCode);
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    // Codes 1, 5, 3, 4 and 20 first resend the last audio-start config to the car
                    // when needed, then pause QQ and clear original playback, so the receiver
                    // handles the command without that flag set.
                    if (actionCode == 1 || actionCode == 5 ||
                            actionCode == 3 || actionCode == 4 || actionCode == 20) {

                        sendRequestAudioFocus();
                        L.d(TAG, "isOriginalPlaying = " + MusicPlayerStatusManager.isOriginalPlaying());
                        if (MusicPlayerStatusManager.isOriginalPlaying()) {
                            if (QQMusicApi.getInstance(context).isPlaying()) {
                                QQMusicApi.getInstance(context).pause("ASR");
                            }
                            MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
                        }
                    } else if (actionCode == 2) {
                        if (MusicPlayerStatusManager.isOriginalPlaying()) {
                            if (QQMusicApi.getInstance(context).isPlaying()) {
                                QQMusicApi.getInstance(context).pause("ASR");
                            }
                            MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
                        }
                    } else if (actionCode == 22) {
                        if(musicPlaying!=null && TextUtils.equals("qplay", musicPlaying.getCurrentMusicType())) {
                            MusicPlayerStatusManager.setOriginalPlayingByQQMusic(false, "ASR");
                        }
                        if (MusicPlayerStatusManager.isOriginalPlaying()) {
                            MusicPlayerStatusManager.setOriginalPlaying(false, "ASR");
                        }


                    }
                    // Delivery is wrapped in runOnVoiceDestroy and then delayed 200 ms on the
                    // shared pool. The receiver is looked up when the delayed task runs.
                    runOnVoiceDestroy(() -> CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
                        MusicPlaying mPlaying = MusicPlayingManager.get().getMusicPlaying();
                        List<AudioInfo> audioInfos = null;
                        if (mPlaying != null) {
                            audioInfos = mPlaying.getAudioInfoList();
                        }
                        BroadcastReceiver receiver = MusicPlayerStatusManager.getInstance(context).getBroadcastReceiver();
                        if (receiver != null) {
                            receiver.onReceive(context, intent);
                        }
                    }, 200));
                }
            }
        }

        /**
         *  手机音频下发到车机时，重新发送最后一次的音频开始指令给车机
         */

        private void sendRequestAudioFocus() {

            // Acts only when phone music audio is routed to the car. It then resends the last
            // recorded ECP_P2C_AUDIO_START through addSendCmdIfConnected; if none was recorded,
            // nothing is sent.
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            if (pxcForCar.isPhoneMusicAudioDownload2Car()) {
                ECP_P2C_AUDIO_START lastMusicStartConfig = ECP_P2C_AUDIO_START.getLastMusicStartConfig();
                if (lastMusicStartConfig != null) {
                    pxcForCar.addSendCmdIfConnected(lastMusicStartConfig);
                }
            }
        }
    }



    /**
     * Maps the current music type, ignoring case, to its dispatcher. A null playing object or an
     * empty or unknown type falls back to the local dispatcher. Unlike tryPlayOrderly, qplay is
     * chosen here without checking QQ support.
     */
    private BaseMusicDispatcher getCurrentMusicDispatcher(){
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if(musicPlaying!=null) {
            String currentType = musicPlaying.getCurrentMusicType();
            if ("qplay".equalsIgnoreCase(currentType)) {
                return qqMusicDispatcher;
            } else if ("radio".equalsIgnoreCase(currentType)) {
                return radioMusicDispatcher;
            } else if ("local".equalsIgnoreCase(currentType)) {
                return localMusicDispatcher;
            } else if ("xmly".equalsIgnoreCase(currentType)) {
                return xmlyMusicDispatcher;
            }
        }
        return localMusicDispatcher;
    }


    /**
     * True when the playback source equals the fixed source name compared here and either singer
     * or song is non-null. Result and ResultObject are dereferenced without null checks.
     */
    private boolean isSearchXMLY(SRData data) {
        return "喜马拉雅".equalsIgnoreCase(data.getResult().getResultObject().getPlaybackSource()) && (
                data.getResult().getResultObject().getSinger() != null || data.getResult().getResultObject().getSong() != null);
    }

    /**
     * Checks run in a fixed order and the first match decides the return value; otherwise the base
     * class answers. Example: 暂停 matches STOP and returns 3 before any later pattern is tried.
     * Some branches also record ASR as the last status-change origin, so this query has side
     * effects.
     */
    @Override
    public int isConflictWord(boolean isFromVoice,String word){
        PXCForCar xcForCar = PXCService.getInstance(context).getPXCForCar();
        if(PLAY_PAUSE.matcher(word).matches()||STOP.matcher(word).matches()){
            return 3;
        }

        if(SEARCH.matcher(word).matches()||POP_ITEM_SONG_LISG.matcher(word).matches()||POP_ITEM_FOLDER.matcher(word).matches()||POP_ITEM_SCAN.matcher(word).matches()
                ||OPEN_CLOSE_FAVOR_RADIO.matcher(word).matches()||CLOSE_MEDIA.matcher(word).matches()||LOCAL_MUSIC.matcher(word).matches()
                ||CLOSE_MUSIC.matcher(word).matches()
              ){
            return 2;
        }

        if(OPEN_PLAYER.matcher(word).matches()){
            return 2;
        }

        // The loop-mode answer depends on original playback: 4 while it is active, 3 otherwise.
        if (LIST_LOOP.matcher(word).matches() || SINGLE.matcher(word).matches() || RANDOM.matcher(word).matches()) {
            if (MusicPlayerStatusManager.isOriginalPlaying()) {
                return 4;
            } else {
                return 3;
            }
        }
        if(OPEN_RADIO.matcher(word).matches() || EXIT_RADIO.matcher(word).matches() || SELECT_CHANNEL.matcher(word).matches() ||CLOSE_BLUETOOTH_MUSIC.matcher(word).matches() || PLAY_BLUETOOTH.matcher(word).matches()){
            if(PLAY_BLUETOOTH.matcher(word).matches()){
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();

                if(musicPlaying!=null&&TextUtils.equals("qplay",musicPlaying.getCurrentMusicType())){
                    MusicPlayerStatusManager.setmLastChangeStatFrom("ASR");
                }
            }

            return 3;
        }

        if ( PRE_RADIO.matcher(word).matches() || NEXT_RADIO.matcher(word).matches()) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            int result;
            if(isFromVoice){
                result = 3;
            }
            else{
                if(isNeedSeeingSay()){
                    result =   4;
                }
                 else{
                    result = 3;
                }
            }
            return result;
        }

        // From voice, active original playback gives 4, and an existing playing object gives 3,
        // marking ASR as origin for qplay. If there is no playing object, it only logs and falls
        // through to the later checks and finally to super. From wake words, the answer depends on
        // isNeedSeeingSay.
        if(PLAY_PRE.matcher(word).matches() || PLAY_NEXT.matcher(word).matches() || PLAY.matcher(word).matches()){
            if(isFromVoice){
                if (MusicPlayerStatusManager.isOriginalPlaying()) {
                    return 4;
                }

                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if(musicPlaying!=null) {
                    if(TextUtils.equals(musicPlaying.getCurrentMusicType(),"qplay")){
                        MusicPlayerStatusManager.setmLastChangeStatFrom("ASR");
                    }
                    return 3;
                }
                else{
                    L.e(TAG,"isConflictWord musicPlaying null");
                }

            }
            else{
                if(isNeedSeeingSay()){
                    return 4;
                }
                else{
                    return 3;
                }
            }

        }


        if(PAUSE_CLOSE_MUSIC.matcher(word).matches()){
            return 2;
        }

        if(FAVOR.matcher(word).matches()||UNFAVOR.matcher(word).matches()){
            return 2;
        }


        if(CLOSE_XMLY_SUBSCRIBE.matcher(word).matches()){
            return 2;
        }
        if(CLOSE_XMLY_FAVOR.matcher(word).matches()){
            return 2;
        }

        if(PLAY_MUSIC.matcher(word).matches() && !xcForCar.isVirtualMap() && !xcForCar.isNiProduct()){
            return isFromVoice?4:2;
        }

        return super.isConflictWord(isFromVoice,word);
    }

    /**
     * Describes the kept request: 0 when its name is non-empty, 1 when only its singer is
     * non-empty, and -1 when nothing is kept, both are empty, or reading the result chain throws.
     */
    private int getKeepSRDataType() {
        if (keepSRData != null) {
            try {
                String name = keepSRData.getResult().getResultObject().getName();
                String singer = keepSRData.getResult().getResultObject().getSinger();
                if (!TextUtils.isEmpty(name)) {
                    return 0;
                } else if (!TextUtils.isEmpty(singer)) {
                    return 1;
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
        return -1;
    }


    /**
     * Runs the base reset first, then clears the shared model and, if already created, the Txz
     * tools, so no action from the previous session survives.
     */
    @Override
    public void newSession() {
        super.newSession();
        L.d(TAG, "newSession");
        model.reset();
        if(txzMusicTools != null){
            txzMusicTools.newSession();
        }
    }

    /**
     * Returns an empty result for dialog input or when local, xmly and QQ are all unsupported.
     * Otherwise it tries, in order: radio, xmly listen, story, xmly item or search, unsupported
     * requests, favor and unfavor, opening QQ, playing all local, play, next or previous, close,
     * pause, and finally focus-based handling. The first matching branch wins.
     */
    @Override
    public ProcessResult process(SRData srData, boolean isDialog) {

        SlaverMusicResult result = new SlaverMusicResult();
        if(isDialog){
            return result;
        }
        EcSdkConfig sdkConfig  = KeyConfig.sdkConfig();
        if(!sdkConfig.supportLocalMusic() && !sdkConfig.supportXMLY() && !sdkConfig.supportQQMusic()){
            return result;
        }

        // The comma-stripped text is only used for the unsupported-order test, the cmd-focus
        // emptiness check and the fallback keyword search; the other patterns receive srData
        // through matcherPattern.
        String txt = srData.getRawText().replace(",", "");
        if(matcherPattern(cmd_listen_radio,srData)||matcherPattern(cmd_listen_radio_2,srData)){
            if(!Config.isLHU()) {
                if(!supportNiVoice() && KeyConfig.get().supportRadio()) {
                    model.setMusicaction(MUSICACTION.PLAY);
                    model.setSourceAction(16);
                    radioMusicDispatcher.dispatchPlay(result, srData, model);
                }
            }
        } else if(matcherPattern(XmlyMusicDispatcher.cmd_listen_xmly,srData) || matcherPattern(XmlyMusicDispatcher.cmd_listen_xmly_1,srData) || matcherPattern(XmlyMusicDispatcher.cmd_listen_xmly_2,srData)){
            // xmly listen requests get flag 32 and item or search requests get flag 128. doAction
            // routes both flags back to the xmly dispatcher.
            if(KeyConfig.get().supportXMLY() && !supportNiVoice()) {
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(32);
                xmlyMusicDispatcher.dispatchPlay(result,srData,model);
            }
        }else if(matcherPattern(cmd_listen_story,srData)){
            //讲故事不在这里处理
        }
        else if(matcherPattern(XmlyMusicDispatcher.cmd_listen_xmly_item,srData) || matcherPattern(XmlyMusicDispatcher.cmd_listen_xmly_item_2,srData) || isSearchXMLY(srData) ){
           if(KeyConfig.get().supportXMLY() && !supportNiVoice()) {
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(128);
                xmlyMusicDispatcher.dispatchPlay(result,srData,model);
            }
        }
        else if(cmd_unSupport_order.matcher(txt).matches()){
            //暂不支持音乐播放以外的事
        }

        else { //else 开始的时候是处理常规的

            // Chosen before the branches, from the current type, so favor and unfavor go to the
            // source that is playing now.
            BaseMusicDispatcher musicDispatcher = getCurrentMusicDispatcher();
            if (matcherPattern(cmd_favor_music, srData) || matchCollectMusic(srData)) {
                model.setMusicaction(MUSICACTION.FAVOR_MUSIC);
                musicDispatcher.dispatchFavorMusic(model, result);
            } else if (matcherPattern(cmd_unFavor_music, srData)) {
                model.setMusicaction(MUSICACTION.UNFAVOR_MUSIC);
                musicDispatcher.dispatchUnFavorMusic(model, result);
            } else {
                if(QQMusicApi.getInstance(context).supportQQMusic()) {
                    if (matcherPattern(cmd_play_qq_music,srData) && !supportNiVoice()) {
                        model.setMusicaction(MUSICACTION.PLAY);
                        model.setSourceAction(1);
                        qqMusicDispatcher.dispatchPlay(result, srData, model);
                        return result;
                    }
                }

                // Tested before matchPlayMusic, so a play-all-local phrase goes to the local
                // dispatcher with flag 0 instead of the ordered play path.
                if (   matcherPattern(music_play_all_local_pattern, srData)) {
                    L.d(TAG, "match music_play_all_local_pattern");
                    model.setSourceAction(0);
                    model.setMusicaction(MusicSpeechModel.MUSICACTION.PLAY);
                    localMusicDispatcher.dispatchPlay(result,srData,model);
                }
                else if (matchPlayMusic(srData)) {
                    model.setSourceAction(0);
                    tryPlayOrderly(result, srData);
                } else if (matchNextOrPreviousControl(srData)) {
                    model.setSourceAction(0);
                    tryNextOrPreviousControl(result, srData);
                    // getCurrentMusicDispatcher is called again here, so if the next/previous
                    // handling changed the current type, the newly current dispatcher is asked to
                    // pause car resume.
                    getCurrentMusicDispatcher().pauseCarResumeIfNeed(model);
                } else if (matcherPattern(cmd_close_music, srData)) {
                    model.setSourceAction(0);
                    tryClose(result);
                } else if (matchPauseMusic(srData)) {
                    model.setSourceAction(0);
                    tryPause(result);
                } else {
                    // A kept earlier request lets a short follow-up be searched in its context,
                    // but only for music focus.
                    if (keepSRData != null && "music".equalsIgnoreCase(srData.getFocus())) {
                        if (tryQueryMusicItemsByKey(result, srData)) {
                            return result;
                        }
                    }
                    if ("music".equalsIgnoreCase(srData.getFocus()) || ("help_music".equalsIgnoreCase(srData.getResult().getFocus())) || "help_music".equalsIgnoreCase(srData.getResult().getResultObject().getTopic())) {
                        if(!supportNiVoice()) {
                            // tryHandlePlayOrder returns true only when the current type is not
                            // qplay, xmly or local. For those three it may set a mode and still
                            // return false, so process goes on to the program check and to name or
                            // singer search.
                            if (tryHandlePlayOrder(result, srData)) {
                                model.setSourceAction(0);
                                return result;
                            }
                        }


                        String program = srData.getResult().getResultObject().getProgram();
                        if (program != null) {
                            if (NOT_SUPPORT_PROGRAM.matcher(program).matches()) {
                                return result;
                            }
                        }
                        tryQueryByNameOrSinger(result, srData);
                    } else if ("cmd".equalsIgnoreCase(srData.getFocus()) || "cmdControl".equalsIgnoreCase(srData.getFocus())) {
                        if (!TextUtils.isEmpty(txt)) {
                            if(!supportNiVoice()) {
                                if (tryHandlePlayOrder(result, srData)) {
                                    model.setSourceAction(0);
                                }
                            }
                        }
                    } else if ("telephone".equalsIgnoreCase(srData.getFocus())) {
                        //电话相关不处理
                    } else {
                        // For any other focus, the keyword comes from music_pattern_2 first and
                        // then music_pattern_1; an empty keyword skips the search and only the
                        // default result returns.
                        Matcher matcher = music_pattern_2.matcher(srData.getRawText());
                        Matcher matcher1 = music_pattern_1.matcher(srData.getRawText());
                        String keyword = "";
                        if (matcher.matches() || matcher1.matches()) {
                            if (matcher.matches()) {
                                keyword = matcher.group(1);
                            } else if (matcher1.matches()) {
                                keyword = matcher1.group(1);
                            }
                        }

                        if (!TextUtils.isEmpty(keyword)) {
                            boolean result1 = queryMusicItemsByKeyWords(result, txt, keyword, "");
                            if (!result1) {
                                L.d(TAG, "need help");
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Answers true on the first of these: a name or intType meaning pause or stop, the fixed chat
     * topic, raw-text checks, category plus name checks, and finally the four no-patterns.
     */
    private boolean matchPauseMusic(SRData data) {
        String rawTxt = data.getRawText();
        String topic = data.getResult().getResultObject().getTopic();
        String name = data.getResult().getResultObject().getName();
        String intType = data.getResult().getResultObject().getIntType();
        if(!TextUtils.isEmpty(name) && (name.equalsIgnoreCase("暂停") || name.equalsIgnoreCase("停止"))) {
            return true;
        }

        if (!TextUtils.isEmpty(intType) && ("PAUSE".equalsIgnoreCase(intType) || "STOP".equalsIgnoreCase(intType))) {
            return true;
        }
        if ("chat_抱怨_闭嘴".equalsIgnoreCase(topic)) {
            return true;
        }

        if ("help_music".equalsIgnoreCase(topic) && rawTxt.indexOf("停止") != -1 || rawTxt.indexOf("暂停") != -1) {
            return true;
        }

        String category = data.getResult().getResultObject().getCategory();
        // The category is compared against the play-mode and track strings from resources. If the
        // category is null, this check and its name test are skipped.
        if (category != null
                && (category.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.speech_cmd_category_play_mode))
                || category.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.speech_cmd_category_track)))) {
            if (name != null && ("停止".equalsIgnoreCase(name) || "暂停".equalsIgnoreCase(name))) {
                return true;
            }
        }

        if (matcherPattern(music_no_pattern_4, data) || matcherPattern(music_no_pattern, data) || matcherPattern(music_no_pattern_2, data) ||
                matcherPattern(music_no_pattern_3, data)) {
            return true;
        }
        return false;
    }

    /**
     * Answers true on the first of several signals: help topic with 继续 or 开始, cmd focus with PLAY
     * intType, name 播放, result focus cmd plus text containing 播放, category start or resume names,
     * a text_play match, or a generic keyword.
     */
    private boolean matchPlayMusic(SRData data) {
        String topic = data.getResult().getResultObject().getTopic();
        String rawTxt = data.getRawText();
        if ("help_music".equalsIgnoreCase(topic)) {
            if (rawTxt.contains("继续") || rawTxt.contains("开始")) {
                return true;
            }
        }
        String focus = data.getFocus();
        String intType = data.getResult().getResultObject().getIntType();
        // This check is case-sensitive and uses the top-level focus. The p1 check below instead
        // uses the result's focus without case and also requires 播放 in the raw text.
        if ("cmd".equals(focus) && "PLAY".equals(intType)) {
            return true;
        }

        String name = data.getResult().getResultObject().getName();
        if(!TextUtils.isEmpty(name) && (name.equalsIgnoreCase("播放"))) {
            return true;
        }

        boolean p1 = "PLAY".equalsIgnoreCase(data.getResult().getResultObject().getIntType()) && "cmd".equalsIgnoreCase(data.getResult().getFocus());
        boolean p2 = rawTxt.contains("播放");
        if (p1 && p2) {
            return true;
        }

        String category = data.getResult().getResultObject().getCategory();
        if (category != null
                && (category.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.speech_cmd_category_play_mode))
                || category.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.speech_cmd_category_track)))) {
            if (name != null && ("开始".equalsIgnoreCase(name) || "恢复".equalsIgnoreCase(name))) {
                return true;
            }
        }


        // The extracted keyword is only compared with generic words. Example: 播放音乐 matches
        // music_pattern_2 with group 1 = 音乐, so the method returns true even without a cmd focus.
        Matcher matcher = music_pattern_2.matcher(data.getRawText());
        Matcher matcher1 = music_pattern_1.matcher(data.getRawText());
        String keyword = "";
        if (matcher.matches() || matcher1.matches()) {
            if (matcher.matches()) {
                keyword = matcher.group(1);
            } else if (matcher1.matches()) {
                keyword = matcher1.group(1);
            }
        }

        if (text_play.matcher(data.getRawText()).matches()) {
            return true;
        }

        if (cmd_open_music.matcher(rawTxt).matches() || "回复音乐播放".equalsIgnoreCase(rawTxt) || "音乐播放继续".equalsIgnoreCase(rawTxt) ||
                "播放音乐".equalsIgnoreCase(keyword) || "音乐".equalsIgnoreCase(keyword) || "歌曲".equalsIgnoreCase(keyword) || "歌".equalsIgnoreCase(keyword)) {
            return true;
        } else if ("play".equalsIgnoreCase(data.getResult().getAction().getOperation()) &&
                ("播放音乐".equalsIgnoreCase(name) || "音乐".equalsIgnoreCase(name) || "歌曲".equalsIgnoreCase(name) || "歌".equalsIgnoreCase(name))) {
            return true;
        } else if ("随便听听".equalsIgnoreCase(rawTxt)) {
            return true;
        }

        return false;
    }


    /**
     * For cmd or cmdControl focus, the method returns the whole-text pattern result right there,
     * so the later intType check is never reached for those focuses.
     */
    private boolean matchNextOrPreviousControl(SRData data) {
        String rawTxt = data.getRawText();
        if (!TextUtils.isEmpty(rawTxt) && (matcherPattern(cmd_prev_music, data) || (matcherPattern(cmd_next_music, data)))) {
            return true;
        }

        String category = data.getResult().getResultObject().getCategory();
        if (category != null
                && (category.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.speech_cmd_category_play_mode))
                || category.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.speech_cmd_category_track)))) {
            if (rawTxt.contains("前一首") || rawTxt.contains("后一首")) {
                return true;
            }
        }

        if ("cmdControl".equals(data.getFocus()) || "cmd".equals(data.getFocus())) {
            rawTxt = data.getRawText();
            return cmd_next_music.matcher(rawTxt).matches() || cmd_prev_music.matcher(rawTxt).matches();
        }

        String intType = data.getResult().getResultObject().getIntType();
        if ("music".equals(data.getFocus()) && "NEXT".equals(intType)) {
            return true;
        }

        if (matcherPattern(cmd_next_music, data) || matcherPattern(cmd_prev_music, data)) {
            return true;
        }

        return false;
    }

    /**
     * Sends next/previous to the dispatcher for the current type and then records PREV or NEXT in
     * the model. Previous wins when both match. If no dispatcher handled it, it answers with a
     * no-music TTS or a silent success. With no playing object, the result is left untouched.
     */
    private void tryNextOrPreviousControl(SlaverMusicResult result,SRData data) {
        boolean isSuccess = false;
        String name = data.getResult().getResultObject().getName();
        String category = data.getResult().getResultObject().getCategory();
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if(musicPlaying != null){
            String currentType = musicPlaying.getCurrentMusicType();
            if("xmly".equalsIgnoreCase(currentType)){
                // On LHU an xmly request returns with no model action and an unchanged result.
                if(Config.isLHU()){
                    return;
                }
                isSuccess = xmlyMusicDispatcher.dispatchPlayException(result,data,model);
            }
            else if("local".equalsIgnoreCase(currentType)){
                isSuccess = localMusicDispatcher.dispatchPlayException(result,data,model);
            }
            else if(QQMusicApi.getInstance(context).supportQQMusic()&&"qplay".equalsIgnoreCase(currentType)){
                isSuccess = qqMusicDispatcher.dispatchPlayException(result,data,model);
            }

            boolean isNextMatch = false, isPreMatch = false;
            // name.contains is reached only when the category matches and name is not null.
            if ((name != null && name.startsWith("下一首")) || (category != null && (category.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.speech_cmd_category_play_mode))
                    || category.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.speech_cmd_category_track))) && name != null && name.contains("后一首"))
                    || matcherPattern(cmd_next_music, data)) {
                isNextMatch = true;
            }
            if ((name != null && name.startsWith("上一首")) || (category != null && (category.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.speech_cmd_category_play_mode))
                    || category.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.speech_cmd_category_track))) && name != null && name.contains("前一首"))
                    || matcherPattern(cmd_prev_music, data)) {
                isPreMatch = true;
            }

            // For cmdControl, whole-text matching can set a flag that the name and category checks
            // missed; next is tested before previous here.
            if ("cmdControl".equals(data.getFocus())) {
                String rawTxt = data.getRawText();
                if (cmd_next_music.matcher(rawTxt).matches()) {
                    isNextMatch = true;
                } else if (cmd_prev_music.matcher(rawTxt).matches()) {
                    isPreMatch = true;
                }
            }

            String intType = data.getResult().getResultObject().getIntType();
            if ("music".equals(data.getFocus()) && "NEXT".equals(intType)) {
                isNextMatch = true;
            }

            if (isPreMatch) {
                model.setMusicaction(MUSICACTION.PREV);
            } else if (isNextMatch) {
                model.setMusicaction(MUSICACTION.NEXT);
            }
            //处理异常数据
            if(!isSuccess){
                result.ttsString = "";
                // An empty playing list outside qplay turns into a TTS that no music is available,
                // instead of a silent success.
                if(MusicPlayingManager.get().getPlayingAudioInfoList().size() == 0 && !("qplay".equals(musicPlaying.getCurrentMusicType()))){
                    result.resultCode = ProcessResultCode.TTS;
                    result.ttsString = MainApplication.getInstance().getString(R.string.speech_understand_music_no_music);
                }else{
                    // On a mobile network with traffic reminders due, any non-local source gets a
                    // notice string and marks that the reminder was spoken; the result still
                    // succeeds.
                    if(NetUtils.isMobileNetwork(context) && TrafficRemindManager.get().isNeedRemind()){
                        if(QQMusicApi.getInstance(context).supportQQMusic()&&"qplay".equalsIgnoreCase(currentType)){
                            result.ttsString = MainApplication.getInstance().getString(R.string.speech_music_not_wifi_notice_qq);
                            TrafficRemindManager.get().setSpeechRemind(true);
                        }else if(!"local".equalsIgnoreCase(currentType)){
                            result.ttsString = MainApplication.getInstance().getString(R.string.speech_music_not_wifi_notice_qq);
                            TrafficRemindManager.get().setSpeechRemind(true);
                        }
                    }
                    result.resultCode = ProcessResultCode.Succeed;
                }
            }
        }
    }



    /**
     * Picks a dispatcher from the current type and sets the matching flag: local 0, QQ 1, xmly 32,
     * radio 16. When QQ is supported, an empty type counts as QQ. LHU blocks xmly and radio, and a
     * null playing object leaves the result untouched.
     */
    private void tryPlayOrderly(SlaverMusicResult result,SRData data){
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if(musicPlaying != null){
            String currentType = musicPlaying.getCurrentMusicType();
            if("local".equalsIgnoreCase(currentType)){
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(0);
                localMusicDispatcher.dispatchPlay(result,data,model);
            }
            else if(QQMusicApi.getInstance(context).supportQQMusic()&&("qplay".equalsIgnoreCase(currentType)||(TextUtils.isEmpty(currentType)))){
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(1);
                qqMusicDispatcher.dispatchPlay(result,data,model);
            }
            else if("xmly".equalsIgnoreCase(currentType)){
                if(Config.isLHU()){
                    return;
                }
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(32);
                xmlyMusicDispatcher.dispatchPlay(result,data,model);
            }
            else if("radio".equalsIgnoreCase(currentType)){
                if(Config.isLHU()){
                    return;
                }
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(16);
                radioMusicDispatcher.dispatchPlay(result,data,model);
            }
            else{
                // Any other type, including an empty type without QQ support, goes to the default
                // dispatcher without setting an action or flag here.
                defaultMusicDispatcher.dispatchPlay(result,data,model);
            }
        }
    }



    /**
     * Sets play-mode actions by looking for resource strings in the raw text: sequential forms
     * first, then single loop, then random. QQ also gets immediate dispatcher handling. Local
     * first checks for a permission exception. Other types get an unsupported-mode TTS and a true
     * return.
     */
    private boolean tryHandlePlayOrder(SlaverMusicResult result, SRData srData) {
         MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
         String  speechTxt = srData.getRawText();
         if(musicPlaying!=null&&!TextUtils.isEmpty(speechTxt)) {
             String currentType = musicPlaying.getCurrentMusicType();
             if (QQMusicApi.getInstance(context).supportQQMusic()&&"qplay".equalsIgnoreCase(currentType)) {

                 if (speechTxt.contains(context.getString(R.string.speech_cmd_music_loop)) || speechTxt.contains(context.getString(R.string.speech_cmd_music_seq_loop)) || speechTxt.contains(context.getString(R.string.speech_cmd_music_sequential))|| speechTxt.contains(context.getString(R.string.speech_cmd_music_sequential_1))) {
                     model.setMusicaction(MUSICACTION.SEQUENTIAL);
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = String.format(context.getString(R.string.speech_music_mode_switch), context.getString(R.string.speech_cmd_music_sequential));
                     qqMusicDispatcher.dispatchPlayException(result, srData, model);
                 } else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_sin_loop))) {//处理单曲循环指令
                     model.setMusicaction(MUSICACTION.SINGLE);
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = String.format(context.getString(R.string.speech_music_mode_switch), context.getString(R.string.speech_cmd_music_sin_loop));
                     qqMusicDispatcher.dispatchPlayException(result, srData, model);
                 } else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_random))) {//处理随机播放指令
                     model.setMusicaction(MUSICACTION.RANDOM);
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = String.format(context.getString(R.string.speech_music_mode_switch), context.getString(R.string.speech_cmd_music_random));
                     qqMusicDispatcher.dispatchPlayException(result, srData, model);
                 }
             } else if ("xmly".equalsIgnoreCase(currentType)) {
                 if(speechTxt.contains(context.getString(R.string.speech_cmd_music_loop)) || speechTxt.contains(context.getString(R.string.speech_cmd_music_seq_loop)) || speechTxt.contains(context.getString(R.string.speech_cmd_music_sequential))|| speechTxt.contains(context.getString(R.string.speech_cmd_music_sequential_1))){
                     model.setMusicaction(MUSICACTION.SEQUENTIAL);
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = String.format(context.getString(R.string.speech_music_mode_switch),context.getString(R.string.speech_cmd_music_sequential));
                 }else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_sin_loop))) {
                     model.setMusicaction(MUSICACTION.SINGLE);
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = String.format(context.getString(R.string.speech_music_mode_switch),context.getString(R.string.speech_cmd_music_sin_loop));
                 }else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_random))) {
                     model.setMusicaction(MUSICACTION.RANDOM);
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = String.format(context.getString(R.string.speech_music_mode_switch),context.getString(R.string.speech_cmd_music_random));
                 }
             }
             else if ("local".equalsIgnoreCase(currentType)) {
                 if(speechTxt.contains(context.getString(R.string.speech_cmd_music_loop)) || speechTxt.contains(context.getString(R.string.speech_cmd_music_seq_loop)) || speechTxt.contains(context.getString(R.string.speech_cmd_music_sequential))|| speechTxt.contains(context.getString(R.string.speech_cmd_music_sequential_1))){
                     // When the local dispatcher reports a permission problem, it has already
                     // filled the result, so the mode is not recorded.
                     if(!localMusicDispatcher.disPatchPermissionException(result,model)) {
                         model.setMusicaction(MUSICACTION.SEQUENTIAL);
                         result.resultCode = ProcessResultCode.Succeed;
                         result.ttsString = String.format(context.getString(R.string.speech_music_mode_switch),context.getString(R.string.speech_cmd_music_sequential));
                     }
                 }else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_sin_loop))) {
                     if(!localMusicDispatcher.disPatchPermissionException(result,model)) {
                         model.setMusicaction(MUSICACTION.SINGLE);
                         result.resultCode = ProcessResultCode.Succeed;
                         result.ttsString = String.format(context.getString(R.string.speech_music_mode_switch),context.getString(R.string.speech_cmd_music_sin_loop));
                     }
                 }else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_random))) {
                     if(!localMusicDispatcher.disPatchPermissionException(result,model)){
                         model.setMusicaction(MUSICACTION.RANDOM);
                         result.resultCode = ProcessResultCode.Succeed;
                         result.ttsString = String.format(context.getString(R.string.speech_music_mode_switch),context.getString(R.string.speech_cmd_music_random));
                     }
                 }
             }
             else{
                 // The ### placeholder in the unsupported message is replaced by the phrase that
                 // matched. Example: a list-loop phrase makes the reply name the list-loop
                 // command.
                 if (speechTxt.contains(context.getString(R.string.speech_cmd_music_loop))) {//处理列表循环指令
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = context.getString(R.string.speech_understand_music_unsupport_model_source).replace("###", context.getString(R.string.speech_cmd_music_loop));
                     return true;
                 } else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_seq_loop))) {
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = context.getString(R.string.speech_understand_music_unsupport_model_source).replace("###", context.getString(R.string.speech_cmd_music_seq_loop));
                     return true;
                 } else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_sequential))) {//顺序播放
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = context.getString(R.string.speech_understand_music_unsupport_model_source).replace("###", context.getString(R.string.speech_cmd_music_sequential));

                     return true;
                 }  else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_sequential_1))) {//顺序播放
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = context.getString(R.string.speech_understand_music_unsupport_model_source).replace("###", context.getString(R.string.speech_cmd_music_sequential_1));

                     return true;
                 }
                 else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_sin_loop))) {
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = context.getString(R.string.speech_understand_music_unsupport_model_source).replace("###", context.getString(R.string.speech_cmd_music_sin_loop));
                     return true;
                 }else if (speechTxt.contains(context.getString(R.string.speech_cmd_music_random))) {
                     result.resultCode = ProcessResultCode.Succeed;
                     result.ttsString = context.getString(R.string.speech_understand_music_unsupport_model_source).replace("###", context.getString(R.string.speech_cmd_music_random));
                     return true;
                 } else {
                     return false;
                 }
             }
         }
         return false;
    }

    // 根据歌名或歌手检索
    private boolean tryQueryByNameOrSinger(SlaverMusicResult result, SRData srData) {
        String rawTxt = srData.getRawText();
        try {
            // Storing the request as keepSRData, with a timestamp, lets getKeepSRDataType read it
            // for a later follow-up. This happens before any lookup, so it is kept even if the
            // search fails.
            this.keepSRData = srData;
            lastProcessTime = System.currentTimeMillis();
            String name = srData.getResult().getResultObject().getName();
            // An empty name falls back to the song field. If either gives text, it is searched
            // together with any singer, and the method returns.
            if (name == null || name.length() == 0) {
                name = srData.getResult().getResultObject().getSong();
            }
            String singer = srData.getResult().getResultObject().getSinger();
            String operation = srData.getResult().getAction().getOperation();
            if (!TextUtils.isEmpty(name)) {
                return queryMusicItemsByKeyWords(result, srData.getRawText(), name, singer);
            }
            if (TextUtils.isEmpty(singer)) {
                Matcher matcher = music_pattern_2.matcher(srData.getRawText());
                Matcher matcher1 = music_pattern_1.matcher(srData.getRawText());
                // With neither name nor singer, and text that fits neither keyword pattern, a play
                // operation becomes ordered play, or a pause when the text contains a negating or
                // stop word. The method returns true whatever the operation was.
                if (!matcher.matches() && !matcher1.matches()) {
                    if ("play".equalsIgnoreCase(operation)) {
                        if (!rawTxt.contains("不要") && !rawTxt.contains("不想")
                                && !rawTxt.contains("别放") && !rawTxt.contains("停止")) {
                            tryPlayOrderly(result, srData);
                        } else {
                            tryPause(result);
                        }
                    }
                    return true;
                }
                if (matcher.matches()) {
                    name = matcher.group(1);
                } else if (matcher1.matches()) {
                    name = matcher1.group(1);
                }
                return queryMusicItemsByKeyWords(result, srData.getRawText(), name, "");
            }
            // A singer with no name is only searched for play or search operations; other
            // operations fall through to the keyword fallback below.
            if ("play".equalsIgnoreCase(operation) || "search".equalsIgnoreCase(operation)) {
                return queryMusicItemsByKeyWords(result, srData.getRawText(), "", singer);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        // Also reached after an exception above, so a broken result chain can still be served from
        // the raw text patterns.
        Matcher matcher = music_pattern_2.matcher(srData.getRawText());
        Matcher matcher1 = music_pattern_1.matcher(srData.getRawText());
        if (matcher.matches() || matcher1.matches()) {
            String keyword = "";
            if (matcher.matches()) {
                keyword = matcher.group(1);
            } else if (matcher1.matches()) {
                keyword = matcher1.group(1);
            }
            if (!TextUtils.isEmpty(keyword)) {
                try {
                    return queryMusicItemsByKeyWords(result, rawTxt, keyword, "");
                } catch (Exception e) {
                    L.e(TAG, e);
                    return false;
                }
            }
        }
        return false;
    }

    private boolean tryQueryMusicItemsByKey(SlaverMusicResult result, SRData srData) {

        // Returns false straight away for music or cmd focus; only other focuses reach the
        // kept-type search.
        if("music".equalsIgnoreCase(srData.getFocus())||"cmd".equalsIgnoreCase(srData.getFocus())){
            return false;
        }

        int _type = getKeepSRDataType();
        boolean isQueryAndPlay = false;
        if (_type == 0) {
            isQueryAndPlay = queryMusicItemsByKeyWords(result, srData.getRawText(), srData.getRawText(), "");
            lastProcessTime = System.currentTimeMillis();
        } else if (_type == 1) {
            // For a kept singer request, group 1 of multi_select_pattern2 from find() is used as
            // the singer; with no such group the whole raw text is.
            Matcher m_keyword = SpeechUtils.multi_select_pattern2.matcher(srData.getRawText());
            String temp = "";
            if (m_keyword.find()) {
                temp = m_keyword.group(1);
            }
            String singer = TextUtils.isEmpty(temp) ? srData.getRawText() : temp;
            isQueryAndPlay = queryMusicItemsByKeyWords(result, srData.getRawText(), "", singer);
            lastProcessTime = System.currentTimeMillis();
        } else {
            // Type -1 searches the raw text as a name, the same way type 0 does.
            isQueryAndPlay = queryMusicItemsByKeyWords(result, srData.getRawText(), srData.getRawText(), "");
            lastProcessTime = System.currentTimeMillis();
        }
        return isQueryAndPlay;
    }

    /**
     * 开始检索根据关键字
     */

    private boolean queryMusicItemsByKeyWords(SlaverMusicResult result, String txt, String name, String singer) {
         // QQ search runs first when supported. A QQ hit returns only when Ni voice is off; with
         // Ni voice on, the local search also runs. Any hit asks the current dispatcher to pause
         // car resume and returns true.
         boolean  isQueryAndPlay = false;
         if(QQMusicApi.getInstance(context).supportQQMusic()) {
            isQueryAndPlay = qqMusicDispatcher.search(txt, name, singer, model, result);
            if (isQueryAndPlay && !supportNiVoice()) {
                getCurrentMusicDispatcher().pauseCarResumeIfNeed(model);
                return true;
            }
        }
        isQueryAndPlay = localMusicDispatcher.search(txt,name,singer,model,result);
        if(isQueryAndPlay){
            getCurrentMusicDispatcher().pauseCarResumeIfNeed(model);
            return true;
        }

        return false;
    }


    /**
     * Holds the three row TextViews so a recycled row can reach them through its tag.
     */
    class ViewHolder {
        TextView tv_index;
        TextView tv_title;
        TextView tv_subtitle;
    }

    /**
     * Binds one numbered row of a multi-result music list. A new row is inflated only when
     * convertView is null, but the three views are looked up again on every bind.
     */
    SpeechConstant.CustomItem musicCustomItem = new SpeechConstant.CustomItem() {
        @Override
        public View bindView(Context context, SpeechConstant.ItemEntry entry, int index, View convertView) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_speech_multi_music, null);
                vh = new ViewHolder();
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.tv_index = convertView.findViewById(R.id.tv_music_index);
            vh.tv_title = convertView.findViewById(R.id.tv_music_name);
            vh.tv_subtitle = convertView.findViewById(R.id.tv_music_subtitle);
            // The index is zero-based, so the first entry shows 1.
            vh.tv_index.setText(String.valueOf(index + 1));//角标
            vh.tv_title.setText(entry.getTitle());
            // An empty subtitle hides its view. A recycled row that hid it is made visible again
            // when the next entry has a subtitle.
            if (TextUtils.isEmpty(entry.getSubTitle())) {
                vh.tv_subtitle.setVisibility(View.GONE);
            } else {
                vh.tv_subtitle.setVisibility(View.VISIBLE);
                vh.tv_subtitle.setText(entry.getSubTitle());
            }

            return convertView;
        }
    };

    @Override
    public String getStatFriendlyName() {
        return "音乐";
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }


    /**
     * Clears action, source and keyword first. It acts only when a playing object exists and the
     * voice presenter is not alive; otherwise the result keeps code None. Next is sent as type 2
     * and previous as type 1.
     */
    @Override
    public ProcessResult dispatchMvw(String txt) {
        model.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
        model.setSourceAction(0);
        model.setKeyWord("");
        SlaverMusicResult result = new SlaverMusicResult();
        if ((MusicPlayingManager.get().getMusicPlaying() != null) && !VoicePresenter.getPresenter().isAlive()) {
           if(pause_music.matcher(txt).matches()){
               result.resultCode = ProcessResultCode.Succeed;
               model.setSourceAction(0);
               model.setMusicaction(MUSICACTION.PAUSE);
           }
           else if("继续播放".equalsIgnoreCase(txt) || "播放音乐".equalsIgnoreCase(txt)){
               // Continue is ignored while original playback is active, leaving the result at
               // None.
               if (!MusicPlayerStatusManager.isOriginalPlaying()) {
                   model.setSourceAction(0);
                   tryPlayContinueByMvw(result,txt);
                } else {
                   L.d(TAG,"isOriginalPlaying = true");
               }
           }
           else if(play_next.matcher(txt).matches()){
               model.setSourceAction(0);
               model.setMusicaction(MUSICACTION.DEFAULT);
               tryNextOrPreviousControlByMvw(result,2);
           }
           else if(play_pre.matcher(txt).matches()){
               model.setSourceAction(0);
               model.setMusicaction(MUSICACTION.DEFAULT);
               tryNextOrPreviousControlByMvw(result,1);
            }
        }

        return result;
    }

    /**
     * An empty current type succeeds with DEFAULT, so doAction sends nothing. Otherwise the
     * dispatcher for the type handles it, LHU blocks xmly, and a null playing object leaves the
     * result unchanged.
     */
    private void tryNextOrPreviousControlByMvw(SlaverMusicResult result,int type) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            String currentType = musicPlaying.getCurrentMusicType();
            if(TextUtils.isEmpty(currentType)){
                result.resultCode = ProcessResultCode.Succeed;
                model.setMusicaction(MUSICACTION.DEFAULT);
            }
            else if("local".equalsIgnoreCase(currentType)){
                localMusicDispatcher.dispatchPlayNextOrPreByMvW(result,type,model);
            }
            else if(QQMusicApi.getInstance(context).supportQQMusic()&&"qplay".equalsIgnoreCase(currentType)){
                qqMusicDispatcher.dispatchPlayNextOrPreByMvW(result,type,model);
            }
            else if("xmly".equalsIgnoreCase(currentType)){
                if(Config.isLHU()){
                    return;
                }
                xmlyMusicDispatcher.dispatchPlayNextOrPreByMvW(result,type,model);
            }
            else{
                defaultMusicDispatcher.dispatchPlayNextOrPreByMvW(result,type,model);
            }
        }
    }


    private void tryPlayOrderlyByMvw(SlaverMusicResult result,String txt) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if(musicPlaying != null) {
            String currentType = musicPlaying.getCurrentMusicType();
            if("local".equalsIgnoreCase(currentType)||(TextUtils.isEmpty(currentType)&&SpeechMusicUtils.isHaveLocalMusic())){
                model.setSourceAction(0);
                model.setMusicaction(MUSICACTION.PLAY);
                localMusicDispatcher.dispatchPlayByMvW(result,txt,model);
            }
            else if(QQMusicApi.getInstance(context).supportQQMusic()&&("qplay".equalsIgnoreCase(currentType)||(TextUtils.isEmpty(currentType)&&!SpeechMusicUtils.isHaveLocalMusic()))){
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(1);
                qqMusicDispatcher.dispatchPlayByMvW(result,txt,model);
            }
            else if("xmly".equalsIgnoreCase(currentType)){
                if(Config.isLHU()){
                    return;
                }
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(32);
                xmlyMusicDispatcher.dispatchPlayByMvW(result,txt,model);
            }
            else if("radio".equalsIgnoreCase(currentType)){
                if(Config.isLHU()){
                    return;
                }
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(16);
                radioMusicDispatcher.dispatchPlayByMvW(result,txt,model);
            }
            else{
                defaultMusicDispatcher.dispatchPlayByMvW(result,txt,model);
            }
        }

    }

    /**
     * Continue routes by current type. When QQ is supported, an empty type goes to QQ; LHU blocks
     * xmly and radio; other types use the default dispatcher without setting a model action here.
     */
    private void tryPlayContinueByMvw(SlaverMusicResult result, String txt) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if(musicPlaying != null) {
            String currentType = musicPlaying.getCurrentMusicType();
            L.d(TAG,"tryPlayContinueByMvw musicType = "+currentType);
            if("local".equalsIgnoreCase(currentType)){
                model.setSourceAction(0);
                model.setMusicaction(MUSICACTION.PLAY);
                localMusicDispatcher.dispatchPlayContinueByMvW(result,txt,model);
            }
            else if(QQMusicApi.getInstance(context).supportQQMusic()&&("qplay".equalsIgnoreCase(currentType)||TextUtils.isEmpty(currentType))){
                model.setSourceAction(1);
                model.setMusicaction(MUSICACTION.PLAY);
                qqMusicDispatcher.dispatchPlayContinueByMvW(result,txt,model);
            }
            else if("xmly".equalsIgnoreCase(currentType)){
                if(Config.isLHU()){
                    return;
                }
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(32);
                xmlyMusicDispatcher.dispatchPlayContinueByMvW(result,txt,model);
            }
            else if("radio".equalsIgnoreCase(currentType)){
                if(Config.isLHU()){
                    return;
                }
                model.setMusicaction(MUSICACTION.PLAY);
                model.setSourceAction(16);
                radioMusicDispatcher.dispatchPlayContinueByMvW(result,txt,model);
            }
            else{
                defaultMusicDispatcher.dispatchPlayContinueByMvW(result,txt,model);
            }
        }

    }


    /**
     * Music focus with 播放 in the text gives 0.8. A cmd name equal to the next or previous resource
     * string gives 1. The close pattern or the exact resume phrase gives 1. Anything else gives 0.
     * Music focus without 播放 still goes on to the later tests.
     */
    @Override
    public float getProcessCertainty(SRData data) {
        String rawText = data.getRawText();
        if("music".equalsIgnoreCase(data.getFocus())){
            if(rawText.contains("播放"))
                return 0.8f;
        }

        if("cmd".equalsIgnoreCase(data.getFocus())){
            String action = data.getResult().getResultObject().getName();
            if(context.getString(R.string.speech_cmd_music_next).equals(action)  || context.getString(R.string.speech_cmd_music_prev).equals(action)){
                return 1f;
            }
        }
        if(cmd_close_music.matcher(data.getRawText()).matches()) {
            return 1.0f;
        }

        if("回复音乐播放".equalsIgnoreCase(data.getRawText())) {
           return 1.0f;
        }

        return 0.0f;
    }


    @Override
    public String switchContext() {
        // Builds a synthetic request (text 听音乐, focus music, operation play, empty result object)
        // and keeps it as keepSRData, so that context continues into the next turn; it returns the
        // welcome text.
        SRData sRData = new SRData();
        sRData.setRawText("听音乐");
        SRData.ASR_Result _result = new SRData.ASR_Result();
        SRData.ResultObject _resultObject = new SRData.ResultObject();
        _result.setFocus("music");
        SRData.Action action = new SRData.Action();
        action.setOperation("play");
        _result.setAction(action);
        _result.setResultObject(_resultObject);
        sRData.setResult(_result);
        keepSRData = sRData;
       return  context.getString(R.string.speech_welcome_music_desc);
    }

    @Override
    public String getHelpTips(boolean isHelp) {
        return MainApplication.getInstance().getString(R.string.speech_idle_music);
    }

    @Override
    public TxzBusiness initSlaverTools()  {
        L.e(TAG, "initSlaverTools()");
        // The tools are created only once, but initDispatcher runs on every call with a fresh
        // listener.
        if (txzMusicTools == null) {
            txzMusicTools = new TxzMusicTools();
        }
        txzMusicTools.initDispatcher(localMusicDispatcher, xmlyMusicDispatcher, qqMusicDispatcher, radioMusicDispatcher, defaultMusicDispatcher, new TxzMusicTools.TxzMusicSlaverActionListener() {
            @Override
            public MusicSpeechModel getSpeechModel() {
                return SlaverNewMusic.this.getModel();
            }

            @Override
            public SlaverMusicResult getResult() {
                // Each call makes a new result bound to this slaver, so its doAction reads the
                // same shared model.
                return new SlaverMusicResult();
            }

            @Override
            public String getStatFriendlyName() {
                return SlaverNewMusic.this.getStatFriendlyName();
            }
        });
        return txzMusicTools;
    }

    @Override
    public SpeechSource getSource() {
        return SpeechSource.MUSIC;
    }

    @Override
    public String getExecutableString(Context context) {
        return super.getExecutableString(context);
    }

    public MusicSpeechModel getModel(){
        return model;
    }

    /**
     * Both comparisons are exact and case-sensitive: focus music and intType COLLECT.
     */
    private boolean matchCollectMusic(SRData srData) {
        String focus = srData.getFocus();
        String intType = srData.getResult().getResultObject().getIntType();
        L.d(TAG,"focus is: " + focus + ", intType is: " + intType);
        if(TextUtils.equals(focus, "music") && (TextUtils.equals(intType, "COLLECT"))){
            return true;
        }
        return false;
    }

    /**
     * Plays the model's song list from index 0 through QQMusicController with the given origin; a
     * null or empty list only logs a warning.
     */
    private void executePlayQQMusic(String from) {
        L.d(TAG,"executePlayQQMusic()  form = "+from);
        List<Data.Song> songList = this.model.getSongList();
        if (songList != null && !songList.isEmpty()) {
            QQMusicController.getInstance(context).playSongAtIndex(from,this.model.getSongList(), 0, null);
        }else{
            L.w(TAG,"songList is null");
        }
    }

    /**
     * True when the top layer, ignoring the speech layer, is one of the five music layers.
     * isConflictWord uses this to answer 4 for wake-word input.
     */
    private boolean isNeedSeeingSay(){
        Layer _top = LayerManager.get().getTopExcludeSpeech();
        return (_top instanceof QQMusicFragmentLayer) || (_top instanceof XmlyMusicFragmentLayer) || (_top instanceof LocalMusicFragmentLayer) || (_top instanceof RadioMusicFragmentLayer) || (_top instanceof MusicPlayingLayer);
    }



}
