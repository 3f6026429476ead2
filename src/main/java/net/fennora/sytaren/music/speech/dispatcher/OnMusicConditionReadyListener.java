package net.fennora.sytaren.music.speech.dispatcher;

/**
 * The music source is ready (connected, logged in) for the voice command to run.
 */
public interface OnMusicConditionReadyListener {
    /**
     * Called when the source can take the command, so the pending voice command runs from here.
     */
    void onReady();
}
