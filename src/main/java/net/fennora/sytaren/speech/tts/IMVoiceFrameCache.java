package net.fennora.sytaren.speech.tts;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of decoded talkie voice frames (160 samples of PCM each), so frames are reused instead
 * of allocated per packet. EndFrame marks the end of a stream.
 */
public class IMVoiceFrameCache {
    /**
     * At the default 8000 Hz mono, 160 samples are 20 ms.
     */
    static final int FRAME_SAMPLES = 160;
    /**
     * EndFrame has no owner, so releasing it never adds it to the pool. Compare it by identity.
     */
    static final VoiceFrame EndFrame = new VoiceFrame(null);

    private final ConcurrentLinkedQueue<VoiceFrame> free = new ConcurrentLinkedQueue<>();

    VoiceFrame getOne() {
        // Allocates a new frame when the pool is empty; the pool keeps every released frame.
        VoiceFrame frame = free.poll();
        return frame != null ? frame : new VoiceFrame(this);
    }

    public static class VoiceFrame {
        private final IMVoiceFrameCache owner;
        /**
         * A reused frame keeps its old samples, frequency and channel; only userId is cleared.
         * Callers set what they use.
         */
        private final short[] frame = new short[FRAME_SAMPLES];
        private String userId;
        private int frequency = 8000;
        private int channel = 1;

        VoiceFrame(IMVoiceFrameCache owner) {
            this.owner = owner;
        }

        short[] getFrame() {
            return frame;
        }

        String getUserId() {
            return userId;
        }

        void setUserId(String userId) {
            this.userId = userId;
        }

        int getFrequency() {
            return frequency;
        }

        void setFrequency(int frequency) {
            this.frequency = frequency;
        }

        int getChannel() {
            return channel;
        }

        void setChannel(int channel) {
            this.channel = channel;
        }

        /**
         * Back to the pool; EndFrame belongs to none.
         */
        void release() {
            // Release each frame once per getOne; a second release puts it in the pool twice.
            if (owner != null) {
                userId = null;
                owner.free.offer(this);
            }
        }
    }
}
