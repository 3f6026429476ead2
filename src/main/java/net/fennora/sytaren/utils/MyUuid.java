/*
 * Returns a per-installation id stored in private SharedPreferences. On the first call it creates
 * a random UUID with the dashes removed, 32 hex characters. The method is synchronized so that
 * concurrent first calls in the process create only one id.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 本机安装的唯一标识，首次取用时生成并保存
 */
public class MyUuid {
    private static final String FILE_NAME = "my_uuid";
    private static final String KEY_UUID = "UUID";

    public static synchronized String getUuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String uuid = sp.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
