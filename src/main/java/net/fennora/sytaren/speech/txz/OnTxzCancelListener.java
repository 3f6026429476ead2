package net.fennora.sytaren.speech.txz;

/**
 * A page that a TXZ "cancel/back" sentence closes.
 */
public interface OnTxzCancelListener {
    /**
     * Implemented by pages that close on the TXZ cancel.
     */
    void onDomainCancel(boolean isInDialog);
}
