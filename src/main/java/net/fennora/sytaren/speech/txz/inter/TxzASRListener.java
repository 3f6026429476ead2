/*
 * Receives the TXZ platform's recognition lifecycle, result text, volume and voice-state events.
 * process offers a parsed sentence, together with an interceptor for the answer, and returns a
 * boolean. show displays a sentence.
 */
package net.fennora.sytaren.speech.txz.inter;

import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.txz.TxzShowingObject;

/**
 * Recognition events of the TXZ platform.
 */
public interface TxzASRListener {
    void asrBegin();

    void asrEnd();

    void asrError(int errorId, String errorStr);

    void asrExit();

    void asrRecognize(String result);

    void asrVolume(int volume);

    void callBackVoiceState(int voiceState);

    boolean process(boolean inDialog, TxzShowingObject info, IProcessInterceptor listener);

    void show(TxzShowingObject info);
}
