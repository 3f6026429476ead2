/*
 * Receives raw recogniser messages: a message id, a number and a string.
 */
package net.fennora.sytaren.speech.iflytek.tmp;

public interface ITmpISRListener {
    void onSRMsgProc_(long uMsg, long wParam, String lParam);
}
