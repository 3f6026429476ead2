/*
 * Keeps one process-wide map from instrument key to the last value stored for it, guarded by the
 * class lock. Only code in this package can store values through put, and the typed getters
 * convert whatever was stored when it is read.
 */
package com.fennora.epsdk;

import java.util.EnumMap;
import java.util.Map;

/**
 * Instrument values last parsed from the MCU data, by key. A key with no value reads as 0 or null.
 */
public final class EPMInstDataSet {
    /**
     * EnumMap keeps one slot per key, so a new put for the same key replaces the old value.
     */
    private static final Map<EPMInstDataEnum, Object> VALUES = new EnumMap<>(EPMInstDataEnum.class);

    private EPMInstDataSet() {
    }

    static synchronized void put(EPMInstDataEnum key, Object value) {
        VALUES.put(key, value);
    }

    public static synchronized double getDouble(EPMInstDataEnum key) {
        Object value = VALUES.get(key);
        // A stored value that is not a Number, such as a String, reads as 0 here, the same as a
        // missing key.
        return value instanceof Number ? ((Number) value).doubleValue() : 0d;
    }

    public static synchronized int getInt(EPMInstDataEnum key) {
        Object value = VALUES.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static synchronized long getLong(EPMInstDataEnum key) {
        Object value = VALUES.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public static synchronized String getString(EPMInstDataEnum key) {
        Object value = VALUES.get(key);
        // Any stored type is turned into text, so a stored 12 reads as "12".
        return value == null ? null : String.valueOf(value);
    }
}
