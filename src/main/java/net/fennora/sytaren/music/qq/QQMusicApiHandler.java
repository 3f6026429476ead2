package net.fennora.sytaren.music.qq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.qqmusic.third.api.contract.CommonCmd;
import com.tencent.qqmusic.third.api.contract.Data;
import com.tencent.qqmusic.third.api.contract.IQQMusicApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class QQMusicApiHandler {

    private static final String TAG = "QQMusicApiHandler";
    /**
     * Matches decimal strings that start with 10 and have at least one more digit, such as 101,
     * 106 or 1030; codes such as 5, 7 or 12 do not match.
     */
    private static final String PATTERN_PLAY_ERROR = "^10[0-9]+$";
    /**
     * Number of retries used by QQHandler, and the count at which launchAuthView treats a call as
     * the first one.
     */
    static final int MAX_TRY = 10;
    /**
     * Delay in milliseconds between the retry messages QQHandler posts to itself.
     */
    static final int DELAY_TIME = 1000;
    public static final int PROMPT_NONE = 0;
    public static final int PROMPT_PHONE = 1;
    public static final int PROMPT_MIRROR = 2;

    /**
     * Code of the error whose prompt is queued or being spoken, with 0 meaning none; written by
     * playErrorTTS and cleared from its TTS callback.
     */
    private static int errorCode = 0;

    public static boolean isUserFolder(int code) {
        return 1 == code || 101 == code;
    }

    public static boolean isVipCode(int code) {
        return 1031 == code
                || 1032 == code
                || 1033 == code
                || 103 == code;
    }

    /**
     * Reacts only to the setPlayMode action; the mode comes from the playMode int in extra, which
     * is 0 if the key is absent, and the parsed model's text is shown as a toast.
     */
    static void checkPlayModeState(String action, Bundle extra) {
        if (!TextUtils.equals("setPlayMode", action)) {
            return;
        }
        if (extra == null) {
            return;
        }
        int playModeVal = extra.getInt("playMode");
        MusicPlaying.MusicPlayModel model = MusicPlaying.MusicPlayModel.Companion.parseFrom(playModeVal);
        MusicPlaying.Companion.showToast(model.toString());
    }

    /**
     * Runs only when the action is a skip and the error code is one of isVipCode's codes. It finds
     * the current song by mid in the cached play list and asks QQ Music to play the whole list by
     * mid, starting two places from the current song in the skip direction.
     */
    static void checkVipSong(QQMusicApi musicApi, IQQMusicApi iQQMusicApi, String check, int playErrorCode) {
        if (null == iQQMusicApi) {
            return;
        }
        if (!isVipCode(playErrorCode)) {
            return;
        }
        boolean isSkipNext;
        if (TextUtils.equals(check, "skipToNext")) {
            isSkipNext = true;
        } else if (TextUtils.equals(check, "skipToPrevious")) {
            isSkipNext = false;
        } else {
            return;
        }
        if (QQConstant.CURRENT_PLAY_SONG == null) {
            L.w(TAG, "checkVipSong->current song is null");
            return;
        }
        List<Data.Song> songList = QQConstant.PLAY_LIST;
        // With no cached list there is nothing to index, so a fresh list is requested and this
        // skip is dropped.
        if (songList.isEmpty()) {
            L.w(TAG, "checkVipSong->current play list is empty");
            musicApi.getPlayList(null);
            return;
        }
        L.d(TAG, "checkVipSong->url:" + check + ", code=" + playErrorCode);
        ArrayList<String> songMidList = new ArrayList<>();
        // Stays 0 when the current mid is not in the list; if a mid appears twice, the last match
        // wins.
        int currentPlayPos = 0;
        int size = songList.size();
        for (int index = 0; index < size; index++) {
            Data.Song song = QQConstant.PLAY_LIST.get(index);
            songMidList.add(song.getMid());
            if (TextUtils.equals(song.getMid(), QQConstant.CURRENT_PLAY_SONG.getMid())) {
                currentPlayPos = index;
            }
        }
        // Example with 5 songs: current 4 and next gives 6, wrapped to 1; current 0 and previous
        // gives -2, wrapped to 3.
        int skipIndex;
        if (isSkipNext) {
            skipIndex = currentPlayPos + 2;
        } else {
            skipIndex = currentPlayPos - 2;
        }
        // Wrapping keeps the remainder, so an overflow or underflow lands the same distance past
        // the other end of the list.
        if (skipIndex < 0) {
            skipIndex = ((skipIndex % size) + size) % size;
        } else if (skipIndex >= size) {
            skipIndex = skipIndex % size;
        }
        L.d(TAG, "index:" + currentPlayPos + ", skipIndex:" + skipIndex);
        Bundle params = new Bundle();
        params.putStringArrayList("midList", songMidList);
        params.putInt("index", skipIndex);
        QQMusicRequest.doRequestAsync(iQQMusicApi, "playSongMidAtIndex", params, null);
    }

    /**
     * Returns true only for code 0 and for the play codes 1030 and 109; a null bundle gives false.
     * Every other code triggers its own recovery or prompt and then returns false. The local
     * errorCode hides the static field of the same name.
     */
    static boolean commonOpen(Bundle bundle, WeakReference<Context> weak, QQMusicApi qqMusicApi, QQMusicWithCar qqMusicWithCar, int from) {
        boolean result = false;
        if (null != bundle) {
            int errorCode = bundle.getInt("code");
            // Code 5 starts caller verification with QQ Music and reports the connection as in
            // progress.
            if (errorCode == 5) {
                rpcVerifyRequest(weak);
                qqMusicApi.onConnecting();
            } else if (errorCode == 12) {
                qqMusicApi.onConnecting();
                QPlayController.startQQMusic(MainApplication.getInstance());
            } else if (errorCode == 7) {
                L.w(TAG, "qq music not login");
            } else if (errorCode == 107) {
                L.w(TAG, "ERROR_PLAY_ROAMING_DATA");
                qqMusicWithCar.sendMusicState(1);
                Context context = weak.get();
                if (context != null) {
                    String tts = context.getString(R.string.error_play_roaming_data);
                    VoiceController.getController().startPlay(context, 0, tts);
                    QPlayController.startQQMusic(context);
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> qqMusicApi.excutePlayQuiet(), 1000);
                }
            } else if (errorCode == 11) {
                showToast(R.string.qq_service_not_ready, from);
            } else if (errorCode == 6) {
                showToast(R.string.music_qq_error_query_mid, from);
            } else {
                // Remaining codes are tested as text against PATTERN_PLAY_ERROR; matches are
                // handled as play errors, and the rest are only logged.
                String stringCode = String.valueOf(errorCode);
                if (Pattern.compile(PATTERN_PLAY_ERROR).matcher(stringCode).matches()) {
                    L.w(TAG, "play error:" + stringCode);
                    if (errorCode == 1030) {
                        showToast(R.string.qq_toast_try_play, from);
                        return true;
                    } else if (errorCode == 109) {
                        return true;
                    } else {
                        // Each handled play error picks a prompt string; any other matching code
                        // returns false before any prompt.
                        int promptStringRes = -1;
                        if (errorCode == 101) {
                            promptStringRes = R.string.error_play_no_media;
                            // Passing false skips the pause in setOriginalPlaying and only records
                            // the flag with MusicPlayerStatusManager.
                            setOriginalPlaying(false, "QPLAY");
                            qqMusicWithCar.sendMusicState(1);
                        } else if (errorCode == 1031
                                || errorCode == 1032
                                || errorCode == 1033
                                || errorCode == 103) {
                            promptStringRes = R.string.music_qq_no_copyright;
                        } else if (errorCode == 106) {
                            promptStringRes = R.string.stander_network_avoid;
                        } else {
                            L.w(TAG, "unhandled play error exception:" + errorCode);
                            return false;
                        }
                        // The prompt is spoken only while the context is alive, but the toast
                        // below is shown either way.
                        Context context = weak.get();
                        if (context != null) {
                            String content = context.getString(promptStringRes);
                            playErrorTTS(context, errorCode, content);
                        }
                        if (from == PROMPT_MIRROR) {
                            MToast.show(promptStringRes);
                        } else if (from == PROMPT_PHONE) {
                            CToast.show(promptStringRes);
                        }
                    }
                } else {
                    if (errorCode != 0) {
                        L.w(TAG, "commonOpen error->" + errorCode);
                    }
                }
            }
            // Code 0 passes every branch above without action and is the only way to reach true
            // here.
            if (errorCode == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Restores the current song from the JSON saved under aidl_play_song; a missing or empty
     * value, or a parse failure, leaves the current song unchanged.
     */
    static void loadSongInfo(Context context) {
        String songJson = SpMusicUtil.getString(context, "aidl_play_song", null);
        if (TextUtils.isEmpty(songJson)) {
            L.e(TAG, "loadSongInfo() is null");
            return;
        }
        try {
            QQConstant.setCurrentPlaySong(GsonUtils.fromJson(songJson, Data.Song.class));
        } catch (Exception e) {
            L.e(TAG, "loadSongInfo error:" + e.getMessage());
        }
    }

    /**
     * Pauses the music service first only when isPausePlay is true, then returns what
     * MusicPlayerStatusManager reports after recording the flag.
     */
    static boolean setOriginalPlaying(boolean isPausePlay, String method) {
        if (isPausePlay) {
            MusicServiceManager.get().pause(method);
        }
        return MusicPlayerStatusManager.setOriginalPlayingByQQMusic(isPausePlay, method);
    }

    /**
     * The loading dialog is used only for the phone target; the mirror and none targets show
     * nothing.
     */
    static void showLoadingDialog(int from) {
        if (from == PROMPT_PHONE) {
            SytarenDialogUtil.show();
        }
    }

    static void dismissLoadingDialog(int from) {
        if (from == PROMPT_PHONE) {
            SytarenDialogUtil.dismiss();
        }
    }

    /**
     * PROMPT_NONE and any unknown value show no toast.
     */
    static void showToast(int resId, int from) {
        if (from == PROMPT_MIRROR) {
            MToast.show(resId);
        } else if (from == PROMPT_PHONE) {
            CToast.show(resId);
        }
    }

    /**
     * Queues a low-priority TTS entry for the prompt. A call with the same code as the stored one
     * is dropped, so repeated failures do not queue the same prompt again. The stored code is
     * reset to 0 on any status other than Start, so the prompt can be spoken again after that.
     */
    private static void playErrorTTS(Context context, int errorCode, String content) {
        if (TextUtils.isEmpty(content)) {
            L.d(TAG, "is speaking content empty !");
            return;
        }
        if (QQMusicApiHandler.errorCode == errorCode) {
            L.d(TAG, "is speaking error or waiting = " + errorCode);
            return;
        }
        QQMusicApiHandler.errorCode = errorCode;
        TTSPresenter.getPresenter(context).addEntry(new TTSPlayEntry() {
            @Override
            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus status) {
                if (status != TTSPresenter.TTSPlayStatus.Start) {
                    QQMusicApiHandler.errorCode = 0;
                }
                return super.OnPlayStatusChange(status);
            }

            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return TTS_SPEAK_LEVEL.LOW;
            }

            @Override
            public String ttsContentHead() {
                return content;
            }
        });
    }

    /**
     * Asks QQ Music to verify this app, passing the app id and scheme from KeyConfig, the package
     * name, and the current time in milliseconds run through OpenIDHelper.getEncryptString. Does
     * nothing once the context has been collected.
     */
    private static void rpcVerifyRequest(WeakReference<Context> weak) {
        Context context = weak.get();
        if (context == null) {
            return;
        }
        L.d(TAG, "rpcVerifyRequest");
        String seed = OpenIDHelper.getEncryptString(String.valueOf(System.currentTimeMillis()));
        CommonCmd.verifyCallerIdentity(context,
                KeyConfig.get().getQQMusicAppId(), context.getPackageName(),
                seed, KeyConfig.get().getQQMusicScheme());
    }

    /**
     * Retries binding to the QQ Music service; message.arg1 holds the retries left and drops by
     * one with each posted message.
     */
    static class QQHandler extends WeakReferenceHandler<QQMusicApi> {

        /**
         * Set once a launch of the QQ Music process returns something other than -1; after that,
         * later retries only rebind.
         */
        private boolean isLaunchedAuthView = false;

        QQHandler(QQMusicApi qqMusicApi) {
            super(qqMusicApi);
        }

        @Override
        public void handleMessage(Message message) {
            QQMusicApi qqMusicApi = mWeakReferenceInstance.get();
            if (null == qqMusicApi) {
                return;
            }
            // A successful bind ends the loop, because no further message is posted.
            boolean bindReturn = qqMusicApi.bindService();
            L.i(TAG, "bindReturn:" + bindReturn);
            if (!bindReturn) {
                // Example: starting at MAX_TRY, which is 10, a bind is tried about once a second
                // until arg1 reaches 0. That makes 11 attempts, after which the timeout toast is
                // shown.
                if (message.arg1 > 0) {
                    launchAuthView(message.arg1);
                    Message msg = obtainMessage();
                    msg.arg1 = message.arg1 - 1;
                    sendMessageDelayed(msg, DELAY_TIME);
                } else {
                    // 防止死循环
                    L.d(TAG, "launchAuthView failed max try");
                    MToast.showWideToast(MainApplication.getInstance().getString(R.string.qq_music_sync_timeout));
                }
            }
        }

        /**
         * On the call whose count equals MAX_TRY, the top activity's screen is lit; on every other
         * call, the API is told it is connecting.
         */
        private void launchAuthView(int count) {
            L.d(TAG, "launchAuthView() count=" + count);
            if (count == MAX_TRY) {
                Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
                if (topActivity instanceof BaseActivity) {
                    ((BaseActivity) topActivity).lightScreenAndDarkLater();
                }
            }
            Context context = MainApplication.getInstance();
            if (context != null) {
                if (!isLaunchedAuthView) {
                    int result = com.tencent.qqmusic.third.api.contract.CommonCmd.startQQMusicProcess(context, context.getPackageName());
                    L.i(TAG, "launchQQMusicApp:" + result + ",count = " + count);
                    isLaunchedAuthView = result != -1;
                }
                QQMusicApi qqMusicApi = mWeakReferenceInstance.get();
                if (count != MAX_TRY && qqMusicApi != null) {
                    qqMusicApi.onConnecting();
                }
            }
        }
    }

}
