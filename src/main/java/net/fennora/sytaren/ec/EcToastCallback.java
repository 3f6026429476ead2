package net.fennora.sytaren.ec;

/**
 * Lets the host app show the link's messages its own way.
 */
public interface EcToastCallback {
    /**
     * The message is ready to show; the host app picks how.
     */
    void showEcToast(String message);
}
