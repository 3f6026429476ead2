/*
 * Process-wide SQLiteOpenHelper for third_app.db, created lazily from the application object. It
 * holds one table of app rows keyed by an autoincrement _id. The table is created on first open,
 * and version 1 has no upgrade steps.
 */
package net.fennora.sytaren.thirdapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * Database of the apps the user put on the car's app list (one row per package, in insert order).
 */
public class ThirdAppSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "third_app.db";
    private static final int DB_VERSION = 1;
    private static ThirdAppSQLiteOpenHelper instance;

    private ThirdAppSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * synchronized, so concurrent first calls build only one helper. MainApplication.getInstance()
     * must already be non-null when this first runs.
     */
    public static synchronized ThirdAppSQLiteOpenHelper getInstance() {
        if (instance == null) {
            instance = new ThirdAppSQLiteOpenHelper(MainApplication.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated create harmless. is_landscape_srceen defaults to 1, the
        // same initial value AppInfo uses.
        db.execSQL("CREATE TABLE IF NOT EXISTS net_fennora_sytaren_thirdapp_AppInfo ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT, user_id TEXT, "
                + "is_landscape_srceen INTEGER DEFAULT 1, is_user_set INTEGER DEFAULT 0, "
                + "sync_service INTEGER DEFAULT 0, edit_status INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
