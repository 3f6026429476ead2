// Stand-in for the iFlytek in-car speech SDK's TTS callback (com.iflytek.speech.tts.ITtsListener).
package com.iflytek.speech.tts;

public interface ITtsListener {
    void onProgress(int ms, int textPos);

    void onTtsMsgProc(int msg, int ret, String text);
}
