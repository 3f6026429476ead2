/*
 * Callbacks for the outcome of initialisation: success, success after a re-init, failure, and
 * retry. Failure and retry carry a code and text.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpInitListener {
    void onInitSuccess();

    void onReInitSuccess();

    void onInitFailed(int reason, String desc);

    void onInitRetry(int reason, String desc);
}
