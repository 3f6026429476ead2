/*
 * Holds the latest reading and alarm states of one tyre as TPMSParser fills them in, and formats
 * them for display using the Settings shared from its ITPMSDevice.
 */
package net.fennora.sytaren.bluetooth.bean;

import java.util.Locale;

import net.fennora.sytaren.bluetooth.constant.Unit;

/**
 * One tyre of the TPMS box: its sensor id, pressure (kPa), temperature (°C) and alarm states.
 */
public class ITyre {

    public enum Orientation {
        LEFT_FRONT(0, "左前"),
        RIGHT_FRONT(1, "右前"),
        LEFT_BEHIND(2, "左后"),
        RIGHT_BEHIND(3, "右后");

        public final int index;
        public final String text;

        Orientation(int index, String text) {
            this.index = index;
            this.text = text;
        }

        /**
         * Returns null for any index outside 0..3, which ITPMSDevice.getTyre then passes on as a
         * null tyre.
         */
        public static Orientation of(int index) {
            for (Orientation o : values()) {
                if (o.index == index) return o;
            }
            return null;
        }
    }

    public enum BatteryState {OK, LOW}

    public enum PressureState {NORMAL, LOW_ALARM, HIGH_ALARM, SENSOR_INVALID, NO_SIGNAL}

    public enum TemperatureState {NORMAL, HIGH}

    public Orientation orientation;
    /**
     * The sensor id, 4 bytes; all zero while none is paired.
     */
    public byte[] id = new byte[4];
    public int pressure;
    public int temperature;
    public BatteryState batteryState = BatteryState.OK;
    public PressureState pressureState = PressureState.NO_SIGNAL;
    public TemperatureState temperatureState = TemperatureState.NORMAL;
    /**
     * Shared with the owning ITPMSDevice; null until that device assigns it.
     */
    public ITPMSDevice.Settings settings;

    public ITyre(Orientation orientation) {
        this.orientation = orientation;
    }

    public String getIdStr() {
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            // Each byte becomes two uppercase hex digits, so {0x1A, 0x00, 0x00, 0xFF} gives
            // "1A0000FF".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Pressure in kPa.
     */
    public int getPressure() {
        return pressure;
    }

    /**
     * Pressure in the unit of the settings: "2.4" (bar) or "240" (kPa).
     */
    public String getFormatPressure() {
        // Without settings, or without a unit in them, the display falls back to bar.
        Unit unit = settings == null || settings.pressureUnit == null ? Unit.BAR : settings.pressureUnit;
        if (unit == Unit.KPA) {
            return String.valueOf(pressure);
        }
        // kPa divided by 100, with Locale.ROOT so the decimal mark is a point: 240 gives "2.4".
        return String.format(Locale.ROOT, "%.1f", pressure / 100f);
    }

    public String getFormatTemperature() {
        return temperature + "℃";
    }
}
