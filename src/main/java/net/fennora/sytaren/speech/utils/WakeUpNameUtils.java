package net.fennora.sytaren.speech.utils;

import android.content.Context;

import java.util.regex.Pattern;

import net.fennora.sytaren.utils.SpUtil;

/**
 * The user's wake-up name: Chinese characters, letters or digits only.
 */
public class WakeUpNameUtils {
    /**
     * Anchored, and + needs at least one character, so an empty name, spaces and punctuation all
     * fail.
     */
    public static final Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9]+$");
    private static WakeUpNameUtils instance;
    private final Context context;

    private WakeUpNameUtils(Context context) {
        // Keeps the application context, so the singleton never holds an activity. A context
        // passed to a later getInstance call is ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized WakeUpNameUtils getInstance(Context context) {
        if (instance == null) {
            instance = new WakeUpNameUtils(context);
        }
        return instance;
    }

    /**
     * A legal name becomes the wake words in the settings.
     */
    public boolean updateWackUpName(String name) {
        // A null or illegal name returns false and stores nothing.
        if (name == null || !pattern.matcher(name).matches()) {
            return false;
        }
        SpUtil.put(context, "key_mwv_keywords", name);
        return true;
    }
}
