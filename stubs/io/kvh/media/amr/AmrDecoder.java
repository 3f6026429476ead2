// Stand-in for io.kvh:amr's AmrDecoder, the JNI wrapper of the opencore-amr AMR-NB decoder (not
// served by a registry). Decoding AMR speech is a codec engine that is not rebuilt here: each
// frame handed in gives its 160 samples (20 ms at 8 kHz) as silence, so the talkie player's
// timing and queues run as with the real decoder.
package io.kvh.media.amr;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class AmrDecoder {
    /** Samples of one decoded frame. */
    private static final int FRAME_SAMPLES = 160;

    private static final AtomicLong NEXT = new AtomicLong(1);

    /** A new decoder's handle. */
    public static long init() {
        return NEXT.getAndIncrement();
    }

    /** Decodes one frame of in into out. */
    public static void decode(long handle, byte[] in, short[] out) {
        Arrays.fill(out, 0, Math.min(FRAME_SAMPLES, out.length), (short) 0);
    }

    /** Frees the decoder. */
    public static void exit(long handle) {
    }
}
