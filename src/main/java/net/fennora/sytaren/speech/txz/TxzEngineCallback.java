/*
 * Callbacks for the TXZ platform's lifecycle: an init notice, accessors for its recognition,
 * wake-word and TTS engines, and a release hook.
 */
package net.fennora.sytaren.speech.txz;

import net.fennora.sytaren.speech.engine.IEngineASR;
import net.fennora.sytaren.speech.engine.IEngineMVW;
import net.fennora.sytaren.speech.engine.IEngineTTS;

public interface TxzEngineCallback {
    void onTxzInit();

    IEngineASR getTxzASR();

    IEngineMVW getTxzMVW();

    IEngineTTS getTxzTTS();

    void releaseTxz();
}
