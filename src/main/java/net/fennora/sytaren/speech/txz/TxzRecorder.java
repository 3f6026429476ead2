package net.fennora.sytaren.speech.txz;

import java.io.ByteArrayOutputStream;

/**
 * The microphone as the TXZ platform reads it: 16 kHz mono, from the phone or, when the car has a
 * microphone, from the car (recordByCar). Audio is kept only while recognition runs.
 */
public class TxzRecorder {
    private final int sampleRate;
    private final int channels;
    private boolean carRecord;
    private boolean recording;
    /**
     * Holds everything taken in one recognition session. It is emptied only by beginAsr and
     * release.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private TxzRecorder(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public static TxzRecorder createMono16K() {
        return new TxzRecorder(16000, 1);
    }

    public synchronized void setRecordType(boolean carRecord) {
        this.carRecord = carRecord;
    }

    public synchronized boolean isCarRecord() {
        return carRecord;
    }

    public synchronized void beginAsr() {
        recording = true;
        // Drops the audio of the previous session.
        buffer.reset();
    }

    public synchronized void endAsr() {
        // The buffer is kept, so getRecorded still returns the session's audio after it ends.
        recording = false;
    }

    public synchronized void recordByCar(byte[] data, int offset, int length, int count) {
        // Only car audio taken during recognition is kept, and only when the car records.
        if (recording && carRecord && data != null) {
            // The length is clamped to what data holds after offset. For example, a 640-byte array
            // at offset 320 with length 640 writes 320 bytes.
            buffer.write(data, offset, Math.min(length, data.length - offset));
        }
    }

    /**
     * The audio taken since beginAsr.
     */
    public synchronized byte[] getRecorded() {
        // Returns a new array each call.
        return buffer.toByteArray();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public synchronized void release() {
        recording = false;
        buffer.reset();
    }
}
