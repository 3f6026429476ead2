/*
 * Gets raw engine messages and wake-up hits with scene, id and score.
 */
package net.fennora.sytaren.speech.iflytek.tmp;

public interface ITmpIMVWListener {
    void onMVWMsgProc_(long uMsg, long wParam, String lParam);

    void onMVWWakeup(int nMvwScene, int nMvwId, int nMvwScore, String paramString);
}
