/*
 * Coordinates the app's music playback with speech, audio focus, Bluetooth media keys and a car
 * link. Broadcast intents, MediaSession or RemoteControlClient callbacks and PXCForCar callbacks
 * are mostly turned into messages for a handler on its own "musicHandler" thread. That handler
 * drives the current MusicPlaying, or QQMusicController when the music type is "qplay", and fades
 * volume with one shared animator. Playback state, metadata and cover art go to the system media
 * session and, while PXCForCar is connecting, to the car as ECP commands. initContext must run
 * before the receiver, AudioManager or resource strings are used, and destroy tears the singleton
 * down.
 */
package net.fennora.sytaren.music.manager;

import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.RunnableWithParameter;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.SendMusicInfoManager;
import net.fennora.sytaren.common.SoundMixTrack;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.RemoteControlReceiver;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.utils.CBMusicUtils;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_SET_VOLUME;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_MUSIC_INFO;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_NOTIFY_MUSIC_INFO_COVER;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_RELEASE_BT_A2DP;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_STATUS;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.RemoveableRunnable;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.tts.IMVoicePlayer;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PendingIntentUtil;
import net.fennora.sytaren.utils.WeakReferenceHandler;

import org.greenrobot.eventbus.EventBus;

public class CustomAudioManager {
    public static final String TAG = "CustomAudioManager";
    /**
     * Milliseconds for a fade across the whole MIN_VOLUME to MAX_VOLUME span; plusVolume and
     * reduceVolume scale shorter fades from it.
     */
    private static final int MAX_DURATION = 300;
    /**
     * Ducked level, used both as the local animator's target and as the volume sent to the car on
     * FADEDOWN.
     */
    private static final float MIN_VOLUME = 0.2f;
    private static final float MAX_VOLUME = 1.0f;
    /**
     * Message what codes handled by CustomAudioManagerHandler, with formatMsg naming each one for
     * logs; the public ones can also be posted by other code through getMediaPlayerHandler.
     */
    private static final int FOCUSCHANGE = 131076;
    private static final int FADEDOWN = 131077;
    private static final int FADEUP = 131078;
    public static final int TRACK_WENT_TO_NEXT = 131079;
    public static final int TRACK_WENT_TO_PREV = 131080;
    private static final int TRACK_STOP = 131082;
    public static final int TRACK_PLAY = 131083;
    public static final int TRACK_PAUSE = 131084;
    private static final int TRACK_RANDOM = 131085;
    public static final int TRACK_RESUME = 131086;
    private static final int IM_MP3PLAYER_PAUSE = 131087;
    private static final int IM_MP3PLAYER_RESUME = 131088;

    private AudioManager mAudioManager;
    private MyReceiver mMyReceiver;
    private Context mContext;
    /**
     * Worker thread whose looper runs mMediaPlayerHandler; destroy quits it and clears the field.
     */
    HandlerThread mHanderThread;
    private MusicPlaying mMusicPlaying;
    /**
     * Queued playback work, MediaSession callbacks and metadata runnables all run on this handler,
     * so they are handled one after another on the worker thread.
     */
    private Handler mMediaPlayerHandler;
    /**
     * Only created below Lollipop; when it is non-null, state and metadata go through it instead
     * of the MediaSession.
     */
    private RemoteControlClient mRemoteControlClient;
    /**
     * Created by initRemoteControl and nulled by releaseRemoteClient; several handler cases and
     * the music-focus broadcast recreate it lazily when it is null.
     */
    private MediaSession mMediaSession;

    /**
     * Last position given to updatePlaybackPosition; updatePlaybackState falls back to it when
     * called with a position of 0 or less.
     */
    private long mPlayingPosition;
    /**
     * The metadata runnable still waiting on the handler, kept so a newer sendPlayingAudioInfo
     * call can remove it before it runs.
     */
    private MediaSessionRunnable mMediaSessionRunnable;
    /**
     * Lazily built singleton; destroy sets it back to null, so the next get builds a fresh
     * instance with a new worker thread.
     */
    private static CustomAudioManager manager;
    /**
     * Cleared when the car answers a music-info command as unsupported, which stops further
     * music-info sends; the disconnect callback sets it back to true.
     */
    private boolean mCarSupportMusicInfo = true;

    /**
     * One animator serves both fade directions; each new fade cancels the running one and starts
     * from the current level, so two fades never run at once.
     */
    private final ValueAnimator mMusicVolumeAnimator = ValueAnimator.ofFloat();
    /**
     * Current fade level, written by the animator's update listener and read to work out the next
     * fade's range and duration.
     */
    private float mCurrentMusicVolumeValue = MAX_VOLUME;

    /**
     * Creates the instance under the class lock on first use. The constructor registers the car
     * callbacks and starts the worker thread, but nothing that needs a Context works until
     * initContext is called.
     */
    public static CustomAudioManager get() {
        if (manager == null) {
            synchronized (CustomAudioManager.class) {
                if (manager == null) {
                    manager = new CustomAudioManager();
                }
            }
        }
        return manager;
    }

    /**
     * Captured when this object is built; the car focus-loss broadcast uses it to send a media
     * pause key through the system when canUseSystemVirtualDisplay allows.
     */
    private MediaProjectService sInstance = MediaProjectService.getInstance();

    /**
     * Runs on car-link disconnect: pauses whatever is playing and turns music-info sending back
     * on, so a later connection starts with it enabled.
     */
    private final RemoveableRunnable mOnPXCReverseControlDisconnect = new RemoveableRunnable() {
        @Override
        public boolean removeWhenExecute() {
            return false;
        }

        @Override
        public void run() {
            pauseAllMusic("pause music when pxc disconnect.");
            mCarSupportMusicInfo = true;
        }
    };
    /**
     * Cover bitmaps fetched from album cover URLs, keyed by URL; updateMediaMetadata trims it to
     * ten entries.
     */
    private Map<String, Bitmap> coverMap = new HashMap<>();
    private PXCForCar mPxcForcar;

    /**
     * Registers the disconnect and connect callbacks with PXCForCar, then starts the worker thread
     * and builds the handler on it.
     */
    private CustomAudioManager() {
        mPxcForcar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        mPxcForcar.addDisconnectBeforeSetFlagCallBack(mOnPXCReverseControlDisconnect);
        mPxcForcar.addConnectCallBack(new RemoveableRunnable() {
            @Override
            public boolean removeWhenExecute() {
                return false;
            }

            @Override
            public void run() {
                // On connection, when phone music audio is downloaded to the car, the current
                // track is reported to the car as playing, with the track's own duration; nothing
                // is sent without a player, track or album.
                if (mPxcForcar.isConnecting()) {
                    if (mPxcForcar.isPhoneMusicAudioDownload2Car()) {
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        if (musicPlaying != null) {
                            AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
                            AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
                            if (audioInfo != null && audioAlbum != null) {
                                CustomAudioManager.get().sendMusicStateByPXC(PlaybackState.STATE_PLAYING, audioInfo, audioAlbum, audioInfo.duration);
                            }
                        }
                    }
                }
            }
        });
        // The thread must be started before getLooper, since HandlerThread.getLooper returns null
        // for a thread that is not alive.
        mHanderThread = new HandlerThread("musicHandler");
        mHanderThread.start();
        mMediaPlayerHandler = new CustomAudioManagerHandler(this, mHanderThread.getLooper());
    }

    /**
     * Releases the media session, unregisters the receiver and detaches it from
     * MusicPlayerStatusManager, then quits the worker thread, which drops any messages still
     * queued. The next get creates a new instance, which needs initContext again.
     */
    public void destroy() {
        releaseRemoteClient();
        if (mContext != null) {
            if (mMyReceiver != null) {
                mContext.unregisterReceiver(mMyReceiver);
                mMyReceiver = null;
            }
            MusicPlayerStatusManager.getInstance(mContext).setBroadcastReceiver(null);
        }
        if (mHanderThread != null) {
            mHanderThread.quit();
            mHanderThread = null;
        }
        manager = null;
    }

    /**
     * Handles the system noisy broadcast and the app's own "bc_*" actions. onReceive is
     * synchronized on the receiver, so calls are handled one at a time, and most branches only
     * post messages so the real work runs on the handler thread.
     */
    public class MyReceiver extends BroadcastReceiver {

        public MyReceiver(Context mContext) {
        }

        @Override
        synchronized public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            // music_action selects the speech command in bc_when_asr_play and is -1 when absent.
            // IsThirdTTS marks TTS that is not the app's own. A music_action_from of
            // "music_action_from_voice" turns on the low-volume flag passed to the play-mode
            // switches.
            int ctrlAction = intent.getIntExtra("music_action", -1);
            boolean isThirdTTS = intent.getBooleanExtra("IsThirdTTS", false);
            String ctrlActionSource = intent.getStringExtra("music_action_from");
            boolean isLowVolume = "music_action_from_voice".equalsIgnoreCase(ctrlActionSource);
            L.d(TAG, "onReceive->action:" + action + ", IsThirdTTS: " + isThirdTTS + ", music_action: " + ctrlAction);
            switch (action) {
                // Speech starting: a queued resume is removed first so it cannot restart music
                // after the pause. The pause is only posted when the user had music playing, and
                // the speech lock stays set until bc_when_speech_destroy clears it.
                case "bc_when_speech_create": {
                    mMediaPlayerHandler.removeMessages(TRACK_RESUME);
                    L.d(TAG, "isOrigin playing = " + MusicPlayerStatusManager.isOriginalPlaying());
                    if (MusicPlayerStatusManager.isOriginalPlaying()) {
                        mMediaPlayerHandler.obtainMessage(TRACK_PAUSE).sendToTarget();
                    }
                    mMediaPlayerHandler.obtainMessage(IM_MP3PLAYER_PAUSE).sendToTarget();
                    MusicPlayerStatusManager.setMusicLockWhenSpeech(true);
                    break;
                }
                case "bc_when_speech_destroy": {
                    MusicPlayerStatusManager.setMusicLockWhenSpeech(false);
                    // Resumes only when the user had music playing and MusicPlayerStatusManager
                    // reports no lock; otherwise the player just refreshes its paused state.
                    if (MusicPlayerStatusManager.isOriginalPlaying() && !MusicPlayerStatusManager.isLocked()) {
                        // For "qplay", the resume is skipped when QQMusicController playback was
                        // not itself playing, so the end of speech does not start it.
                        if (TextUtils.equals("qplay", mMusicPlaying.getCurrentMusicType())) {
                            if (!MusicPlayerStatusManager.isQQMusicOriginalPlaying()) {
                                L.d(TAG, "skip resume qqmusic by is pause");
                                break;
                            }
                        }
                        if (MusicPlayerStatusManager.getInstance(mContext).isVoiceAsrLocked()) {
                            L.d(TAG, "skip resume qqmusic by is locked");
                            break;
                        }
                        Message message = mMediaPlayerHandler.obtainMessage(TRACK_RESUME);
                        // The source tag travels in message.obj; TRACK_RESUME uses it instead of
                        // the last recorded status-change source.
                        message.obj = "bc_when_speech_destroy";

                        // Where ChannelUtil.isAPFUChannel holds, the resume is delayed by 300 ms;
                        // on other channels it is sent at once.
                        if (ChannelUtil.isAPFUChannel(mContext)) {
                            mMediaPlayerHandler.sendMessageDelayed(message, 300L);
                        } else {
                            mMediaPlayerHandler.sendMessage(message);
                        }
                    } else {
                        if (mMusicPlaying != null) {
                            mMusicPlaying.refreshMusicPauseStatue();
                        }
                    }
                    break;
                }
                // Car focus loss: a system media pause key is sent when possible, then both the
                // QQMusicController player and the local player are paused, each with its own
                // source tag.
                case "bc_pause_music_when_car_audio_focus_loss": {
                    if (sInstance.canUseSystemVirtualDisplay()) {
                        sInstance.sendKeyEventBySystem(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    }
                    if (mMusicPlaying != null) {
                        QQMusicController.getInstance(MainApplication.getInstance()).pause("BT_MESG");
                        mMusicPlaying.playPause("AUDIOFOCUS_LOSS");
                    }
                    break;
                }
                // The USB-to-Bluetooth switch and the car control command below also pause both
                // players; they differ only in the source tag given to MusicPlaying.
                case "bc_pause_music_when_usb_music_switch_bt": {
                    if (mMusicPlaying != null) {
                        QQMusicController.getInstance(MainApplication.getInstance()).pause("BT_MESG");
                        mMusicPlaying.playPause("BT_MESG");
                    }
                    break;
                }
                case "bc_pause_music_when_car_control_cmd": {
                    if (mMusicPlaying != null) {
                        QQMusicController.getInstance(MainApplication.getInstance()).pause("BT_MESG");
                        mMusicPlaying.playPause("ASR");
                    }
                    break;
                }
                case "bc_when_audio_focus_change": {
                    // The focus code rides in arg1, 0 when the extra is missing, and FOCUSCHANGE
                    // handles it on the worker thread.
                    int focusChange = intent.getIntExtra("focusChange", 0);
                    mMediaPlayerHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
                    break;
                }
                case "bc_when_tts_create": {
                    // While phone TTS audio is downloaded to the car, the app's own TTS does not
                    // duck music here; only TTS flagged IsThirdTTS still fades music down.
                    if (mPxcForcar.isPhoneTTSAudioDownload2Car() && !isThirdTTS) {
                        break;
                    }
                    mMediaPlayerHandler.obtainMessage(FADEDOWN).sendToTarget();
                    break;
                }
                case "bc_when_tts_destroy": {
                    int entrySize = TTSPresenter.getPresenter(mContext).getTTSEntrySize();
                    // Fades back up only once the TTS queue is empty. For example, with two
                    // prompts queued, the first one ending reports size 1 and is ignored, and the
                    // second reports 0 and posts FADEUP.
                    if (entrySize != 0) {
                        L.w(TAG, "ignore this play event!!! size:" + entrySize);
                        break;
                    }
                    if (mPxcForcar.isPhoneTTSAudioDownload2Car() && !isThirdTTS) {
                        break;
                    }
                    mMediaPlayerHandler.obtainMessage(FADEUP).sendToTarget();
                    break;
                }
                case "bc_when_music_focus_gain": {
                    // Rebuilds the media session if releaseRemoteClient dropped it;
                    // initRemoteControl still skips creation while music audio goes to the car.
                    if (mMediaSession == null) {
                        initRemoteControl();
                    }
                    break;
                }
                // Speech-driven playback. When the extras hold both an album and a track list and
                // no outgoing call is active, the list replaces the player's and plays from
                // position, with type 0x0b or 55 first selecting "local" or "qplay". Any other
                // case falls through to the music_action switch below.
                case "bc_when_asr_play": {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        break;
                    }
                    AudioAlbum tempAlbum = bundle.getParcelable("AudioAlbum");
                    List<AudioInfo> tempList = bundle.getParcelableArrayList("AudioList");
                    int position = bundle.getInt("position");
                    int type = bundle.getInt("type", 0);
                    L.d(TAG, "tempAlbum = " + tempAlbum + "tempList = " + tempList + ", isOutcoming = " + PhoneListenerUtils.getInstance(mContext).isOutcoming());
                    if (tempAlbum != null && tempList != null) {
                        if (!PhoneListenerUtils.getInstance(mContext).isOutcoming()) {
                            if (mMusicPlaying != null) {
                                if (type == 0x0b) {
                                    mMusicPlaying.checkAndSetMusicType("local");
                                } else if (type == 55) {
                                    mMusicPlaying.checkAndSetMusicType("qplay");
                                }
                                mMusicPlaying.setAudioAlbum(tempAlbum);
                                // The list is loaded at index 0, play then moves to position, and
                                // the EventBus post announces the changed list.
                                mMusicPlaying.setAudioInfoList(tempList, 0);
                                mMusicPlaying.play(position, "ASR");
                                EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                            } else {
                                L.e(TAG, "BC_WHEN_ASR_PLAY ,musicPlaying == null");
                            }
                            break;
                        }
                    }
                    // As handled here: 20 plays the local "play_all" list from the start and 22
                    // resumes it at the saved position. 21 starts QQMusicController; 13, 15 and 5
                    // set order, single and random modes (5 then resumes). 3 and 4 skip next and
                    // previous, 1 plays and 2 pauses; 17 and 18 do nothing.
                    switch (ctrlAction) {
                        case 20:
                            playLocal(0, false);
                            break;
                        case 21:
                            QQMusicController.getInstance(MainApplication.getInstance()).playOrResume("ASR");
                            break;
                        case 13:
                            if ("qplay".equals(mMusicPlaying.getCurrentMusicType())) {
                                // For "qplay" the modes go to QQMusicController.switchModel as 0,
                                // 1 and 2 for order, single and random; other types use
                                // MusicPlaying's own mode switch.
                                QQMusicController.getInstance(MainApplication.getInstance()).switchModel(0);
                            } else {
                                mMusicPlaying.switchPlayModel(MusicPlaying.MusicPlayModel.Order, isLowVolume);
                            }
                            break;
                        case 15:
                            if ("qplay".equals(mMusicPlaying.getCurrentMusicType())) {
                                QQMusicController.getInstance(MainApplication.getInstance()).switchModel(1);
                            } else {
                                mMusicPlaying.switchPlayModel(MusicPlaying.MusicPlayModel.Single, isLowVolume);
                            }
                            break;
                        case 4:
                            mMediaPlayerHandler.obtainMessage(TRACK_WENT_TO_PREV, "ASR").sendToTarget();
                            break;
                        case 5:
                            if (mMusicPlaying != null) {
                                if ("qplay".equals(mMusicPlaying.getCurrentMusicType())) {
                                    QQMusicController.getInstance(MainApplication.getInstance()).switchModel(2);
                                } else {
                                    mMusicPlaying.switchRandomPlayModel(isLowVolume);
                                }
                                mMediaPlayerHandler.obtainMessage(TRACK_RESUME, "ASR").sendToTarget();
                            }
                            break;
                        case 17:
                        case 18:
                            break;
                        case 22:
                            // Reads the saved playlist position, default 0; with resume set,
                            // playLocal resumes instead of reloading the list.
                            int lastPos = SpMusicUtil.getInt(context, "SP_PLAYING_INFO_POSITION", 0);
                            playLocal(lastPos, true);
                            break;
                        case 3:
                            mMediaPlayerHandler.obtainMessage(TRACK_WENT_TO_NEXT, "ASR").sendToTarget();
                            break;
                        case 1:
                            mMediaPlayerHandler.obtainMessage(TRACK_PLAY, "ASR").sendToTarget();
                            break;
                        case 2:
                            // Clears a queued resume so this pause is not undone by a resume
                            // posted earlier.
                            mMediaPlayerHandler.removeMessages(TRACK_RESUME);
                            mMediaPlayerHandler.obtainMessage(TRACK_PAUSE, "ASR").sendToTarget();
                            break;
                        default:
                            // Any other code, including -1 for a missing extra, re-posts play only
                            // when the user already had music playing.
                            if (MusicPlayerStatusManager.isOriginalPlaying()) {
                                mMediaPlayerHandler.obtainMessage(TRACK_PLAY, "ASR").sendToTarget();
                            }
                            break;
                    }

                    break;
                }
                default:
                    // Audio output becoming noisy: the car is first told to release Bluetooth
                    // A2DP. When phone music is downloaded to the car and automatic change over
                    // Bluetooth is off, nothing is paused; otherwise every player, VMBridge
                    // included, is paused.
                    if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        PXCService.getInstance(mContext).getPXCForCar().addSendCmdIfConnected(new ECP_P2C_RELEASE_BT_A2DP(mContext));
                        L.e(TAG, "ACTION_AUDIO_BECOMING_NOISY");
                        if (mPxcForcar.getPhoneMusicAudioDownload2CarFlag() && !mPxcForcar.getAutoChangeMusicOverBluetoothFlag()) {
                            break;
                        }
                        QQMusicController.getInstance(MainApplication.getInstance()).pause("BT_MESG");
                        // An exception from the local pause is only logged, so the VMBridge pause
                        // still runs.
                        try {
                            if (mMusicPlaying != null) {
                                mMusicPlaying.playPause("BT_MESG");
                            }
                        } catch (Exception e) {
                            L.e(TAG, e);
                        }
                        VMBridge.getImpl().controlMusic("pause");
                    }
                    break;
            }
        }
    }

    /**
     * Messages posted here are handled by CustomAudioManagerHandler, for example TRACK_PLAY with
     * "ASR" as obj.
     */
    public Handler getMediaPlayerHandler() {
        return mMediaPlayerHandler;
    }

    private void initAudio() {
        // Fetched once and kept; mContext must already be set by initContext.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Only the noisy action is registered with the system, using RECEIVER_EXPORTED on Android O
     * and above. The same receiver is handed to MusicPlayerStatusManager, and destroy clears it
     * there.
     */
    private void initReceiver() {
        mMyReceiver = new MyReceiver(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.AUDIO_BECOMING_NOISY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.registerReceiver(mMyReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mMyReceiver, filter);
        }
        MusicPlayerStatusManager.getInstance(mContext).setBroadcastReceiver(mMyReceiver);
    }

    /**
     * Builds the session that receives Bluetooth and headset media keys. It is skipped entirely
     * while phone music audio goes to the car, which leaves mMediaSession null so later state
     * updates return early. It is synchronized with the other session methods, so a release cannot
     * interleave with creation.
     */
    synchronized private void initRemoteControl() {
        if (mPxcForcar.isPhoneMusicAudioDownload2Car()) {
            L.d(TAG, "skip initRemoteControl by use usb music");
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        L.d(TAG, "initRemoteControl() Build.VERSION.SDK_INT：" + sdk);
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaSession = new MediaSession(mContext, "CustomAudioManager");
            // Claims transport and media-button handling and advertises play, pause, stop, skip
            // and play-from-id. It starts paused with an unknown position until
            // updatePlaybackState reports otherwise.
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);

            PlaybackState playbackState = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_STOP |
                            PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1)
                    .build();
            mMediaSession.setPlaybackState(playbackState);
            mMediaSession.setActive(true);
            // Passing mMediaPlayerHandler makes the callbacks run on the worker thread, in order
            // with the queued track messages.
            mMediaSession.setCallback(new MediaSession.Callback() {

                // needSkipPauseONT works out to: getCurrentVRStatus() true, or music not
                // downloaded to the car while IMVoicePlayer is speaking. When that holds and the
                // car link is connecting, the stop is ignored; otherwise a queued resume is
                // cleared and a "BT_MESG" pause is posted.
                private void headsetStop() {
                    PXCForCar pxcForcar = PXCService.getInstance(mContext).getPXCForCar();
                    boolean needSkipPauseONT = !(!ECP_P2C_VR_STATUS.getCurrentVRStatus() && (PXCService.getInstance(mContext).getPXCForCar().isPhoneMusicAudioDownload2Car() || !IMVoicePlayer.getInstance(mContext).isSpeaking()));
                    L.d(TAG, "headset stop vr status = " + ECP_P2C_VR_STATUS.getCurrentVRStatus());
                    if (needSkipPauseONT && pxcForcar.isConnecting()) {
                        L.d(TAG, "skip headset stop");
                        return;
                    }
                    mMediaPlayerHandler.removeMessages(TRACK_RESUME);
                    mMediaPlayerHandler.obtainMessage(TRACK_PAUSE, "BT_MESG").sendToTarget();
                }

                @Override
                public void onPause() {
                    L.d(TAG, "MediaSession.Callback onPause");
                    // Each callback records the command with SoundMixTrack before the routing
                    // check, so even commands ignored while music goes to the car are tracked;
                    // play and pause are then judged by headsetControl.
                    SoundMixTrack.getInstance().onBluetoothCmdPause("onPause");
                    if (mPxcForcar.isPhoneMusicAudioDownload2Car()) {
                        return;
                    }
                    super.onPause();
                    headsetControl(false);
                }

                @Override
                public void onPlay() {
                    L.d(TAG, "MediaSession.Callback onPlay");
                    SoundMixTrack.getInstance().onBluetoothCmdPlay("onPlay");
                    if (mPxcForcar.isPhoneMusicAudioDownload2Car()) {
                        return;
                    }
                    super.onPlay();
                    headsetControl(true);
                }

                @Override
                public void onSkipToNext() {
                    L.d(TAG, "MediaSession.Callback onSkipToNext");
                    // Next and previous bypass headsetControl's checks and post the track message
                    // directly, with "BT_MESG" as the source.
                    SoundMixTrack.getInstance().onBluetoothCmdNext("onSkipToNext");
                    if (mPxcForcar.isPhoneMusicAudioDownload2Car()) {
                        return;
                    }
                    super.onSkipToNext();
                    mMediaPlayerHandler.obtainMessage(TRACK_WENT_TO_NEXT, "BT_MESG").sendToTarget();
                }

                @Override
                public void onSkipToPrevious() {
                    L.d(TAG, "MediaSession.Callback onSkipToPrevious");
                    SoundMixTrack.getInstance().onBluetoothCmdPrevious("onSkipToPrevious");
                    if (mPxcForcar.isPhoneMusicAudioDownload2Car()) {
                        return;
                    }
                    super.onSkipToPrevious();
                    mMediaPlayerHandler.obtainMessage(TRACK_WENT_TO_PREV, "BT_MESG").sendToTarget();
                }

                @Override
                public void onStop() {
                    SoundMixTrack.getInstance().onBluetoothCmdStop("onStop");
                    L.d(TAG, "MediaSession.Callback onStop");
                    if (mPxcForcar.isPhoneMusicAudioDownload2Car()) {
                        return;
                    }
                    super.onStop();
                    headsetStop();
                }
            }, mMediaPlayerHandler);
        } else {
            // Below Lollipop, registers RemoteControlReceiver for media buttons and a
            // RemoteControlClient whose pending intent targets it. Any failure is logged and
            // leaves the client as far as it got.
            ComponentName componentName = new ComponentName(mContext.getPackageName(), RemoteControlReceiver.class.getName());
            if (mAudioManager != null) {
                mAudioManager.registerMediaButtonEventReceiver(componentName);
            }
            // Use the remote control APIs (if available) to set the playback state

            try {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(componentName);
                PendingIntent mediaPendingIntent = PendingIntentUtil.getBroadcast(mContext, 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
                mAudioManager.registerRemoteControlClient(mRemoteControlClient);
                mRemoteControlClient
                        .setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                                RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
            } catch (Throwable e) {
                L.e(TAG, e);
            }

        }
    }

    /**
     * Holds the manager only weakly, so a queued message cannot keep it alive; each message first
     * checks the reference and does nothing once it is gone. It also remembers the last focus code
     * to decide whether a focus gain should fade back up.
     */
    static class CustomAudioManagerHandler extends WeakReferenceHandler<CustomAudioManager> {

        /**
         * Previous FOCUSCHANGE code, 0 until the first change arrives.
         */
        private int mCurrentAudioFocusChange = 0;

        public void setCurrentAudioFocusChange(int last) {
            mCurrentAudioFocusChange = last;
            L.d(TAG, "CustomAudioManagerHandler: setCurrentAudioFocusChange: " + last);
        }

        public int getCurrentAudioFocusChange() {
            L.d(TAG, "CustomAudioManagerHandler: getCurrentAudioFocusChange: " + mCurrentAudioFocusChange);

            return mCurrentAudioFocusChange;
        }
        public CustomAudioManagerHandler(CustomAudioManager instance, Looper looper) {
            super(instance, looper);
        }

        @Override
        public void handleMessage(Message message) {
            CustomAudioManager instance = mWeakReferenceInstance.get();
            L.d(TAG, "handleMessage：" + formatMsg(message.what, message.arg1) + " ," + message.obj + " " + instance);
            if (instance == null) {
                return;
            }
            // arg1 is the focus code for FOCUSCHANGE and a retry counter for next and previous;
            // obj is the command source, read as "" when absent.
            int tmpArg = message.arg1;
            String tmpFrom = message.obj == null ? "" : message.obj.toString();
            switch (message.what) {
                case FOCUSCHANGE:
                    L.e(TAG, "FOCUSCHANGE:" + message.arg1);
                    switch (message.arg1) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Permanent loss pauses local playback through TRACK_STOP and drops
                            // the media session; later play, resume, next and previous messages
                            // recreate it.
                            instance.mMediaPlayerHandler.obtainMessage(TRACK_STOP, "AUDIOFOCUS_LOSS").sendToTarget();
                            instance.releaseRemoteClient();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            instance.mMediaPlayerHandler.sendEmptyMessage(FADEDOWN);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            MusicPlayerStatusManager.getInstance(instance.mContext).pausePlayByThirdMusic();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Fading up only undoes an earlier duck. For example, CAN_DUCK then
                            // GAIN sends FADEUP, while LOSS_TRANSIENT then GAIN sends none and
                            // resumes through the status manager and TRACK_RESUME instead.
                            if (getCurrentAudioFocusChange() == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                instance.mMediaPlayerHandler.sendEmptyMessage(FADEUP);
                            }
                            MusicPlayerStatusManager.getInstance(instance.mContext).resumePlayByThirdMusic();
                            MusicPlayerStatusManager.getInstance(instance.mContext).resumePlayByThirdTTS();
                            if (MusicPlayerStatusManager.isOriginalPlaying()) {
                                boolean isMusicAsrLocked = MusicPlayerStatusManager.getInstance(instance.mContext).isVoiceAsrLocked();
                                L.d(TAG, "isMusicAsrLocked = " + isMusicAsrLocked);
                                // Music resumes only if the user had it playing and neither
                                // MusicPlayerStatusManager nor the voice ASR lock holds it.
                                if (!MusicPlayerStatusManager.isLocked() && !isMusicAsrLocked) {
                                    instance.mMediaPlayerHandler.obtainMessage(TRACK_RESUME, "AUDIOFOCUS_GAIN").sendToTarget();
                                }
                            }
                            if (!VoicePresenter.getPresenter().isAlive()) {
                                IMVoicePlayer.getInstance(instance.mContext).resume();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                            MusicPlayerStatusManager.getInstance(instance.mContext).resumePlayByThirdMusic();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            instance.mMediaPlayerHandler.sendEmptyMessage(FADEUP);
                            break;
                        default:
                            L.e(TAG, "Unknown audio focus change code");
                            break;
                    }
                    // Stored after the switch, so the next FOCUSCHANGE sees this code as the
                    // previous one.
                    setCurrentAudioFocusChange(message.arg1);
                    break;
                case FADEDOWN:
                    // Each stream downloaded to the car gets a set-volume command at MIN_VOLUME
                    // for its audio type. The local animator always runs, and its update listener
                    // skips the local setVolume for streams routed to the car.
                    if (instance.mPxcForcar.isPhoneIMAudioDownload2Car()) {
                        ECP_P2C_AUDIO_SET_VOLUME cmd = new ECP_P2C_AUDIO_SET_VOLUME(MainApplication.getInstance());
                        cmd.setVolume(MIN_VOLUME);
                        cmd.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_IM);
                        instance.mPxcForcar.addSendCmdIfConnected(cmd);
                    }
                    if (instance.mPxcForcar.isPhoneMusicAudioDownload2Car()) {
                        ECP_P2C_AUDIO_SET_VOLUME cmd = new ECP_P2C_AUDIO_SET_VOLUME(MainApplication.getInstance());
                        cmd.setVolume(MIN_VOLUME);
                        cmd.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC);
                        instance.mPxcForcar.addSendCmdIfConnected(cmd);
                    }
                    instance.reduceVolume();
                    break;
                case FADEUP:
                    // Mirror of FADEDOWN, toward MAX_VOLUME.
                    if (instance.mPxcForcar.isPhoneIMAudioDownload2Car()) {
                        ECP_P2C_AUDIO_SET_VOLUME cmd = new ECP_P2C_AUDIO_SET_VOLUME(MainApplication.getInstance());
                        cmd.setVolume(MAX_VOLUME);
                        cmd.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_IM);
                        instance.mPxcForcar.addSendCmdIfConnected(cmd);
                    }
                    if (instance.mPxcForcar.isPhoneMusicAudioDownload2Car()) {
                        ECP_P2C_AUDIO_SET_VOLUME cmd = new ECP_P2C_AUDIO_SET_VOLUME(MainApplication.getInstance());
                        cmd.setVolume(MAX_VOLUME);
                        cmd.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC);
                        instance.mPxcForcar.addSendCmdIfConnected(cmd);
                    }
                    instance.plusVolume();
                    break;
                case TRACK_WENT_TO_NEXT: {
                    if (instance.mMediaSession == null) {
                        instance.initRemoteControl();
                    }
                    // Reports playing with position 0, which updatePlaybackState replaces with the
                    // last known position.
                    CustomAudioManager.get().updatePlaybackState(PlaybackState.STATE_PLAYING, 0);
                    // While a voice session is alive, an "ASR" skip is put off. arg1 starts at 0
                    // and drops by one on each 500 ms repost, so 0 and -1 are put off and -2 goes
                    // ahead. That means at most two delays, about one second, before the skip
                    // happens anyway.
                    if (tmpArg > -2 && "ASR".equals(tmpFrom) && VoicePresenter.getPresenter().isAlive()) {
                        Message obtainMessage = instance.mMediaPlayerHandler.obtainMessage(message.what, tmpArg - 1, 0, tmpFrom);
                        instance.mMediaPlayerHandler.sendMessageDelayed(obtainMessage, 500);
                        L.d(TAG, "delay send play next! " + tmpArg);
                    } else if (instance.mMusicPlaying != null) {
                        if (TextUtils.equals("qplay", instance.mMusicPlaying.getCurrentMusicType())) {
                            QQMusicController.getInstance(MainApplication.getInstance()).playNext(tmpFrom);
                        } else {
                            instance.mMusicPlaying.playNext(tmpFrom);
                        }
                    }
                    break;
                }
                case TRACK_WENT_TO_PREV: {
                    if (instance.mMediaSession == null) {
                        instance.initRemoteControl();
                    }
                    CustomAudioManager.get().updatePlaybackState(PlaybackState.STATE_PLAYING, 0);
                    // Same deferral as TRACK_WENT_TO_NEXT, for the previous track.
                    if (tmpArg > -2 && "ASR".equals(tmpFrom) && VoicePresenter.getPresenter().isAlive()) {
                        Message obtainMessage = instance.mMediaPlayerHandler.obtainMessage(message.what, tmpArg - 1, 0, tmpFrom);
                        instance.mMediaPlayerHandler.sendMessageDelayed(obtainMessage, 500);
                        L.d(TAG, "delay send play prev! " + tmpArg);
                    } else if (instance.mMusicPlaying != null) {
                        if (TextUtils.equals("qplay", instance.mMusicPlaying.getCurrentMusicType())) {
                            QQMusicController.getInstance(MainApplication.getInstance()).playPrevious(tmpFrom);
                        } else {
                            instance.mMusicPlaying.playPrev(tmpFrom);
                        }
                    }
                    break;
                }
                case TRACK_STOP: {
                    // Local playback is paused through MusicServiceManager; "qplay" playback is
                    // left alone here.
                    if (!TextUtils.equals("qplay", instance.mMusicPlaying.getCurrentMusicType())) {
                        MusicServiceManager.get().pause(tmpFrom);
                    }
                    break;
                }
                case TRACK_PLAY: {
                    // With no source in the message, the last recorded status-change source is
                    // used.
                    if (TextUtils.isEmpty(tmpFrom)) {
                        tmpFrom = MusicPlayerStatusManager.getLastChangeStatFrom();
                    }
                    if (instance.mMediaSession == null) {
                        instance.initRemoteControl();
                    }
                    if (instance.mMusicPlaying != null) {
                        if (TextUtils.equals("qplay", instance.mMusicPlaying.getCurrentMusicType())) {
                            QQMusicController.getInstance(MainApplication.getInstance()).play(tmpFrom);
                        } else {
                            // If the service is already playing, only the user-playing flag is set
                            // with this source; playback is not restarted.
                            if (!MusicServiceManager.get().isPlaying()) {
                                instance.mMusicPlaying.playResume(tmpFrom);
                            } else {
                                if (!MusicPlayerStatusManager.isOriginalPlaying()) {
                                    MusicPlayerStatusManager.setOriginalPlaying(true, tmpFrom);
                                }
                            }
                        }
                    }
                    break;
                }
                case TRACK_PAUSE: {
                    if (instance.mMusicPlaying != null) {
                        if (TextUtils.equals("qplay", instance.mMusicPlaying.getCurrentMusicType())) {
                            // "qplay" pauses wait 500 ms in the shared pauseRunnable, so a
                            // TRACK_RESUME arriving within that window cancels the pause. Local
                            // pauses apply at once and report the paused state.
                            pauseRunnable.setParameter(tmpFrom);
                            instance.mMediaPlayerHandler.postDelayed(pauseRunnable, 500);
                        } else {
                            instance.mMusicPlaying.playPause(tmpFrom);
                            instance.sendMusicState(PlaybackState.STATE_PAUSED);
                        }
                    }
                    // Runs for every player type, reporting MusicServiceManager's current
                    // position.
                    instance.updatePlaybackState(PlaybackState.STATE_PAUSED, MusicServiceManager.get().getCurrentPosition());
                    break;
                }
                case TRACK_RANDOM: {
                    if (instance.mMusicPlaying != null) {
                        instance.mMusicPlaying.switchRandomPlayModel(false);
                    }
                    break;
                }
                case TRACK_RESUME: {
                    if (TextUtils.isEmpty(tmpFrom)) {
                        tmpFrom = MusicPlayerStatusManager.getLastChangeStatFrom();
                    }
                    if (instance.mMediaSession == null) {
                        instance.initRemoteControl();
                    }
                    if (instance.mMusicPlaying != null && TextUtils.equals("qplay", instance.mMusicPlaying.getCurrentMusicType())) {
                        L.d(TAG, "remove pause runnable");
                        instance.mMediaPlayerHandler.removeCallbacks(pauseRunnable);
                        QQMusicController.getInstance(MainApplication.getInstance()).playOrResume(tmpFrom);
                    } else {
                        // playResume is skipped only when isPlayingWithoutBuffing returns true;
                        // without a player nothing is resumed.
                        if (instance.mMusicPlaying != null && !MusicServiceManager.get().isPlayingWithoutBuffing()) {
                            instance.mMusicPlaying.playResume(tmpFrom);
                        } else {
                            L.d(TAG, "skip msg by playing");
                        }
                    }
                    break;
                }
                case IM_MP3PLAYER_PAUSE:
                    break;
                case IM_MP3PLAYER_RESUME:
                    break;
            }
        }

        /**
         * One runnable is reused for every delayed "qplay" pause. setParameter overwrites its
         * source before each post, and run does nothing once the manager has been collected.
         */
        private final RunnableWithParameter<String> pauseRunnable = new RunnableWithParameter<String>() {
            private String mFrom;

            @Override
            public void run() {
                L.d(TAG, "pause runnable run...");
                CustomAudioManager instance = mWeakReferenceInstance.get();
                if (instance != null) {
                    QQMusicController.getInstance(MainApplication.getInstance()).pause(mFrom);
                }
            }

            @Override
            public String getParameter() {
                return mFrom;
            }

            @Override
            public void setParameter(String o) {
                mFrom = o;
            }
        };
    }

    /**
     * Used only for log text: names a message constant and, for a focus change, its AudioManager
     * focus code.
     */
    private static String formatMsg(int what, int args) {
        switch (what) {
            case FOCUSCHANGE:
                switch (args) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        return "AUDIOFOCUS_LOSS_TRANSIENT";
                    case AudioManager.AUDIOFOCUS_LOSS:
                        return "AUDIOFOCUS_LOSS";
                    case AudioManager.AUDIOFOCUS_GAIN:
                        return "AUDIOFOCUS_GAIN";
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        return "AUDIOFOCUS_GAIN_TRANSIENT";
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        return "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                }
                // Focus codes other than the six listed are logged as UNKNOW.
                return "UNKNOW";
            case FADEDOWN:
                return "FADEDOWN";
            case FADEUP:
                return "FADEUP";
            case TRACK_WENT_TO_NEXT:
                return "TRACK_WENT_TO_NEXT";
            case TRACK_WENT_TO_PREV:
                return "TRACK_WENT_TO_PREV";
            case TRACK_STOP:
                return "TRACK_STOP";
            case TRACK_PLAY:
                return "TRACK_PLAY";
            case TRACK_PAUSE:
                return "TRACK_PAUSE";
            case TRACK_RANDOM:
                return "TRACK_RANDOM";
            case TRACK_RESUME:
                return "TRACK_RESUME";
            case IM_MP3PLAYER_PAUSE:
                return "IM_MP3PLAYER_PAUSE";
            case IM_MP3PLAYER_RESUME:
                return "IM_MP3PLAYER_RESUME";
            default:
                return "unknow:" + what;
        }
    }

    public MusicPlaying getMusicPlaying() {
        return mMusicPlaying;
    }

    /**
     * Stores the context, fetches the AudioManager, registers the receiver and attaches the fade
     * listener. Each animation frame stores the new level and applies it to MusicServiceManager
     * and IMVoicePlayer, except for streams downloaded to the car, whose volume the handler sets
     * by command instead.
     */
    public void initContext(Context context) {
        mContext = context;
        initAudio();
        initReceiver();
        mMusicVolumeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mCurrentMusicVolumeValue = (float) valueAnimator.getAnimatedValue();
                if (!mPxcForcar.isPhoneMusicAudioDownload2Car()) {
                    MusicServiceManager.get().setVolume(mCurrentMusicVolumeValue);
                }
                if (!mPxcForcar.isPhoneIMAudioDownload2Car()) {
                    IMVoicePlayer.getInstance(mContext).setVolume(mCurrentMusicVolumeValue);
                }
            }
        });
    }

    public void onOldEasyConnect(boolean isOutSupportedDevice) {
        // Only an unsupported device pauses playback; a supported one leaves it untouched.
        if (!isOutSupportedDevice) {
            pauseAllMusic("onOldEasyConnect");
        }
    }

    /**
     * Acts only while MusicServiceManager reports playing, and uses MusicPlayingManager's player
     * rather than mMusicPlaying. The reason is only logged; the pause itself is always tagged
     * "PXC_DISCONNECT".
     */
    public void pauseAllMusic(String reason) {
        if (MusicServiceManager.get().isPlaying()) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                L.d(TAG, "pauseAllMusic reason = " + reason);
                if (TextUtils.equals("qplay", musicPlaying.getCurrentMusicType())) {
                    QQMusicController.getInstance(MainApplication.getInstance()).pause("PXC_DISCONNECT");
                } else {
                    musicPlaying.playPause("PXC_DISCONNECT");
                }
            }
        }
    }

    /**
     * Sets the legacy client's state at once, then on the main thread sends the player's
     * getMPrePlayingAudioInfo track, its album and the service's current duration to the car.
     */
    public void sendMusicState(int state) {
        L.e(TAG, "send state:" + state);
        if (mRemoteControlClient != null) {
            mRemoteControlClient.setPlaybackState(state);
        }
        CBThreadPoolExecutor.runOnMainThread(() -> {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                sendMusicStateByPXC(state, musicPlaying.getMPrePlayingAudioInfo(),
                        musicPlaying.getPlayingAudioAlbum(), MusicServiceManager.get().getDuration());
            }
        });
    }

    /**
     * Nothing is sent for "qplay", or when the car link is not connecting or has reported music
     * info unsupported. Empty fields fall back to the unknown-artist, song and album strings, a
     * null info or album leaves its fields as "", and an album named "radio" forces duration 0.
     */
    public void sendMusicStateByPXC(int state, AudioInfo audioInfo, AudioAlbum audioAlbum, long duration) {
        if (mMusicPlaying != null && TextUtils.equals("qplay", mMusicPlaying.getCurrentMusicType())) {
            return;
        }
        if (mPxcForcar.isConnecting() && mCarSupportMusicInfo) {
            String title = "", artist = "", albumArtist = "", album = "";
            if (audioInfo != null) {
                artist = TextUtils.isEmpty(audioInfo.getArtist()) ? mContext.getResources().getString(R.string.music_unknown_artist) : audioInfo.getArtist();
                albumArtist = TextUtils.isEmpty(audioInfo.getArtist()) ? mContext.getResources().getString(R.string.music_unknown_artist) : audioInfo.getArtist();
                title = TextUtils.isEmpty(audioInfo.getTitle()) ? mContext.getResources().getString(R.string.music_unknown_song) : audioInfo.getTitle();
            }
            if (audioAlbum != null) {
                album = TextUtils.isEmpty(audioAlbum.getName()) ? mContext.getResources().getString(R.string.music_unknown_album) : audioAlbum.getName();
                if ("radio".equals(audioAlbum.getName())) {
                    duration = 0L;
                }
            }
            sendMusicStateByPXC(state, title, artist, albumArtist, album, duration);
        }
    }

    public void sendMusicStateByPXC(int state, String title, String artist, String albumArtist, String album, long duration) {
        if (mPxcForcar.isConnecting() && mCarSupportMusicInfo) {
            // The command's unsupported hook clears mCarSupportMusicInfo, so after one unsupported
            // reply no more music info is built until a disconnect resets the flag.
            ECP_P2C_MUSIC_INFO musicInfo = new ECP_P2C_MUSIC_INFO(mContext) {
                @Override
                public void unsupported() {
                    mCarSupportMusicInfo = false;
                    L.d(TAG, "ECP_P2C_MUSIC_INFO unsupported");
                }
            };
            musicInfo.setTitle(title);
            musicInfo.setArtist(albumArtist);
            musicInfo.setLength(duration);
            musicInfo.setAlbum_artist(artist);
            musicInfo.setAlbum(album);
            // Play stats is 1 for STATE_PLAYING and 2 for every other state, buffering and stopped
            // included.
            if (state == PlaybackState.STATE_PLAYING) {
                musicInfo.setPlayStats(1);
            } else {
                musicInfo.setPlayStats(2);
            }
            // Page is 11 for "xmly"; any other type, and the case with no player set, ends with
            // page 0x0e.
            if (mMusicPlaying != null) {
                if (TextUtils.equals("xmly", mMusicPlaying.getCurrentMusicType())) {
                    musicInfo.setPage(11);
                } else {
                    if (TextUtils.equals("xmly", mMusicPlaying.getCurrentMusicType())) {
                        musicInfo.setPage(13);
                    } else {
                        musicInfo.setPage(0x0e);

                    }
                }
            } else {
                musicInfo.setPage(0x0e);
            }
            SendMusicInfoManager.getInstance().send_ECP_P2C_MUSIC_INFO(musicInfo);
        }
    }

    /**
     * info and album must be non-null, since the log line and the field defaults read them. With
     * the legacy client, metadata is written directly. Otherwise the update is posted to the
     * worker handler after removing any update still pending, so an earlier track's update that
     * has not started yet is dropped.
     */
    public void sendPlayingAudioInfo(
            final AudioInfo info,
            final AudioAlbum album,
            final long musicDuration,
            final boolean needCover) {
        L.d(TAG, "sendPlayingAudioInfo :"
                + album.getName()
                + ",duration:"
                + musicDuration
                + " mRemoteControlClient:"
                + mRemoteControlClient
                + ", onStart:"
                + needCover);
        AudioAlbum mAlbum = info.getAlbum();
        final String artist = TextUtils.isEmpty(info.getArtist())
                ? mContext.getResources().getString(R.string.music_unknown_artist)
                : info.getArtist();
        // The album name for the legacy client comes from info.getAlbum(), not from the album
        // argument, which only reaches the log and updateMediaMetadata.
        final String albumName = mAlbum != null && !TextUtils.isEmpty(mAlbum.getName())
                ? mAlbum.getName()
                : mContext.getResources().getString(R.string.music_unknown_album);
        final String albumArtist = TextUtils.isEmpty(info.getArtist())
                ? mContext.getResources().getString(R.string.music_unknown_artist)
                : info.getArtist();
        final String title = TextUtils.isEmpty(info.getTitle())
                ? mContext.getResources().getString(R.string.music_unknown_song)
                : info.getTitle();
        if (mRemoteControlClient != null) {
            try {
                RemoteControlClient.MetadataEditor editor = mRemoteControlClient.editMetadata(true);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, albumName);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, albumArtist);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, musicDuration);
                editor.apply();
            } catch (Throwable e) {
                L.e(TAG, e);
            }
        } else {
            if (mMediaSessionRunnable != null) {
                mMediaPlayerHandler.removeCallbacks(mMediaSessionRunnable);
                L.d(TAG, "handleMediaSessionEvent: removeCallbacks mMediaSessionRunnable=" + mMediaSessionRunnable.hashCode());
            }
            mMediaSessionRunnable = new MediaSessionRunnable() {
                @Override
                public void run() {
                    L.d(TAG, "MediaSessionRunnable: run: mMediaSessionRunnable=" + hashCode());
                    updateMediaMetadata(info, album, musicDuration, needCover);
                }
            };
            mMediaPlayerHandler.post(mMediaSessionRunnable);
        }
    }

    /**
     * On Lollipop and above, deactivates, releases and nulls the session so it can be recreated.
     * Below Lollipop, it unregisters the media-button receiver and client from the AudioManager,
     * and does nothing if the AudioManager was never fetched.
     */
    private synchronized void releaseRemoteClient() {
        L.d(TAG, "releaseRemoteClient");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mMediaSession != null) {
                mMediaSession.setActive(false);
                mMediaSession.release();
                mMediaSession = null;
            }
        } else {
            if (mAudioManager == null) {
                return;
            }
            if (mContext != null) {
                ComponentName mComponentName = new ComponentName(mContext.getPackageName(), RemoteControlReceiver.class.getName());
                mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
            }
            if (mRemoteControlClient != null) {
                L.d(TAG, "unregisterRemoteControlClient2");
                mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
            }
        }
    }

    public void setMusicPlaying(MusicPlaying musicPlaying) {
        this.mMusicPlaying = musicPlaying;
    }

    /**
     * Reports playing at this position, at speed 1. It is skipped while music goes to the car or
     * before a session exists; otherwise the position is remembered as updatePlaybackState's
     * fallback. The "radio" type reports 0.
     */
    public synchronized void updatePlaybackPosition(final long position) {
        if (mPxcForcar.isPhoneMusicAudioDownload2Car()) {
            L.v(TAG, " skip send position:" + position + " when use usb music");
            return;
        }
        if (mMediaSession == null) {
            return;
        }
        mPlayingPosition = position;
        String type = MusicPlayingManager.get().getMusicPlaying().getCurrentMusicType();
        if (mRemoteControlClient != null) {
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING, position, 1f);
        } else {
            PlaybackState playbackState = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_STOP |
                            PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PLAYING,
                            "radio".equals(type) ? 0 : position, 1)
                    .build();
            mMediaSession.setPlaybackState(playbackState);
            L.d(TAG, "MediaSession.updatePlaybackState() state:STATE_PLAYING , position:" + position + ", type = " + type);
        }

    }

    /**
     * A position of 0 or less uses mPlayingPosition: after updatePlaybackPosition(42000),
     * updatePlaybackState(STATE_PLAYING, 0) reports 42000, and for type "radio" it reports 0. The
     * type is read from MusicPlayingManager's player, which must be set.
     */
    public synchronized void updatePlaybackState(final int mediaState, final long position) {
        if (mMediaSession == null) {
            return;
        }
        if (mPxcForcar.isPhoneMusicAudioDownload2Car()) {
            L.d(TAG, "skip updatePlaybackState audio info by use usb music");
            return;
        }
        final long audioPosition = position > 0 ? position : mPlayingPosition;
        String type = MusicPlayingManager.get().getMusicPlaying().getCurrentMusicType();
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_PLAY |
                        PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_STOP |
                        PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(mediaState, "radio".equals(type) ? 0 : audioPosition, 1)
                .build();
        mMediaSession.setPlaybackState(playbackState);
        L.d(TAG, "MediaSession.updatePlaybackState() state:" + playbackState + ", position:" + audioPosition + ", type = " + type);
    }

    /**
     * Runs on the worker handler through sendPlayingAudioInfo and recreates the session if needed.
     * The session is copied into a local, so a late cover callback writes to the session this call
     * started with even if the field is released meanwhile.
     */
    private synchronized void updateMediaMetadata(
            final AudioInfo audioInfo,
            final AudioAlbum album,
            final long duration,
            final boolean needCover) {
        if (audioInfo == null) {
            return;
        }
        if (mMediaSession == null) {
            initRemoteControl();
        }
        final MediaSession tmpMediaSesstion = this.mMediaSession;
        if (tmpMediaSesstion == null) {
            return;
        }
        if (mPxcForcar.isPhoneMusicAudioDownload2Car()) {
            L.d(TAG, "skip send audio info by use usb music");
            return;
        }
        String title = TextUtils.isEmpty(audioInfo.getTitle())
                ? mContext.getResources().getString(R.string.music_unknown_song)
                : audioInfo.getTitle();
        String artist = TextUtils.isEmpty(audioInfo.getArtist())
                ? mContext.getResources().getString(R.string.music_unknown_artist)
                : audioInfo.getArtist();
        String album1 = TextUtils.isEmpty(album.getName())
                ? mContext.getResources().getString(R.string.music_unknown_album)
                : album.getName();
        String albumArtist = TextUtils.isEmpty(audioInfo.getArtist())
                ? mContext.getResources().getString(R.string.music_unknown_artist)
                : audioInfo.getArtist();
        final Bitmap bitmap;
        final MediaMetadata.Builder builder = new MediaMetadata.Builder();
        builder.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        builder.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
        builder.putString(MediaMetadata.METADATA_KEY_ALBUM, album1);
        builder.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, albumArtist);
        // Duration is left out of the metadata when the current type is "radio".
        if (!"radio".equals(MusicPlayingManager.get().getMusicPlaying().getCurrentMusicType())) {
            builder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        }
        final ECP_P2C_NOTIFY_MUSIC_INFO_COVER cmd = needCover
                ? new ECP_P2C_NOTIFY_MUSIC_INFO_COVER(MainApplication.getInstance()) : null;
        // Local albums need both the track id and album id, which are parsed as ints, to load
        // artwork. Without them the method returns before any metadata is set. The loaded bitmap
        // goes to the session and, when needCover is set, to the car cover command.
        if ("local".equalsIgnoreCase(album.getSource())) {
            if (!TextUtils.isEmpty(audioInfo.getId()) && !TextUtils.isEmpty(audioInfo.getAlbumId())) {
                bitmap = audioInfo.getId() == null || audioInfo.getAlbumId() == null
                        ? null
                        : CBMusicUtils.getArtworkBitmap(
                        mContext,
                        Integer.valueOf(audioInfo.getId()),
                        Integer.valueOf(audioInfo.getAlbumId()));
                if (cmd != null) {
                    cmd.setBitmap(bitmap);
                }
                builder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
                try {
                    tmpMediaSesstion.setMetadata(builder.build());
                } catch (Exception e) {
                    L.e(TAG, "setMetadata = " + e);
                }
                if (bitmap != null) {
                    bitmap.recycle();
                    L.e("Bitmap", "CustomAudioManager updateMediaMetadata recycle " + bitmap);
                }
                if (cmd != null) {
                    SendMusicInfoManager.getInstance().send_ECP_P2C_NOTIFY_MUSIC_INFO_COVER(cmd);
                }
            } else {
                return;
            }
        } else {
            // "qplay" albums get metadata without artwork.
            if ("qplay".equalsIgnoreCase(album.getSource())) {
                tmpMediaSesstion.setMetadata(builder.build());
            } else {
                // Other albums with a cover URL use the cached bitmap or fetch it. On a cache
                // miss, the metadata is only set when the fetch callback runs, after this method
                // has returned.
                if (!TextUtils.isEmpty(album.getCover())) {
                    Bitmap getBitmap = coverMap.get(album.getCover());
                    if (getBitmap == null) {
                        MusicUtils.getBitmapFromURL(album.getCover(), new MusicUtils.URLBitmapCallBack() {
                            @Override
                            public void onResult(Bitmap bitmap) {
                                if (album.getCover() != null) {
                                    coverMap.put(album.getCover(), bitmap);
                                    // keep at most 10 cached covers
                                    if (coverMap.size() > 10) {
                                        // The key removed is whichever the HashMap iterator yields
                                        // first, which follows hash order rather than insertion
                                        // order.
                                        coverMap.remove(coverMap.keySet().iterator().next());
                                    }
                                    builder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
                                    tmpMediaSesstion.setMetadata(builder.build());
                                }
                            }
                        });
                    } else {
                        builder.putBitmap(MediaMetadata.METADATA_KEY_ART, getBitmap);
                        tmpMediaSesstion.setMetadata(builder.build());
                    }
                } else {
                    tmpMediaSesstion.setMetadata(builder.build());
                }
            }
        }
        // On the cover-fetch path, this log runs before the metadata is actually set.
        L.ps(TAG, String.format("MediaSession.updateMediaMetadata()"
                        + " title:%s, artist:%s, album:%s, albumArtist:%s, duration:%s",
                title,
                artist,
                album1,
                albumArtist,
                duration));
    }

    /**
     * Base type for the pending metadata runnable; the runnable built in sendPlayingAudioInfo
     * overrides the empty run.
     */
    private abstract class MediaSessionRunnable implements Runnable {
        @Override
        public void run() {

        }
    }

    /**
     * Applies a Bluetooth play or pause to the current player unless the car link is connecting
     * and voice activity takes precedence. It also schedules 100 ms corrections for commands that
     * follow a recent Bluetooth A2DP switch or a speech-driven pause. It does nothing when no
     * player is set.
     */
    private void headsetControl(boolean play) {
        L.d(TAG, "headsetControl:" + play + " pxc_last :" + mPxcForcar.isLastOriginalPlaying());
        PXCForCar pxcForCar = PXCService.getInstance(mContext).getPXCForCar();
        if (mMusicPlaying != null) {
            // By operator precedence, skipFlag is getCurrentVRStatus() true, or music not
            // downloaded to the car while IMVoicePlayer is speaking, or the voice ASR lock held.
            boolean skipFlag = ECP_P2C_VR_STATUS.getCurrentVRStatus() || !pxcForCar.isPhoneMusicAudioDownload2Car() &&
                    IMVoicePlayer.getInstance(mContext).isSpeaking() || MusicPlayerStatusManager.getInstance(mContext).isVoiceAsrLocked();
            L.d(TAG, "vr status = " + ECP_P2C_VR_STATUS.getCurrentVRStatus() +
                    ", music download to car = " + pxcForCar.isPhoneMusicAudioDownload2Car() + ", isSpeaking = " +
                    IMVoicePlayer.getInstance(mContext).isSpeaking() + ", isVoiceAsrLocked = " + MusicPlayerStatusManager.getInstance(mContext).isVoiceAsrLocked());
            if (mPxcForcar.isConnecting() && skipFlag) {
                if (play) {
                    L.e(TAG, "skip bluetooth play cmd");
                    SoundMixTrack.getInstance().onBluetoothSkipCmdPlay("headsetControl");
                } else {
                    L.e(TAG, "skip bluetooth pause cmd");
                    SoundMixTrack.getInstance().onBluetoothSkipCmdPause("headsetControl");
                }
                return;
            }
            if (!play) {

                // Pause correction: when music was playing before the last switch, neither
                // Config.isSdk() nor EngineManager.isTxz() holds, and the A2DP command went out
                // under a second ago, the pause still happens but a resume follows 100 ms later.
                // For example, a command sent 400 ms ago gives a pause then a resume; one sent
                // 1200 ms ago leaves the pause in place.
                if (Config.isSdk() || !mPxcForcar.isLastOriginalPlaying() || EngineManager.isTxz() ||
                        System.currentTimeMillis() - mPxcForcar.getLastSendBtA2DPCmdTime() >= 1_000) {

                } else {
                    mMediaPlayerHandler.postDelayed(() -> {
                        L.e(TAG, "try resume music because send switch bt cmd but BT send pause!");
                        SoundMixTrack.getInstance().BTFixMsg("try resume music because send switch bt cmd but BT send pause!");
                        if (TextUtils.equals("qplay", mMusicPlaying.getCurrentMusicType())) {
                            QQMusicController.getInstance(MainApplication.getInstance()).playOrResume("BT_MESG");
                        } else {
                            mMusicPlaying.playResume("BT_MESG");
                        }
                    }, 100L);
                }
                if (TextUtils.equals("qplay", mMusicPlaying.getCurrentMusicType())) {
                    QQMusicController.getInstance(MainApplication.getInstance()).pause("BT_MESG");
                } else {
                    mMusicPlaying.playPause("BT_MESG");
                }
            } else {
                // Within a second of the voice session ending, when neither isDAProduct nor
                // Config.isSdk() holds, a play that follows an "ASR" or "BTN_CLICK" change while
                // the user-playing flag is off is checked again 100 ms later and paused if the
                // flag is still off.
                if (System.currentTimeMillis() - VoicePresenter.getPresenter().getLastDestroyTime() < 1_000 &&
                        !pxcForCar.isDAProduct() && !Config.isSdk()) {
                    String mPlayFrom = MusicPlayerStatusManager.getLastChangeStatFrom();
                    boolean isAsrMsg = "ASR".equalsIgnoreCase(mPlayFrom) ||
                            "BTN_CLICK".equalsIgnoreCase(mPlayFrom);
                    if (!MusicPlayerStatusManager.isOriginalPlaying() && isAsrMsg) {
                        mMediaPlayerHandler.postDelayed(() -> {
                            if (!MusicPlayerStatusManager.isOriginalPlaying()) {
                                L.e(TAG, "try pause music because asr is set pause but BT send play!");
                                SoundMixTrack.getInstance().BTFixMsg("try pause music because asr is set pause but BT send play!");
                                if (TextUtils.equals("qplay",
                                        mMusicPlaying.getCurrentMusicType())) {
                                    QQMusicController.getInstance(MainApplication.getInstance()).pause("BT_MESG");
                                } else {
                                    mMusicPlaying.playPause("ASR");
                                }
                            }
                        }, 100L);
                    }
                }

                boolean canPlayMusic = MusicServiceManager.get().checkCanPlay();
                L.d(TAG, "isLastOriginalPlaying = " + mPxcForcar.isLastOriginalPlaying() + ",checkCanPlay = " + canPlayMusic + ",getLastSendBtA2DPCmdTime = " + mPxcForcar.getLastSendBtA2DPCmdTime());
                // Play correction: if music was not playing before the last switch, checkCanPlay
                // allows play and the A2DP command went out under a second ago, a pause is posted
                // that runs 100 ms after the resume below.
                if (!mPxcForcar.isLastOriginalPlaying() && canPlayMusic && !Config.isSdk() &&
                        System.currentTimeMillis() - mPxcForcar.getLastSendBtA2DPCmdTime() < 1_000) {

                    mMediaPlayerHandler.postDelayed(() -> {
                        L.e(TAG, "try pause music because send switch bt cmd but BT send play!");
                        SoundMixTrack.getInstance().BTFixMsg("try pause music because send switch bt cmd but BT send play!");
                        if (TextUtils.equals("qplay", mMusicPlaying.getCurrentMusicType())) {
                            QQMusicController.getInstance(MainApplication.getInstance()).pause("BT_MESG");
                        } else {
                            mMusicPlaying.playPause("BT_MESG");
                        }
                    }, 100L);
                }
                // The resume itself only happens when checkCanPlay allows it; the first correction
                // above is posted regardless of that check.
                if(canPlayMusic) {
                    if (TextUtils.equals("qplay", mMusicPlaying.getCurrentMusicType())) {
                        QQMusicController.getInstance(MainApplication.getInstance()).playOrResume("BT_MESG");
                    } else {
                        mMusicPlaying.playResume("BT_MESG");
                    }
                }
            }
        }
    }

    /**
     * Fades from the current level up to MAX_VOLUME, taking time in proportion to the distance
     * left. For example, from 0.2 the residue 0.8 gives 0.8*300/0.8 = 300 ms, and from 0.6 it
     * gives 150 ms; at full volume nothing starts.
     */
    private void plusVolume() {
        float residue = MAX_VOLUME - mCurrentMusicVolumeValue;
        if (residue > 0) {
            int duration = (int) (residue * MAX_DURATION / (MAX_VOLUME - MIN_VOLUME));
            L.d(TAG, String.format("reduceVolume() duration:%s, volume:%s->%s",
                    duration,
                    mCurrentMusicVolumeValue,
                    MAX_VOLUME));
            mMusicVolumeAnimator.cancel();
            mMusicVolumeAnimator.setDuration(duration);
            mMusicVolumeAnimator.setFloatValues(mCurrentMusicVolumeValue, MAX_VOLUME);
            mMusicVolumeAnimator.start();
        }
    }

    /**
     * Mirror of plusVolume toward MIN_VOLUME: from 1.0 it takes 300 ms, and from 0.5 the residue
     * 0.3 gives 112 ms after int truncation; at or below MIN_VOLUME nothing starts.
     */
    private void reduceVolume() {
        float residue = mCurrentMusicVolumeValue - MIN_VOLUME;
        if (residue > 0) {
            int duration = (int) (residue * MAX_DURATION / (MAX_VOLUME - MIN_VOLUME));
            L.d(TAG, String.format("reduceVolume() duration:%s, volume:%s->%s",
                    duration,
                    mCurrentMusicVolumeValue,
                    MIN_VOLUME));
            mMusicVolumeAnimator.cancel();
            mMusicVolumeAnimator.setDuration(duration);
            mMusicVolumeAnimator.setFloatValues(mCurrentMusicVolumeValue, MIN_VOLUME);
            mMusicVolumeAnimator.start();
        }
    }

    /**
     * Speech path for the local "play_all" list. With resume set, it only resumes the current
     * player and leaves its list alone; otherwise the list from LocalMusicController replaces the
     * player's and playback starts at pos. The list-changed event is posted either way, and
     * nothing happens without a player.
     */
    private void playLocal(int pos, boolean resume) {
        final AudioAlbum localAudioAlbum = new AudioAlbum();
        localAudioAlbum.setName("play_all");
        localAudioAlbum.setSource("local");
        List<AudioInfo> localAudioAlbumInfoList = LocalMusicController.get().getAudioInfoList("play_all");
        if (mMusicPlaying != null) {
            mMusicPlaying.checkAndSetMusicType("local");
            if (resume) {
                mMusicPlaying.playResume("ASR");
            } else {
                mMusicPlaying.setAudioAlbum(localAudioAlbum);
                mMusicPlaying.setAudioInfoList(localAudioAlbumInfoList, pos);
                mMusicPlaying.play(pos, "ASR");
            }
            EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
        }
    }
}
