package net.fennora.sytaren.speech.echocancel;

import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.iflytek.tmp.ITmpNativeHandle;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibissse;

/**
 * The iFlytek echo cancellation engine for one set of car microphone and reference channels.
 */
class ISSSEPresenter {
    private final ITmpNativeHandle handle = new ITmpNativeHandle();
    private ITmplibissse lib;

    /**
     * 0 when the engine is ready.
     */
    int init(int micNumber, int refNumber) {
        // The library comes from whatever engine is current. When it is null, init returns -1 and
        // process() keeps returning -1.
        lib = EngineManager.getEngine().libissse();
        if (lib == null) {
            return -1;
        }
        // The config is JSON; 2 mics and 1 reference give {"mic_num":2,"ref_num":1}. The library's
        // code is returned as is.
        return lib.create(handle, "{\"mic_num\":" + micNumber + ",\"ref_num\":" + refNumber + "}");
    }

    /**
     * Cleans one frame of samples (per channel) into output; outLength[0] gets the output length.
     */
    int process(byte[] input, int samples, byte[] output, int[] outLength) {
        if (lib == null) {
            return -1;
        }
        // The length passed is input.length, so the whole array is processed as one frame.
        return lib.process(handle, input, input.length, output, outLength);
    }

    void release() {
        if (lib != null) {
            // lib is cleared, so a second release() does nothing and process() returns -1 until
            // init() runs again.
            lib.destroy(handle);
            lib = null;
        }
    }
}
