/*
 * Callbacks at the start and end of speech recognition and of speech output.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpIUE4AudioFocus {
    void onBeginASR();

    void onEndASR();

    void onBeginTTS();

    void onEndTTS();
}
