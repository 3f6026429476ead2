/*
 * Keeps one process-wide SQLite helper for saved web pages, built lazily and synchronized so
 * concurrent first calls share one instance.
 */
package net.fennora.sytaren.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 浏览器收藏网页库：表 webpageDB（图标、标题、网址）
 */
public class WebPageSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "webpage.db";
    private static final int DB_VERSION = 1;
    private static WebPageSQLiteOpenHelper sInstance;

    private WebPageSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized WebPageSQLiteOpenHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, not the caller's, so a helper that lives for the
            // whole process does not hold an activity alive.
            sInstance = new WebPageSQLiteOpenHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE webpageDB (_id INTEGER PRIMARY KEY AUTOINCREMENT, icon_res BLOB, title_res TEXT, url_res TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every saved page, because the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS webpageDB");
        onCreate(db);
    }
}
