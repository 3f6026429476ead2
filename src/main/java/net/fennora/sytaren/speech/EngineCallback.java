package net.fennora.sytaren.speech;

import net.fennora.sytaren.speech.iflytek.IFlytekEngineCallback;
import net.fennora.sytaren.speech.txz.TxzEngineCallback;

/**
 * What an engine needs from the app when it starts: the ASR/MVW/TTS instances of its kind.
 */
public interface EngineCallback extends IFlytekEngineCallback, TxzEngineCallback {
    /**
     * EngineManager clears its init flag here, so isEngineInitSuccess() turns false once the
     * engine stops.
     */
    void onEngineEnd();
}
