package net.fennora.sytaren.bluetooth.constant;

/**
 * Pressure unit of the tyre page.
 */
public enum Unit {
    BAR(0, "bar"),
    KPA(1, "kPa");

    /**
     * value is the stored number (0 bar, 1 kPa) and must stay unique, since getUnit returns the
     * first match.
     */
    public final int value;
    public final String text;

    Unit(int value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * The unit of a stored value; anything unknown is bar.
     */
    public static Unit getUnit(int value) {
        for (Unit unit : values()) {
            if (unit.value == value) {
                return unit;
            }
        }
        return BAR;
    }
}
