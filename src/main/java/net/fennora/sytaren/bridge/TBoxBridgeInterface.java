/*
 * Contract for the T-Box binding state, its status listeners, setting the T-Box id and unbinding.
 */
package net.fennora.sytaren.bridge;


/**
 * T-Box 绑定状态
 */
public interface TBoxBridgeInterface {

    void addOnTBoxStatusChangedListener(OnTBoxStatusChangedListener listener);

    void removeOnTBoxStatusChangedListener(OnTBoxStatusChangedListener listener);

    boolean isBinded();

    void refreshBindStatus();

    void setTBoxIdByPxc(String tboxId);

    void unboundTbox(boolean force);

    /**
     * Listeners hear when the bound T-Box id changes and whether an unbind attempt succeeded.
     */
    interface OnTBoxStatusChangedListener {
        void onTBoxIdChanged(String tboxId);

        void onUnbindResult(boolean result);
    }
}
