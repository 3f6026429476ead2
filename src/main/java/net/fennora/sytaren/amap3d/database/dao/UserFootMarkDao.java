/*
 * Stores navigation trip records ("foot marks") in the local foot_mark SQLite table and serves
 * them back to callers. The process-wide instance comes from get(). A trip row is inserted by
 * addRoutePlanInfo, updated while moving and on finish, then closed out by queryItem. The list
 * queries skip the trip whose code is held in currentNavigationCode. Each row belongs either to
 * the logged-in user id or, when no user id is present, to the value from MyUuid.getUuid. Rows
 * carry a sync_service flag: 0 means not yet sent to the server, 1 means the server copy is
 * settled.
 */
package net.fennora.sytaren.amap3d.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.amap3d.database.YoungSQLiteOpenHelper;
import net.fennora.sytaren.amap3d.database.model.FootMarkModel;
import net.fennora.sytaren.amap3d.database.model.FootMarkResult;
import net.fennora.sytaren.common.httpapi.response.FootMarkResponse;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MyUuid;

/**
 * Reads go through YoungSQLiteOpenHelper.getInstance on every call, so no database handle is held
 * between calls. Most methods catch every Exception and pass it to L.e, so failures return
 * defaults (null, an empty list, zero) instead of throwing.
 */
public class UserFootMarkDao {
    /**
     * Lazily created by get() and never reset, so all callers share currentNavigationCode.
     */
    private static UserFootMarkDao instance;
    private static final String tag = "UserFootMarkDao";
    /**
     * Navigation code of the trip in progress, or empty when none is. It is set by
     * addRoutePlanInfo and cleared by queryItem and clearOnNavigationCode. queryAllFromFootMark
     * and getNoSyncServiceData compare each row against it to leave that trip out.
     */
    private String currentNavigationCode = "";

    /**
     * Private so instances only come from get().
     */
    private UserFootMarkDao() {
    }

    /**
     * Deletes every row regardless of owner. Both loginOut and onLoginSuccess use it, so records
     * of a previous user or device id never carry across an account change.
     */
    private synchronized void clearFootMarkTable(Context context) {
        try {
            YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                db.delete("foot_mark", null, null);
            }
        } catch (Exception e) {
            L.e(tag, e);
        }
    }

    /**
     * Wraps the single code in a one-element list so both overloads share one path.
     */
    public void delete(Context context, String navigationCode) {
        List<String> navigationCodes = new ArrayList<>();
        navigationCodes.add(navigationCode);
        delete(context, navigationCodes);
    }

    /**
     * A null or empty list returns before the database is opened. Each code is deleted by its own
     * statement outside any transaction, so a failure part way leaves earlier deletions in place.
     * A code with no matching row simply deletes nothing.
     */
    public void delete(Context context, List<String> navigationCodes) {
        if (navigationCodes == null || navigationCodes.isEmpty()) return;
        try {
            YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                for (String navigationCode : navigationCodes) {
                    db.delete("foot_mark",
                            String.format("%s = ?",
                                    "navigation_code"),
                            new String[]{navigationCode});
                }
            }
        } catch (Exception e) {
            L.e(tag, e);
        }
    }

    /**
     * Lets the trip that was in progress show up again in the list queries without going through
     * queryItem.
     */
    public void clearOnNavigationCode() {
        this.currentNavigationCode = "";
    }

    /**
     * Applies a server reply. Codes in the invalid list are deleted, and codes in the valid list
     * get sync_service set to 1, so getNoSyncServiceData stops returning them. A null reply does
     * nothing. Either list may be null or empty and is then skipped.
     */
    public void disposeFootMarkResponse(final Context ctx, FootMarkResponse.Reupload data) {
        synchronized (this) {
            if (data != null) {
                delete(ctx, data.getInvalid());
                List<String> valid = data.getValid();
                // Re-entering the same monitor the thread already holds just nests the lock.
                synchronized (this) {
                    if (valid != null && !valid.isEmpty()) {
                        try {
                            YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(ctx);
                            SQLiteDatabase db = helper.getWritableDatabase();
                            if (db.isOpen()) {
                                // One ContentValues object is reused for every valid code, because
                                // the only change is the same sync_service value.
                                ContentValues values = new ContentValues();
                                values.put("sync_service", 1);
                                for (String navigationCode : valid) {
                                    db.update("foot_mark", values,
                                            String.format("%s = ?",
                                                    "navigation_code"),
                                            new String[]{navigationCode});
                                }
                            }
                        } catch (Exception e) {
                            L.e(tag, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Logging out wipes the whole table, not just the current owner's rows.
     */
    public void loginOut(Context ctx) {
        clearFootMarkTable(ctx);
    }

    /**
     * Double-checked creation: the unsynchronized null check skips the lock once the instance
     * exists. The second check inside the lock keeps two racing threads from each creating one.
     */
    public static UserFootMarkDao get() {
        if (instance == null) {
            synchronized (UserFootMarkDao.class) {
                if (instance == null) {
                    instance = new UserFootMarkDao();
                }
            }
        }
        return instance;
    }

    /**
     * Logging in also clears the table. Local history is then rebuilt only through addFromService
     * and new trips.
     */
    public void onLoginSuccess(Context ctx) {
        clearFootMarkTable(ctx);
    }

    /**
     * Starts a trip. The code of the new row becomes currentNavigationCode, so list queries hide
     * this trip until queryItem or clearOnNavigationCode resets it. The row is inserted with
     * sync_service 0.
     */
    public synchronized void addRoutePlanInfo(Context ctx, FootMarkModel footMarkModel) {
        this.currentNavigationCode = footMarkModel.getNavigation_code();
        String userId = Accounts.getUserId(ctx);
        String uuid;
        try {
            YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(ctx);
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("navigation_code",
                        footMarkModel.getNavigation_code());
                values.put("est_distance",
                        footMarkModel.getEst_distance());
                values.put("est_toll_cost",
                        footMarkModel.getEst_toll_cost());
                values.put("est_time",
                        footMarkModel.getEst_time());
                values.put("route_type",
                        footMarkModel.getRoute_type());
                // New trips start unsynced, so getNoSyncServiceData picks them up once they pass
                // its validity checks.
                values.put("sync_service",
                        0);
                values.put("order_id",
                        footMarkModel.getOrder_id());
                values.put("navigation_start_time",
                        footMarkModel.getNavigation_start_time());
                // Exactly one owner column is filled. With no user id the row is keyed by the
                // MyUuid value, and otherwise by user_id. The queries below filter on the same
                // column for the same reason.
                if (TextUtils.isEmpty(userId)) {
                    uuid = MyUuid.getUuid(ctx);
                    values.put("uuid", uuid);
                } else {
                    values.put("user_id", userId);
                }
                // An empty or null origin name is replaced by a fixed default road name, so the
                // stored origin is never blank.
                values.put("origin_name",
                        TextUtils.isEmpty(footMarkModel.getOrigin_name()) ?
                                "无名道路" : footMarkModel.getOrigin_name());
                db.insert("foot_mark", null, values);
            }
        } catch (Exception e) {
            L.e(tag, e);
        }
    }

    /**
     * Ends the trip with the given code. In one transaction it writes the completion type, re-plan
     * count and travelled distance, then reads the full row back into a new model. Returns null if
     * no row has that code or any step fails. It clears currentNavigationCode first, so the
     * finished trip appears in later list queries. The method is not declared synchronized.
     */
    public FootMarkModel queryItem(Context context, String completeType,
                                   int rePlanCount, float distance, String navigationCode) {
        this.currentNavigationCode = "";
        YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        String userId = Accounts.getUserId(context);
        FootMarkModel model = null;
        try {
            if (db.isOpen()) {
                // Update and read-back share a transaction, so the returned model reflects the
                // values just written.
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("complete_type", completeType);
                values.put("re_plan_count", rePlanCount);
                values.put("distance", distance);
                // When a user is logged in, a row first stored under the MyUuid value is handed to
                // the user: user_id is filled and uuid is blanked, so later user_id queries find
                // it. Without a user id the owner columns stay as they were.
                if (!TextUtils.isEmpty(userId)) {
                    values.put("user_id", userId);
                    values.put("uuid", "");
                }
                db.update("foot_mark", values,
                        String.format("%s = ?", "navigation_code"),
                        new String[]{navigationCode});
                Cursor cursor = db.query("foot_mark", new String[]{"*"},
                        String.format("%s = ?", "navigation_code"),
                        new String[]{navigationCode}, null, null, null);
                try {
                    // Only the first matching row is read, because navigation codes are looked up
                    // as if unique.
                    if (cursor.moveToNext()) {
                        float est_distance = cursor.getFloat(cursor.getColumnIndex("est_distance"));
                        int est_toll_cost = cursor.getInt(cursor.getColumnIndex("est_toll_cost"));
                        float est_time = cursor.getFloat(cursor.getColumnIndex("est_time"));
                        String route_type = cursor.getString(cursor.getColumnIndex("route_type"));
                        int strategy = cursor.getInt(cursor.getColumnIndex("strategy"));
                        String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                        String user_id = cursor.getString(cursor.getColumnIndex("user_id"));
                        String navi_code = cursor.getString(cursor.getColumnIndex("navigation_code"));
                        String origin_name = cursor.getString(cursor.getColumnIndex("origin_name"));
                        String destination_name = cursor.getString(cursor.getColumnIndex("destination_name"));
                        float navi_distance = cursor.getFloat(cursor.getColumnIndex("distance"));
                        int re_plan_count = cursor.getInt(cursor.getColumnIndex("re_plan_count"));
                        String complete_type = cursor.getString(cursor.getColumnIndex("complete_type"));
                        float max_speed = cursor.getFloat(cursor.getColumnIndex("max_speed"));
                        long navigation_start_time = cursor.getLong(cursor.getColumnIndex("navigation_start_time"));
                        long navigation_end_time = cursor.getLong(cursor.getColumnIndex("navigation_end_time"));
                        model = new FootMarkModel();
                        model.setEst_distance(est_distance);
                        model.setEst_toll_cost(est_toll_cost);
                        model.setEst_time(est_time);
                        model.setRoute_type(route_type);
                        model.setRe_plan_count(re_plan_count);
                        model.setStrategy(strategy);
                        model.setUuid(uuid);
                        model.setUser_id(user_id);
                        model.setNavigation_code(navi_code);
                        model.setOrigin_name(origin_name);
                        model.setDestination_name(destination_name);
                        model.setDistance(navi_distance);
                        model.setMax_speed(max_speed);
                        model.setComplete_type(complete_type);
                        model.setNavigation_start_time(navigation_start_time);
                        model.setNavigation_end_time(navigation_end_time);
                    }
                } catch (Throwable throwable) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable th) {
                            throwable.addSuppressed(th);
                        }
                    }
                    throw throwable;
                }
                cursor.close();
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            L.e(tag, e);
        } finally {
            // endTransaction only runs if beginTransaction did. If setTransactionSuccessful was
            // never reached, the changes are discarded.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        return model;
    }

    /**
     * Called repeatedly during a trip to overwrite max speed and end time on the row matching the
     * model's navigation code. Each call replaces the stored values rather than comparing them, so
     * the caller must pass the running maximum.
     */
    public synchronized void updateOnLocationMove(Context ctx, FootMarkModel model) {
        try {
            YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(ctx);
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("max_speed", model.getMax_speed());
                values.put("navigation_end_time",
                        model.getNavigation_end_time());
                String destination_name = model.getDestination_name();
                // The destination is written only when non-empty, so a known name is not erased by
                // a later update that lacks one.
                if (!TextUtils.isEmpty(destination_name)) {
                    values.put("destination_name", destination_name);
                }
                db.update("foot_mark", values,
                        String.format("%s = ?", "navigation_code"),
                        new String[]{model.getNavigation_code()});
            }
        } catch (Exception e) {
            L.e(tag, e);
        }
    }

    /**
     * Builds the trip history for the current owner, newest start time first, and sums the
     * distance of the kept trips. Rows that fail the validity check are deleted in the same
     * transaction. The trip in progress is neither listed nor deleted. On failure the result holds
     * whatever was set before the exception, possibly nothing.
     */
    public synchronized FootMarkResult queryAllFromFootMark(Context ctx) {
        FootMarkResult footMarkResult = new FootMarkResult();
        List<FootMarkModel> result = new ArrayList<>();
        List<String> invalidNavigationCode = new ArrayList<>();
        YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();
        String userId = Accounts.getUserId(ctx);
        // An int total means each addition of a float distance is narrowed back to int by the
        // compound assignment. For example, adding 812.7 to 0 gives 812, and adding 600.9 to that
        // gives 1412.
        int totalDistance = 0;
        try {
            if (db.isOpen()) {
                db.beginTransaction();
                Cursor cursor;
                // The owner column matches the one addRoutePlanInfo fills. With no user id only
                // rows under the MyUuid value are read.
                if (TextUtils.isEmpty(userId)) {
                    cursor = db.query("foot_mark",
                            new String[]{"*"},
                            String.format("%s = ?", "uuid"),
                            new String[]{MyUuid.getUuid(ctx)},
                            null, null,
                            "navigation_start_time DESC",
                            null);
                } else {
                    cursor = db.query("foot_mark",
                            new String[]{"*"},
                            String.format("%s = ?", "user_id"),
                            new String[]{userId},
                            null, null,
                            "navigation_start_time DESC",
                            null);
                }
                try {
                    while (cursor.moveToNext()) {
                        String navi_code = cursor.getString(cursor.getColumnIndex("navigation_code"));
                        // The navigation still in progress is left out
                        if (TextUtils.isEmpty(this.currentNavigationCode) || !this.currentNavigationCode.equals(navi_code)) {
                            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                            String user_id = cursor.getString(cursor.getColumnIndex("user_id"));
                            String origin_name = cursor.getString(cursor.getColumnIndex("origin_name"));
                            String destination_name = cursor.getString(cursor.getColumnIndex("destination_name"));
                            float distance = cursor.getFloat(cursor.getColumnIndex("distance"));
                            float max_speed = cursor.getFloat(cursor.getColumnIndex("max_speed"));
                            long navigation_start_time = cursor.getLong(cursor.getColumnIndex("navigation_start_time"));
                            long navigation_end_time = cursor.getLong(cursor.getColumnIndex("navigation_end_time"));
                            // Incomplete or too short trips are collected for deletion
                            if (distance == 0 || max_speed == 0 || navigation_end_time == 0 || distance < 500) {
                                invalidNavigationCode.add(navi_code);
                                continue;
                            }
                            FootMarkModel model = new FootMarkModel();
                            model.setUuid(uuid);
                            model.setUser_id(user_id);
                            model.setNavigation_code(navi_code);
                            model.setOrigin_name(origin_name);
                            model.setDestination_name(destination_name);
                            model.setDistance(distance);
                            model.setMax_speed(max_speed);
                            model.setNavigation_start_time(navigation_start_time);
                            model.setNavigation_end_time(navigation_end_time);
                            result.add(model);
                            totalDistance += distance;
                        }
                    }
                    footMarkResult.setDistance(totalDistance);
                    footMarkResult.setNativeData(result);
                } catch (Throwable throwable) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable th) {
                            throwable.addSuppressed(th);
                        }
                    }
                    throw throwable;
                }
                cursor.close();
                // Deletion waits until the cursor is closed so rows are not removed while it is
                // still being iterated. Because it runs inside the same transaction, a failure
                // keeps the rows.
                if (!invalidNavigationCode.isEmpty()) {
                    for(String invalid: invalidNavigationCode)
                        db.delete("foot_mark",
                                String.format("%s = ?", "navigation_code"),
                                new String[]{invalid});
                }
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            L.e(tag, e);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        return footMarkResult;
    }

    /**
     * Merges server history into the table under the current owner, skipping codes that already
     * exist locally, and marks inserted rows synced. All inserts are done in one transaction. An
     * exception, logged here, rolls back the whole batch. A null or empty list returns at once.
     */
    public synchronized void addFromService(Context context, List<FootMarkResponse.NaviHistory> naviHistories)
            throws IllegalStateException {
        if (naviHistories == null || naviHistories.isEmpty()) return;
        String userId = Accounts.getUserId(context);
        YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            if (db.isOpen()) {
                db.beginTransaction();
                // The ContentValues object is reused across items. The owner column is put once
                // here. Every later put overwrites the same keys, so no item's values leak into
                // the next row.
                ContentValues values = new ContentValues();
                if (TextUtils.isEmpty(userId)) {
                    values.put("uuid",
                            MyUuid.getUuid(context));
                } else {
                    values.put("user_id", userId);
                }
                for (FootMarkResponse.NaviHistory item : naviHistories) {
                    String navigationCode = item.getNavi_code();
                    Cursor cursor = db.query("foot_mark",
                            new String[]{"*"},
                            String.format("%s = ?", "navigation_code"),
                            new String[]{navigationCode}, null, null, null);
                    try {
                        // Only records not yet stored locally are inserted
                        if (!cursor.moveToNext()) {
                            values.put("navigation_code", navigationCode);
                            values.put("origin_name", item.getOrigin_name());
                            values.put("destination_name", item.getDestination_name());
                            values.put("distance", item.getDistance());
                            values.put("max_speed", item.getMax_sph());
                            values.put("navigation_start_time", item.getStart_time());
                            // The end time is derived from the start plus the spent time. For
                            // example, a start of 1000 and spend of 250 give 1250. Keeping it
                            // non-zero lets the row pass the end-time check of the list queries.
                            values.put("navigation_end_time", item.getStart_time() + item.getSpend_time());
                            values.put("sync_service", 1);
                            db.insert("foot_mark", null, values);
                        }
                    } catch (Throwable throwable) {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Throwable th) {
                                throwable.addSuppressed(th);
                            }
                        }
                        throw throwable;
                    }
                    cursor.close();
                }
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            L.e(tag, e);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Counts every row of the current owner using the readable database. Unlike the list queries
     * it does not skip the trip in progress or too-short trips, so it can be larger than the
     * number of models queryAllFromFootMark returns. It returns 0 on any failure.
     */
    public int queryNativeCount(Context context) {
        int count = 0;
        String userId = Accounts.getUserId(context);
        try {
            YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(context);
            SQLiteDatabase db = helper.getReadableDatabase();
            String sql;
            String selectionArg;
            if (db.isOpen()) {
                if (TextUtils.isEmpty(userId)) {
                    sql = "select count(*) from foot_mark where uuid = ?";
                    selectionArg = MyUuid.getUuid(context);
                } else {
                    sql = "select count(*) from foot_mark where user_id = ?";
                    selectionArg = userId;
                }
                Cursor cursor = db.rawQuery(sql, new String[]{selectionArg});
                try {
                    // count(*) always yields one row. The moveToNext check only guards the read.
                    if (cursor.moveToNext()) {
                        count = cursor.getInt(0);
                    }
                } catch (Throwable throwable) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable th) {
                            throwable.addSuppressed(th);
                        }
                    }
                    throw throwable;
                }
                cursor.close();
            }
        } catch (Exception e) {
            L.e(tag, e);
        }
        return count;
    }

    /**
     * Marks the finished trip as synced. It replaces origin and destination names only with
     * non-empty values, so existing names survive empty arguments. A code with no row updates
     * nothing.
     */
    public synchronized void onNavigationCompleteSuccess(Context ctx, String navi_code,
                                                         String origin_name, String destination_name) {
        try {
            YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(ctx);
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("sync_service",
                        1);
                if (!TextUtils.isEmpty(origin_name))
                    values.put("origin_name", origin_name);
                if (!TextUtils.isEmpty(destination_name))
                    values.put("destination_name", destination_name);
                db.update("foot_mark", values,
                        String.format("%s = ?", "navigation_code"),
                        new String[]{navi_code});
            }
        } catch (Exception e) {
            L.e(tag, e);
        }
    }

    /**
     * Collects the current owner's rows with sync_service 0, newest first, for upload. It skips
     * the trip in progress and deletes rows that fail the same validity rule as
     * queryAllFromFootMark. Returns an empty list if nothing qualifies or anything fails.
     */
    public synchronized List<FootMarkModel> getNoSyncServiceData(Context ctx) {
        List<FootMarkModel> result = new ArrayList<>();
        List<String> invalidData = new ArrayList<>();
        String userId = Accounts.getUserId(ctx);
        YoungSQLiteOpenHelper helper = YoungSQLiteOpenHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            if (db.isOpen()) {
                db.beginTransaction();
                String sql;
                // Despite its name, this holds the selection argument for the owner column, not a
                // column list.
                String columns;
                if (TextUtils.isEmpty(userId)) {
                    sql = String.format("%s = ?", "uuid");
                    columns = MyUuid.getUuid(ctx);
                } else {
                    sql = String.format("%s = ?", "user_id");
                    columns = userId;
                }
                // The owner filter is extended to add the sync flag. With a user id the clause
                // becomes "user_id = ? AND sync_service = ?" with arguments of the id and "0".
                sql = String.format("%s AND %s = ?",
                        sql, "sync_service");
                Cursor cursor = db.query("foot_mark",
                        new String[]{"*"}, sql, new String[]{columns, Integer.toString(0)}, null, null,
                        "navigation_start_time DESC"
                        , null);
                try {
                    while (cursor.moveToNext()) {
                        String navi_code = cursor.getString(cursor.getColumnIndex("navigation_code"));
                        // The navigation still in progress is left out
                        if (TextUtils.isEmpty(this.currentNavigationCode) || !this.currentNavigationCode.equals(navi_code)) {
                            float est_distance = cursor.getFloat(cursor.getColumnIndex("est_distance"));
                            int est_toll_cost = cursor.getInt(cursor.getColumnIndex("est_toll_cost"));
                            float est_time = cursor.getFloat(cursor.getColumnIndex("est_time"));
                            String route_type = cursor.getString(cursor.getColumnIndex("route_type"));
                            int re_plan_count = cursor.getInt(cursor.getColumnIndex("re_plan_count"));
                            int strategy = cursor.getInt(cursor.getColumnIndex("strategy"));
                            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                            String user_id = cursor.getString(cursor.getColumnIndex("user_id"));
                            String origin_name = cursor.getString(cursor.getColumnIndex("origin_name"));
                            String destination_name = cursor.getString(cursor.getColumnIndex("destination_name"));
                            float distance = cursor.getFloat(cursor.getColumnIndex("distance"));
                            String complete_type = cursor.getString(cursor.getColumnIndex("complete_type"));
                            float max_speed = cursor.getFloat(cursor.getColumnIndex("max_speed"));
                            long navigation_start_time = cursor.getLong(cursor.getColumnIndex("navigation_start_time"));
                            long navigation_end_time = cursor.getLong(cursor.getColumnIndex("navigation_end_time"));
                            // Incomplete or too short trips are collected for deletion
                            if (distance == 0 || max_speed == 0 || navigation_end_time == 0 || distance < 500) {
                                invalidData.add(navi_code);
                                continue;
                            }
                            FootMarkModel model = new FootMarkModel();
                            model.setEst_distance(est_distance);
                            model.setEst_toll_cost(est_toll_cost);
                            model.setEst_time(est_time);
                            model.setRoute_type(route_type);
                            model.setRe_plan_count(re_plan_count);
                            model.setStrategy(strategy);
                            model.setUuid(uuid);
                            model.setUser_id(user_id);
                            model.setNavigation_code(navi_code);
                            model.setOrigin_name(origin_name);
                            model.setDestination_name(destination_name);
                            model.setDistance(distance);
                            model.setMax_speed(max_speed);
                            // An empty completion type, for example on a trip never closed by
                            // queryItem, is sent as "unexpected", so the uploaded value is never
                            // blank.
                            model.setComplete_type(TextUtils.isEmpty(complete_type) ? "unexpected" : complete_type);
                            model.setNavigation_start_time(navigation_start_time);
                            model.setNavigation_end_time(navigation_end_time);
                            result.add(model);
                        }
                    }
                    // These deletions run while the cursor is still open but after its last row is
                    // read. They commit only with setTransactionSuccessful just below.
                    if (!invalidData.isEmpty()) {
                        for (String invalid : invalidData) {
                            db.delete("foot_mark",
                                    String.format("%s = ?", "navigation_code"),
                                    new String[]{invalid});
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Throwable throwable) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable th) {
                            throwable.addSuppressed(th);
                        }
                    }
                    throw throwable;
                }
                cursor.close();
            }
        } catch (Exception e) {
            L.e(tag, e);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        return result;
    }
}
