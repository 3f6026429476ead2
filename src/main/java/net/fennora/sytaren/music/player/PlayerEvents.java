/*
 * Callbacks through which an audio player reports loading, start, play, pause, stop, completion,
 * errors, buffering percent and position updates.
 */
package net.fennora.sytaren.music.player;

/**
 * What an audio player reports to the music manager.
 */
public interface PlayerEvents {
    void onLoading(boolean isLoading);

    void onStart(long duration);

    void onPlay();

    void onResume();

    void onPause(String type);

    void onStop();

    void onCompletion(long currentms, long totalms);

    void onError(int errorCode);

    void onBuffering(int percent);

    void onPlayUpdate(String path, int percent, long currentms, long totalms);
}
