/*
 * Routes parsed voice music commands to an external music app reached through QQMusicController,
 * QQMusicApi and QPlayController. The search, dispatchPlay and MVW methods run first. Each checks
 * whether the app is installed and connected, fills the SlaverMusicResult with a TTS line and a
 * result code, and marks the MusicSpeechModel with source action 4 or 8 when the app is not ready.
 * dispatchAction later reads those marks: it either starts the download or stores an action on the
 * controller (previous, next, play, ready callback or keyword search) and then calls syncData().
 * Favourite commands call QQMusicApi directly, and the login check blocks while it waits for an
 * auth answer.
 */
package net.fennora.sytaren.music.speech.dispatcher;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qplay.QQMusicListener;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.qq.SearchMusicAction;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.speech.SpeechMusicUtils;
import net.fennora.sytaren.music.utils.TrafficRemindManager;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * QQ音乐相关操作调度类
 */
public class QQMusicDispatcher extends BaseMusicDispatcher implements QQMusicListener.OnVoiceCommandListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Login result shared between hasFocusMusic and its auth callbacks. It is reset to true on
     * each call, so it stays true when no callback arrives in time.
     */
    private boolean isQQLogin;
    /**
     * Set through setConnectSearchResultListener and handed to SearchMusicAction when a keyword
     * command must wait for a connection. Whatever value it holds at dispatch time is the one
     * passed, including null.
     */
    private SearchMusicAction.OnResultListener onResultListener;

    public QQMusicDispatcher(Context context) {
        super(context);
    }

    /**
     * Returns true when the stored playing-info preference is absent or empty, and false when any
     * text is stored.
     */
    private boolean hasPlayedQQMusic() {
        return TextUtils.isEmpty(SpMusicUtil.getString(MainApplication.getInstance(), "SP_QQ_PLAYING_INFO", null));
    }

    /**
     * Makes this dispatcher the command listener of the QQMusicListener singleton, replacing any
     * listener set before.
     */
    private void registQQMusicConnectListener() {
        QQMusicListener.getInstance(mContext).setCommandListener(this);
    }

    /**
     * Sets the singleton's command listener to null, which clears it whether or not this instance
     * was the one registered.
     */
    private void unRigistQQMusicConnectListener() {
        QQMusicListener.getInstance(mContext).setCommandListener(null);
    }

    /**
     * Runs after search or a dispatch method has tagged the model. Install takes priority over
     * connect, and any other model, including one with only action 1, calls
     * readyListener.onReady() at once. The connect branch only stores a Runnable on the controller
     * and then calls syncData(). Only the branch with no keyword, no PREV/NEXT and no action 1
     * calls readyListener, and it does so from inside that stored action.
     */
    @Override
    public void dispatchAction(MusicSpeechModel musicSpeechModel, OnMusicConditionReadyListener readyListener) {
        super.dispatchAction(musicSpeechModel, readyListener);

        // source action 4: install, 8: connect, 1: play
        if (musicSpeechModel.containAction(4)) {
            QPlayController.downloadQQMusic(MainApplication.getInstance());
        } else if (musicSpeechModel.containAction(8)) {
            QQMusicController controller = QQMusicController.getInstance(MainApplication.getInstance());
            // An empty keyword means a plain control command. A non-empty keyword was built in
            // search() and is turned into a SearchMusicAction below.
            if (TextUtils.isEmpty(musicSpeechModel.getKeyWord())) {
                if (musicSpeechModel.getMusicaction() == MusicSpeechModel.MUSICACTION.PREV) {
                    controller.setConnectedAction(() -> {
                        controller.playPrevious("ASR");
                        // After previous or next, an event is posted on the default EventBus so
                        // subscribers can refresh the audio list.
                        EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                    });
                } else if (musicSpeechModel.getMusicaction() == MusicSpeechModel.MUSICACTION.NEXT) {
                    controller.setConnectedAction(() -> {
                        controller.playNext("ASR");
                        EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                    });
                } else if (musicSpeechModel.containAction(1)) {
                    controller.setConnectedAction(() -> {
                        // Playback is not started inside the connected callback. It is queued on
                        // the shared thread pool to run 500 ms later.
                        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> controller.play("ASR"), 500);
                    });
                } else {
                    controller.setConnectedAction(() -> {
                        if (readyListener != null) {
                            readyListener.onReady();
                        }
                    });
                }

            } else {
                // The search action gets the listener stored in onResultListener at this moment; a
                // later setConnectSearchResultListener call does not reach it.
                controller.setConnectedAction(new SearchMusicAction(mContext, musicSpeechModel.getKeyWord(), onResultListener));
            }
            controller.syncData();
        } else {
            readyListener.onReady();
        }
    }

    /**
     * Returns false only when the app is ready but the lookup found nothing. Every "not ready"
     * case returns true and leaves the next step to dispatchAction through source action 4 or 8.
     * The first argument is logged as raw text and becomes the fallback keyword.
     */
    @Override
    public boolean search(String musicId, String songs, final String singer, final MusicSpeechModel musicSpeechModel, final SlaverNewMusic.SlaverMusicResult slaverMusicResult) {
        L.d(TAG, "rawText = " + musicId + ",name = " + songs + ", singer = " + singer);
        QQMusicController controller = QQMusicController.getInstance(mContext);
        // Uses QQMusicController for the install and connection checks, while the dispatch*
        // methods below use QPlayController and QQMusicApi.
        if (!QQMusicController.isAppInstalled()
                || !controller.isConnected()) {
            musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
            // A locked or dark screen wins over the other cases: the result is Exit and no source
            // action is added, so nothing is installed or connected.
            if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                slaverMusicResult.ttsString = MainApplication.getInstance().getString(R.string.open_app_no_operation);
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Exit;
            } else if (!QQMusicController.isAppInstalled()) {
                slaverMusicResult.ttsString = mContext.getString(R.string.speech_qq_music_not_install);
                musicSpeechModel.addSourceAction(4);
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            } else {
                slaverMusicResult.ttsString = mContext.getString(R.string.speech_understand_music_qq_connecting);
                // On mobile data, with a reminder still due, the traffic notice is appended to the
                // connecting line. The reminder is then marked so it is not spoken again through
                // this path.
                if (NetUtils.isMobileNetwork(mContext) && TrafficRemindManager.get().isNeedRemind()) {
                    slaverMusicResult.ttsString += mContext.getString(R.string.speech_music_not_wifi_notice_append);
                    TrafficRemindManager.get().setSpeechRemind(true);
                }
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                musicSpeechModel.addSourceAction(8);
                // Builds the keyword that dispatchAction later searches for once connected.
                // Example: singer "S" and song "T" give "S的T", singer "S" alone gives "S", and
                // song "T" alone gives "T".
                StringBuilder stringBuilder = new StringBuilder();
                if (!TextUtils.isEmpty(singer)) {
                    stringBuilder.append(singer);
                }
                if (!TextUtils.isEmpty(songs)) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("的");
                    }
                    stringBuilder.append(songs);
                }
                String str = stringBuilder.toString().trim();
                // The built text takes priority. If singer and song are both empty, a non-empty
                // raw text is kept as the keyword, and a null or empty one becomes "".
                if (!TextUtils.isEmpty(str)) {
                    musicId = str;
                } else if (TextUtils.isEmpty(musicId)) {
                    musicId = "";
                }
                musicSpeechModel.setKeyWord(musicId);
            }
            return true;
        }

        // A null result and a DEFAULT action are both treated as "nothing found". The model's
        // timeout flag then selects the timeout message over the no-result message.
        MusicSpeechModel news = SpeechMusicUtils.querySingerFromQQ(musicId, mContext, songs, singer);
        if (news == null || news.getMusicaction() == MusicSpeechModel.MUSICACTION.DEFAULT) {
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Exit;
            musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
            if (musicSpeechModel.isSearchTimeOut()) {
                slaverMusicResult.ttsString = mContext.getString(R.string.qqmusic_search_timeout);
            } else {
                slaverMusicResult.ttsString = mContext.getString(R.string.no_music_result_found);
            }
            return false;
        } else {
            // Copies the lookup result onto the caller's model field by field, so the caller keeps
            // its own instance.
            musicSpeechModel.setAudioAlbum(news.getAudioAlbum());
            musicSpeechModel.setAudioInfoList(news.getAudioInfoList());
            musicSpeechModel.setPlayingPosition(news.getPlayingPosition());
            musicSpeechModel.setMusicaction(news.getMusicaction());
            // Resetting the source action to 0 drops any install, connect or play marks, so
            // dispatchAction will call onReady directly.
            musicSpeechModel.setSourceAction(0);
            musicSpeechModel.setType(news.getType());
            musicSpeechModel.setSongList(news.getSongList());
            musicSpeechModel.setKeyWord(news.getKeyWord());
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            slaverMusicResult.ttsString = getSearchSuccessString();
            return true;
        }
    }

    /**
     * Has a side effect: when the traffic notice is chosen, the reminder is marked as given, so a
     * second call returns the base string instead.
     */
    @Override
    protected String getSearchSuccessString() {
        if (NetUtils.isMobileNetwork(mContext) && TrafficRemindManager.get().isNeedRemind()) {
            TrafficRemindManager.get().setSpeechRemind(true);
            return MainApplication.getInstance().getString(R.string.speech_music_not_wifi_notice_qq);
        } else {
            return super.getSearchSuccessString();
        }
    }

    /**
     * Left empty, so a call here starts no playback.
     */
    @Override
    public void play(MusicSpeechModel musicSpeechModel) {

    }

    @Override
    public void dispatchPlay(final SlaverNewMusic.SlaverMusicResult slaverMusicResult, SRData srData, MusicSpeechModel musicSpeechModel) {
        // When the app is missing or disconnected, the exception handler has already filled the
        // result. This method then returns without touching it.
        if (dispatchPlayException(slaverMusicResult, srData, musicSpeechModel)) {
            return;
        }
        // With nothing playing, the method returns and leaves the result code and TTS text as they
        // were.
        if (MusicPlayingManager.get().getMusicPlaying() == null) {
            return;
        }
        slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
        if (NetUtils.isMobileNetwork(mContext) && TrafficRemindManager.get().isNeedRemind()) {
            TrafficRemindManager.get().setSpeechRemind(true);
            slaverMusicResult.ttsString = mContext.getString(R.string.speech_music_not_wifi_notice_qq);
        } else {
            slaverMusicResult.ttsString = getExecutableString();
        }

        // The car-resume pause step is skipped on the JSBD28 and JSBD30 channels.
        if (!ChannelUtil.isJSBD28Channel() && !ChannelUtil.isJSBD30Channel()) {
            pauseCarResumeIfNeed(musicSpeechModel);
        }
    }

    /**
     * Returns true when the caller must stop because the app is missing or not connected. It
     * mirrors the unavailable branch of search but sets no keyword, so a later connect with an
     * empty keyword resolves through the model's action.
     */
    @Override
    public boolean dispatchPlayException(SlaverNewMusic.SlaverMusicResult slaverMusicResult, SRData srData, MusicSpeechModel musicSpeechModel) {
        if (!QPlayController.isQQMusicInstalled(mContext)
                || !QQMusicApi.getInstance(mContext).isConnected()) {
            musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
            if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                slaverMusicResult.ttsString = MainApplication.getInstance().getString(R.string.open_app_no_operation);
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Exit;
            } else if (!QPlayController.isQQMusicInstalled(mContext)) {
                slaverMusicResult.ttsString = mContext.getString(R.string.speech_qq_music_not_install);
                musicSpeechModel.addSourceAction(4);
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            } else {
                slaverMusicResult.ttsString = mContext.getString(R.string.speech_understand_music_qq_connecting);
                if (NetUtils.isMobileNetwork(mContext) && TrafficRemindManager.get().isNeedRemind()) {
                    slaverMusicResult.ttsString += mContext.getString(R.string.speech_music_not_wifi_notice_append);
                    TrafficRemindManager.get().setSpeechRemind(true);
                }
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                musicSpeechModel.addSourceAction(8);
            }

            return true;
        }
        return false;
    }

    /**
     * The pre-check for wake-word play commands. It returns false only when the app is installed
     * and connected. Unlike dispatchPlayException, a locked screen yields result code TTS rather
     * than Exit.
     */
    @Override
    public boolean dispatchMvwPlayMusicException(SlaverNewMusic.SlaverMusicResult slaverMusicResult, String input, MusicSpeechModel musicSpeechModel) {
        if ((QPlayController.isQQMusicInstalled(mContext) && QQMusicApi.getInstance(mContext).isConnected())) {
            return false;
        }
        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            slaverMusicResult.ttsString = MainApplication.getInstance().getString(R.string.open_app_no_operation);
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.TTS;
        } else if (!QPlayController.isQQMusicInstalled(mContext)) {
            slaverMusicResult.ttsString = mContext.getString(R.string.speech_qq_music_not_install);
            musicSpeechModel.addSourceAction(4);
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
        } else {
            // The connecting case starts from an empty TTS line. It only holds text when the
            // mobile-data notice is appended.
            slaverMusicResult.ttsString = "";
            if (NetUtils.isMobileNetwork(mContext) && TrafficRemindManager.get().isNeedRemind()) {
                slaverMusicResult.ttsString += mContext.getString(R.string.speech_music_not_wifi_notice_append);
                TrafficRemindManager.get().setSpeechRemind(true);
            }
            musicSpeechModel.addSourceAction(8);
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;

        }
        return true;
    }

    /**
     * Returns true with an empty TTS line and result code TTS when the app is either not installed
     * or not connected. It adds no source action, so nothing is installed or connected afterwards.
     */
    @Override
    public boolean dispatchMvwException(SlaverNewMusic.SlaverMusicResult slaverMusicResult, String input, MusicSpeechModel musicSpeechModel) {
        if (!QPlayController.isQQMusicInstalled(mContext)) {
            slaverMusicResult.ttsString = "";
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.TTS;
        } else if (!QQMusicApi.getInstance(mContext).isConnected()) {
            slaverMusicResult.ttsString = "";
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.TTS;
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void dispatchPlayByMvW(SlaverNewMusic.SlaverMusicResult slaverMusicResult, String input, MusicSpeechModel musicSpeechModel) {
        if (dispatchMvwPlayMusicException(slaverMusicResult, input, musicSpeechModel)) {
            return;
        }
        if (MusicPlayingManager.get().getMusicPlaying() == null) {
            return;
        }
        // Source action 1 makes dispatchAction fall through to readyListener.onReady(), because
        // the connect and install branches are not taken.
        musicSpeechModel.addSourceAction(1);
        slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
        if (NetUtils.isMobileNetwork(mContext) && TrafficRemindManager.get().isNeedRemind()) {
            TrafficRemindManager.get().setSpeechRemind(true);
            slaverMusicResult.ttsString = mContext.getString(R.string.speech_music_not_wifi_notice_qq);
        } else {
            slaverMusicResult.ttsString = getMvwPlayWords();
        }
    }

    @Override
    public void dispatchPlayContinueByMvW(final SlaverNewMusic.SlaverMusicResult slaverMusicResult, String input, MusicSpeechModel musicSpeechModel) {
        if (dispatchMvwPlayMusicException(slaverMusicResult, input, musicSpeechModel)) {
            return;
        }
        // Succeed is set before the checks below, so both early returns leave the result as
        // Succeed.
        slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
        // Installation and connection are queried again here. If either is now false, the action
        // is cleared and the method returns with the TTS text the result already held.
        if (!QPlayController.isQQMusicInstalled(mContext)
                || !QQMusicApi.getInstance(mContext).isConnected()) {
            musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
            return;
        }
        if (MusicPlayingManager.get().getMusicPlaying() == null) {
            return;
        }
        musicSpeechModel.addSourceAction(1);
        slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
        if (NetUtils.isMobileNetwork(mContext) && TrafficRemindManager.get().isNeedRemind()) {
            TrafficRemindManager.get().setSpeechRemind(true);
            slaverMusicResult.ttsString = mContext.getString(R.string.speech_music_not_wifi_notice_qq);
        } else {
            // With no traffic notice due, resume is silent.
            slaverMusicResult.ttsString = "";
        }
    }

    @Override
    public void dispatchPlayNextOrPreByMvW(SlaverNewMusic.SlaverMusicResult slaverMusicResult, int action, MusicSpeechModel musicSpeechModel) {
        if (dispatchMvwPlayMusicException(slaverMusicResult, "", musicSpeechModel)) {
            return;
        }
        // Succeed is set before the early returns below, so every later exit reports Succeed.
        slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
        if (!QPlayController.isQQMusicInstalled(mContext)
                || !QQMusicApi.getInstance(mContext).isConnected()) {
            musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
            return;
        }
        if (MusicPlayingManager.get().getMusicPlaying() == null) {
            return;
        }

        // action 2: next, 1: previous
        if (action == 2) {
            musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.NEXT);
        } else if (action == 1) {
            musicSpeechModel.setMusicaction(MusicSpeechModel.MUSICACTION.PREV);
        }
        // The TTS text is only written when the traffic notice is due; otherwise it keeps its
        // previous value.
        if (NetUtils.isMobileNetwork(mContext) && TrafficRemindManager.get().isNeedRemind()) {
            TrafficRemindManager.get().setSpeechRemind(true);
            slaverMusicResult.ttsString = mContext.getString(R.string.speech_music_not_wifi_notice_qq);
        }
    }

    /**
     * The not-ready handling matches dispatchPlayException, except that a locked screen returns
     * early and the model's action is not cleared. Once ready, hasFocusMusic may block for up to 3
     * seconds. A negative login answer ends with Exit and the not-logged-in line.
     */
    @Override
    public void dispatchFavorMusic(MusicSpeechModel musicSpeechModel, final SlaverNewMusic.SlaverMusicResult slaverMusicResult) {
        if (!QPlayController.isQQMusicInstalled(mContext)
                || !QQMusicApi.getInstance(mContext).isConnected()) {
            if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                slaverMusicResult.ttsString = MainApplication.getInstance().getString(R.string.open_app_no_operation);
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                return;
            } else if (!QPlayController.isQQMusicInstalled(mContext)) {
                slaverMusicResult.ttsString = mContext.getString(R.string.speech_qq_music_not_install);
                musicSpeechModel.addSourceAction(4);
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            } else {
                slaverMusicResult.ttsString = mContext.getString(R.string.speech_understand_music_qq_connecting);
                if (NetUtils.isMobileNetwork(mContext) && TrafficRemindManager.get().isNeedRemind()) {
                    slaverMusicResult.ttsString += mContext.getString(R.string.speech_music_not_wifi_notice_append);
                    TrafficRemindManager.get().setSpeechRemind(true);
                }
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                musicSpeechModel.addSourceAction(8);
            }
            return;
        }
        if (hasFocusMusic()) {
            // When the app's own player is playing, the method only reports the executable line
            // and does not call the base favourite logic.
            if (!MusicPlayerStatusManager.isQQMusicOriginalPlaying()) {
                super.dispatchFavorMusic(musicSpeechModel, slaverMusicResult);
            } else {
                slaverMusicResult.ttsString = getExecutableString();
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            }
        } else {
            slaverMusicResult.ttsString = mContext.getString(R.string.speech_qq_music_not_login);
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Exit;
        }
    }

    /**
     * Follows the same steps as dispatchFavorMusic, including the base call made through
     * super.dispatchFavorMusic.
     */
    @Override
    public void dispatchUnFavorMusic(MusicSpeechModel musicSpeechModel, final SlaverNewMusic.SlaverMusicResult slaverMusicResult) {
        if (!QPlayController.isQQMusicInstalled(mContext)
                || !QQMusicApi.getInstance(mContext).isConnected()) {
            if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                slaverMusicResult.ttsString = MainApplication.getInstance().getString(R.string.open_app_no_operation);
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                return;
            } else if (!QPlayController.isQQMusicInstalled(mContext)) {
                slaverMusicResult.ttsString = mContext.getString(R.string.speech_qq_music_not_install);
                musicSpeechModel.addSourceAction(4);
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            } else {
                slaverMusicResult.ttsString = mContext.getString(R.string.speech_understand_music_qq_connecting);
                if (NetUtils.isMobileNetwork(mContext) && TrafficRemindManager.get().isNeedRemind()) {
                    slaverMusicResult.ttsString += mContext.getString(R.string.speech_music_not_wifi_notice_append);
                    TrafficRemindManager.get().setSpeechRemind(true);
                }
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                musicSpeechModel.addSourceAction(8);
            }
            return;
        }
        if (hasFocusMusic()) {
            if (!MusicPlayerStatusManager.isQQMusicOriginalPlaying()) {
                super.dispatchFavorMusic(musicSpeechModel, slaverMusicResult);
            } else {
                slaverMusicResult.ttsString = getExecutableString();
                slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            }
        } else {
            slaverMusicResult.ttsString = mContext.getString(R.string.speech_qq_music_not_login);
            slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Exit;
        }
    }

    /**
     * With no current song, the base implementation handles the request. Otherwise only the
     * current song's mid is sent to setFavouriteState. The result fields are written from the
     * listener whenever it is invoked, and both success and error set Succeed.
     */
    @Override
    public void favorOrUnFavor(final boolean favor, final SlaverNewMusic.SlaverMusicResult slaverMusicResult) {
        if (QQConstant.CURRENT_PLAY_SONG == null) {
            L.e(TAG, "current song is null");
            super.favorOrUnFavor(favor, slaverMusicResult);
        } else {

            final ArrayList<String> items = new ArrayList<>();
            items.add(QQConstant.CURRENT_PLAY_SONG.getMid());
            QQMusicApi.getInstance(MainApplication.getInstance()).setFavouriteState(favor, items, new QQMusicApi.ExecuteListener() {
                @Override
                public void onExecuteSuccess(String api, Bundle args, Bundle result) {
                    // The api name reported back tells which operation completed. Each posts its
                    // own EventBus event, and a toast is shown only when the TXZ engine is active.
                    if ("addToFavourite".equals(api)) {
                        EventBus.getDefault().post(EventConstants.QQ_ADD_FAVOURITE.VALUE);
                        L.i(TAG, "addToFavourite success");
                        if (EngineManager.isTxz()) {
                            MToast.show(mContext.getString(R.string.favor_qmusic_success));
                        }
                    } else if ("removeFromFavourite".equals(api)) {
                        EventBus.getDefault().post(EventConstants.QQ_REMOVE_FAVOURITE.VALUE);
                        L.i(TAG, "removeFromFavourite is success");
                        if (EngineManager.isTxz()) {
                            MToast.show(mContext.getString(R.string.unfavor_qmusic_success));
                        }
                    }
                    slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                }

                @Override
                public void onExecuteError(String api, int errorCode) {
                    L.e(TAG, "url=== " + api + "\n code === " + errorCode);
                    // error code 7: no account logged in
                    if (errorCode == 7) {
                        slaverMusicResult.ttsString = "请在手机上登录QQ音乐";
                        MToast.show("请在手机上登录QQ音乐");
                    } else {
                        slaverMusicResult.ttsString = favor ? mContext.getString(R.string.favor_qmusic_failed) : mContext.getString(R.string.unfavor_qmusic_failed);
                        MToast.show(favor ? mContext.getString(R.string.favor_qmusic_failed) : mContext.getString(R.string.unfavor_qmusic_failed));
                    }
                    slaverMusicResult.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                }
            }, 0);


        }


    }

    /**
     * 判断当前是否"已经登录了当前音乐软件"
     *
     * @return true/false 登录/未登录
     */
    @Override
    public boolean hasFocusMusic() {
        // Reset to true before the request. A timeout, an interrupt or a late callback therefore
        // all return true, and a callback arriving after the 3 second wait still writes the field.
        isQQLogin = true;
        final CountDownLatch latch = new CountDownLatch(1);
        QQMusicApi.getInstance(MainApplication.getInstance()).requestAuth(new QQMusicApi.AuthListener() {
            @Override
            public void onSuccess() {
                isQQLogin = true;
                latch.countDown();
            }

            @Override
            public void onAuthError() {
                isQQLogin = false;
                latch.countDown();
            }

        }, 0);

        try {
            // Blocks the calling thread until an auth callback counts the latch down or 3000 ms
            // pass. The boolean result of await is ignored.
            latch.await(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            L.e(TAG, "e = " + e);
        }
        return isQQLogin;
    }


    /**
     * Fires the pending ready listener from the base class at most once. The command listener is
     * cleared first and the field is nulled afterwards, so later list loads do nothing.
     */
    @Override
    public void onPlayListLoad() {
        if (listener != null) {
            unRigistQQMusicConnectListener();
            listener.onReady();
            listener = null;
        }
    }

    @Override
    public String getMusicType() {
        // Source type string that identifies this dispatcher.
        return "qplay";
    }

    /**
     * Stores the listener used by the next keyword search queued in dispatchAction.
     */
    public void setConnectSearchResultListener(SearchMusicAction.OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }
}
