/*
 * Stands in for TTS while the TXZ platform runs. speechSpeak reports the entry started, sends its
 * head text to the car through TxzVoiceManager, then reports it ended, all within one synchronous
 * call. The class is a lazily built singleton, and initTTS must supply the context or no text is
 * sent. The sequence counts speak calls, and roles are refused.
 */
package net.fennora.sytaren.speech.txz;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.speech.engine.IEngineTTS;
import net.fennora.sytaren.speech.engine.OnSetRoleResultListener;
import net.fennora.sytaren.speech.model.VoiceResourceEntity;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;

/**
 * TTS while the TXZ platform runs: the platform speaks its own answers, so an entry of the app is
 * shown as text to the car (TxzVoiceManager.sendTtsText) and reported started and ended.
 */
public class TxzTTS implements IEngineTTS {
    private static TxzTTS instance;
    /**
     * Incremented once per speechSpeak call, before the entry becomes current.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    private TTSPlayEntry current;
    private Context context;

    public static synchronized TxzTTS getInstance() {
        if (instance == null) {
            instance = new TxzTTS();
        }
        return instance;
    }

    public int getSequence() {
        return sequence.get();
    }

    @Override
    public void initTTS(Context context) {
        this.context = context;
    }

    @Override
    public int speechSpeak(TTSPlayEntry entry) {
        sequence.incrementAndGet();
        synchronized (this) {
            current = entry;
        }
        TTSPresenter presenter = TTSPresenter.getPresenter();
        presenter.callTTSPlayEntryStatusChange(entry, TTSPresenter.TTSPlayStatus.Start);
        String text = entry.ttsContentHead();
        // Null or empty text, or a missing context, skips the send, but Start and End are still
        // reported.
        if (text != null && !text.isEmpty() && context != null) {
            TxzVoiceManager.getInstance(context).sendTtsText(text);
        }
        // current is non-null only during this call, so getPlayState reads 1 only while another
        // thread is inside speechSpeak.
        synchronized (this) {
            current = null;
        }
        presenter.callTTSPlayEntryStatusChange(entry, TTSPresenter.TTSPlayStatus.End);
        return 0;
    }

    @Override
    public void stopSpeak() {
        synchronized (this) {
            current = null;
        }
    }

    @Override
    public synchronized TTSPlayEntry getCurrentPlayEntry() {
        return current;
    }

    @Override
    public synchronized int getPlayState() {
        // Returns 1 while an entry is being handled and 0 otherwise.
        return current != null ? 1 : 0;
    }

    @Override
    public void onCarVrSpeakEnd() {
        if (context != null) {
            TxzVoiceManager.getInstance(context).onCarVrSpeakEnd();
        }
    }

    @Override
    public void setTTSRole(VoiceResourceEntity resource, OnSetRoleResultListener listener) {
        if (listener != null) {
            // Always answers -1 at once, because role switching is not offered here.
            listener.onResult(-1);
        }
    }

    @Override
    public void release() {
        stopSpeak();
    }

    @Override
    public void onEngineEnd() {
        release();
    }
}
