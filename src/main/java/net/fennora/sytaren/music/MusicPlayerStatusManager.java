/*
 * Tracks why music playback is paused, faded or locked, and manages Android audio focus for voice,
 * TTS and the app's own music. Hard pause reasons collect in a shared pause list and TTS reasons
 * in a fade list. The first reason added to an empty list and the removal that empties it are the
 * points where the registered BroadcastReceiver is told, through prebuilt intents passed straight
 * to its onReceive. Focus requests keep one request object and one held hint per kind, with
 * Integer.MAX_VALUE meaning not held. Static flags record whether the app's own music is playing
 * and which source last changed that.
 */
package net.fennora.sytaren.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.SoundMixTrack;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.L;

public class MusicPlayerStatusManager {
    public static final String TAG = "MusicPlayerStatusManager";

    /**
     * Action strings for intents handed directly to mBroadcastReceiver.onReceive rather than sent
     * through the system, so a receiver must match on these string values.
     */
    public static final String BC_WHEN_SPEECH_CREATE = "bc_when_speech_create";
    public static final String BC_WHEN_SPEECH_DESTROY = "bc_when_speech_destroy";
    public static final String BC_WHEN_TTS_START = "bc_when_tts_create";
    public static final String BC_WHEN_TTS_END = "bc_when_tts_destroy";
    public static final String BC_WHEN_AUDIO_FOCUS_CHANGE = "bc_when_audio_focus_change";
    public static final String BC_WHEN_MUSIC_FOCUS_GAIN = "bc_when_music_focus_gain";
    public static final String BC_PAUSE_MUSIC_WHEN_USB_MUSIC_SWITCH_BT = "bc_pause_music_when_usb_music_switch_bt";  // USBMusic切换蓝牙音乐
    public static final String BC_PAUSE_MUSIC_WHEN_CAR_AUDIO_FOCUS_LOSS = "bc_pause_music_when_car_audio_focus_loss";  // 车机音频焦点丢失时暂停音乐
    public static final String BC_PAUSE_MUSIC_WHEN_CAR_CONTROL_CMD = "bc_pause_music_when_car_control_cmd";

    public static final String AUDIO_FOCUS_IM_PLAY          = "IMPlay";
    public static final String AUDIO_FOCUS_IM_RECORD        = "IMRecord";
    public static final String AUDIO_FOCUS_ASR              = "ASR";
    public static final String AUDIO_FOCUS_TTS_PLAY         = "TTSPlay";

    /**
     * Set when may-duck TTS focus is granted, and cleared when that focus is abandoned or music
     * focus is granted; isHoldTTSTransientMayDuckFocus() needs this flag and the matching hint
     * together.
     */
    private boolean isHoldTTSTransientMayDuckFocus = false;

    // 状态变更来源
    public static final String STATUS_CHANGE_BTN_CLICK = "BTN_CLICK";                                    // 按钮点击
    public static final String STATUS_CHANGE_BT = "BT_MESG";                                             // 蓝牙消息
    public static final String STATUS_CHANGE_PXC_DISCONNECT = "PXC_DISCONNECT";                          // PXC 断开
    public static final String STATUS_CHANGE_WRC_CLICK = "WRC_CLICK";                                    // 方向盘控制
    public static final String STATUS_CHANGE_ASR = "ASR";                                                // ASR启动
    public static final String STATUS_CHANGE_IM_MUSIC = "IM_MUSIC";                                      // 即时通信（IM）
    public static final String STATUS_CHANGE_AUDIOFOCUS = "AUDIOFOCUS_LOSS";                             // 系统音频焦点管理
    public static final String STATUS_CHANGE_AUDIOFOCUS_GAIN = "AUDIOFOCUS_GAIN";                       // 系统音频焦点管理
    public static final String STATUS_CHANGE_AUTO_PLAYING = "AUTO_PLAYING";                              // 自动播放
    public static final String STATUS_CHANGE_ECP_EVENT = "ECP_EVENT";                                    // ECP 事件
    public static final String STATUS_CHANGE_QPLAY = "QPLAY";
    public static final String STATUS_CHANGE_HTTP_ERROR = "HTTP_ERROR";                                  // 请求音乐地址出错
    public static final String STATUS_CHANGE_MOBILE_CANCEL = "MOBILE_CANCEL";                            // 手机取消状态
    public static final String STATUS_CHANGE_MUSIC_SEEK = "MUSIC_SEEK";                                  // Seek音乐进度
    public static final String STATUS_CHANGE_MUSIC_GAME = "GAME";                                        // 音乐游戏
    public static final String STATUS_CHANGE_LOGOUT = "LOGOUT";                                          // 退出登录
    public static final String STATUS_CHANGE_AIDL = "QQAIDL";

    /**
     * None of these three sources is in the whitelist setOriginalPlaying accepts, nor among those
     * tryReset acts on.
     */
    public static final String STATUS_CHANGE_DELETE_NEXT_CLICK = "DELETE_NEXT_CLICK";
    public static final String STATUS_CHANGE_DELETE_NEXT_PAUSE_CLICK = "DELETE_NEXT_PAUSE_CLICK";
    public static final String STATUS_CHANGE_DELETE_STOP_CLICK = "DELETE_STOP_CLICK";
    /**
     * Fetched once in the constructor; used here only to ask whether phone TTS audio goes to the
     * car before a may-duck focus request is made.
     */
    private final PXCForCar mPxcForCar;
    private Context mContext;
    /**
     * Holds focusFrom tags of transient focus requests; abandonAudioFocusBySelf postpones
     * releasing focus until every tag has been removed.
     */
    private final List<String> mAudioFocusList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Stores the application context so no shorter-lived context is held; the PXC link is bound
     * here once, so contexts passed to later getInstance calls do not change it.
     */
    private MusicPlayerStatusManager(Context context) {
        mContext = context.getApplicationContext();
        mPxcForCar = PXCService.getInstance(context).getPXCForCar();
    }

    private static MusicPlayerStatusManager mInstance;

    /**
     * Lazy singleton without synchronization. A null context falls back to the application
     * instance, so the very first call needs one of the two to be non-null, because the
     * constructor dereferences it. Every call replaces mContext, and the AudioManager is fetched
     * the first time a context is available.
     */
    public static MusicPlayerStatusManager getInstance(Context context) {
        if (context == null) {
            context = MainApplication.getInstance();
        }
        if (mInstance == null) {
            mInstance = new MusicPlayerStatusManager(context);
        }
        if (context != null) {
            mInstance.mContext = context.getApplicationContext();
        }
        if (mInstance.mAudioManager == null && mInstance.mContext != null) {
            mInstance.mAudioManager = (AudioManager) mInstance.mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        return mInstance;
    }

    /**
     * Only a phone pause blocks playback here; the other pause reasons and all locks leave the
     * result true.
     */
    public boolean canPlay() {
        return !mPauseList.contains(PauseType.PHONE);
    }

    /**
     * Pauses first and then locks, so the IM reason sits in both the pause list and the lock list
     * until resumePlayByIM runs.
     */
    public synchronized void pausePlayByIM() {
        pauseMusicReallyBy(PauseType.IM);
        setMusicLockWhen(PauseType.IM, true);  //IM 命令来时，锁定。
    }

    public synchronized void resumePlayByIM() {
        // The lock is removed before the pause reason, so the IM lock is already gone when a
        // speech-destroy notice is dispatched.
        setMusicLockWhen(PauseType.IM, false); //解锁
        tryReallyResume(PauseType.IM);
    }

    public synchronized void pausePlayByASR() {
        // The pre-check skips the SoundMixTrack pause call for a repeat ASR pause; the list itself
        // would ignore the duplicate anyway.
        if (!mPauseList.contains(PauseType.ASR)) {
            pauseMusicReallyBy(PauseType.ASR);
        }
    }

    public synchronized void resumePlayByASR() {
        tryReallyResume(PauseType.ASR);
    }

    public synchronized void pausePlayByASRTTS() {
        pauseMusicReallyBy(PauseType.ASR_TTS);
    }

    public synchronized void resumePlayByASRTTS() {
        tryReallyResume(PauseType.ASR_TTS);
    }

    public synchronized void pausePlayByRecord() {
        pauseMusicReallyBy(PauseType.RECORD);
    }

    public synchronized void resumePlayByRecord() {
        tryReallyResume(PauseType.RECORD);
    }

    public synchronized void pausePlayByDialog() {
        pauseMusicReallyBy(PauseType.DIALOG);
    }

    public synchronized void resumePlayByDialog() {
        tryReallyResume(PauseType.DIALOG);
    }

    public synchronized void pausePlayByPHONE() {
        pauseMusicReallyBy(PauseType.PHONE);
    }

    public synchronized void resumePlayByPHONE() {
        tryReallyResume(PauseType.PHONE);
    }

    /**
     * TTS goes to the fade list, not the pause list, so it sends TTS start and end notices instead
     * of speech create and destroy, and it does not affect canPlay.
     */
    public synchronized void pausePlayByTTS() {
        tryPause(PauseType.TTS);
    }

    public synchronized void resumePlayByTTS() {
        tryResume(PauseType.TTS);
    }

    public synchronized void pausePlayByThirdMusic() {
        pauseMusicReallyBy(PauseType.THIRD_MUSIC);
    }

    public synchronized void resumePlayByThirdMusic() {
        tryReallyResume(PauseType.THIRD_MUSIC);
    }

    public synchronized void pausePlayByReversingCar() {
        pauseMusicReallyBy(PauseType.REVERSING);
    }

    public synchronized void resumePlayByReversingCar() {
        tryReallyResume(PauseType.REVERSING);
    }

    /**
     * Unlike its neighbors this method is not synchronized itself; the monitor is taken inside
     * pauseMusicReallyBy.
     */
    public void pausePlayByAudioShortFocus() {
        pauseMusicReallyBy(PauseType.AUDIO_SHORT_FOCUS);
    }

    /**
     * True from a short-focus pause until resumePlayByAudioShortFocus removes that reason or
     * tryReset clears the list.
     */
    public boolean isPauseByAudioShortFocus() {
        return mPauseList.contains(PauseType.AUDIO_SHORT_FOCUS);
    }

    public void resumePlayByAudioShortFocus() {
        tryReallyResume(PauseType.AUDIO_SHORT_FOCUS);
    }

    /**
     * Shares the fade list with TTS; the presence of THIRD_TTS decides the IsThirdTTS extra on the
     * start and end notices.
     */
    public synchronized void pausePlayByThirdTTS() {
        tryPause(PauseType.THIRD_TTS);
    }

    public synchronized void resumePlayByThirdTTS() {
        tryResume(PauseType.THIRD_TTS);
    }

    // 第一个暂停原因加入时广播 speech create，之后的原因只加入列表
    private synchronized void pauseMusicReallyBy(String reason) {
        // SoundMixTrack gets every call, duplicates included, before the list is checked. Example:
        // DIALOG then PHONE gives the list [Dialog], which sends speech create once, and then
        // [Dialog, PHONE] with only a log line.
        L.d(TAG, "PauseMusicReallyBy:" + reason);
        SoundMixTrack.getInstance().pauseMusicReallyBy(reason);  //融媒体 pause

        // The list is static, so the instance monitor and the list's own lock are both held while
        // it is changed.
        synchronized (mPauseList) {
            if (mPauseList.isEmpty()) {
                mPauseList.add(reason);
                if (mContext != null && mBroadcastReceiver != null) {
                    // Delivered inline on the caller's thread while both locks are held, unlike
                    // the speech-destroy notice, which is posted from tryReallyResume.
                    mBroadcastReceiver.onReceive(mContext, mIntentSpeechCreate);
                }
            } else if (!mPauseList.contains(reason)) {
                mPauseList.add(reason);
                L.d(TAG, reason + " add to pause list,list size:" + mPauseList.size());
            }
        }
    }


    // ASR 锁定音乐
    public void lockMusicByAsr(String from) {
        L.d(TAG, "lockMusicByAsr mFrom = " + from);
        // Only the literal "ASR" source is recorded. Repeats are appended rather than
        // deduplicated, and one tryResetVoiceAsrLockState call clears them all.
        if (STATUS_CHANGE_ASR.equals(from)) {
            synchronized (mMusicLockListForASR) {
                mMusicLockListForASR.add(from);
            }
        }
    }

    // 解锁命令
    public void tryResetVoiceAsrLockState() {
        L.d(TAG, "tryResetVoiceAsrLockState");
        synchronized (mMusicLockListForASR) {
            mMusicLockListForASR.clear();
        }
    }

    // 判断音乐是否被 ASR 锁定
    public boolean isVoiceAsrLocked() {
        // Reads the synchronized list without an outer lock; isEmpty on a synchronizedList takes
        // the list's own lock.
        return !mMusicLockListForASR.isEmpty();
    }

    /**
     * A reason that is absent leaves the list unchanged. A notice goes out only when the list goes
     * from non-empty to empty. Example: from [ASR, PHONE], removing PHONE leaves [ASR] with no
     * notice, and removing ASR then empties the list and posts speech destroy. Resuming on an
     * already empty list posts nothing.
     */
    private synchronized void tryReallyResume(String reason) {
        L.d(TAG, "tryReallyResume:" + reason);
        SoundMixTrack.getInstance().tryReallyResume(reason);  //融媒体 resume
        final boolean wasEmpty;
        final boolean isEmpty;
        synchronized (mPauseList) {
            wasEmpty = mPauseList.isEmpty();
            mPauseList.remove(reason);
            isEmpty = mPauseList.isEmpty();
        }
        if (isEmpty && !wasEmpty) {
            if (mContext != null && mBroadcastReceiver != null) {
                // Posted through CBThreadPoolExecutor.runOnSubThread after the list lock is
                // released, rather than called inline as speech create is.
                CBThreadPoolExecutor.runOnSubThread(() -> mBroadcastReceiver.onReceive(mContext, mIntentSpeechDestroy));
            }
        }
    }

    private synchronized void tryPause(String reason) {
        synchronized (mFadeList) {
            // The first fade reason triggers TTS start. Because the list then holds only that
            // reason, IsThirdTTS is true exactly when the reason is THIRD_TTS. The intent is
            // reused, so the extra is overwritten on each send.
            if (mFadeList.isEmpty()) {
                mFadeList.add(reason);
                if (mContext != null && mBroadcastReceiver != null) {
                    mIntentTTSStart.putExtra("IsThirdTTS", mFadeList.contains(PauseType.THIRD_TTS));
                    mBroadcastReceiver.onReceive(mContext, mIntentTTSStart);
                }
            } else {
                if (!mFadeList.contains(reason))
                    mFadeList.add(reason);
            }
        }
    }

    /**
     * These three build a fresh intent per call and pass mContext as is, without the null check
     * that the other notices make.
     */
    public void pauseMusicBecauseUsbMusicSwitchBT() {
        if (mBroadcastReceiver != null)
            mBroadcastReceiver.onReceive(mContext, new Intent(BC_PAUSE_MUSIC_WHEN_USB_MUSIC_SWITCH_BT));
    }

    public void pauseMusicBecauseCarFocusLoss() {
        if (mBroadcastReceiver != null)
            mBroadcastReceiver.onReceive(mContext, new Intent(BC_PAUSE_MUSIC_WHEN_CAR_AUDIO_FOCUS_LOSS));
    }

    public void pauseMusicBecauseCarControlCmd() {
        if (mBroadcastReceiver != null)
            mBroadcastReceiver.onReceive(mContext, new Intent(BC_PAUSE_MUSIC_WHEN_CAR_CONTROL_CMD));
    }

    private synchronized void tryResume(String reason) {
        synchronized (mFadeList) {
            // THIRD_TTS presence is read before removal. Example: from [TTS, ThirdTTS], removing
            // ThirdTTS leaves [TTS] with no event. Removing TTS later empties the list and sends
            // TTS end with IsThirdTTS false, because ThirdTTS had already left.
            final boolean thirdTTS = mFadeList.contains(PauseType.THIRD_TTS);
            final boolean wasEmpty = mFadeList.isEmpty();
            mFadeList.remove(reason);
            if (mFadeList.isEmpty() && !wasEmpty) {
                if (mContext != null && mBroadcastReceiver != null) {
                    mIntentTTSEnd.putExtra("IsThirdTTS", thirdTTS);
                    mBroadcastReceiver.onReceive(mContext, mIntentTTSEnd);
                }
            }
        }
    }

    /**
     * Reason strings stored in the pause and fade lists, forwarded to SoundMixTrack and printed by
     * dump. The IM value also serves as the IM lock reason.
     */
    interface PauseType {
        String ASR = "PauseType_ASR";
        String TTS = "PauseType_TTS";
        String IM = "PauseType_IM";
        String ASR_TTS = "PauseType_ASR_TTS";
        String RECORD = "PauseType_Record";
        String DIALOG = "PauseType_Dialog";
        String THIRD_TTS = "PauseType_ThirdTTS";
        String THIRD_MUSIC = "PauseType_ThirdMusic";
        String REVERSING = "ReversingCar";
        String PHONE = "PauseType_PHONE";
        String AUDIO_SHORT_FOCUS = "AudioShortFocus";
    }

    private AudioManager mAudioManager;

    /**
     * Built lazily on API 26+ and reused afterwards, so the streamType of the first request that
     * builds one is kept for all later requests of that kind.
     */
    private AudioFocusRequest mVRAudioFocusRequest;
    private AudioFocusRequest mTTSAudioFocusRequest;
    private AudioFocusRequest mMusicAudioFocusRequest;

    /**
     * Hint currently held for each request kind; Integer.MAX_VALUE means none. Set on grant, and
     * reset on abandon or, for music, on full loss.
     */
    private int mVRAudioFocusRequestHint = Integer.MAX_VALUE;
    private int mTTSAudioFocusRequestHint = Integer.MAX_VALUE;
    private int mMusicAudioFocusRequestHint = Integer.MAX_VALUE;

    /**
     * Returning true makes onMusicFocusLoss remove the listener right after the call, which allows
     * one-shot listeners.
     */
    public interface OnMusicFocusLossListener {
        // return true , remove this from list
        boolean onMusicAudioFocusLoss();
    }

    /**
     * Static lists shared by every instance: the fade list holds TTS reasons and the pause list
     * holds hard pause reasons.
     */
    private static final List<String> mFadeList = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> mPauseList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Kept apart from mMusicLockList, so isLocked and tryReset never see these ASR entries.
     */
    private static final List<String> mMusicLockListForASR = Collections.synchronizedList(new ArrayList<>());                // Music锁定(禁止播放)列表，ASR标记
    /**
     * A plain ArrayList, guarded by synchronizing on the list itself in each method that touches
     * it.
     */
    private static final List<OnMusicFocusLossListener> onAudioFocusLossListeners = new ArrayList<>();
    private static final List<String> mMusicLockList = Collections.synchronizedList(new ArrayList<>());                // Music锁定(禁止播放)列表
    /**
     * While true, pre-API-26 requestAudioFocusBySelf and abandonAudioFocusBySelf return without
     * touching focus.
     */
    private static boolean mOriginalPlaying = false;                                                                      // App原声音乐播放标识
    private static boolean mQQMusicOriginalPlaying = false;                                                               // App原声音乐播放标识(QQ 音乐起作用)

    /**
     * Source and time are both written only by accepted setOriginalPlaying calls;
     * setmLastChangeStatFrom changes the source without updating the time.
     */
    private static String mLastChangeStatFrom;                                                                          // 上次改变状态来源
    private static long mLastChangeStateTime = 0;                                                                       // 改变状态来源时间点


    /**
     * The receiver is invoked directly through onReceive, not registered with the system; while it
     * is null, every notice in this class is skipped and only state changes.
     */
    public void setBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        this.mBroadcastReceiver = broadcastReceiver;
    }

    public BroadcastReceiver getBroadcastReceiver() {
        return mBroadcastReceiver;
    }

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Intents are reused across sends. music_action is fixed at 0 at construction, and the other
     * extras are overwritten on each send.
     */
    private final Intent mIntentSpeechCreate = new Intent(BC_WHEN_SPEECH_CREATE);
    private final Intent mIntentSpeechDestroy = new Intent(BC_WHEN_SPEECH_DESTROY).putExtra("music_action", 0);
    private final Intent mIntentTTSStart = new Intent(BC_WHEN_TTS_START);
    private Intent mIntentTTSEnd = new Intent(BC_WHEN_TTS_END).putExtra("music_action", 0);
    private final Intent mIntentAudioFocusChange = new Intent(BC_WHEN_AUDIO_FOCUS_CHANGE);
    /**
     * Used for music focus, and on pre-API-26 also for every legacy request made by
     * requestAudioFocusBySelf. A full loss clears the music hint and runs the loss listeners.
     * Every change, transient ones included, is forwarded with its focusChange extra.
     */
    private final AudioManager.OnAudioFocusChangeListener mMusicFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            L.d(TAG, "mMusicFocusListener onAudioFocusChange:" + focusChange + ",mMusicAudioFocusRequestHint:" + mMusicAudioFocusRequestHint);

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mMusicAudioFocusRequestHint = Integer.MAX_VALUE;
                onMusicFocusLoss();
            }

            mIntentAudioFocusChange.putExtra("focusChange", focusChange);
            if (mContext != null && mBroadcastReceiver != null) {
                mBroadcastReceiver.onReceive(mContext, mIntentAudioFocusChange);
            }
        }
    };
    /**
     * The VR and TTS listeners only log, so transient losses of those focuses leave their held
     * hints unchanged.
     */
    private final AudioManager.OnAudioFocusChangeListener mVRFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            L.d(TAG, "mVRFocusListener onAudioFocusChange:" + focusChange + ",mVRAudioFocusRequestHint:" + mVRAudioFocusRequestHint);
        }
    };
    private final AudioManager.OnAudioFocusChangeListener mTTSFocusListener = focusChange -> {
        L.d(TAG, "mTTSFocusListener onAudioFocusChange:" + focusChange + ",mTTSAudioFocusRequestHint:" + mTTSAudioFocusRequestHint);
    };
    /**
     * Sent on each granted music focus request, before the held hint is updated.
     */
    private final Intent mIntentMusicAudioFocus = new Intent(BC_WHEN_MUSIC_FOCUS_GAIN);

    /**
     * Null is ignored and duplicates are allowed; a listener added twice is called twice per loss.
     */
    public void addOnMusicFocusLossListener(OnMusicFocusLossListener onMusicFocusLossListener) {
        synchronized (onAudioFocusLossListeners) {
            if (null != onMusicFocusLossListener) {
                onAudioFocusLossListeners.add(onMusicFocusLossListener);
            }
        }
    }

    public void removeOnMusicFocusLossListener(OnMusicFocusLossListener onMusicFocusLossListener) {
        synchronized (onAudioFocusLossListeners) {
            onAudioFocusLossListeners.remove(onMusicFocusLossListener);
        }
    }

    /**
     * Removal through the iterator lets a listener drop itself by returning true. Calling
     * removeOnMusicFocusLossListener from inside the callback would instead change the list under
     * the running iterator.
     */
    private void onMusicFocusLoss() {
        synchronized (onAudioFocusLossListeners) {
            Iterator<OnMusicFocusLossListener> iterator = onAudioFocusLossListeners.iterator();
            while (iterator.hasNext()) {
                OnMusicFocusLossListener listener = iterator.next();
                if (listener != null) {
                    if (listener.onMusicAudioFocusLoss()) iterator.remove();
                }
            }
        }
    }

    /**
     * A may-duck request is dropped outright while phone TTS audio goes to the car. On API 26+
     * only GAIN_TRANSIENT and GAIN_TRANSIENT_MAY_DUCK create requests, so any other hint leaves
     * the result FAILED and is only logged. Before API 26 any hint goes through the legacy call
     * with the music listener.
     */
    public synchronized void requestAudioFocusBySelf(int streamType, int audioFocusRequestHint, String focusFrom) {
        if (mPxcForCar.isPhoneTTSAudioDownload2Car() && audioFocusRequestHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
            L.d(TAG, "drop audio focus request:" + audioFocusRequestHint);
            return;
        }
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mVRAudioFocusRequest == null && audioFocusRequestHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                mVRAudioFocusRequest = new AudioFocusRequest.Builder(audioFocusRequestHint)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .setLegacyStreamType(streamType)
                                .build())
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(mVRFocusListener)
                        .build();
            }
            if (mTTSAudioFocusRequest == null && audioFocusRequestHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                mTTSAudioFocusRequest = new AudioFocusRequest.Builder(audioFocusRequestHint)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setLegacyStreamType(streamType)
                                .build())
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(mTTSFocusListener)
                        .build();
            }
        }
        // On API 26+ with no AudioManager this test fails and control falls to the else branch,
        // whose null check returns without requesting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mAudioManager != null) {
            if (audioFocusRequestHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT && mVRAudioFocusRequest != null) {
                result = mAudioManager.requestAudioFocus(mVRAudioFocusRequest);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mVRAudioFocusRequestHint = audioFocusRequestHint;
                }
            } else if (audioFocusRequestHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK && mTTSAudioFocusRequest != null) {
                result = mAudioManager.requestAudioFocus(mTTSAudioFocusRequest);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mTTSAudioFocusRequestHint = audioFocusRequestHint;
                    isHoldTTSTransientMayDuckFocus = true;
                }
            }
        } else {
            // Before API 26, nothing is requested while the app's own music is marked playing.
            if (mOriginalPlaying || mAudioManager == null) {
                return;
            }
            result = mAudioManager.requestAudioFocus(mMusicFocusListener, streamType, audioFocusRequestHint);
        }
        // Before API 26 this block is the only place hints are recorded. Any granted hint other
        // than GAIN_TRANSIENT lands in the TTS hint: a legacy GAIN grant sets it to GAIN, and
        // isHoldTTSTransientMayDuckFocus() stays false because the hint is not MAY_DUCK. A DELAYED
        // result matches neither branch and changes no hint.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            L.e(TAG, "requestAudioFocusBySelf failed:" + audioFocusRequestHint);
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            L.d(TAG, "requestAudioFocusBySelf granted:" + audioFocusRequestHint);
            if (audioFocusRequestHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                mVRAudioFocusRequestHint = audioFocusRequestHint;
            } else {
                mTTSAudioFocusRequestHint = audioFocusRequestHint;
                isHoldTTSTransientMayDuckFocus = true;
            }
        }
        L.d(TAG, "requestAudioFocusBySelf mAudioFocusRequestHint:"
                + "mVRAudioFocusRequestHint:" + mVRAudioFocusRequestHint + ",mTTSAudioFocusRequestHint:" + mTTSAudioFocusRequestHint
                + ",mMusicAudioFocusRequestHint:" + mMusicAudioFocusRequestHint);

        // The tag is recorded whatever the request result, even a failure, as long as the method
        // was not left earlier.
        if (audioFocusRequestHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT && !TextUtils.isEmpty(focusFrom)) {
            if (!mAudioFocusList.contains(focusFrom)) {
                mAudioFocusList.add(focusFrom);
            }
        }
    }

    /**
     * True after a successful requestMusicAudioFocus, until a full loss or an abandon with GAIN.
     */
    public boolean isHoldMusicLongFocus() {
        return mMusicAudioFocusRequestHint == AudioManager.AUDIOFOCUS_GAIN;
    }

    public boolean isHoldTTSTransientMayDuckFocus() {
        return mTTSAudioFocusRequestHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK && isHoldTTSTransientMayDuckFocus;
    }

    /**
     * Communication mode counts as usable only when a Bluetooth A2DP or headset link is up and the
     * build is an SDK build that supports Bluetooth voice, with a speech engine other than -1.
     */
    private boolean isBluetoothVoiceMusicMode(int audioMode) {
        return (BluetoothUtil.isBlueToothA2DPConnected() || BluetoothUtil.isBlueToothHeadsetConnected()) &&
                BuildConfigBridge.getImpl().isSdk() && BuildConfigBridge.getImpl().supportBlueToothVoice()
                && BuildConfigBridge.getImpl().getSdkSpeechEngine() != -1
                && audioMode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * Blocks the calling thread for up to 10 passes: 500 ms sleeps while the audio mode is busy
     * and 300 ms sleeps after a failed request. Example: if the mode stays IN_CALL throughout, the
     * method returns false after about 10 × 500 = 5000 ms. Only FAILED is retried, so a DELAYED
     * result on API 26+ counts as success. An interrupt is swallowed and the loop goes on.
     */
    public boolean requestMusicAudioFocus() {
        L.d(TAG, "start requestMusicAudioFocus mMusicAudioFocusRequestHint:" + mMusicAudioFocusRequestHint);
        if (mAudioManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mMusicAudioFocusRequest == null) {
            mMusicAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setWillPauseWhenDucked(false)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(mMusicFocusListener)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build())
                    .build();
        }
        int requestMusicAudioFocusCount = 10;
        while (requestMusicAudioFocusCount-- > 0) {
            int currentMode = mAudioManager.getMode();
            if (currentMode != AudioManager.MODE_NORMAL && !isBluetoothVoiceMusicMode(currentMode)) {
                L.e(TAG, "Trying to get Audio Focus ,Mode IN :" + currentMode);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // retry on the next pass
                }
            } else {
                int result;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    result = mAudioManager.requestAudioFocus(mMusicAudioFocusRequest);
                } else {
                    result = mAudioManager.requestAudioFocus(mMusicFocusListener,
                            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
                if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    L.e(TAG, "requestMusicAudioFocus failed,try later");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // retry on the next pass
                    }
                    continue;
                }
                // The receiver runs before the hint is set, so isHoldMusicLongFocus() called
                // inside that callback still returns the old value.
                if (mContext != null && mBroadcastReceiver != null) {
                    mBroadcastReceiver.onReceive(mContext, mIntentMusicAudioFocus);
                }
                mMusicAudioFocusRequestHint = AudioManager.AUDIOFOCUS_GAIN;
                // Granted music focus clears the may-duck TTS flag, even though the TTS request
                // itself is not abandoned here.
                isHoldTTSTransientMayDuckFocus = false;
                L.d(TAG, "end   requestMusicAudioFocus mMusicAudioFocusRequestHint:" + mMusicAudioFocusRequestHint);
                return true;
            }
        }
        return false;
    }

    /**
     * Not synchronized, unlike the request method. The tag is removed first, and any hint other
     * than may-duck waits while tags remain. Example: with [A, B], an abandon from A leaves [B]
     * and returns; an abandon from B empties the list and proceeds.
     */
    public void abandonAudioFocusBySelf(int audioFocusHint, String from) {
        if (from != null) {
            mAudioFocusList.remove(from);
        }
        if (!mAudioFocusList.isEmpty() && audioFocusHint != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
            L.e(TAG, "wait next abandon, mAudioFocusList is:" + mAudioFocusList);
            return;
        }
        L.d(TAG, "abandonAudioFocusBySelf Hint:" + audioFocusHint
                + ",mVRAudioFocusRequestHint:" + mVRAudioFocusRequestHint + ",mTTSAudioFocusRequestHint:" + mTTSAudioFocusRequestHint
                + ",mMusicAudioFocusRequestHint:" + mMusicAudioFocusRequestHint);
        if (mAudioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ a request is abandoned only when its recorded hint matches the given
                // hint; a mismatch releases nothing.
                if (mVRAudioFocusRequest != null && audioFocusHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                        && mVRAudioFocusRequestHint == audioFocusHint) {
                    mAudioManager.abandonAudioFocusRequest(mVRAudioFocusRequest);
                    mVRAudioFocusRequestHint = Integer.MAX_VALUE;
                    L.d(TAG, "abandonAudioFocusBySelf Hint:" + audioFocusHint
                            + ",mVRAudioFocusRequestHint:" + mVRAudioFocusRequestHint);
                } else if (mTTSAudioFocusRequest != null && audioFocusHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                        && mTTSAudioFocusRequestHint == audioFocusHint) {
                    isHoldTTSTransientMayDuckFocus = false;
                    mAudioManager.abandonAudioFocusRequest(mTTSAudioFocusRequest);
                    mTTSAudioFocusRequestHint = Integer.MAX_VALUE;
                    L.d(TAG, "abandonAudioFocusBySelf Hint:" + audioFocusHint + ",mTTSAudioFocusRequestHint:" + mTTSAudioFocusRequestHint);
                } else if (mMusicAudioFocusRequest != null && audioFocusHint == AudioManager.AUDIOFOCUS_GAIN
                        && mMusicAudioFocusRequestHint == audioFocusHint) {
                    mAudioManager.abandonAudioFocusRequest(mMusicAudioFocusRequest);
                    mMusicAudioFocusRequestHint = Integer.MAX_VALUE;
                    L.d(TAG, "abandonAudioFocusBySelf Hint:" + audioFocusHint
                            + ",mMusicAudioFocusRequestHint:" + mMusicAudioFocusRequestHint);
                }
            } else {
                // Before API 26 all legacy focus shares mMusicFocusListener, so either branch
                // below releases whatever focus was requested with it. A GAIN hint takes neither
                // branch here, so the music hint stays as it was.
                if (mOriginalPlaying) {
                    return;
                }
                L.d(TAG, "abandonAudioFocusBySelf Hint:" + audioFocusHint
                        + ",mVRAudioFocusRequestHint:" + mVRAudioFocusRequestHint + ",mTTSAudioFocusRequestHint:" + mTTSAudioFocusRequestHint
                        + ",mMusicAudioFocusRequestHint:" + mMusicAudioFocusRequestHint);
                if (audioFocusHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                    mAudioManager.abandonAudioFocus(mMusicFocusListener);
                    mVRAudioFocusRequestHint = Integer.MAX_VALUE;
                } else if (audioFocusHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                    isHoldTTSTransientMayDuckFocus = false;
                    mAudioManager.abandonAudioFocus(mMusicFocusListener);
                    mTTSAudioFocusRequestHint = Integer.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Acts only on button click, ECP event and ASR sources. It drops only the SPEECH lock, so IM
     * and other locks remain, and it leaves the ASR lock list alone. The pause and fade lists are
     * cleared without sending speech-destroy or TTS end notices.
     */
    public static void tryReset(String from) {
        if (STATUS_CHANGE_BTN_CLICK.equals(from) ||
                STATUS_CHANGE_ECP_EVENT.equals(from) ||
                STATUS_CHANGE_ASR.equals(from)) {
            L.d(TAG, "reset all state");
            synchronized (mMusicLockList) {
                mMusicLockList.remove("SPEECH");
            }
            synchronized (mPauseList) {
                mPauseList.clear();
            }
            synchronized (mFadeList) {
                mFadeList.clear();
            }
        }
    }

    /**
     * SPEECH is the one lock reason that tryReset removes.
     */
    public static void setMusicLockWhenSpeech(boolean locked) {
        setMusicLockWhen("SPEECH", locked);
    }

    /**
     * Behaves as a set: locking twice stores one entry, and unlocking an absent reason does
     * nothing.
     */
    public static void setMusicLockWhen(String lockReason, boolean locked) {
        L.d(TAG, lockReason + " set lock " + locked);
        synchronized (mMusicLockList) {
            if (locked) {
                if (!mMusicLockList.contains(lockReason))
                    mMusicLockList.add(lockReason);
            } else {
                mMusicLockList.remove(lockReason);
            }
        }
    }

    public static boolean isLocked() {
        // Reports only mMusicLockList; entries in the ASR lock list do not count here.
        List<String> musicLockList = mMusicLockList;
        L.d(TAG, "mMusicLockList is:" + musicLockList);
        return !musicLockList.isEmpty();
    }

    public static boolean isOriginalPlaying() {
        return mOriginalPlaying;
    }

    public static boolean isQQMusicOriginalPlaying() {
        return mQQMusicOriginalPlaying;
    }

    public static String getLastChangeStatFrom() {
        return mLastChangeStatFrom;
    }

    /**
     * Updates the source only, leaving the last-change time as it was.
     */
    public static void setmLastChangeStatFrom(String mLastChangeStatFrom) {
        MusicPlayerStatusManager.mLastChangeStatFrom = mLastChangeStatFrom;
    }

    public static long getLastChangeStatTime() {
        return mLastChangeStateTime;
    }

    /**
     * The QQ variant sets both flags to isPlaying, while setOriginalPlaying(boolean, String)
     * forces the QQ flag to false.
     */
    public static boolean setOriginalPlayingByQQMusic(boolean isPlaying, String from) {
        L.d(TAG, "setOriginalPlayingByQQMusic()  from == " + from);
        return setOriginalPlaying(isPlaying, from, true);
    }

    public static boolean setOriginalPlaying(boolean isPlaying, String from) {
        return setOriginalPlaying(isPlaying, from, false);
    }

    private static boolean setOriginalPlaying(boolean isPlaying, String from, boolean isQQMusic) {
        // Case-insensitive whitelist of sources. A null or unlisted source, such as the DELETE_*
        // values or QQAIDL, changes nothing and returns false.
        if (from != null && (from.equalsIgnoreCase(STATUS_CHANGE_BTN_CLICK)
                || from.equalsIgnoreCase(STATUS_CHANGE_WRC_CLICK)
                || from.equalsIgnoreCase(STATUS_CHANGE_BT)
                || from.equalsIgnoreCase(STATUS_CHANGE_PXC_DISCONNECT)
                || from.equalsIgnoreCase(STATUS_CHANGE_ASR)
                || from.equalsIgnoreCase(STATUS_CHANGE_IM_MUSIC)
                || from.equalsIgnoreCase(STATUS_CHANGE_AUDIOFOCUS)
                || from.equalsIgnoreCase(STATUS_CHANGE_AUDIOFOCUS_GAIN)
                || from.equalsIgnoreCase(STATUS_CHANGE_AUTO_PLAYING)
                || from.equalsIgnoreCase(STATUS_CHANGE_ECP_EVENT)
                || from.equalsIgnoreCase(STATUS_CHANGE_QPLAY)
                || from.equalsIgnoreCase(STATUS_CHANGE_HTTP_ERROR)
                || from.equalsIgnoreCase(STATUS_CHANGE_MOBILE_CANCEL)
                || from.equalsIgnoreCase(STATUS_CHANGE_MUSIC_SEEK)
                || from.equalsIgnoreCase(STATUS_CHANGE_MUSIC_GAME)
                || from.equalsIgnoreCase(STATUS_CHANGE_LOGOUT))) {
            if (isQQMusic) {
                mQQMusicOriginalPlaying = isPlaying;
                mOriginalPlaying = isPlaying;
            } else {
                mOriginalPlaying = isPlaying;
                mQQMusicOriginalPlaying = false;
            }
            mLastChangeStatFrom = from;
            mLastChangeStateTime = System.currentTimeMillis();
            L.d(TAG, "setOriginalPlaying from:" + from + ",mOriginalPlaying:" + mOriginalPlaying);
            // SoundMixTrack receives the updated flag and source only when the change has been
            // accepted.
            SoundMixTrack.getInstance().setOriginalPlaying(mOriginalPlaying, from);
            return true;
        }
        L.d(TAG, "from:" + from + ",mOriginalPlaying:" + mOriginalPlaying);
        return false;
    }

    /**
     * Sections for empty lists are left out, while the last-state line always appears. Example: an
     * IM lock plus an IM pause gives "Lock by [PauseType_IM]\nPause by
     * [PauseType_IM]\nLastChangeState from:null ,Playing: false\n".
     */
    public static String dump() {
        StringBuilder builder = new StringBuilder();
        synchronized (mMusicLockList) {
            if (!mMusicLockList.isEmpty()) {
                builder.append("Lock by [");
                for (String lock : mMusicLockList) {
                    builder.append(lock).append(',');
                }
                // Drops the trailing comma after the last entry; the section is built only for a
                // non-empty list, so a comma is always there to remove.
                builder.setLength(builder.length() - 1);
                builder.append("]\n");
            }
        }
        synchronized (mPauseList) {
            if (!mPauseList.isEmpty()) {
                builder.append("Pause by [");
                for (String pause : mPauseList) {
                    builder.append(pause).append(',');
                }
                builder.setLength(builder.length() - 1);
                builder.append("]\n");
            }
        }
        synchronized (mFadeList) {
            if (!mFadeList.isEmpty()) {
                builder.append("Fadedown by [");
                for (String fade : mFadeList) {
                    builder.append(fade).append(',');
                }
                builder.setLength(builder.length() - 1);
                builder.append("]\n");
            }
        }
        builder.append("LastChangeState from:").append(mLastChangeStatFrom).append(" ,Playing: ").append(mOriginalPlaying).append("\n");

        return builder.toString();
    }
}
