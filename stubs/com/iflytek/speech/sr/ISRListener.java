// Stand-in for the iFlytek in-car speech SDK's recognition callback (com.iflytek.speech.sr.ISRListener).
package com.iflytek.speech.sr;

public interface ISRListener {
    void onSRMsgProc_(long uMsg, long wParam, String lParam);
}
