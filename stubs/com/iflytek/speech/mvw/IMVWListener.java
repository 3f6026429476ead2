// Stand-in for the iFlytek in-car speech SDK's wake-word callback (com.iflytek.speech.mvw.IMVWListener).
package com.iflytek.speech.mvw;

public interface IMVWListener {
    void onMVWMsgProc_(long uMsg, long wParam, String lParam);

    void onMVWWakeup(int wakeupIndex, int recogConfidence, int sessionID, String spdtResult);
}
