/*
 * Reports whether Build's manufacturer or brand equals the checked vendor name, ignoring case.
 */
package net.fennora.sytaren.utils;

import android.os.Build;

/**
 * 手机厂商系统判断
 */
class RomUtils {

    private RomUtils() {
    }

    static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.BRAND);
    }
}
