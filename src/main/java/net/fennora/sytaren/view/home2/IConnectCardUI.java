package net.fennora.sytaren.view.home2;

/**
 * What shows the connection state to the car (ConnectCardPresenter drives it): the status code and
 * the hint and action texts.
 */
public interface IConnectCardUI {
    void onStatusChanged(int status);

    /**
     * Optional for implementations that show no texts.
     */
    default void setConnectHintText(String text) {
    }

    default void setActionText(String text) {
    }
}
