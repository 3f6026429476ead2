/*
 * Adapts the iFlytek speech stack to the engine interface and reports engine type 2. The four
 * native library wrappers are fetched from their singletons when the object is built, and the
 * matching accessors hand them out. ASR, wake and TTS come from the callback once init has stored
 * one, and from the iFlytek singletons before that. init stores the callback and triggers its
 * iFlytek init hook; release and onEngineEnd forward to the callback and do nothing before init.
 */
package net.fennora.sytaren.speech.iflytek;

import android.content.Context;

import net.fennora.sytaren.speech.EngineCallback;
import net.fennora.sytaren.speech.asr.IFlytekASR;
import net.fennora.sytaren.speech.engine.IEngineASR;
import net.fennora.sytaren.speech.engine.IEngineMVW;
import net.fennora.sytaren.speech.engine.IEngineTTS;
import net.fennora.sytaren.speech.engine.IFlytekEngineAdapter;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibissmvw;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibissse;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibisssr;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibisstts;
import net.fennora.sytaren.speech.mvw.IFlytekMVW;
import net.fennora.sytaren.speech.tts.IFlytekTTS;

public class IFlytekEngine extends IFlytekEngineAdapter {
    /**
     * Null until init, which switches the ASR, MVW and TTS getters from singletons to
     * callback-provided objects.
     */
    private IFlytekEngineCallback callback;
    private final ITmplibisstts ttsLib;
    private final ITmplibissmvw mvwLib;
    private final ITmplibissse seLib;
    private final ITmplibisssr srLib;

    public IFlytekEngine(Context context) {
        context = context.getApplicationContext();
        ttsLib = libissttsImpl.getInstance();
        mvwLib = libissmvwImpl.getInstance();
        seLib = libissseImpl.getInstance();
        srLib = libisssrImpl.getInstance();
    }

    @Override
    public int engineType() {
        return 2;
    }

    @Override
    public void release() {
        if (callback != null) {
            callback.releaseIFlytek();
        }
    }

    @Override
    public IEngineASR getASR() {
        return callback != null ? callback.getIFlytekASR() : IFlytekASR.getInstance();
    }

    @Override
    public IEngineMVW getMVW() {
        return callback != null ? callback.getIFlytekMVW() : IFlytekMVW.getInstance();
    }

    @Override
    public IEngineTTS getTTS() {
        return callback != null ? callback.getIFlytekTTS() : IFlytekTTS.getInstance();
    }

    @Override
    public void init(EngineCallback callback) {
        // Stored before the init hook runs, so any getter called during that hook already uses the
        // callback.
        this.callback = callback;
        // Dereferenced directly, so a null callback throws here after the field is already set to
        // null.
        callback.onIFlytekInit();
    }

    @Override
    public ITmplibissmvw libissmvw() {
        return mvwLib;
    }

    @Override
    public ITmplibissse libissse() {
        return seLib;
    }

    @Override
    public ITmplibisssr libisssr() {
        return srLib;
    }

    @Override
    public ITmplibisstts libisstts() {
        return ttsLib;
    }

    @Override
    public void onEngineEnd() {
        if (callback != null) {
            callback.onEngineEnd();
        }
    }
}
