package net.fennora.sytaren.music.qq;

/**
 * Work held back until the QQ Music service is connected (QQMusicController.setConnectedAction).
 */
public interface IConnectedAction {
    /**
     * Implementations can call QQ Music here without checking the connection first.
     */
    void doAction();
}
