/*
 * Handles voice commands about favourite songs in QQ Music. Action 31 marks the current song as a
 * favourite and action 32 unmarks it, but only while the app's own player is playing a "qplay"
 * track. Each sets the matching MUSICACTION on the shared model and clears the reply. Playing runs
 * a chain of callbacks: connect to the QQ Music service if needed, request authorisation, fetch
 * the user's folders on the UI thread of the top activity, fetch the first folder's songs, then
 * start them through runOnVoiceDestroy. Failures along the chain mostly speak a message through
 * playTTS, usually with a matching toast. getPriority raises this player to 100 for 31 and 32
 * while QQ Music is playing.
 */
package net.fennora.sytaren.music.speech.txzplayer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.IConnectedAction;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicHomeLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicListLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.txz.tmp.ITmpMusicPlayer;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

public class TxzMusicFavorPlayer extends TxzBasePlayer implements ITmpMusicPlayer {
    private final String TAG = "TxzMusicFavorPlayer";

    @Override
    public int[] getPlayerType() {
        // doActionForBiz maps 31 to FAVOR_MUSIC and 32 to UNFAVOR_MUSIC; 10010 is checked only in
        // getDisableReasonForBiz, together with the other two codes.
        return new int[]{
                10010,
                31,
                32
        };
    }

    @Override
    public String getName() {
        return TAG;
    }


    public TxzMusicFavorPlayer(TxzMusicTools.TxzMusicSlaverActionListener actionListener) {
        super(actionListener);


    }

    /**
     * Returns false for action 31 or 32 when the app's player is not playing or the current type
     * is not "qplay", after showing and speaking favor_not_support_by_txz. Any other action, or no
     * current MusicPlaying at all, passes with true. Example: action 31 while a "local" track
     * plays fails; action 31 with musicPlaying null passes.
     */
    private boolean checkCanFavor(SlaverNewMusic.SlaverMusicResult tts, int action) {
        if (action == 31 || action == 32) {
            final MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                L.d(TAG, "checkCanFavor()   currentType = " + musicPlaying.getCurrentMusicType());
                if (!MusicPlayerStatusManager.isOriginalPlaying() || !TextUtils.equals("qplay", musicPlaying.getCurrentMusicType())) {
                    MToast.show(context.getString(R.string.favor_not_support_by_txz));
                    playTTS(tts,context.getString(R.string.favor_not_support_by_txz));
                    return false;
                }
            }
        }
        return true;

    }

    @Override
    protected boolean doActionForBiz(SRData data, SlaverNewMusic.SlaverMusicResult tts, int action) {
        L.e(TAG, "doActionForBiz -> action:" + action);
        switch (action) {
            case 32: {
                boolean canFavor = checkCanFavor(tts, action);
                if (!canFavor) {
                    return false;
                }
                // Success is recorded on tts and its spoken text is cleared, leaving the model's
                // UNFAVOR_MUSIC action as the outcome; case 31 does the same with FAVOR_MUSIC.
                model.setMusicaction(MusicSpeechModel.MUSICACTION.UNFAVOR_MUSIC);
                tts.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                tts.ttsString = "";
                break;
            }
            case 31: {
                boolean canFavor = checkCanFavor(tts, action);
                if (!canFavor) {
                    return false;
                }
                model.setMusicaction(MusicSpeechModel.MUSICACTION.FAVOR_MUSIC);
                tts.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                tts.ttsString = "";
                break;
            }

        }
        return false;
    }

    @Override
    protected boolean open(SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        return super.open(data, tts);
    }

    @Override
    protected boolean play(SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        // Starts the favourite-list chain with isPlay true. Its later steps run in callbacks, so
        // this returns true before any song starts.
        openQQmusicLayer(true, data, tts);
        return true;
    }

    @Override
    protected boolean close(SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        return true;
    }


    private void closeQQmusicLayer() {

        final PXCService pxcService = PXCService.getInstance(context);
        if (pxcService.getPXCForCar().isConnecting()) {
            if (LayerManager.get().getTop() != null
                    && LayerManager.get().getTop().getFragmentLayerManager().getTop() instanceof QQMusicListLayer) {
                if (LayerManager.get().getTop().getFragmentLayerManager().getLayerCount() > 1) {
                    LayerManager.get().getTop().getFragmentLayerManager().pop();
                } else {
                    LayerManager.get().pop();
                }
            }
        }
        QQMusicApi.getInstance(context).pause("ASR");
    }

    private void openQQmusicLayer(boolean isPlay, SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        L.e(TAG, "openQQmusicLayer()");

        // When the service is already connected, the chain goes on at once. Otherwise the same
        // registration step is set as QQMusicController's connected action and syncData is called,
        // leaving it to that callback.
        if (QQMusicApi.getInstance(MainApplication.getInstance()).isConnected()) {
            registerQQmusic(isPlay, data, tts);
        } else {
            QQMusicController qqMusicController = QQMusicController.getInstance(MainApplication.getInstance());
            qqMusicController.setConnectedAction(new IConnectedAction() {
                @Override
                public void doAction() {
                    registerQQmusic(isPlay, data, tts);
                }
            });
            qqMusicController.syncData();
        }
    }

    private void registerQQmusic(boolean isPlay, SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        L.d(TAG, "registerQQmusic()");
        //注册qq音乐
        QQMusicApi.getInstance(MainApplication.getInstance()).requestAuth(new QQMusicApi.AuthListener() {
            @Override
            public void onSuccess() {
                getQMFavorFolder(isPlay, data, tts);
            }

            @Override
            public void onAuthError() {
                MToast.show(context.getString(R.string.music_qq_no_login));
                playTTS(tts, context.getString(R.string.music_qq_no_login));
            }
        }, 0);
    }

    private void getQMFavorFolder(final boolean isPlay, final SRData data, final SlaverNewMusic.SlaverMusicResult tts) {
        L.d(TAG, "getQMFavorFolder()");

        // Without the underlying API object nothing can be fetched, so qq_music_no_sync is spoken,
        // with no toast, and the chain stops.
        if (QQMusicApi.getInstance(MainApplication.getInstance()).getIqqMusicApi() == null) {
            playTTS(tts, context.getString(R.string.qq_music_no_sync));
            return;
        }

        // The folder request runs on the top activity's UI thread. With no activity the case is
        // only logged and the user gets no message.
        final Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                final Data.FolderInfo folderInfo = new Data.FolderInfo();
                folderInfo.setId("");
                folderInfo.setType(1);
                QQMusicApi.getInstance(MainApplication.getInstance()).getUserList(folderInfo, 0, new QQMusicApi.DataReceiveListener() {
                    @Override
                    public void onError(boolean isSuccess, int errorCode) {
                        // Only error code 7 reaches the user, as the music_qq_no_login message;
                        // any other code ends the chain silently.
                        if (errorCode == 7) {
                            MToast.show(context.getString(R.string.music_qq_no_login));
                            playTTS(tts, context.getString(R.string.music_qq_no_login));
                        }
                    }

                    @Override
                    public void onReceive(boolean isSuccess, String result) {
                        // The JSON result is parsed into folders, and a null or empty list speaks
                        // no_favor_music. Only when isPlay is true are the songs of the first
                        // folder fetched; with isPlay false a non-empty list leads nothing
                        // further.
                        List<Data.FolderInfo> folderInfos = GsonUtils.fromJson(result, new TypeToken<List<Data.FolderInfo>>() {
                        }.getType());
                        if (folderInfos == null || folderInfos.isEmpty()) {
                            MToast.show(context.getString(R.string.no_favor_music));
                            playTTS(tts, context.getString(R.string.no_favor_music));
                        } else if (isPlay) {
                            Data.FolderInfo folderInfo = folderInfos.get(0);
                            // A null first entry ends the chain without any message.
                            if (folderInfo != null) {
                                playQQmusicFavorList(folderInfo, data, tts);
                            }
                        }

                    }
                }, 2);
            });
        } else {
            L.d(TAG, "activity = null");
        }


    }

    private void playQQmusicFavorList(Data.FolderInfo folderInfo, SRData data, SlaverNewMusic.SlaverMusicResult tts) {
        L.d(TAG, "playQQmusicFavorList()");
        QQMusicApi.getInstance(MainApplication.getInstance()).getUserList(folderInfo, 0, new QQMusicApi.DataReceiveListener() {
            @Override
            public void onError(boolean isSuccess, int errorCode) {
                // As in the folder query, error code 7 gives the not-logged-in message and other
                // codes are ignored.
                if (errorCode == 7) {
                    MToast.show(context.getString(R.string.music_qq_no_login));
                    playTTS(tts, context.getString(R.string.music_qq_no_login));
                }
            }

            @Override
            public void onReceive(boolean isSuccess, String result) {
                List<Data.Song> songs = GsonUtils.fromJson(result, new TypeToken<List<Data.Song>>() {
                }.getType());
                // Playback is wrapped in runOnVoiceDestroy instead of being started directly. The
                // whole parsed list is passed with start index 0, so for three parsed songs all
                // three are queued and the first plays.
                if (songs != null && songs.size() > 0) {
                    runOnVoiceDestroy(() -> {
                        QQMusicApi.getInstance(MainApplication.getInstance()).playSongAtIndex("ASR", songs, 0, null, 2);
                    });
                } else {
                    MToast.show(context.getString(R.string.no_favor_music));
                    playTTS(tts, context.getString(R.string.no_favor_music));
                }
            }
        }, 2);
    }


    @Override
    public long getPriority(int actionType) {
        // Returns 100 only when QQ Music is flagged as the app's active playback, the current type
        // equals "qplay" ignoring case, and the action is 31 or 32. In that case this player is
        // also set as the helper's goal player. Every other case returns 90.
        final MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        final boolean isPlayingQQ = MusicPlayerStatusManager.isQQMusicOriginalPlaying()
                && musicPlaying.getCurrentMusicType().equalsIgnoreCase("qplay");
        if (isPlayingQQ && (actionType == 31 || actionType == 32)) {
            helper.setGoalPlayer(this);
            L.d(TAG, "getPriority()  (playing：QPLAY)   Priority  ===  100");
            return 100L;
        }
        return 90;
    }




    @Override
    public String getDisableReasonForBiz(int action, boolean checkResult) {
        L.e(TAG, "getDisableReasonForBiz()  action ==" + action);
        if (action == 31 || action == 32
                || action == 10010) {
            // For 31, 32 and 10010 the only condition is that QQ Music is installed. If it is not,
            // downloadQQMusic is called and the not-installed text becomes the disable reason; any
            // other code goes to the base class.
            final boolean qQMusicInstalled = QPlayController.isQQMusicInstalled(context);
            if (!qQMusicInstalled) {
                QPlayController.downloadQQMusic(context);
                return context.getString(R.string.speech_qq_music_not_install_by_txz);
            } else {
                return null;
            }
        } else {
            return super.getDisableReasonForBiz(action, checkResult);
        }
    }

    private void toFavorMusicList(Data.FolderInfo folderInfo, boolean isPlay) {
        final Bundle bundle = new Bundle();
        bundle.putString("title", folderInfo.getMainTitle());
        bundle.putString("id", folderInfo.getId());
        bundle.putInt("type", folderInfo.getType());
        if (isPlay) {
            if (LayerManager.get().getTop() instanceof QQMusicFragmentLayer) {
                final QQMusicFragmentLayer qqMusicFragmentLayer = (QQMusicFragmentLayer) LayerManager.get().getTop();
                if (qqMusicFragmentLayer.getFragmentLayerManager().getTop() instanceof QQMusicHomeLayer) {
                    qqMusicFragmentLayer.getFragmentLayerManager().add(new QQMusicListLayer(), bundle);
                } else {
                    qqMusicFragmentLayer.getFragmentLayerManager().replace(new QQMusicListLayer(), bundle);
                }
            } else if (LayerManager.get().getTop() instanceof XmlyMusicFragmentLayer
                    || LayerManager.get().getTop() instanceof LocalMusicFragmentLayer
                    || LayerManager.get().getTop() instanceof RadioMusicFragmentLayer
                    || LayerManager.get().getTop() instanceof MusicPlayingLayer) {
                bundle.putInt(QQMusicFragmentLayer.KEY_PAGE, QQMusicFragmentLayer.DEFAULT_PAGE_FAVOR);
                LayerManager.get().replaceAll(new QQMusicFragmentLayer(), bundle);
            }
        } else {
            bundle.putInt(QQMusicFragmentLayer.KEY_PAGE, QQMusicFragmentLayer.DEFAULT_PAGE_FAVOR);
            LayerManager.get().replaceAll(new QQMusicFragmentLayer(), bundle);
        }
    }

    private void toPlayingLayer() {
        if (LayerManager.get().getTop() instanceof QQMusicFragmentLayer
                || LayerManager.get().getTop() instanceof XmlyMusicFragmentLayer
                || LayerManager.get().getTop() instanceof LocalMusicFragmentLayer
                || LayerManager.get().getTop() instanceof RadioMusicFragmentLayer
                || LayerManager.get().getTop() instanceof MusicPlayingLayer) {
            final Bundle bundle = new Bundle();
            bundle.putInt("position", -1);
            LayerManager.get().add(new MusicPlayingLayer(), bundle);
        }
    }
}
