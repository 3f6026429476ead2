package net.fennora.sytaren.speech.inter;

/**
 * Marks the phone-side speech page.
 */
public interface SpeechInterface {
}
