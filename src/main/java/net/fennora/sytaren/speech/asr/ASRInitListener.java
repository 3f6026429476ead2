/*
 * Callbacks reporting whether recognition set up, with a failure code.
 */
package net.fennora.sytaren.speech.asr;

public interface ASRInitListener {
    void asrInitSuccess();

    void asrInitFail(int errorCode);
}
