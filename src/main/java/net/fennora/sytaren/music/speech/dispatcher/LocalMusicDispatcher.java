/*
 * Maps recognized voice requests for on-device music onto a MusicSpeechModel action and a
 * SlaverMusicResult code plus spoken reply, and answers keyword searches against an in-memory song
 * index. Each dispatch method checks in turn for storage permission, local songs, audio focus and
 * whether the current track's file exists, and the first check that fails fills in the result.
 * init() builds the song index on a pool thread and publishes it through allMusicItems and
 * mLocalMusicInited, which search() passes to SpeechMusicUtils.queryLocal. A grant for request
 * code 16 reruns init(), so the index is rebuilt once storage access arrives.
 */
package net.fennora.sytaren.music.speech.dispatcher;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;
import net.fennora.sytaren.RunnableWithName;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.MusicSpeechItem;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.MusicSpeechModel.MUSICACTION;
import net.fennora.sytaren.music.speech.SlaverNewMusic.SlaverMusicResult;
import net.fennora.sytaren.music.speech.SpeechMusicUtils;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DynamicPermissionManager;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

public class LocalMusicDispatcher extends BaseMusicDispatcher implements DynamicPermissionManager.OnPermissionGrantCallBackListener {

    private static final String TAG = "LocalMusicDispatcher";

    /**
     * Set by init() when a run finishes, whether it succeeded, failed or found no songs, and
     * passed to queryLocal together with allMusicItems.
     */
    private boolean mLocalMusicInited = false;
    /**
     * Volatile so that search() on a caller thread sees the list that init() assigns on a pool
     * thread; it is replaced whole, never changed in place.
     */
    private volatile List<MusicSpeechItem> allMusicItems = new ArrayList<>();

    private static LocalMusicDispatcher sInstance;

    /**
     * Synchronized so concurrent first calls create one instance only, which also registers the
     * permission listener only once.
     */
    synchronized public static LocalMusicDispatcher getInstance() {

         if(null == sInstance) {
             sInstance = new LocalMusicDispatcher(MainApplication.getInstance());
         }
         return sInstance;
    }


    private LocalMusicDispatcher(Context context) {
        super(context);

        DynamicPermissionManager.getManager().addPermissionCallBackListener(this);
    }


    /**
     * True only when the track saved under "SP_PLAYING_INFO" has a non-empty play URL naming a
     * file that exists now; empty preferences, a missing file or any exception during parsing
     * (logged) give false.
     */
    private boolean isPlayedLocalMusic() {

        String info = SpMusicUtil.getString(MainApplication.getInstance(), "SP_PLAYING_INFO", "");
        if (!TextUtils.isEmpty(info)) {
            try {
                AudioInfo audioInfo = GsonUtils.fromJson(info,AudioInfo.class);

                String path = audioInfo.getPlay_url();
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists()) return true;
                    L.d(TAG, "play file not exist");
                }else{
                    L.d(TAG, "url null");
                }
            } catch (Exception e) {
                L.d(TAG,  "e = " + e.getMessage());
            }

        }
        return false;
    }


    @Override
    public void callbackPermissionGrant(int requestCode) {

        // Must match the request code whose permissions disPatchPermissionException checks, so the
        // song index is built as soon as that access is granted.
        if (requestCode == 16) {
            init();
        }
    }

    @Override
    public boolean dispatchMvwException(SlaverMusicResult result, String input, MusicSpeechModel info) {

        // With no local track in focus, the request is answered with an empty TTS string and
        // DEFAULT action, and true tells the caller the result is already filled in.
        if (!hasFocusMusic()) {
            info.setMusicaction(MUSICACTION.DEFAULT);
            result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
            result.ttsString = "";
            return true;
        }
        return false;
    }


    @Override
    public boolean dispatchMvwPlayMusicException(SlaverMusicResult result, String input, MusicSpeechModel info) {

        // Same check as dispatchMvwException, but the reply says music is not available.
        if (!hasFocusMusic()) {
            info.setMusicaction(MUSICACTION.DEFAULT);
            result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
            result.ttsString = mContext.getString(R.string.exception_music_not_available);
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchPlayException(SlaverMusicResult result, SRData data, MusicSpeechModel info) {

        // Returns Exit rather than TTS, so the voice session ends after the spoken reply.
        if (!hasFocusMusic()) {
            info.setMusicaction(MUSICACTION.DEFAULT);
            result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
            result.ttsString = mContext.getString(R.string.exception_music_not_available);
            return true;
        }
        return false;
    }


    @Override
    public void dispatchPlayNextOrPreByMvW(SlaverMusicResult result, int direction, MusicSpeechModel info) {

        // The && stops at the first check that returns true, so that check's result stands; a
        // missing permission is reported before the focus check.
        if ( !disPatchPermissionException(result,info)
                && !dispatchMvwException(result, "", info)) {

            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            if (SpeechMusicUtils.isHaveLocalMusic()) {//有歌曲下一首

                // Direction 2 means next and 1 means previous; any other value leaves the action
                // as it was while the result is still Succeed.
                if (direction == 2) {
                    info.setMusicaction(MUSICACTION.NEXT);
                } else if (direction == 1) {
                    info.setMusicaction(MUSICACTION.PREV);
                }
            } else {
                info.setMusicaction(MUSICACTION.DEFAULT);
            }
        }
    }

    @Override
    public void dispatchPlayContinueByMvW(SlaverMusicResult result, String input, MusicSpeechModel info) {

            // The checks run in the reverse order from dispatchPlayNextOrPreByMvW, so here a
            // missing focus is reported before a missing permission.
            if ( !dispatchMvwException(result, input, info)
                    && !disPatchPermissionException(result,info)) {
                result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                // Resuming needs both local songs and focus; otherwise the request still succeeds
                // with action DEFAULT.
                if (SpeechMusicUtils.isHaveLocalMusic() && matchFocus()) {
                    info.setMusicaction(MUSICACTION.PLAY);
                } else {
                    info.setMusicaction(MUSICACTION.DEFAULT);
                }
            }
    }

    @Override
    public void dispatchPlay(SlaverMusicResult result, SRData srData, MusicSpeechModel info) {


        if ( !disPatchPermissionException(result,info)) {
            if (SpeechMusicUtils.isHaveLocalMusic()) {

                // With focus, plain play resumes the current track unless its file is gone;
                // without focus, the last saved track is resumed if its file still exists (source
                // flag 256 added), otherwise the whole library is played.
                if (matchFocus()) {

                    if (!dispatchPlayException(result, srData, info)) {
                        info.setMusicaction(MUSICACTION.PLAY);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        result.ttsString = getExecutableString();
                    }
                } else {
                    if (isPlayedLocalMusic()) {
                        info.addSourceAction(256);
                        info.setMusicaction(MUSICACTION.PLAY);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        result.ttsString = getExecutableString();
                    }else{

                        info.setMusicaction(MUSICACTION.PLAY_ALL);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        result.ttsString = getExecutableString();
                    }

                }
            } else {
                info.setMusicaction(MUSICACTION.DEFAULT);
                result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                result.ttsString = mContext.getString(R.string.speech_understand_music_no_music);
            }

            // Runs after every branch except a missing permission, but is skipped for the two
            // channels ChannelUtil identifies here.
            if (!ChannelUtil.isJSBD28Channel() && !ChannelUtil.isJSBD30Channel()){
                pauseCarResumeIfNeed(info);  //判断是否需要恢复车机播放
            }
        }
    }



    @Override
    public void dispatchPlayByMvW(SlaverMusicResult result, String input, MusicSpeechModel info) {

        // Unlike dispatchPlay, this path never checks the saved track: without focus it always
        // plays all songs.
        if (! disPatchPermissionException(result,info)) {
            if (SpeechMusicUtils.isHaveLocalMusic()) {
                if (matchFocus()) {
                    if (!dispatchMvwPlayMusicException(result, input, info)) {
                        info.setMusicaction(MUSICACTION.PLAY);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        result.ttsString = getMvwPlayWords();
                    }
                } else {
                    info.setMusicaction(MUSICACTION.PLAY_ALL);
                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    result.ttsString = getMvwPlayWords();
                }

            } else {
                info.setMusicaction(MUSICACTION.DEFAULT);
                result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
                result.ttsString = mContext.getString(R.string.speech_understand_music_no_music);
            }
        } else {
            info.setMusicaction(MUSICACTION.DEFAULT);
            result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
            result.ttsString = mContext.getString(R.string.speech_understand_music_no_music);
        }

    }


    @Override
    public boolean hasFocusMusic() {

        // Focus alone is not enough: the playing track must also have a play URL whose file exists
        // on disk.
        if (!matchFocus()) return  false;

        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
            if (audioInfo != null && null != audioInfo.getPlay_url()) {
                String path = audioInfo.getPlay_url();
                File file = new File(path);
                boolean result = file.exists();
                if (!result) {
                    L.e(TAG, " file not exit  path = " + path);
                }
                return result;
            } else {
                L.e(TAG, "localMusic audioInfo  == null");
            }
        }

        return false;
    }

    @Override
    public String getMusicType() {
        return "local";
    }


    /**
     * Public and returning true when it has filled in the result, so callers stop dispatching on
     * true.
     */
    public boolean disPatchPermissionException(SlaverMusicResult result, MusicSpeechModel info) {

        if (!PermissionCheck.checkPermissionGrant( PermissionCheck.getRequestPermissions(16))) {
            info.setMusicaction(MUSICACTION.SDCARD_PERMISSION);
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            // The reply id is chosen by two tests: isPhone() selects the ids without the
            // "on_phone" suffix, and on Android 13 (TIRAMISU) or later the "_13" variant of either
            // is used.
            result.ttsString = mContext.getString(isPhone() ?
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? R.string.please_open_rw_storage_permission_13 :R.string.please_open_rw_storage_permission :
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? R.string.please_open_rw_storage_permission_on_phone_13 :R.string.please_open_rw_storage_permission_on_phone);
            return true;
        }
        return false;
    }


    @Override
    public void init() {

        // The scan and index building run off the caller's thread; callers get no signal when it
        // ends, except through mLocalMusicInited.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(new RunnableWithName("LocalMusicDispatcher") {
            // Each call to init() creates a new runnable, so this flag guards only that one
            // instance.
            private boolean running = false;

            @Override
            public void run() {

                try {
                    if(running) return;
                    running = true;

                    // The controller is initialized and its album list refreshed before the
                    // "play_all" list is read, so the index reflects the current files.
                    LocalMusicController.get().init(MainApplication.getInstance());
                    LocalMusicController.get().againGetAudioAlbumList();
                    List<AudioInfo> audioInfos = LocalMusicController.get().getAudioInfoList("play_all");
                    if (audioInfos != null && !audioInfos.isEmpty()) {

                        long begin = System.currentTimeMillis();
                        // A new list is built on a pool thread and published only when complete,
                        // so search() on another thread never sees a partly built list.
                        List<MusicSpeechItem> items = new ArrayList<>();
                        for (AudioInfo audioInfo : audioInfos) {

                            MusicSpeechItem musicSpeechItem = new MusicSpeechItem();
                            String title = audioInfo.getTitle();
                            String singger = audioInfo.getArtist();
                            // Empty titles or artists get no name and no PinyinMatchUnit, so such
                            // songs cannot match on that field.
                            if (!TextUtils.isEmpty(title)) {
                                musicSpeechItem.setName(title);
                                musicSpeechItem.setNameUnit(new PinyinMatchUnit(title));
                            }

                            if (!TextUtils.isEmpty(singger)) {
                                musicSpeechItem.setSinger(singger);
                                musicSpeechItem.setSingerUnit(new PinyinMatchUnit(singger));
                            }

                            musicSpeechItem.setInfo(audioInfo);
                            items.add(musicSpeechItem);

                        }
                        allMusicItems = items;

                        L.d(TAG, "init local music cost:" + (System.currentTimeMillis() - begin));
                    } else {
                        mLocalMusicInited = true;
                    }

                } catch (Exception e) {
                    L.e(TAG, e.getMessage());
                } finally {
                    // Set in finally so that even after an exception search() stops treating the
                    // index as pending; allMusicItems keeps its previous list in that case.
                    mLocalMusicInited = true;
                    running = false;
                }
            }
        });

    }


     /**
      * True if any of three holds: the car link reports a virtual map, Config.isLHU() is true, or
      * neither projection nor the car link is connecting.
      */
     public boolean isPhone() {
        Application application = MainApplication.getInstance();
        return  PXCService.getInstance(application).getPXCForCar().isVirtualMap()
                || Config.isLHU()
                || (!MediaProjectService.getInstance().isProjectionConnected() && !PXCService.getInstance(application).getPXCForCar().isConnecting());
    }


    @Override
    public boolean search(String keyword, String singer, String albumName, MusicSpeechModel musicModel, SlaverMusicResult result) {

        // A missing permission ends the search at once; true means the result already holds the
        // permission prompt.
        if (disPatchPermissionException(result,musicModel)) {
            return true;
        }

        // A request for the fixed singer string resumes the saved track with type 11 and source
        // flag 256, but only if its file still exists; otherwise it falls through to a normal
        // query.
        if ("\u672c\u5730\u97f3\u4e50".equals(singer) && isPlayedLocalMusic()) {
            musicModel.setMusicaction(MUSICACTION.PLAY);
            musicModel.addSourceAction(256);
            musicModel.setType(11);
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            result.ttsString = getSearchSuccessString();
            return true;
        }

        // queryLocal gets the init flag and the current index; because allMusicItems is read once
        // here, a rebuild running meanwhile does not affect this search.
        MusicSpeechModel tempMusicModel = SpeechMusicUtils.queryLocal(keyword, singer, albumName,mLocalMusicInited,allMusicItems);
        if (tempMusicModel != null) {
            musicModel.setAudioAlbum(tempMusicModel.getAudioAlbum());
			musicModel.setAudioInfoList(tempMusicModel.getAudioInfoList());
			musicModel.setPlayingPosition(tempMusicModel.getPlayingPosition());
			musicModel.setMusicaction(tempMusicModel.getMusicaction());
			musicModel.setType(tempMusicModel.getType());
            // Any action other than DEFAULT counts as a hit; a DEFAULT result for the fixed singer
            // string means no local songs and ends the session.
            if (musicModel.getMusicaction() != MUSICACTION.DEFAULT ) {
                result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                result.ttsString = getSearchSuccessString();
                return true;
            }else if ("\u672c\u5730\u97f3\u4e50".equalsIgnoreCase(singer)) {
                result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                result.ttsString = MainApplication.getInstance().getString(R.string.speech_understand_music_no_music);
                return true;
            }

        } else {
            // A null query result fills in Exit and a "no result" reply, yet the method still
            // returns false, as it does for a DEFAULT result with any other singer.
            result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
            musicModel.setMusicaction(MUSICACTION.DEFAULT);
            result.ttsString = mContext.getString(R.string.no_music_result_found);
        }

        return false;
    }




}
