/*
 * init takes the view, a SpeechSource and fromType; destroy's stopTTs flag controls whether speech
 * is stopped as well; isAlive reports whether the session is alive.
 */
package net.fennora.sytaren.speech.inter;

import android.content.Context;

import net.fennora.sytaren.speech.SpeechSource;

/**
 * The voice session as the speech views drive it.
 */
public interface IVoicePresenter {
    void init(Context context, IVoiceView view, SpeechSource from, int fromType);

    void destroy(boolean stopTTs);

    void endASR();

    void startASR();

    void stopSpeak();

    void reset();

    boolean isAlive();

    void setContinueListening(boolean continueListening);
}
