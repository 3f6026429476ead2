/*
 * Keeps boolean app switches as integer rows in an SQLite key/value table, one row per key, behind
 * a lazily created singleton. Writes go through update, which upserts the row under the instance
 * lock and then, only on success, calls every Callable registered for that key. Reads go through
 * query, and querySettings turns a missing row into the key's entry in DEFAULTS or false; the
 * typed query methods are thin wrappers over it. Wake-up keyword strings come from
 * SharedPreferences via SpUtil rather than from the table.
 */
package net.fennora.sytaren.common.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.common.database.dao.base.BaseDao;
import net.fennora.sytaren.common.database.model.NativeSetting;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * The app's switches (traffic, screen always on, wake-up, net share, navigation preferences ...)
 * in the SQLite table "settings" of "settings.db". A key that was never written reads as its
 * default (DEFAULTS, else off). All SQL takes its values as parameters.
 */
public class SettingsDao extends BaseDao<NativeSetting, NativeSetting> {
    private static final String TAG = "SettingsDao";
    private static final String DB_NAME = "settings.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "settings";
    private static final String COLUMN_KEY = "setting_key";
    private static final String COLUMN_VALUE = "setting_value";

    public static final String KEY_CURRENT_TRAFFIC = "current_traffic";
    public static final String KEY_CURRENT_NAVI_TRAFFIC = "current_navi_traffic";
    public static final String KEY_SCREEN_ALWAYS_LIGHT = "screen_always_light";
    public static final String KEY_SPEECH_WAKEUP = "key_speech_weak";
    public static final String KEY_NET_SHARE = "key_net_share";
    public static final String KEY_INNER_PROJECT_TIPS = "key_inner_project_tips1";
    public static final String KEY_CAR_DESKTOP = "key_car_desktop";
    public static final String KEY_EASY_CONNECT_WIFI = "key_easy_connect_wifi";
    public static final String KEY_VOICE_BROADCAST = "key_voice_broadcast";

    /**
     * Keys absent from this map, such as KEY_CAR_DESKTOP, read as off until they are written.
     */
    private static final Map<String, Boolean> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put(KEY_CURRENT_TRAFFIC, true);
        DEFAULTS.put(KEY_CURRENT_NAVI_TRAFFIC, true);
        DEFAULTS.put(KEY_SCREEN_ALWAYS_LIGHT, true);
        DEFAULTS.put(KEY_SPEECH_WAKEUP, true);
        DEFAULTS.put(KEY_NET_SHARE, true);
        DEFAULTS.put(KEY_INNER_PROJECT_TIPS, true);
        DEFAULTS.put(KEY_EASY_CONNECT_WIFI, true);
        DEFAULTS.put(KEY_VOICE_BROADCAST, true);
    }

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile SettingsDao instance;
    private final Helper helper;
    /**
     * Guarded by synchronizing on the map itself, not on this, so registering callbacks never
     * waits on a database call.
     */
    private final Map<String, List<Callable<?>>> valueChangeCallBacks = new HashMap<>();

    private SettingsDao(Context context) {
        // The helper keeps the application context when there is one, so the singleton does not
        // hold the caller's activity.
        helper = new Helper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * Only the first call's context is used; later contexts are ignored once the instance exists.
     */
    public static SettingsDao getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsDao.class) {
                if (instance == null) {
                    instance = new SettingsDao(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected SQLiteDatabase getWritableDatabase(Context context) {
        // The context argument is unused; the helper opened with the constructor's context serves
        // every call.
        return helper.getWritableDatabase();
    }

    @Override
    protected SQLiteDatabase getReadableDatabase(Context context) {
        return helper.getReadableDatabase();
    }

    /**
     * Writes the value and calls the callbacks registered for the key.
     *
     * @return 0 when the row was written, -1 on failure
     */
    public int update(Context context, String key, int value) {
        int ret;
        synchronized (this) {
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_KEY, key);
                values.put(COLUMN_VALUE, value);
                // setting_key is UNIQUE, so CONFLICT_REPLACE deletes an existing row for the key
                // and inserts the new one, keeping one row per key; insertWithOnConflict returns
                // -1 when the insert fails.
                long row = getWritableDatabase(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                ret = row == -1 ? -1 : 0;
            } catch (Exception e) {
                L.e(TAG, e);
                ret = -1;
            }
        }
        // Callbacks run after the lock is released and only on a successful write, including one
        // that stores the same value again; they run on the caller's thread.
        if (ret == 0) {
            notifyValueChanged(key);
        }
        return ret;
    }

    public int update(Context context, String key, boolean value) {
        // true is stored as 1 and false as 0.
        return update(context, key, value ? 1 : 0);
    }

    /**
     * @return the stored row, or null when the key was never written
     */
    public synchronized NativeSetting query(Context context, String key) {
        // The key is a bound parameter, and try-with-resources closes the cursor on every path.
        try (Cursor cursor = getReadableDatabase(context).query(TABLE, new String[]{COLUMN_KEY, COLUMN_VALUE},
                COLUMN_KEY + "=?", new String[]{key}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return new NativeSetting(cursor.getString(0), cursor.getInt(1));
            }
        } catch (Exception e) {
            // A read error is logged and treated like a missing row, so querySettings falls back
            // to the default.
            L.e(TAG, e);
        }
        return null;
    }

    public synchronized Map<String, NativeSetting> queryAllSettings(Context context) {
        Map<String, NativeSetting> settings = new LinkedHashMap<>();
        try (Cursor cursor = getReadableDatabase(context).query(TABLE, new String[]{COLUMN_KEY, COLUMN_VALUE},
                null, null, null, null, null)) {
            // Rows read before an error are still returned; keys are unique in the table, so no
            // entry is overwritten, and LinkedHashMap keeps cursor order.
            while (cursor.moveToNext()) {
                settings.put(cursor.getString(0), new NativeSetting(cursor.getString(0), cursor.getInt(1)));
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return settings;
    }

    /**
     * The stored switch, or its default when never written.
     */
    public boolean querySettings(Context context, String key) {
        NativeSetting setting = query(context, key);
        if (setting == null) {
            // Example: KEY_NET_SHARE never written gives true from DEFAULTS, while KEY_CAR_DESKTOP
            // never written has no entry and gives false.
            Boolean def = DEFAULTS.get(key);
            return def != null && def;
        }
        return setting.getBooleanValue();
    }

    public boolean queryCurrentTraffic(Context context) {
        return querySettings(context, KEY_CURRENT_TRAFFIC);
    }

    public boolean queryCurrentNaviTraffic(Context context) {
        return querySettings(context, KEY_CURRENT_NAVI_TRAFFIC);
    }

    public boolean queryScreenAlwaysLight(Context context) {
        return querySettings(context, KEY_SCREEN_ALWAYS_LIGHT);
    }

    public boolean querySpeechWakeUp(Context context) {
        return querySettings(context, KEY_SPEECH_WAKEUP);
    }

    public boolean querySpeechByLocal(Context context) {
        // Reads the same stored switch as querySpeechWakeUp.
        return querySpeechWakeUp(context);
    }

    public boolean queryNetShareEnable(Context context) {
        return querySettings(context, KEY_NET_SHARE);
    }

    public boolean queryInnerProjectTipsEnable(Context context) {
        return querySettings(context, KEY_INNER_PROJECT_TIPS);
    }

    public boolean queryCarDeskTop(Context context) {
        return querySettings(context, KEY_CAR_DESKTOP);
    }

    public boolean queryEasyConnectWifiEnable(Context context) {
        return querySettings(context, KEY_EASY_CONNECT_WIFI);
    }

    public boolean queryVoiceBroadcast(Context context) {
        return querySettings(context, KEY_VOICE_BROADCAST);
    }

    /**
     * The user's own wake-up words ("key_mwv_keywords"), else the default words that the
     * customisation sets ("key_default_mwv_keywords"), else "".
     */
    public String getMvwKeywords() {
        return getMvwKeywords(SpUtil.getString(helper.context, "key_default_mwv_keywords", ""));
    }

    public String getMvwKeywords(String defaultKeywords) {
        String keywords = SpUtil.getString(helper.context, "key_mwv_keywords", "");
        // Example: with no user words stored, the defaultKeywords argument is returned unchanged.
        return TextUtils.isEmpty(keywords) ? defaultKeywords : keywords;
    }

    /**
     * The wake-up words the car sent in its client info, or "".
     */
    public String getCarMvwKeywords() {
        return SpUtil.getString(helper.context, "key_car_mwv_keywords", "");
    }

    public void addValueChangeCallBack(String key, Callable<?> callBack) {
        synchronized (valueChangeCallBacks) {
            List<Callable<?>> list = valueChangeCallBacks.get(key);
            if (list == null) {
                // Lists are created per key on first use; adding the same callback twice makes it
                // run twice per write.
                list = new CopyOnWriteArrayList<>();
                valueChangeCallBacks.put(key, list);
            }
            list.add(callBack);
        }
    }

    public void removeValueChangeCallBack(String key, Callable<?> callBack) {
        synchronized (valueChangeCallBacks) {
            List<Callable<?>> list = valueChangeCallBacks.get(key);
            if (list != null) {
                // Removes one occurrence, matched with equals; an unknown key or callback is
                // ignored.
                list.remove(callBack);
            }
        }
    }

    private void notifyValueChanged(String key) {
        List<Callable<?>> list;
        synchronized (valueChangeCallBacks) {
            List<Callable<?>> registered = valueChangeCallBacks.get(key);
            // A snapshot taken under the lock lets callbacks add or remove registrations without
            // affecting this round.
            list = registered == null ? null : new ArrayList<>(registered);
        }
        if (list == null) {
            return;
        }
        for (Callable<?> callBack : list) {
            try {
                // The returned value is ignored; an exception is logged and the remaining
                // callbacks still run.
                callBack.call();
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        /**
         * Kept for the SpUtil reads of the wake-up keywords.
         */
        final Context context;

        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Schema: a unique text key and an integer value defaulting to 0; onUpgrade does
            // nothing at version 1.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_KEY + " TEXT NOT NULL UNIQUE, " + COLUMN_VALUE + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
