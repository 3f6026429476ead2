/*
 * Keeps one SQLite helper for the whole process, opened on the application context, and creates
 * the per-package ratio table the first time the database is opened. getInstance builds the helper
 * lazily. The table has one row per package, and both ratios are stored as text.
 */
package net.fennora.sytaren.mirror.vm;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * Database of the twin space (VM) app settings: per app package, the DPI ratio and screen
 * resolution ratio the VM shows it with (table dynamic_dpi_resolution).
 */
public class VmDBHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "vm_settings.db";
    public static final String TABLE_DPI_RESOLUTION = "dynamic_dpi_resolution";
    public static final String COLUMN_PKG_NAME = "pkg_name";
    public static final String COLUMN_DPI_RATIO = "dpi_ratio";
    public static final String COLUMN_RESOLUTION_RATIO = "resolution_ratio";
    private static final int DB_VERSION = 1;

    /**
     * Volatile, so a thread whose unlocked check sees a non-null instance also sees a fully built
     * helper.
     */
    private static volatile VmDBHelper instance;

    private VmDBHelper() {
        super(MainApplication.getInstance(), DB_NAME, null, DB_VERSION);
    }

    public static VmDBHelper getInstance() {
        if (instance == null) {
            synchronized (VmDBHelper.class) {
                if (instance == null) {
                    instance = new VmDBHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // pkg_name is UNIQUE NOT NULL, so a plain second insert for the same package is rejected.
        // Callers parse the ratios themselves, because they are TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DPI_RESOLUTION + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_PKG_NAME + " TEXT UNIQUE NOT NULL, "
                + COLUMN_DPI_RATIO + " TEXT, "
                + COLUMN_RESOLUTION_RATIO + " TEXT)");
    }

    /**
     * Empty at version 1. Raising DB_VERSION without code here leaves the existing table
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
