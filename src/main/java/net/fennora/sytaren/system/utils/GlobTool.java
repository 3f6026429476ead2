package net.fennora.sytaren.system.utils;

import java.util.Locale;

public class GlobTool {

    /**
     * A size in bytes as megabytes with two decimals, e.g. 1572864 gives "1.50M".
     */
    public static String saveTwoDigitsAfterDecimalPoint(long size) {
        // Divides by 1024 twice in float; Locale.ROOT keeps the dot as the decimal separator
        // whatever the device language.
        return String.format(Locale.ROOT, "%.2fM", size / 1024f / 1024f);
    }
}
