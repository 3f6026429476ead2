/*
 * Stores per-app settings (package name, user id, landscape flag, user-set flag, sync and edit
 * flags) in one SQLite table, reached through the shared ThirdAppSQLiteOpenHelper instance. It
 * also builds upload lists from the apps that AppInfoManager holds in memory. Rows are written by
 * add, addAll and updateByColumName and removed by the delete methods. queryAll reads rows whose
 * edit_status is 0 and deletes rows for packages the install cache no longer reports. openDatabase
 * and closeDatabase keep a reference count around one readable handle, so each open needs a
 * matching close.
 */
package net.fennora.sytaren.thirdapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.httpapi.response.UserAppsEntity;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;

public class ThirdAppDao {
    /**
     * Created lazily by the synchronized getInstance, so callers share one object and its open
     * count.
     */
    private static ThirdAppDao instance;
    private SQLiteDatabase database;
    /**
     * Counts openDatabase calls that have no matching closeDatabase yet; the handle is opened on
     * the step from 0 to 1 and closed on the step from 1 to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();

    private ThirdAppDao() {
    }

    public static synchronized ThirdAppDao getInstance() {
        if (instance == null) {
            instance = new ThirdAppDao();
        }
        return instance;
    }

    /**
     * Inserts a row only when no row with the same packageName exists; a null appInfo is ignored.
     * The query argument is packageName + "", so a null name is matched as the text "null".
     */
    public synchronized void add(AppInfo appInfo) {
        if (null == appInfo) {
            return;
        }
        try {
            ThirdAppSQLiteOpenHelper sqLite = ThirdAppSQLiteOpenHelper.getInstance();
            SQLiteDatabase db = sqLite.getWritableDatabase();
            if (db.isOpen()) {
                String packageName = appInfo.getPackage_name();
                Cursor addCursor = db.query("net_fennora_sytaren_thirdapp_AppInfo",
                        null,
                        "packageName" + "=?",
                        new String[]{packageName + ""},
                        null, null, null);
                if (addCursor != null) {
                    boolean isHasData;
                    // The cursor is closed in finally before the early return, so finding a
                    // duplicate does not leave it open.
                    try {
                        isHasData = addCursor.moveToNext();
                    } finally {
                        addCursor.close();
                    }
                    if (isHasData)
                        return;
                }
                // New rows start with sync_service and edit_status at 0, and edit_status 0 is the
                // filter queryAll uses. An empty package name or user id is left out of the
                // values, so that column is not set by this insert.
                ContentValues values = new ContentValues();
                String user_id = appInfo.getUserId();
                int is_landscape_srceen = appInfo.getIs_landscape_srceen();
                int is_user_set = appInfo.getIs_user_set();
                if (!TextUtils.isEmpty(packageName)) {
                    values.put("packageName", packageName);
                }
                if (!TextUtils.isEmpty(user_id)) {
                    values.put("user_id", user_id);
                }
                values.put("is_landscape_srceen", is_landscape_srceen);
                values.put("is_user_set", is_user_set);
                values.put("sync_service",
                        0);
                values.put("edit_status", 0);
                // The fallback update passes a null where clause, so it writes these values to
                // every row in the table.
                try {
                    db.insert("net_fennora_sytaren_thirdapp_AppInfo", null, values);
                } catch (Exception e) {
                    db.update("net_fennora_sytaren_thirdapp_AppInfo", values,
                            null, null);
                }
            }
        } catch (Exception e) {
            L.e("ThirdAppDao", e);
        }
    }

    /**
     * Unlike add, this does not check for existing rows and does not set sync_service. All inserts
     * share one transaction so they commit together. The writable database is fetched before the
     * empty-list check.
     */
    public void addAll(List<AppInfo> newAppInfos) {
        ThirdAppSQLiteOpenHelper sqLite = ThirdAppSQLiteOpenHelper.getInstance();
        SQLiteDatabase db = sqLite.getWritableDatabase();
        if (newAppInfos == null || newAppInfos.isEmpty()) {
            return;
        }
        try {
            db.beginTransaction();
            for (AppInfo appInfo : newAppInfos) {
                if (db.isOpen()) {
                    ContentValues values = new ContentValues();
                    String packageName = appInfo.getPackage_name();
                    appInfo.getPosition();
                    int is_landscape_srceen = appInfo.getIs_landscape_srceen();
                    int is_user_set = appInfo.getIs_user_set();
                    String user_id = appInfo.getUserId();
                    if (!TextUtils.isEmpty(packageName)) {
                        values.put("packageName", packageName);
                    }
                    if (!TextUtils.isEmpty(user_id)) {
                        values.put("user_id", user_id);
                    }
                    values.put("is_landscape_srceen", is_landscape_srceen);
                    values.put("is_user_set", is_user_set);
                    values.put("edit_status", 0);
                    try {
                        db.insert("net_fennora_sytaren_thirdapp_AppInfo", null, values);
                    } catch (Exception e) {
                        // Per-row failures are logged here and do not abort the loop, so the
                        // remaining rows are still committed.
                        try {
                            db.update("net_fennora_sytaren_thirdapp_AppInfo", values,
                                    null, null);
                        } catch (Exception e1) {
                            L.e("ThirdAppDao", e1);
                        }
                    }
                }
            }
            // Reached only if the loop itself did not throw; without it, endTransaction rolls back
            // every insert of this batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            L.e("ThirdAppDao", e);
        } finally {
            // endTransaction commits when the transaction was marked successful and rolls back
            // otherwise.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Closes the shared handle only when the last outstanding openDatabase caller releases it.
     */
    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    /**
     * A null where clause deletes every row of the table.
     */
    public synchronized void deleteAll() {
        try {
            ThirdAppSQLiteOpenHelper sqLite = ThirdAppSQLiteOpenHelper.getInstance();
            SQLiteDatabase db = sqLite.getWritableDatabase();
            if (db.isOpen()) {
                db.delete("net_fennora_sytaren_thirdapp_AppInfo", null, null);
            }
        } catch (Exception e) {
            L.e("ThirdAppDao", e);
        }
    }

    /**
     * Removes the row or rows whose packageName equals this app's package name.
     */
    public void deleteApp(Context context, AppInfo pkName) {
        deleteByColumName(context, "packageName", pkName.getPackage_name());
    }

    /**
     * columnKey is concatenated into the where clause as a column name, while columnValue is bound
     * as the argument.
     */
    public void deleteByColumName(Context context, String columnKey, String columnValue) {
        Accounts.getUserId(context);
        try {
            ThirdAppSQLiteOpenHelper sqLite = ThirdAppSQLiteOpenHelper.getInstance();
            SQLiteDatabase db = sqLite.getWritableDatabase();
            if (db.isOpen()) {
                db.delete("net_fennora_sytaren_thirdapp_AppInfo", columnKey + "= ?",
                        new String[]{
                                columnValue
                        });
            }
        } catch (Exception e) {
            L.e("ThirdAppDao", e);
        }
    }

    /**
     * The first caller opens a readable database; later callers get the same handle until the
     * count drops back to zero.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = ThirdAppSQLiteOpenHelper.getInstance().getReadableDatabase();
        }
        return database;
    }

    /**
     * Returns an empty list without reading the table when MediaProjectService reports that the
     * system virtual display is usable. Otherwise it returns only rows with edit_status "0" whose
     * package the install cache still reports. For example, rows for two packages, one of them
     * uninstalled, yield a single AppInfo, and the other row is deleted during the same scan.
     */
    public synchronized List<AppInfo> queryAll() {
        List<AppInfo> list = new ArrayList<>();
        if (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) {
            return list;
        }
        try {
            ThirdAppSQLiteOpenHelper sqLite = ThirdAppSQLiteOpenHelper.getInstance();
            SQLiteDatabase db = sqLite.getReadableDatabase();
            if (db.isOpen()) {
                String where = String.format("%s = ?", "edit_status");
                Cursor cursor = db.query
                        ("net_fennora_sytaren_thirdapp_AppInfo",
                                new String[]{"*"},
                                where,
                                new String[]{"0"}, null, null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            AppInfo infos = new AppInfo();
                            String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                            int isLandscapeSrceen = cursor.getInt(cursor.getColumnIndex("is_landscape_srceen"));
                            int isUserSet = cursor.getInt(cursor.getColumnIndex("is_user_set"));
                            String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                            infos.setPackage_name(packageName);
                            infos.setIs_landscape_srceen(isLandscapeSrceen);
                            infos.setIs_user_set(isUserSet);
                            infos.setUserId(userId);
                            // The delete runs on the same database while the cursor is still open,
                            // so a removed row is never added to the list.
                            if (AppCommonUtils.isAppExistByCache(infos.getPackage_name(), MainApplication.getInstance())) {
                                list.add(infos);
                            } else {
                                // the app is no longer installed, drop its row
                                String pkName = infos.getPackage_name();
                                if (db.isOpen() && pkName != null) {
                                    db.delete("net_fennora_sytaren_thirdapp_AppInfo",
                                            "packageName" + " = ? ", new String[]{pkName});
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            L.e("ThirdAppDao", e);
        }
        return list;
    }

    /**
     * Reads AppInfoManager's in-memory list, not the table. It skips null entries and the exact
     * package name "blank", and marks every entry with action 0.
     */
    public synchronized List<UserAppsEntity> queryLoginNoSyncData2() {
        List<UserAppsEntity> list = new ArrayList<>();
        List<AppInfo> bussinessAppInfos = AppInfoManager.getInstance().getAllAppInfos();
        for (AppInfo infos : bussinessAppInfos) {
            if (null != infos && !"blank".equals(infos.getPackage_name())) {
                UserAppsEntity userAppsEntity = new UserAppsEntity();
                userAppsEntity.setApp_package_name(infos.getPackage_name());
                userAppsEntity.setApp_name(infos.getName());
                userAppsEntity.setIs_landscape(infos.getIs_landscape_srceen());
                userAppsEntity.setPosition(infos.getPosition());
                userAppsEntity.setAction(0);
                list.add(userAppsEntity);
            }
        }
        return list;
    }


    /**
     * Also reads AppInfoManager's list. It skips null package names and "blank" in any letter
     * case, and leaves action unset.
     */
    public synchronized List<UserAppsEntity> queryNoLoginWaitSyncData() {
        List<UserAppsEntity> list = new ArrayList<>();
        List<AppInfo> bussinessAppInfos = AppInfoManager.getInstance().getAllAppInfos();
        for (AppInfo infos : bussinessAppInfos) {
            if (infos.getPackage_name() != null && !infos.getPackage_name().equalsIgnoreCase("blank")) {
                UserAppsEntity userAppsEntity = new UserAppsEntity();
                userAppsEntity.setApp_name(infos.getName());
                userAppsEntity.setApp_package_name(infos.getPackage_name());
                userAppsEntity.setIs_landscape(infos.getIs_landscape_srceen());
                userAppsEntity.setPosition(infos.getPosition());
                list.add(userAppsEntity);
            }
        }
        return list;
    }


    /**
     * Sets one int column and resets sync_service to 0 on matching rows. key and whereKey are
     * concatenated column names, and whereValue is bound.
     */
    public synchronized void updateByColumName(String key, int value, String whereKey, String whereValue) {
        try {
            ThirdAppSQLiteOpenHelper sqLite = ThirdAppSQLiteOpenHelper.getInstance();
            SQLiteDatabase db = sqLite.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(key, value);
            values.put("sync_service", 0);
            db.update("net_fennora_sytaren_thirdapp_AppInfo", values, whereKey + "= ?", new String[]{whereValue});
        } catch (Exception e) {
            L.e("ThirdAppDao", e);
        }
    }

    /**
     * Deletes in one statement every row whose packageName matches a non-empty name in the list.
     * It returns the number of rows deleted, or 0 when the list is null or empty, no name is
     * usable, or the delete fails.
     */
    public int deleteAll(List<AppInfo> appInfos) {
        int deleteSize = 0;
        if (null == appInfos || appInfos.size() <= 0) {
            return deleteSize;
        }
        StringBuilder stringBuffer = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        boolean isNeedAdd = false;
        for (AppInfo appInfo : appInfos) {
            String packageName = appInfo.getPackage_name();
            if (packageName == null || packageName.length() <= 0)
                continue;
            // isNeedAdd puts " or " only between terms, even when leading entries are skipped. For
            // example, names a, "", b give "packageName = ? or packageName = ?" with arguments [a,
            // b].
            if (isNeedAdd) {
                stringBuffer.append(" or ");
            }
            stringBuffer.append("packageName");
            stringBuffer.append(" = ?");
            whereArgs.add(packageName);
            isNeedAdd = true;
        }
        String whereByAppInfo = stringBuffer.toString();
        // When every name is empty the clause is empty, and no delete runs; a null clause would
        // otherwise delete the whole table.
        if (whereByAppInfo.length() > 0) {
            ThirdAppSQLiteOpenHelper sqLite = ThirdAppSQLiteOpenHelper.getInstance();
            SQLiteDatabase db = sqLite.getWritableDatabase();
            if (db.isOpen()) {
                try {
                    db.beginTransaction();
                    deleteSize = db.delete("net_fennora_sytaren_thirdapp_AppInfo", whereByAppInfo,
                            whereArgs.toArray(new String[0]));
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    L.e("ThirdAppDao", e);
                } finally {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }
            }
        }
        return deleteSize;
    }
}
