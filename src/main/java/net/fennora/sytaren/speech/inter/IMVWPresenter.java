package net.fennora.sytaren.speech.inter;

/**
 * Why global wake-up is paused; each cause is paused and resumed on its own.
 */
public interface IMVWPresenter {
    enum PauseType {
        /**
         * Pass the same value to resume that was passed to pause.
         */
        PAUSE_TYPE_MIC, PAUSE_TYPE_GAME, PAUSE_TYPE_BROADCAST_IM, PAUSE_TYPE_CALL
    }
}
