package net.fennora.sytaren.bluetooth;

/**
 * The Bluetooth accessories the app can drive.
 */
public class SupportType {
    /**
     * This is not the same enum as IDevice.Type: the names and ordinals differ, so never convert
     * between them by ordinal.
     */
    public enum Type {
        /** Steering-wheel remote key. */
        WRC,
        /** Tyre pressure sensor box. */
        TPMS,
        /** Head-up display, which also builds the car's network. */
        HUD,
        /** Voice-record accessory. */
        DMA
    }
}
