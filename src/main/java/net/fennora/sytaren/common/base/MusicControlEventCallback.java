package net.fennora.sytaren.common.base;

/**
 * Music keys from the car or a remote, handled by the music player.
 */
public interface MusicControlEventCallback {
    /**
     * One call per key press; it toggles rather than setting a state.
     */
    void onPlayPauseEvent();

    void onNextEvent();

    void onPrevEvent();
}
