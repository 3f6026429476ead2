/*
 * Keeps an audio track playing silence while the phone link is connected and navigation runs over
 * Bluetooth A2DP without phone TTS being sent to the car. One background thread waits on a shared
 * lock, builds and plays an 8 kHz mono 16-bit track, and writes a zero-filled buffer in a loop. It
 * releases the track whenever the link drops. onProjectionStateChange and onPxcStateChanged start
 * that thread. onPxcStateChanged and onDestroy wake it through notifyAll, and onDestroy also
 * clears its running flag so it exits.
 */
package net.fennora.sytaren.utils;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

public class MutePlayManager {
    /**
     * One thread object shared by every caller; startMutePlay launches it only when it is neither
     * alive nor flagged running.
     */
    protected static final MutePlayThread mMutePlayThread = new MutePlayThread();

    private static class MutePlayThread extends Thread {
        private final AtomicBoolean running = new AtomicBoolean(false);

        public MutePlayThread() {
            super("muteplayer");
        }

        private void waitSecond() {
            try {
                // The string literal is interned, so this is the same monitor that onDestroy and
                // onPxcStateChanged notify; a notify ends the one-second wait early.
                synchronized ("MUTE_PLAY_LOCK") {
                    "MUTE_PLAY_LOCK".wait(1000);
                }
            } catch (InterruptedException e) {
                L.e("MutePlayManager", "waitSecond " + e);
            }
        }

        public AtomicBoolean isRunning(){
            return this.running;
        }

        public void release() {
            running.set(false);
        }

        /** A mono 16-bit stream track on the music stream. */
        private static AudioTrack newTrack(int frequency, int bufferSize) {
            return new AudioTrack(AudioManager.STREAM_MUSIC,
                    frequency,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);
        }

        @Override
        public void run() {
            // 2048 bytes of 16-bit mono at 8000 Hz is 1024 samples, about 128 ms of silence per
            // write.
            int frequency = 8000;
            int bufferSize = 2048;
            byte[] audioData = new byte[bufferSize];
            AudioTrack audioTrack = newTrack(frequency, bufferSize);
            PXCService pxcService = PXCService.getInstance(MainApplication.getInstance());
            PXCForCar pxcForCar = pxcService.getPXCForCar();

            while (running.get()) {
                // Idles in steps of up to one second until the phone link is connecting or the
                // flag is cleared.
                while (running.get() && !pxcForCar.isConnecting()) {
                    waitSecond();
                }

                L.d("MutePlayManager", "MutePlayThread start new audioTrack");
                if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    audioTrack = newTrack(frequency, bufferSize);
                }
                try {
                    if (NaviBridge.getImpl().enableNavi() && NaviDataManager.isOnNavigation()
                            && BluetoothUtil.isBlueToothA2DPConnected() && !pxcForCar.isPhoneTTSAudioDownload2Car()) {
                        // Reached only when the rebuild just above also failed. The new attempt is
                        // kept and the outer loop starts over.
                        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                            audioTrack = newTrack(frequency, bufferSize);
                            L.e("MutePlayManager", "Error: Cannot init AudioRecord!");
                            continue;
                        }
                        L.d("MutePlayManager", "MutePlayThread audioTrack start");
                        audioTrack.play();
                    }
                }catch (IllegalStateException e) {
                    L.e("MutePlayManager", e);
                }
                try {
                    while (running.get() && pxcForCar.isConnecting()) {
                        if (NaviBridge.getImpl().enableNavi() && NaviDataManager.isOnNavigation()
                                && BluetoothUtil.isBlueToothA2DPConnected() && !pxcForCar.isPhoneTTSAudioDownload2Car()) {
                            // An uninitialized track ends this session; the finally block releases
                            // it and the next outer pass rebuilds it.
                            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                                waitSecond();
                                break;
                            }
                            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                audioTrack.play();
                            }
                            // In stream mode this write blocks until the data is queued, which
                            // paces the loop to the playback rate.
                            audioTrack.write(audioData, 0, bufferSize);
                        } else {
                            // When the conditions are not met, nothing is written and the loop
                            // checks again after up to one second.
                            waitSecond();
                        }
                    }
                } finally {
                    try {
                        // The track is released every time the connection drops; the next pass
                        // rebuilds it because a released track is no longer initialized.
                        audioTrack.release();
                        L.d("MutePlayManager", "MutePlayThread audioTrack.release");
                    }catch (IllegalStateException e) {
                        L.e("MutePlayManager", e);
                    }
                }
            }
            L.d("MutePlayManager", "MutePlayThread quit");
        }
    }
    private static MutePlayManager instance;

    /**
     * Created lazily on first call, under the class lock.
     */
    public static MutePlayManager get() {
        if(instance == null) {
            synchronized (MutePlayManager.class) {
                if(instance == null) {
                    instance = new MutePlayManager();
                }
            }
        }
        return instance;
    }

    private void startMutePlay() {
        Application context = MainApplication.getInstance();

        PXCService pxcService = PXCService.getInstance(MainApplication.getInstance());
        PXCForCar pxcForCar = pxcService.getPXCForCar();
        // No silence is played when phone TTS audio already goes to the car, and DA products are
        // skipped below.
        if (pxcForCar.isPhoneTTSAudioDownload2Car()) {
            return;
        }

        if (!mMutePlayThread.isAlive() && !PXCService.getInstance(context).getPXCForCar().isDAProduct() && !mMutePlayThread.running.get()) {
            try {
                // set before start so the thread's loop does not see a stale false
                mMutePlayThread.running.set(true);
                mMutePlayThread.start();
            }catch (Exception e) {
                // A failed start clears the flag so a later call can try again.
                mMutePlayThread.running.set(false);
                L.e("MutePlayManager", e);
            }
        }
    }

    /**
     * Clearing the flag under the lock and then notifying wakes a waiting thread at once. The
     * thread still finishes its current write and releases the track before quitting.
     */
    public void onDestroy() {
        synchronized ("MUTE_PLAY_LOCK") {
            mMutePlayThread.release();
            "MUTE_PLAY_LOCK".notifyAll();
        }
    }

    public void onProjectionStateChange(boolean isMirroring) {
        if (isMirroring) {
            startMutePlay();
        }
    }

    public void onPxcStateChanged(boolean connecting) {
        // Wakes the thread so it reacts to the new link state without waiting out the current
        // second.
        synchronized ("MUTE_PLAY_LOCK") {
            "MUTE_PLAY_LOCK".notifyAll();
        }

        if (connecting) {
            startMutePlay();
        }
    }
}
