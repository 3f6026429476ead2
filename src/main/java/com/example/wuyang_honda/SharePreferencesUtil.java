package com.example.wuyang_honda;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The host app's own preferences (file "wuyang_honda"), such as the stored privacy consent
 * "isAgree" that decides when the SDKs start.
 */
public class SharePreferencesUtil {
    private static final String FILE_NAME = "wuyang_honda";
    private final SharedPreferences mPreferences;

    public SharePreferencesUtil(Context context) {
        // The application context keeps no Activity alive, and every instance reads and writes the
        // same file.
        mPreferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean getValue(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void setValue(String key, boolean value) {
        // apply writes to disk in the background, but a getValue right after already sees the new
        // value.
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
