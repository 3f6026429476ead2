package net.fennora.sytaren.speech.inter;

/**
 * Something whose voice uses are counted under a name.
 */
public interface SpeechStatsAction {
    /**
     * The name this object's voice uses are counted under. Keep it stable across releases.
     */
    String getStatFriendlyName();
}
