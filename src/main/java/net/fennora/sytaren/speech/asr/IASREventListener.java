/*
 * Notifications for a recognition session's start, end, error and teardown.
 */
package net.fennora.sytaren.speech.asr;

public interface IASREventListener {
    void onASRStart();

    void onASREnd();

    void onASRError();

    void onASRDestroy();
}
