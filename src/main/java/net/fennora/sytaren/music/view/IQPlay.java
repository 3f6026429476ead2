package net.fennora.sytaren.music.view;

/**
 * Connection state of the QQ Music app.
 */
public interface IQPlay {
    /**
     * Same three states the music card shows through IMusicHome.
     */
    void onConnected();

    void onDisconnected();

    void onDiscovered();
}
