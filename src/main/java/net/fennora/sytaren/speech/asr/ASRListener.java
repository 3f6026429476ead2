package net.fennora.sytaren.speech.asr;

import net.fennora.sytaren.speech.model.SRData;

/**
 * Recognition events, in order: begin, volume/realtime text, end, then a result or an error.
 */
public interface ASRListener {
    void asrBegin();

    void asrVolume(int volume);

    void asrRealTimeTextSync(String text);

    void asrRecognize(String recognize);

    void asrEnd();

    void asrSuccess(SRData srData);

    void asrSuccessSync(SRData srData);

    void asrError(int state, String msg);
}
