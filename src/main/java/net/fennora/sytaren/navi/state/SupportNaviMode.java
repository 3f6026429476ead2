package net.fennora.sytaren.navi.state;

/**
 * Bit masks of the navigation types a build supports; a mode value may combine several.
 * MOTO_MAIN is motorcycle navigation as the main driver mode and includes MOTO_ONLY.
 */
public enum SupportNaviMode {
    DEFAULT(1),
    MOTO_ONLY(2),
    BICYCLE(4),
    /**
     * The value is 10, bits 2 and 8, so a mask test for MOTO_ONLY also passes for MOTO_MAIN.
     */
    MOTO_MAIN(2 | 8);

    private final int value;

    SupportNaviMode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
