/*
 * Reads and writes the saved home and company slots in the shared YoungSQLiteOpenHelper database.
 * Each row is keyed by the owner column, user_id or uuid, together with order_id. update writes
 * over the slot or inserts it. queryItem turns the newest matching row into a Destination. The
 * LatLng getters build on queryItem. The database methods are synchronized on the singleton, and
 * errors are logged and swallowed.
 */
package net.fennora.sytaren.navi.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;

import net.fennora.sytaren.amap3d.database.YoungSQLiteOpenHelper;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MyUuid;

/**
 * Data access for the "common_destination" table: one row per slot (order id 0 is home, 1 is
 * company) of the current owner, which is the logged-in user (user_id) or else the device uuid.
 */
public class UserDestinationsDao {
    private static final String TABLE = "common_destination";
    private static final String tag = "UserDestinationsDao";
    /**
     * Created lazily by get(). The DAO holds no context; each call passes one in.
     */
    private static UserDestinationsDao instance;

    private UserDestinationsDao() {
    }

    /**
     * Double-checked creation. The DAO has no fields, so any instance behaves the same.
     */
    public static UserDestinationsDao get() {
        if (instance == null) {
            synchronized (UserDestinationsDao.class) {
                if (instance == null) {
                    instance = new UserDestinationsDao();
                }
            }
        }
        return instance;
    }

    /**
     * The owner clause and its argument: user_id when someone is logged in, uuid otherwise.
     */
    private static String[] owner(Context context) {
        String userId = Accounts.getUserId(context);
        if (TextUtils.isEmpty(userId)) {
            return new String[]{"uuid", MyUuid.getUuid(context)};
        }
        return new String[]{"user_id", userId};
    }

    /**
     * Returns null when the slot is empty or the query fails.
     */
    public synchronized Destination queryItem(Context context, int orderId) {
        Destination destination = null;
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getReadableDatabase();
            String[] owner = owner(context);
            // If a slot has more than one row, the newest by time wins because of time DESC with a
            // limit of 1.
            Cursor cursor = db.query(TABLE, null, owner[0] + " = ? AND order_id = ?",
                    new String[]{owner[1], Integer.toString(orderId)}, null, null, "time DESC", "1");
            try {
                if (cursor.moveToNext()) {
                    destination = new Destination();
                    destination.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                    destination.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
                    destination.setUser_id(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
                    destination.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
                    destination.setOrder_id(cursor.getInt(cursor.getColumnIndexOrThrow("order_id")));
                    destination.setDest_name(cursor.getString(cursor.getColumnIndexOrThrow("dest_name")));
                    destination.setDest_address(cursor.getString(cursor.getColumnIndexOrThrow("dest_address")));
                    destination.setSync_service(cursor.getInt(cursor.getColumnIndexOrThrow("sync_service")));
                    destination.setService_id(cursor.getString(cursor.getColumnIndexOrThrow("service_id")));
                    destination.setKey_points(cursor.getString(cursor.getColumnIndexOrThrow("key_points")));
                    destination.setStrategy(cursor.getInt(cursor.getColumnIndexOrThrow("strategy")));
                    // Coordinates are stored as text, written by update with Double.toString.
                    destination.setLatitudeText(cursor.getString(cursor.getColumnIndexOrThrow("latitude")));
                    destination.setLongitudeText(cursor.getString(cursor.getColumnIndexOrThrow("longitude")));
                }
            } finally {
                // The cursor is closed even when reading a column throws, for example if a column
                // is missing.
                cursor.close();
            }
        } catch (Exception e) {
            // Any failure leaves destination null, so callers cannot tell an error from an empty
            // slot.
            L.e(tag, e);
        }
        return destination;
    }

    /**
     * Stores the slot, replacing what it held; the address is kept as both name and address. The
     * row is marked as not yet synced.
     */
    public synchronized void update(Context context, int orderId, double latitude, double longitude, String address) {
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getWritableDatabase();
            String[] owner = owner(context);
            ContentValues values = new ContentValues();
            // Only the current owner column is written. The other owner column stays unset on new
            // rows.
            values.put(owner[0], owner[1]);
            // A fresh time means this row is the one queryItem returns for the slot.
            values.put("time", System.currentTimeMillis());
            values.put("order_id", orderId);
            values.put("dest_name", address);
            values.put("dest_address", address);
            values.put("sync_service", 0);
            values.put("latitude", Double.toString(latitude));
            values.put("longitude", Double.toString(longitude));
            // The slot is updated in place first. If no row exists yet, for example on the first
            // save of home, 0 rows change and a new row is inserted. If several rows exist, all of
            // them are overwritten.
            int rows = db.update(TABLE, values, owner[0] + " = ? AND order_id = ?",
                    new String[]{owner[1], Integer.toString(orderId)});
            if (rows == 0) {
                db.insert(TABLE, null, values);
            }
        } catch (Exception e) {
            L.e(tag, e);
        }
    }

    public synchronized void delete(Context context, int orderId) {
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getWritableDatabase();
            String[] owner = owner(context);
            // Removes every row of the slot for the current owner. An empty slot is not an error.
            db.delete(TABLE, owner[0] + " = ? AND order_id = ?", new String[]{owner[1], Integer.toString(orderId)});
        } catch (Exception e) {
            L.e(tag, e);
        }
    }

    /**
     * Null when the slot is empty or has no coordinates.
     */
    public LatLng getLocationByOrderId(Context context, int orderId) {
        // Not synchronized itself, but queryItem is, so the read is still serialized.
        Destination destination = queryItem(context, orderId);
        return destination == null ? null : destination.getPoint();
    }

    public LatLng getHomeLocation(Context context) {
        // Order id 0 is the home slot.
        return getLocationByOrderId(context, 0);
    }

    public LatLng getCompanyLocation(Context context) {
        // Order id 1 is the company slot.
        return getLocationByOrderId(context, 1);
    }
}
