/*
 * Two-state switch value, OPEN or CLOSE, with no extra data.
 */
package net.fennora.sytaren.bluetooth.constant;

public enum Toggle {
    OPEN,
    CLOSE
}
