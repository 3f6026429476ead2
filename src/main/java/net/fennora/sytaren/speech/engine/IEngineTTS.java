package net.fennora.sytaren.speech.engine;

import android.content.Context;

import net.fennora.sytaren.speech.model.VoiceResourceEntity;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;

/**
 * Text to speech of one engine; TTSPresenter hands it one entry at a time.
 */
public interface IEngineTTS {
    void initTTS(Context context);

    /**
     * The presenter passes one entry per call and gets back an int result.
     */
    int speechSpeak(TTSPlayEntry entry);

    void stopSpeak();

    TTSPlayEntry getCurrentPlayEntry();

    int getPlayState();

    void onCarVrSpeakEnd();

    /**
     * The listener gets 0 when the voice was set and -1 otherwise.
     */
    void setTTSRole(VoiceResourceEntity resource, OnSetRoleResultListener listener);

    void release();

    void onEngineEnd();
}
