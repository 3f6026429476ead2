package net.fennora.sytaren.bluetooth.ble.tpms;

/**
 * A frame of the TPMS box that is not well formed.
 */
public class ValueIllegalException extends Exception {
    /**
     * A checked exception, so any caller that throws it must handle or declare it.
     */
    public ValueIllegalException(String message) {
        super(message);
    }
}
