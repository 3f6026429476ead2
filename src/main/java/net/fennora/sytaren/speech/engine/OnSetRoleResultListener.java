package net.fennora.sytaren.speech.engine;

/**
 * 0 when the voice was set, -1 otherwise.
 */
public interface OnSetRoleResultListener {
    /**
     * Test for code == 0. Any other code means the voice was not set.
     */
    void onResult(int code);
}
