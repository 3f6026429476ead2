package net.fennora.sytaren.common;

/**
 * Receives microphone (phone or car) PCM while a recorder runs, and when the car's recording
 * starts and ends.
 */
public interface RecordCallBack {
    void OnRecordError(int error);

    void onVolumeChange(int volume);

    /**
     * 16-bit samples from the phone's microphone (callbacks that read shorts); by default handed
     * on as little-endian bytes.
     */
    default void recordBuffer(short[] buf, int len, int freq, int ch) {
        // len samples become 2 * len bytes, low byte first; the sample 0x1234 gives 0x34 then
        // 0x12.
        byte[] bytes = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            bytes[2 * i] = (byte) buf[i];
            bytes[2 * i + 1] = (byte) (buf[i] >> 8);
        }
        recordBuffer(bytes, bytes.length, freq, ch);
    }

    /**
     * 16-bit little-endian PCM bytes (callbacks that do not read shorts).
     */
    default void recordBuffer(byte[] buf, int len, int freq, int ch) {
    }

    /**
     * Whether the callback takes samples (recordBuffer(short[]...)) or bytes.
     */
    default boolean isReadShort() {
        return true;
    }

    /**
     * 16-bit little-endian PCM bytes from the car's microphone, handed on in the form the
     * callback reads, like the phone's.
     */
    default void recordBufferByCar(byte[] buf, int len, int freq, int ch) {
        // A callback that reads bytes gets the car's bytes unchanged.
        if (!isReadShort()) {
            recordBuffer(buf, len, freq, ch);
            return;
        }
        short[] samples = new short[len / 2];
        for (int i = 0; i < samples.length; i++) {
            // Masking the low byte stops sign extension, and the high byte carries the sign; 0x34,
            // 0x12 gives 0x1234. An odd last byte is dropped.
            samples[i] = (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
        }
        recordBuffer(samples, samples.length, freq, ch);
    }

    default void recordStart(int freq, int ch) {
    }

    default void recordEnd() {
    }
}
