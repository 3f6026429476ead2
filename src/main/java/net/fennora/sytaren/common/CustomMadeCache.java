package net.fennora.sytaren.common;

import android.content.Context;
import android.content.SharedPreferences;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * Last server answers kept per link channel, so that the app works before the network replies:
 * the customisation config (put/load) and the paid-function state (a/b).
 */
public class CustomMadeCache {
    private static final String FILE_NAME = "custom_made_cache";
    /**
     * The distinct prefixes let both kinds of answer share one file; channel "A" gives the keys
     * custom_made_A and pay_function_A.
     */
    private static final String PREFIX_CUSTOM = "custom_made_";
    private static final String PREFIX_PAY = "pay_function_";

    private SharedPreferences sp() {
        return MainApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void put(String channel, String json) {
        // apply writes to disk later, but a load right after it already sees the new value.
        sp().edit().putString(PREFIX_CUSTOM + channel, json).apply();
    }

    public String load(String channel) {
        // Null when nothing was stored for the channel. A null channel uses the key
        // "custom_made_null".
        return sp().getString(PREFIX_CUSTOM + channel, null);
    }

    /**
     * Stores the paid-function answer of the channel.
     */
    public void a(String channel, String json) {
        sp().edit().putString(PREFIX_PAY + channel, json).apply();
    }

    /**
     * The stored paid-function answer of the channel, or null.
     */
    public String b(String channel) {
        return sp().getString(PREFIX_PAY + channel, null);
    }
}
