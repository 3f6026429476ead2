/*
 * Thin wrapper over the private "sp_ota" preferences that stores only strings and ints. A null
 * context makes writes do nothing and reads return the default, and every write goes through
 * apply(), so it reaches disk in the background.
 */
package net.fennora.sytaren.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences "sp_ota" of the car OTA (the car's update state).
 */
public class SpOtaUtil {
    private static final String FILE_NAME = "sp_ota";

    private SpOtaUtil() {
    }

    private static SharedPreferences sp(Context context) {
        return context == null ? null : context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Putting a null String removes the key in SharedPreferences, so a later getString returns the
     * default.
     */
    public static void put(Context context, String key, String value) {
        SharedPreferences sp = sp(context);
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    public static void put(Context context, String key, int value) {
        SharedPreferences sp = sp(context);
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences sp = sp(context);
        return sp == null ? defaultValue : sp.getString(key, defaultValue);
    }

    /**
     * A key last written with the String overload makes getInt throw ClassCastException.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences sp = sp(context);
        return sp == null ? defaultValue : sp.getInt(key, defaultValue);
    }

    public static void remove(Context context, String key) {
        SharedPreferences sp = sp(context);
        if (sp != null) {
            sp.edit().remove(key).apply();
        }
    }
}
