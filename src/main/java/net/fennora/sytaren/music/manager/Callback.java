package net.fennora.sytaren.music.manager;

/**
 * Hands back one value, e.g. the play URL that was looked up for a track.
 */
public interface Callback<T> {
    void callback(T t);
}
