package net.fennora.sytaren.common.base;

/**
 * Side of the car screen the split mirror sits on; value is what the setting stores.
 */
public enum SplitMirrorPosition {
    START(0),
    END(1);

    private final int value;

    SplitMirrorPosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give END.
     */
    public static SplitMirrorPosition convert(int value) {
        // Only 0 gives START. Any other stored number, including an unset or corrupt one, maps to
        // END.
        return value == START.value ? START : END;
    }
}
