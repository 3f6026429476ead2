/*
 * Thin static wrapper in which each method passes its arguments unchanged to the same-named method
 * of L.
 */
package net.fennora.sytaren.bluetooth.utils;

import net.fennora.sytaren.utils.L;

/**
 * Logging of the Bluetooth accessories, through the app's log.
 */
public class LogHelper {
    public static void d(String tag, String msg) {
        L.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        L.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        L.e(tag, msg);
    }

    /**
     * Takes a Throwable instead of a message and hands it to L as is.
     */
    public static void e(String tag, Throwable throwable) {
        L.e(tag, throwable);
    }
}
