package net.fennora.sytaren.speech.tts;

/**
 * Kinds of spoken output, highest priority first: TTSPresenter plays queued entries in this
 * order, and entries of one kind in the order they came.
 */
public enum TTS_SPEAK_LEVEL {
    /**
     * Declaration order is the priority order described above; a new kind goes where its priority
     * falls.
     */
    REAL_TIME_CANNOT_BREAK_BY_NAVI, SELF, REAL_TIME, HIGH, IM, LOW
}
