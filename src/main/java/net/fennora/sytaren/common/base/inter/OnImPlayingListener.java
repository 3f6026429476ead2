/*
 * Playback start names a user id; pause and end carry no arguments.
 */
package net.fennora.sytaren.common.base.inter;

/**
 * Told while a talkie (IM) voice message plays.
 */
public interface OnImPlayingListener {
    void onPlayImStart(String userId);

    void onPlayImPause();

    void onPlayImEnd();
}
