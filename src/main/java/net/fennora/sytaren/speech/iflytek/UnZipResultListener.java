/*
 * Reports whether an unzip succeeded, with a message string.
 */
package net.fennora.sytaren.speech.iflytek;

public interface UnZipResultListener {
    void onResult(boolean isSuccess, String msg);
}
