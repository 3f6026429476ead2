package net.fennora.sytaren.ec.music;

/**
 * The playing track for the host app.
 */
public interface MusicInfoStatusCallback {
    void onPlay(MusicInfo info);

    void onPause(MusicInfo info);

    /**
     * Carries no MusicInfo, because there is no track to describe.
     */
    void onPlayListEmpty();
}
