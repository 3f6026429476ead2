package net.fennora.sytaren.music.view;

/**
 * The QQ Music home screen as QQMusicHomeModel sees it.
 */
public interface IQQMusicHomeView {
    void onConnected();

    /**
     * Apart from onDisconnected: the connection was never made.
     */
    void onConnectFailed();

    void onDisconnected();

    void onDiscovered();

    void onItemClick(int position);
}
