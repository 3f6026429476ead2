package net.fennora.sytaren.common.base;

/**
 * Kind of head unit, from the product type of its client info (ECP_PRODUCT_TYPE_*).
 */
public enum ConnectType {
    STANDARD(0),
    DA(1),
    LIGHT_VEHICLE_ENGINE(2),
    NI(3),
    TWICC(4),
    FWNCC(5);

    private final int value;

    ConnectType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Unknown values give STANDARD.
     */
    public static ConnectType convertType(int value) {
        // Any value not listed, including a negative one, gives STANDARD.
        for (ConnectType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return STANDARD;
    }
}
