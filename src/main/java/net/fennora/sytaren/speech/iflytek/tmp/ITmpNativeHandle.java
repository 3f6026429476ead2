package net.fennora.sytaren.speech.iflytek.tmp;

/**
 * The app's copy of an engine handle: the engine's pointer and the result of the last call.
 */
public class ITmpNativeHandle {
    public long native_point;
    public int err_ret;

    /**
     * Zeroes the pointer and the last result so that a destroyed handle is not used again.
     */
    public void reSet() {
        native_point = 0;
        err_ret = 0;
    }
}
