/*
 * Returns the device brand from Build, or an empty string when it is null.
 */
package net.fennora.sytaren.utils;

import android.os.Build;

/**
 * 手机品牌
 */
public class PhoneBrandUtil {

    public static String getPhoneBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }
}
