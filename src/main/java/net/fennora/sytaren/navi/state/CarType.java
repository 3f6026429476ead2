package net.fennora.sytaren.navi.state;

/**
 * Vehicle the route is planned for. type() is the value stored in preferences and, for car and
 * motorcycle, the AMapCarInfo car type ("0" passenger car, "11" motorcycle).
 */
public enum CarType {
    DEFAULT("-1"),
    GASOLINE_CAR("0"),
    MOTO("11"),
    BICYCLE("bicycle");

    private final String type;

    CarType(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }

    /**
     * Unknown or null values give DEFAULT.
     */
    public static CarType convert(String type) {
        for (CarType carType : values()) {
            // Calling equals on the constant's own type lets a null argument fall through to
            // DEFAULT without an exception.
            if (carType.type.equals(type)) {
                return carType;
            }
        }
        return DEFAULT;
    }
}
