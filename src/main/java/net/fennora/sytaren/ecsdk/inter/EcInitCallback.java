package net.fennora.sytaren.ecsdk.inter;

/**
 * Outcome of the SDK's key configuration request (SDKDispatcher.init).
 */
public interface EcInitCallback {
    /**
     * Called when the key configuration request succeeds.
     */
    void onSuccess();

    /**
     * code -100: no network; other codes: the request failed.
     */
    void onError(int code, String msg);
}
