/*
 * Switches Android audio between Bluetooth SCO capture and normal mode, based on the phone-to-car
 * link, whether the app is in the foreground, and Bluetooth voice settings. onPxcConnectChange
 * adds or removes the SCO broadcast receiver and this activity-lifecycle listener, then resets
 * SCO. Activity start and stop turn SCO on or off. runAfterScoState holds a callback until SCO is
 * up; while it waits, tmpCollectByBluetooth makes needCollectByBluetooth report Bluetooth capture.
 * resetBluetoothScoState does the AudioManager work on a pool thread, and the music helpers pair
 * pause and focus requests with resume and abandon calls under the same tag.
 */
package net.fennora.sytaren.speech.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.PermissionRequestActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.receiver.ScoStateReceiver;
import net.fennora.sytaren.speech.tts.IFlytekTTS;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.L;

public class ScoStateManager extends ActivityStackManager.OnActivityLifeListener {

    /**
     * Double-checked locking on the volatile field creates at most one instance.
     */
    public static ScoStateManager getInstance() {
        if (instance == null) {
            synchronized (ScoStateManager.class) {
                if (instance == null) {
                    instance = new ScoStateManager();
                }
            }
        }
        return instance;
    }

    private static volatile ScoStateManager instance;

    /**
     * Created by registerReceiver and set to null by unRegisterReceiver; null means no SCO
     * broadcasts are being received.
     */
    private ScoStateReceiver scoStateReceiver;

    /**
     * Returns 0 when no receiver is registered; acquireMusicPlayEventForBlueTooth treats 0 as its
     * signal to stop early when checkSco is set.
     */
    public int getScoState() {
        if (scoStateReceiver != null) {
            return scoStateReceiver.getScoState();
        }
        L.d("ScoStateManager", "getScoState, but scoStateReceiver = null");
        return 0;
    }

    public void intScoState(Context context) {
        // A null context, or a connected A2DP or headset device, leaves SCO untouched.
        if (context != null && !BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.isBluetoothScoOn()) {
                audioManager.stopBluetoothSco();
                L.d("ScoStateManager", "close sco when not connect bluetooth");
            }
        }
    }

    /**
     * 是否需要通过蓝牙状态去采集音频数据
     *
     * @return 是否需要
     */
    public boolean needCollectByBluetooth() {
        Application mainApplication = MainApplication.getInstance();
        // An active incoming or outgoing call returns false before any other check, even while the
        // temporary flag is set.
        if (PhoneListenerUtils.getInstance(mainApplication).isIncoming() || PhoneListenerUtils.getInstance(mainApplication).isOutcoming()) {
            return false;
        }
        // The temporary flag counts only when settings support Bluetooth voice.
        if (EngineManager.getSettings().supportBluetoothVoice() && tmpCollectByBluetooth) {//是否需要临时切回BT
            return true;
        }
        PXCService pxcService = PXCService.getInstance(mainApplication);
        if (pxcService.getPXCForCar().isConnecting()) {
            // Before the app has started, only a PermissionRequestActivity on top selects
            // Bluetooth capture.
            if (!ActivityStackManager.getInstance().isAppStarted()) {
                Activity activity = ActivityStackManager.getInstance().getTopActivity();
                return activity instanceof PermissionRequestActivity;
            }
            return EngineManager.getSettings().supportWakeupAndBlueToothIsConnected();
        }
        // With no car connection in progress, capture never goes through Bluetooth.
        return false;
    }

    @Override
    public void onActivityStart(Activity activity) {
        super.onActivityStart(activity);
        // All three conditions must hold; otherwise starting an activity leaves SCO as it is.
        if (KeyConfig.get().supportBluetoothVoice() && BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected() && PXCService.getInstance(activity).getPXCForCar().isConnecting()) {
            resetBluetoothScoState(true);
        }
    }

    @Override
    public void onActivityStop(Activity activity, int stackSize) {
        super.onActivityStop(activity, stackSize);
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        // stackSize 0 means the last activity stopped; a PermissionRequestActivity on top leaves
        // SCO on.
        if (stackSize == 0 && !(topActivity instanceof PermissionRequestActivity)) {
            resetBluetoothScoState(false);
        }
    }

    /**
     * Set to true only while runAfterScoState waits for SCO, and set back to false when SCO is
     * ready and a callback is present.
     */
    private boolean tmpCollectByBluetooth = false;

    public void onPxcConnectChange(boolean connect) {
        L.d("ScoStateManager", "onPxcConnectChange connect = " + connect + ", isAppStart = " + ActivityStackManager.getInstance().isAppStarted());
        if (connect) {
            registerReceiver();
            ActivityStackManager.getInstance().addActivityLifeListener(this);
        } else {
            unRegisterReceiver();
            ActivityStackManager.getInstance().removeActivityLifeListener(this);
        }
        // SCO is enabled only when the link is up and the app has started; a disconnect always
        // takes the off path.
        resetBluetoothScoState(connect && ActivityStackManager.getInstance().isAppStarted());
    }

    /**
     * Pairs with resumeMusicByScoWhenStartIM, which abandons focus under the same "IMRecord" tag.
     */
    public void pauseMusicByScoWhenStartIM(Context context) {
        if (EngineManager.getSettings().supportBluetoothVoice() && BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected()) {
            MusicPlayerStatusManager.getInstance(context).pausePlayByIM();
            //会议前或录音前获取焦点
            MusicPlayerStatusManager.getInstance(context).requestAudioFocusBySelf(AudioManager.STREAM_MUSIC,
                    2, "IMRecord");
        }
    }

    /**
     * Pairs with resumeMusicByScoWhenStartVoice, which abandons focus under the same "ASR" tag.
     */
    public void pauseMusicByScoWhenStartVoice(Context context) {
        if (EngineManager.getSettings().supportBluetoothVoice() && BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected()) {
            MusicPlayerStatusManager.getInstance(context).pausePlayByASR();
            //会议前或录音前获取焦点
            MusicPlayerStatusManager.getInstance(context).requestAudioFocusBySelf(AudioManager.STREAM_MUSIC,
                    2, "ASR");
        }
    }

    /**
     * Synchronized and idempotent: while a receiver exists, further calls do nothing.
     */
    public synchronized void registerReceiver() {
        if (scoStateReceiver == null) {
            scoStateReceiver = new ScoStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            Context context = MainApplication.getInstance();
            // The overload that takes flags exists from API 26 (O); older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(scoStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(scoStateReceiver, intentFilter);
            }
            L.d("ScoStateManager", "registerReceiver ScoReceiver");
        }
    }

    /**
     * 开启或关闭蓝牙SCO采音
     */
    public void resetBluetoothScoState(boolean isReady) {
        // The work runs asynchronously, so the caller returns before the audio route changes, and
        // overlapping calls may run in any order.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            AudioManager audioManager = (AudioManager) MainApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getMode();
            L.d("ScoStateManager", "mode = " + mode + ",volume = " + audioManager.getStreamVolume(mode));
            if (isReady) {
                if (EngineManager.getSettings().supportBluetoothVoice() && BluetoothUtil.isBlueToothA2DPConnected()) {
                    // Communication mode with SCO already on only logs, which avoids restarting a
                    // working link.
                    if (mode == AudioManager.MODE_IN_COMMUNICATION && audioManager.isBluetoothScoOn()) {
                        int mode1 = audioManager.getMode();
                        L.d("ScoStateManager", "resetBluetoothScoState state isReady mode = " + mode1 + ", volume = " + audioManager.getStreamVolume(mode1));
                    } else {
                        // SCO is stopped first, then the mode is set and SCO started again, so the
                        // link restarts from a known state.
                        audioManager.stopBluetoothSco();
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setBluetoothScoOn(true);
                        audioManager.startBluetoothSco();
                        L.d("ScoStateManager", "collect voice by bluetooth mode = " + audioManager.getMode());
                    }
                }
            } else {
                // The off path also requires Bluetooth voice support and an A2DP connection;
                // otherwise the mode is left alone.
                if (EngineManager.getSettings().supportBluetoothVoice() && BluetoothUtil.isBlueToothA2DPConnected()) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    //重置状态
                    if (scoStateReceiver != null) {
                        scoStateReceiver.onBreakAll();
                    }
                    int mode1 = audioManager.getMode();
                    // 0.5f gives 0.5 * 16000 = 8000 silent writes, with no SCO check.
                    acquireMusicPlayEventForBlueTooth(0.5f, false);
                    L.d("ScoStateManager", "stop collect voice by bluetooth mode = " + mode1);
                }
            }
        });
    }

    /**
     * Unlike the pause helpers, resume does not check for a connected Bluetooth device.
     */
    public void resumeMusicByScoWhenStartIM(Context context) {
        if (EngineManager.getSettings().supportBluetoothVoice()) {
            //会议完毕或录音结束恢复播音
            MusicPlayerStatusManager.getInstance(context).resumePlayByIM();
            MusicPlayerStatusManager.getInstance(context).abandonAudioFocusBySelf(2, "IMRecord");
        }
    }

    public void resumeMusicByScoWhenStartVoice(Context context) {
        if (EngineManager.getSettings().supportBluetoothVoice()) {
            //会议完毕或录音结束恢复播音
            MusicPlayerStatusManager.getInstance(context).resumePlayByASR();
            MusicPlayerStatusManager.getInstance(context).abandonAudioFocusBySelf(2, "ASR");
        }
    }

    public void runAfterScoState(Runnable callback) {
        AudioManager audioManager = (AudioManager) MainApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // When Bluetooth voice does not apply or the app has not started, the callback runs at
        // once on the calling thread.
        if (!(EngineManager.getSettings().supportBluetoothVoice() && BluetoothUtil.isBlueToothA2DPConnected())
                || !ActivityStackManager.getInstance().isAppStarted()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        // The receiver must exist before a listener is registered on it below.
        if (scoStateReceiver == null) {
            registerReceiver();
        }
        int mode = audioManager.getMode();
        L.d("ScoStateManager", "isSpeakerPhoneOn = " + audioManager.isSpeakerphoneOn() + ", isBluetoothScoStateOn = " + audioManager.isBluetoothScoOn());
        // If SCO is already up, the callback is posted to the main thread after 400 ms instead of
        // waiting for a broadcast.
        boolean scoReady = mode == AudioManager.MODE_IN_COMMUNICATION && audioManager.isBluetoothScoOn() ;
        if (scoReady) { //一次性直接返回
            if (callback != null) {
                tmpCollectByBluetooth = false;
                L.d("ScoStateManager", "reset tmpCollectByBluetoothState  sco is ready !");
                CBThreadPoolExecutor.runOnMainThread(callback, 400L);
            }
            return;
        }
        // The flag is set only when waiting for SCO, so the direct-run paths above leave it as it
        // was.
        tmpCollectByBluetooth = true;
        // SCO start is queued on the pool, and the listener registered next runs the callback on
        // the main thread when the receiver reports SCO connected.
        resetBluetoothScoState(true);
        scoStateReceiver.registerScoStateListener(new ScoStateReceiver.OnScoConnectListener() {
            @Override
            public boolean onScoConnected() {
                if (callback != null) {
                    tmpCollectByBluetooth = false;
                    L.d("ScoStateManager", "reset tmpCollectByBluetoothState !");
                    CBThreadPoolExecutor.runOnMainThread(callback);
                }
                return true;
            }

            @Override
            public boolean onScoDisconnect() {
                return false;
            }
        });
    }

    /**
     * Synchronized with registerReceiver; clearing the field lets a later register create a new
     * receiver.
     */
    public synchronized void unRegisterReceiver() {
        if (scoStateReceiver != null) {
            MainApplication.getInstance().unregisterReceiver(scoStateReceiver);
            L.d("ScoStateManager", "unRegisterReceiver ScoReceiver");
            scoStateReceiver = null;
        }
    }

    /**
     * Plays silence on the music stream: each write is one 16-bit mono sample (2 bytes) at 16 kHz.
     * The loop count is acquireTime * 16000, so 0.5 gives 8000 writes, about half a second of
     * audio. The track is released on every path, including the early returns.
     */
    public void acquireMusicPlayEventForBlueTooth(float acquireTime, boolean checkSco) {
        byte[] buffer = new byte[2];
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffer.length,
                AudioTrack.MODE_STREAM);
        try {
            int state = audioTrack.getState();
            if (state != AudioTrack.STATE_INITIALIZED) {
                L.e("ScoStateManager", "Error: Cannot init AudioRecord!");
                return;
            }
            audioTrack.play();
            // The cast truncates, so a time below 1/16000 s gives zero iterations, and only the
            // final write after the loop happens.
            int loop = (int) (acquireTime * 16000);
            for (int i = 0; i < loop; i++) {
                // With checkSco set, a state of 0, including the no-receiver case, ends playback
                // early.
                if (checkSco && getScoState() == 0) {
                    return;
                }
                audioTrack.write(buffer, 0, buffer.length);
                IFlytekTTS.blockUntilCompletion(audioTrack, 1, null);
            }
            audioTrack.write(buffer, 0, buffer.length);
            L.d("ScoStateManager", "write empty data audioTrack");
        } catch (IllegalStateException exc) {
            L.e("ScoStateManager", exc);
        } finally {
            audioTrack.release();
        }
    }
}
