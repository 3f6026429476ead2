/*
 * Recognition part of an engine, with its own release and onEngineEnd besides the engine's.
 * setASRListenerAndStartASR sets the listener and starts in one call, while removeASRListener and
 * endASR are separate calls.
 */
package net.fennora.sytaren.speech.engine;

import android.content.Context;

import net.fennora.sytaren.speech.asr.ASRInitListener;
import net.fennora.sytaren.speech.asr.ASRListener;

/**
 * Speech recognition of one engine.
 */
public interface IEngineASR {
    void initASR(Context context, ASRInitListener listener);

    void setASRListenerAndStartASR(boolean isSceneSelect, ASRListener listener);

    void removeASRListener();

    void setMVWBuffer(byte[] buffer, int sampleRate, int channel);

    void endASR();

    boolean isASR();

    boolean canStartContinuousMode();

    void clearSceneSession();

    String mspSearch(String text);

    void release();

    void onEngineEnd();
}
