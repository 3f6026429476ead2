package net.fennora.sytaren.common;

/**
 * Receives microphone (phone or car) PCM while a recorder runs, and when the car's recording
 * starts and ends.
 */
public interface RecordCallBack {
    void OnRecordError(int error);

    void onVolumeChange(int volume);

    /**
     * 16-bit samples from the phone's microphone.
     */
    void recordBuffer(short[] buf, int len, int freq, int ch);

    /**
     * 16-bit little-endian PCM bytes from the car's microphone; by default turned into samples
     * and handled like the phone's.
     */
    default void recordBufferByCar(byte[] buf, int len, int freq, int ch) {
        short[] samples = new short[len / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
        }
        recordBuffer(samples, samples.length, freq, ch);
    }

    default void recordStart(int freq, int ch) {
    }

    default void recordEnd() {
    }
}
