package net.fennora.sytaren.ec;

/**
 * Outcome of EcManager.reconnectedEc: -1 not possible (USB link or Wi-Fi off), -2 timed out.
 */
public interface EcReconnectCallback {
    /**
     * -1 means no attempt was made; -2 means the attempt ran out of time.
     */
    void onReconnectResult(int result);
}
