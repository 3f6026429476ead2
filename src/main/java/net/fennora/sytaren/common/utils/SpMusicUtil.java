/*
 * Static helpers over the private "sp_music" preferences file. Every method gets the file through
 * sp(context), so a null context turns each write into a no-op and each read into the caller's
 * default. Writes use apply(), which updates the in-memory values at once and writes to disk in
 * the background. The list of undecodable local files is one string set under a single key:
 * checkLocalMusicFormatIsSupport reads it, and addLocalMusicFileToUnsupportList copies it, adds to
 * the copy and writes it back.
 */
package net.fennora.sytaren.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * SharedPreferences of the music part ("sp_music"): playing lists, positions, modes and tokens of
 * each music source, and the local files the player failed to decode.
 */
public class SpMusicUtil {
    private static final String FILE_NAME = "sp_music";
    private static final String KEY_UNSUPPORTED_LOCAL_FILES = "SP_LOCAL_MUSIC_UNSUPPORTED";

    private SpMusicUtil() {
    }

    /**
     * Returns null for a null context, and every public method checks for that before touching the
     * preferences.
     */
    private static SharedPreferences sp(Context context) {
        return context == null ? null : context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the value by its runtime type; null stores "" and other objects their toString().
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = sp(context);
        if (sp == null || key == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        // Type checks run in order, and instanceof is false for null, so null reaches its own
        // branch. Any other type falls through to toString(): a Double 2.5 is stored as the string
        // "2.5" and can only be read back with getString.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object == null) {
            editor.putString(key, "");
        } else {
            editor.putString(key, object.toString());
        }
        // Reading a key with a getter of another type than the one stored here throws
        // ClassCastException from SharedPreferences, so callers must use the matching getter.
        editor.apply();
    }

    /**
     * A missing key gives the default, which may be null.
     */
    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences sp = sp(context);
        return sp == null ? defaultValue : sp.getString(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences sp = sp(context);
        return sp == null ? defaultValue : sp.getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences sp = sp(context);
        return sp == null ? defaultValue : sp.getLong(key, defaultValue);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        SharedPreferences sp = sp(context);
        return sp == null ? defaultValue : sp.getFloat(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = sp(context);
        return sp == null ? defaultValue : sp.getBoolean(key, defaultValue);
    }

    public static void remove(Context context, String key) {
        SharedPreferences sp = sp(context);
        if (sp != null) {
            sp.edit().remove(key).apply();
        }
    }

    /**
     * A local file counts as supported until the player has once failed on it.
     */
    public static boolean checkLocalMusicFormatIsSupport(Context context, String path) {
        SharedPreferences sp = sp(context);
        if (sp == null || TextUtils.isEmpty(path)) {
            return true;
        }
        // Paths are compared as exact strings, so the same file reached through another path
        // string still counts as supported. A missing key gives an empty set, and so true.
        return !sp.getStringSet(KEY_UNSUPPORTED_LOCAL_FILES, new HashSet<>()).contains(path);
    }

    public static void addLocalMusicFileToUnsupportList(Context context, String path) {
        SharedPreferences sp = sp(context);
        if (sp == null || TextUtils.isEmpty(path)) {
            return;
        }
        // The set from getStringSet is copied before adding, because Android does not allow the
        // returned instance to be changed. Adding a path that is already listed leaves the set as
        // it was.
        Set<String> files = new HashSet<>(sp.getStringSet(KEY_UNSUPPORTED_LOCAL_FILES, new HashSet<>()));
        files.add(path);
        sp.edit().putStringSet(KEY_UNSUPPORTED_LOCAL_FILES, files).apply();
    }
}
