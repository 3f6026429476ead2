/*
 * Runs one microphone capture thread and fans each buffer out to three audiences: the regular
 * callbacks, the wake-up callbacks gated by the status flag, and a single talkie callback gated by
 * imRecording. Starting does nothing while a capture runs, except that a talkie start at another
 * rate stops the running thread and starts a new one, which first waits for the old one to release
 * the device. Stopping only clears flags and interrupts, so the thread ends after its current
 * read; clearing the talkie flag alone never stops the capture.
 */
package net.fennora.sytaren.common.voice.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.common.RecordCallBack;
import net.fennora.sytaren.utils.L;

/**
 * The phone microphone (16-bit mono PCM, handed on as samples or bytes, as each callback reads). One capture thread feeds the speech callbacks, the
 * wake-up callbacks (while the wake-up status is on) and the talkie (IM) callback while a
 * push-to-talk recording runs. Each buffer also gives a volume 0..100.
 */
public class Recorder {
    private static final String TAG = "Recorder";
    private static final int DEFAULT_RATE = 16000;
    /**
     * Volatile so the double-checked creation in getRecorder publishes a fully built instance.
     */
    private static volatile Recorder instance;

    /**
     * Copy-on-write lists let the capture thread iterate a snapshot while other threads add or
     * remove; null and duplicates are refused on add.
     */
    private final List<RecordCallBack> callBacks = new CopyOnWriteArrayList<>();
    private final List<RecordCallBack> mvmCallBacks = new CopyOnWriteArrayList<>();
    private volatile RecordCallBack imCallBack;
    private volatile boolean mvmStatus;
    private volatile boolean recording;
    /**
     * Only gates delivery to imCallBack; clearing it leaves the capture running for the other
     * callbacks.
     */
    private volatile boolean imRecording;
    private Thread thread;
    /**
     * Thread that was told to stop and may still hold the AudioRecord; the next start joins it
     * before opening the microphone again.
     */
    private Thread stopping;
    private int sampleRate = DEFAULT_RATE;

    private Recorder() {
    }

    public static Recorder getRecorder() {
        if (instance == null) {
            synchronized (Recorder.class) {
                if (instance == null) {
                    instance = new Recorder();
                }
            }
        }
        return instance;
    }

    public void addCallBack(RecordCallBack callBack) {
        if (callBack != null && !callBacks.contains(callBack)) {
            callBacks.add(callBack);
        }
    }

    public void removeCallBack(RecordCallBack callBack) {
        callBacks.remove(callBack);
        mvmCallBacks.remove(callBack);
    }

    public void addMVMCallBack(RecordCallBack callBack) {
        if (callBack != null && !mvmCallBacks.contains(callBack)) {
            mvmCallBacks.add(callBack);
        }
    }

    public void setMVMStatus(boolean status) {
        this.mvmStatus = status;
    }

    public void setIMCallBack(RecordCallBack callBack) {
        this.imCallBack = callBack;
    }

    public boolean isIMRecording() {
        return imRecording;
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized void startRecorder() {
        start(DEFAULT_RATE);
    }

    /**
     * Starts the talkie recording (and the capture when it is not running) at the given rate.
     */
    public synchronized void startIMRecorder(int rate) {
        imRecording = true;
        // A running capture at another rate is restarted: with 16000 running and 8000 asked, the
        // old thread is stopped and a new one opens at 8000. At the same rate the running capture
        // is reused and only the flag changes.
        if (recording && rate != sampleRate) {
            stopCapture();
        }
        start(rate);
    }

    public synchronized void stopIMRecorder() {
        imRecording = false;
    }

    public synchronized void stopRecorder() {
        stopCapture();
    }

    private void start(int rate) {
        // While running, the rate argument is ignored, so a call with another rate must stop the
        // capture first.
        if (recording) {
            return;
        }
        sampleRate = rate;
        recording = true;
        Thread previous = stopping;
        stopping = null;
        // The new thread joins the stopping one before capturing, so two AudioRecord instances
        // never hold the microphone at once; start itself does not block.
        thread = new Thread(() -> {
            awaitEnd(previous);
            capture();
        }, "mic-recorder");
        thread.start();
    }

    private static void awaitEnd(Thread previous) {
        if (previous == null) {
            return;
        }
        try {
            previous.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void stopCapture() {
        // Clearing recording before the interrupt lets the loop end even when read does not react
        // to interrupts. Clearing thread makes the old thread's finally block leave the flag of a
        // later start alone.
        recording = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            stopping = t;
            t.interrupt();
        }
    }

    private void capture() {
        int rate = sampleRate;
        int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least 100 ms of 16-bit mono audio: at 16000 Hz, 16000 / 10 * 2 = 3200 bytes; a failed
        // getMinBufferSize (negative) counts as 0.
        int size = Math.max(minSize > 0 ? minSize : 0, rate / 10 * 2);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                onError(-1);
                return;
            }
            record.startRecording();
            byte[] buffer = new byte[size];
            while (recording && !Thread.currentThread().isInterrupted()) {
                int len = record.read(buffer, 0, buffer.length);
                // A negative read is an error code handed to onError and ends the capture; a zero
                // read just loops again.
                if (len < 0) {
                    onError(len);
                    break;
                }
                if (len > 0) {
                    dispatch(buffer, len, rate);
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
            onError(-2);
        } finally {
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception ignored) {
                    // never started
                }
                record.release();
            }
            // Clears recording only if this thread is still the current capture, that is when it
            // ended by itself on an error. A thread that was stopped and replaced must not turn
            // off the new one.
            synchronized (this) {
                if (thread == Thread.currentThread()) {
                    recording = false;
                }
            }
        }
    }

    private void dispatch(byte[] bytes, int byteLen, int rate) {
        // Little-endian 16-bit: bytes 0x34, 0x12 give 0x1234; the low byte is masked to avoid sign
        // extension while the high byte keeps its sign. An odd trailing byte is left out of the
        // samples but still passed in the byte form.
        int len = byteLen / 2;
        short[] buffer = new short[len];
        for (int i = 0; i < len; i++) {
            buffer[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        int volume = volumeOf(buffer, len);
        for (RecordCallBack callBack : callBacks) {
            hand(callBack, buffer, len, bytes, byteLen, rate);
            callBack.onVolumeChange(volume);
        }
        // Wake-up callbacks get the audio only, with no volume.
        if (mvmStatus) {
            for (RecordCallBack callBack : mvmCallBacks) {
                hand(callBack, buffer, len, bytes, byteLen, rate);
            }
        }
        RecordCallBack im = imCallBack;
        if (imRecording && im != null) {
            hand(im, buffer, len, bytes, byteLen, rate);
            im.onVolumeChange(volume);
        }
    }

    /**
     * The buffer in the form the callback reads: samples, or the bytes as captured.
     */
    private static void hand(RecordCallBack callBack, short[] samples, int len, byte[] bytes, int byteLen, int rate) {
        if (callBack.isReadShort()) {
            callBack.recordBuffer(samples, len, rate, 1);
        } else {
            callBack.recordBuffer(bytes, byteLen, rate, 1);
        }
    }

    /**
     * Loudness of 16-bit samples, 0..100 (mean amplitude against full scale).
     */
    static int volumeOf(short[] buffer, int len) {
        if (len <= 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < len; i++) {
            sum += Math.abs(buffer[i]);
        }
        // Mean absolute value scaled to 0..100: a mean of 16384 gives 16384 * 100 / 32768 = 50.
        // The mean is an integer division taken first.
        return (int) Math.min(100, sum / len * 100 / 32768);
    }

    /**
     * Errors go to the regular callbacks and to the talkie callback even when no talkie recording
     * runs; wake-up callbacks are not told. Codes: -1 for failed initialisation, -2 for an
     * exception, otherwise the negative read result.
     */
    private void onError(int code) {
        L.e(TAG, "record error " + code);
        for (RecordCallBack callBack : callBacks) {
            callBack.OnRecordError(code);
        }
        RecordCallBack im = imCallBack;
        if (im != null) {
            im.OnRecordError(code);
        }
    }
}
