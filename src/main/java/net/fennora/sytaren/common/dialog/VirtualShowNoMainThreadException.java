package net.fennora.sytaren.common.dialog;

/**
 * Logged when a dialog or toast is created off the main thread.
 */
public class VirtualShowNoMainThreadException extends RuntimeException {
    /**
     * The factories only log it and then return null or false; they never throw it.
     */
    public VirtualShowNoMainThreadException(String message) {
        super(message);
    }
}
