/*
 * Hooks between the iFlytek engine and its host: an init notice, getters for its three parts,
 * release and end.
 */
package net.fennora.sytaren.speech.iflytek;

import net.fennora.sytaren.speech.engine.IEngineASR;
import net.fennora.sytaren.speech.engine.IEngineMVW;
import net.fennora.sytaren.speech.engine.IEngineTTS;

public interface IFlytekEngineCallback {
    void onIFlytekInit();

    IEngineASR getIFlytekASR();

    IEngineMVW getIFlytekMVW();

    IEngineTTS getIFlytekTTS();

    void releaseIFlytek();

    void onEngineEnd();
}
