/*
 * Describes one speech engine to the rest of the app: engineType tells its kind, init and release
 * bracket its life, and getASR, getMVW and getTTS give its recognition, wake-word and speech
 * parts. The remaining accessors expose the iFlytek libraries and the TXZ managers;
 * IFlytekEngineAdapter returns null for every TXZ manager, so callers must check what they get.
 */
package net.fennora.sytaren.speech.engine;

import net.fennora.sytaren.speech.EngineCallback;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibissmvw;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibissse;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibisssr;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibisstts;
import net.fennora.sytaren.speech.txz.tmp.ITmpAdapterManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpApplicationAdapter;
import net.fennora.sytaren.speech.txz.tmp.ITmpAsrManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpInitManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpTtsManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpUIBridgeManager;

/**
 * One speech engine: type 2 iFlytek (its libraries), type 1 TXZ (its managers).
 */
public interface IEngine {
    int engineType();

    void init(EngineCallback callback);

    void release();

    void onEngineEnd();

    IEngineASR getASR();

    IEngineMVW getMVW();

    IEngineTTS getTTS();

    ITmplibissmvw libissmvw();

    ITmplibissse libissse();

    ITmplibisssr libisssr();

    ITmplibisstts libisstts();

    ITmpAdapterManager adapterManager();

    ITmpAsrManager asrManager();

    ITmpInitManager initManager();

    ITmpTtsManager ttsManager();

    ITmpUIBridgeManager uIBridgeManager();

    ITmpApplicationAdapter applicationAdapter();
}
