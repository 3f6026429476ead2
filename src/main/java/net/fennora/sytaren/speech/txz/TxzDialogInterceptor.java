package net.fennora.sytaren.speech.txz;

/**
 * A car screen that closes its own dialog when a TXZ sentence comes in.
 */
public interface TxzDialogInterceptor {
    /**
     * Closes only the implementing screen's own dialog.
     */
    void dismissDialog();
}
