/*
 * Gets progress as ms and text position, plus engine messages.
 */
package net.fennora.sytaren.speech.iflytek.tmp;

public interface ITmpTTSListener {
    void onProgress(int ms, int textPos);

    void onTtsMsgProc(int msg, int ret, String text);
}
