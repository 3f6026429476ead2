package net.fennora.sytaren.common.base;

/**
 * How the phone is shown on the car: its own car UI (STANDARD), full phone mirroring, the map
 * only, or split screen. value() is what settings and the car protocol store.
 */
public enum ProjectionType {
    /**
     * value() is stored in settings and sent to the car, so keep these numbers fixed when adding a
     * type.
     */
    STANDARD(0),
    TRUE_MIRROR(1),
    VIRTUAL_MAP(2),
    SPLIT_SCREEN(3);

    private final int value;

    ProjectionType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Unknown values give STANDARD.
     */
    public static ProjectionType convertType(int value) {
        // This is a linear scan over the constants. A value that matches none, such as 7 or -1,
        // falls back to STANDARD instead of failing.
        for (ProjectionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return STANDARD;
    }
}
