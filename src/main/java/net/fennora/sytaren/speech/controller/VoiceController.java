/*
 * Coordinates in-app voice recording with text-to-speech playback, audio focus and wake-up
 * listening through one lazily created singleton that owns a single VoiceRecorder. startIMRecord
 * and endRecord form a pair. The first stops and pauses speech, takes audio focus under the tag
 * "IMRecord" and pauses global wake-up with the mic pause type. The second undoes each of those
 * steps with the same tag and pause type, so the two must be called in balance. Playback requests
 * go to TTSPresenter and are skipped while a phone call is incoming or outgoing.
 */
package net.fennora.sytaren.speech.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.inter.IMVWPresenter;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.qchat.VoiceRecorder;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

public class VoiceController {

    private static final String TAG = "VoiceController";

    private static VoiceController mInstance;

    private final VoiceRecorder mRecorder;

    private VoiceController() {
        mRecorder = new VoiceRecorder();
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance and one
     * recorder.
     */
    public static synchronized VoiceController getController() {

        if (mInstance == null) {
            mInstance = new VoiceController();
        }
        return mInstance;
    }

    /**
     * The runnable runs only when RECORD_AUDIO is already granted. If the car side reports mic
     * support, the method returns without running it. When permission is missing, it asks the top
     * activity if that activity exists and is not destroyed, and leaves the runnable unrun. Any
     * follow-up then depends on the result for request code 10010 reaching that activity.
     */
    public void checkVoicePermission(Runnable runnable) {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        if (pxcForCar.isSupportMic()) {
            return;
        }
        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.RECORD_AUDIO)) {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
            if (null != topActivity && !topActivity.isDestroyed()) {
                ActivityCompat.requestPermissions(topActivity, permissions, 10010);
            }
        } else {
            if (runnable != null) runnable.run();
        }
    }

    public void onVoicePermissionResult(Context context, int code) {

    }

    public void endPlayText(Context context) {
        TTSPresenter.getPresenter(context).stopSpeak();
    }

    /**
     * Reverses startIMRecord step by step. The focus tag and PAUSE_TYPE_MIC match those used when
     * recording started, so focus is given back and wake-up resumes.
     */
    public void endRecord(Context context) {
        L.i(TAG, "--------endRecord-------" + -1);
        recording = false;
        TTSPresenter.getPresenter(context).resumeSpeak();
        mRecorder.stopIMRecorder(context);
        MusicPlayerStatusManager.getInstance(context).abandonAudioFocusBySelf(2, "IMRecord");
        MVWPresenter.getInstance().resumeGlobalMVW(IMVWPresenter.PauseType.PAUSE_TYPE_MIC);
    }

    /**
     * Package-private flag, set by startIMRecord and cleared by endRecord.
     */
    boolean recording;

    public boolean isRecording() {
        return recording;
    }


    public void phoneRingOrAnswer(Context context) {
        endPlayText(context);
        ImDispatcher.get().stopSpeak(3, true);
    }


    public void startIMRecord(Context context, boolean autoStopSpeak, boolean highFrequencyRecord, int flags, boolean fullScene) {
        // Any text being spoken is stopped first and speech is then paused, so no prompt plays
        // while the recorder runs; endRecord calls resumeSpeak to undo the pause.
        endPlayText(context);
        TTSPresenter.getPresenter(context).pauseSpeak();
        L.i(TAG, "--------startIMRecord------- autoStopSpeak: " + autoStopSpeak + " highFrequencyRecord:" + highFrequencyRecord);
        this.recording = true;
        MusicPlayerStatusManager.getInstance(context).requestAudioFocusBySelf(3, 2, "IMRecord");
        mRecorder.startRecord(context, highFrequencyRecord, new VoiceRecorder.OnPCM2MP3Listener() {
            @Override
            public void onMP3Byte(byte[] data, int length, int position, boolean isStart, boolean isFinish) {

            }

            @Override
            public void onPCMByte(byte[] data, int len, int flags) {

            }
        });
        // Wake-up is paused after the recorder starts and stays paused until endRecord resumes it
        // with the same pause type.
        MVWPresenter.getInstance().pauseGlobalMVW(IMVWPresenter.PauseType.PAUSE_TYPE_MIC);
    }

    /**
     * 播放
     *
     * @param id      播放类型
     * @param content 播放内容
     */
    public void startPlay(Context context, int id, String content) {
        // Example: id 2 with no call active goes to naviSpeak. Any id outside 0 to 3, or any id
        // during a call, is dropped without a log.
        if (!PhoneListenerUtils.getInstance(context).isIncoming() && !PhoneListenerUtils.getInstance(context).isOutcoming()) {
            if (id == 0) {
                TTSPresenter.getPresenter(context).weChatSpeak(content);
            } else {
                if (id == 1) {
                    TTSPresenter.getPresenter(context).directionSpeak(content);
                } else {
                    if (id == 2) {
                        TTSPresenter.getPresenter(context).naviSpeak(content);
                    } else {
                        if (id == 3) {
                            TTSPresenter.getPresenter(context).naviEndSpeak(content);
                        }
                    }
                }
            }
        }

    }


    public void startPlay(Context context, TTSPlayEntry entry) {
        if (!PhoneListenerUtils.getInstance(context).isIncoming() && !PhoneListenerUtils.getInstance(context).isOutcoming()) {
            // The entry is queued through addEntry rather than spoken at once, and it is dropped
            // with no trace while a call is active.
            TTSPresenter.getPresenter(context).addEntry(entry);
        }
    }

}
