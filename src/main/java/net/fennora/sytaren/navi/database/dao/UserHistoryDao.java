/*
 * Records the current owner's searched places in the "history" table and reads them back.
 * addHistory runs one transaction that finds the place through AddressRows.match, then either
 * rewrites that row or inserts a new one, and finally trims the owner's rows to the newest
 * MAX_COUNT by time. addByPoi turns a voice result into a SearchAddress and passes it to
 * addHistory. delete and deleteList remove by row id or by the place match. All the data methods
 * except addByPoi are synchronized on the single shared instance.
 */
package net.fennora.sytaren.navi.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.amap3d.database.YoungSQLiteOpenHelper;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.utils.L;

/**
 * Data access for the "history" table of searched and visited places, newest first. A place
 * searched again is moved to the top instead of being stored twice.
 */
public class UserHistoryDao {
    private static final String TABLE = "history";
    private static final String tag = "UserHistoryDao";
    /**
     * Older entries beyond this count are dropped when a new one is added.
     */
    static final int MAX_COUNT = 50;
    private static UserHistoryDao instance;

    private UserHistoryDao() {
    }

    public static UserHistoryDao get() {
        if (instance == null) {
            synchronized (UserHistoryDao.class) {
                if (instance == null) {
                    instance = new UserHistoryDao();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the row id of the entry, or -1 when the address is null or the write fails.
     */
    public synchronized long addHistory(Context context, SearchAddress address) {
        if (address == null) {
            return -1;
        }
        // Stays -1 unless the lookup finds a row or the insert sets it.
        long id = -1;
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getWritableDatabase();
            String[] owner = AddressRows.owner(context);
            // One set of values serves both the update and the insert. Because the update rewrites
            // time with the current clock, a repeated place moves to the top of the time DESC
            // order.
            ContentValues values = AddressRows.values(owner, address);
            values.put("time", System.currentTimeMillis());
            List<String> args = new ArrayList<>();
            String where = AddressRows.match(owner, address, args);
            // Lookup, write and trim run as one unit. If any step throws, setTransactionSuccessful
            // is skipped and endTransaction rolls all of them back.
            db.beginTransaction();
            try {
                Cursor cursor = db.query(TABLE, new String[]{"_id"}, where, args.toArray(new String[0]), null, null, null);
                try {
                    if (cursor.moveToNext()) {
                        // Only the first matching row is reused. Any further duplicates are left
                        // as they are.
                        id = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
                if (id > 0) {
                    db.update(TABLE, values, "_id = ?", new String[]{Long.toString(id)});
                } else {
                    id = db.insert(TABLE, null, values);
                }
                // Keeps the newest MAX_COUNT rows of the owner.
                db.delete(TABLE, owner[0] + " = ? AND _id NOT IN (SELECT _id FROM " + TABLE + " WHERE "
                                + owner[0] + " = ? ORDER BY time DESC LIMIT ?)",
                        new String[]{owner[1], owner[1], Integer.toString(MAX_COUNT)});
                // Reached only when all three steps succeeded. For example, with 50 entries
                // stored, adding a new place inserts a 51st row, and the trim deletes the row with
                // the oldest time, leaving 50.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            L.e(tag, e);
        }
        return id;
    }

    /**
     * Stores a place chosen by voice; items without coordinates are skipped.
     */
    public long addByPoi(Context context, NaviSpeechItem item) {
        // Coordinates count as missing only when both are exactly 0. A point with latitude 0 and
        // longitude 103.8 is still stored.
        if (item == null || (item.getLat() == 0 && item.getLng() == 0)) {
            return -1;
        }
        // Only these fields are filled in. Coordinates become text through Double.toString, for
        // example 31.2304 becomes "31.2304". This method is not synchronized itself and takes the
        // lock inside addHistory.
        SearchAddress address = new SearchAddress();
        address.setName(item.getTitle());
        address.setDistrict(item.getSubTitle());
        address.setPoi_id(item.getPoiId());
        address.setAd_code(item.getAdCode());
        address.setPoint_latitude(Double.toString(item.getLat()));
        address.setPoint_longitude(Double.toString(item.getLng()));
        return addHistory(context, address);
    }

    /**
     * The owner's entries, newest first; empty on failure.
     */
    public synchronized List<SearchAddress> queryAll(Context context) {
        List<SearchAddress> list = new ArrayList<>();
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getReadableDatabase();
            String[] owner = AddressRows.owner(context);
            // Uses the same time DESC order as the trim, so the list holds exactly the rows a trim
            // keeps.
            Cursor cursor = db.query(TABLE, null, owner[0] + " = ?", new String[]{owner[1]}, null, null, "time DESC");
            try {
                list = AddressRows.read(cursor, false);
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            L.e(tag, e);
        }
        return list;
    }

    /**
     * Deletes by row id when the address has one, else the matching place.
     */
    public synchronized int delete(Context context, SearchAddress address) {
        // A positive row id is used on its own, with no fallback to the place match when it
        // removes nothing.
        if (address == null) {
            return 0;
        }
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getWritableDatabase();
            String[] owner = AddressRows.owner(context);
            if (address.get_id() > 0) {
                return db.delete(TABLE, owner[0] + " = ? AND _id = ?", new String[]{owner[1], Integer.toString(address.get_id())});
            }
            List<String> args = new ArrayList<>();
            String where = AddressRows.match(owner, address, args);
            return db.delete(TABLE, where, args.toArray(new String[0]));
        } catch (Exception e) {
            L.e(tag, e);
        }
        return 0;
    }

    /**
     * A null list clears the owner's whole history.
     */
    public synchronized int deleteList(Context context, List<SearchAddress> addresses) {
        // A null list clears the owner's whole history. An empty list deletes nothing and returns
        // 0.
        if (addresses == null) {
            try {
                SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getWritableDatabase();
                String[] owner = AddressRows.owner(context);
                return db.delete(TABLE, owner[0] + " = ?", new String[]{owner[1]});
            } catch (Exception e) {
                L.e(tag, e);
                return 0;
            }
        }
        int count = 0;
        // Each item is removed in its own call with its own error handling, so an item that fails
        // adds 0 and the rest still run. No transaction covers the loop.
        for (SearchAddress address : addresses) {
            count += delete(context, address);
        }
        return count;
    }
}
