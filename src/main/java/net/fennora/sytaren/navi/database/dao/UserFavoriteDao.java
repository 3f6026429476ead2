/*
 * Reads and writes the current owner's saved places in the "favorite" table through one shared
 * instance. Every row is scoped to the owner that AddressRows.owner returns, and AddressRows.match
 * finds a place by its details. query and queryAll read rows. add checks with query first, so a
 * place already saved returns its stored row instead of a second copy. update and remove target
 * the row id when the address carries one. Otherwise they fall back to the place match. All data
 * methods are synchronized on the instance, so one call finishes before the next starts.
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
import net.fennora.sytaren.utils.L;

/**
 * Data access for the "favorite" table of saved places. Pinned places (is_sticky 1) come first,
 * the most recently pinned on top, then the others newest first.
 */
public class UserFavoriteDao {
    private static final String TABLE = "favorite";
    private static final String tag = "UserFavoriteDao";
    /**
     * Created on the first get() call and shared afterwards, so every caller locks the same object
     * through the synchronized methods.
     */
    private static UserFavoriteDao instance;

    private UserFavoriteDao() {
    }

    public static UserFavoriteDao get() {
        if (instance == null) {
            synchronized (UserFavoriteDao.class) {
                if (instance == null) {
                    instance = new UserFavoriteDao();
                }
            }
        }
        return instance;
    }

    /**
     * The stored favorite matching this place (by poi id, else name and point), or null.
     */
    public synchronized SearchAddress query(Context context, SearchAddress address) {
        if (address == null) {
            return null;
        }
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getReadableDatabase();
            List<String> args = new ArrayList<>();
            // match returns a where clause for this owner and place and appends its bind values to
            // args in order, so args must start empty and be passed to the query unchanged.
            String where = AddressRows.match(AddressRows.owner(context), address, args);
            // The limit of "1" means that when several rows match, only the first one the database
            // returns is read.
            Cursor cursor = db.query(TABLE, null, where, args.toArray(new String[0]), null, null, null, "1");
            try {
                if (cursor.moveToNext()) {
                    return AddressRows.readOne(cursor, true);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // Any failure, including a database that cannot be opened, is caught here and the
            // method returns null, the same as "not found".
            L.e(tag, e);
        }
        return null;
    }

    /**
     * Returns an empty list, never null, when the read fails.
     */
    public synchronized List<SearchAddress> queryAll(Context context) {
        List<SearchAddress> list = new ArrayList<>();
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getReadableDatabase();
            String[] owner = AddressRows.owner(context);
            // owner[0] is the owner column and owner[1] its bound value. Rows with is_sticky 1
            // sort before rows with 0. Among them, a larger sticky_time comes first and time
            // breaks ties. For example, pinned rows with sticky_time 200 and 100 come before an
            // unpinned row with time 300.
            Cursor cursor = db.query(TABLE, null, owner[0] + " = ?", new String[]{owner[1]}, null, null,
                    "is_sticky DESC, sticky_time DESC, time DESC");
            try {
                list = AddressRows.read(cursor, true);
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            L.e(tag, e);
        }
        return list;
    }

    /**
     * Returns the row id of the favorite (the existing one when the place is already saved), or
     * -1 on failure.
     */
    public synchronized int add(Context context, SearchAddress address) {
        if (address == null) {
            return -1;
        }
        // For a place already saved, its stored _id is returned and nothing is written, so the
        // name and pin state carried by the argument are not applied here.
        SearchAddress stored = query(context, address);
        if (stored != null) {
            return stored.get_id();
        }
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getWritableDatabase();
            ContentValues values = AddressRows.values(AddressRows.owner(context), address);
            // New rows take the current clock, which orders unpinned favorites in queryAll.
            values.put("time", System.currentTimeMillis());
            values.put("new_name", address.getNew_name());
            values.put("is_sticky", address.getIsStick());
            values.put("sticky_time", address.getStickTime());
            // SQLiteDatabase.insert returns -1 when the row is not written, and that value passes
            // straight through. The long row id is narrowed to int.
            return (int) db.insert(TABLE, null, values);
        } catch (Exception e) {
            L.e(tag, e);
        }
        return -1;
    }

    /**
     * Writes the new name and pin state of a stored favorite; returns the number of rows changed.
     */
    public synchronized int update(Context context, SearchAddress address) {
        if (address == null) {
            return 0;
        }
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getWritableDatabase();
            String[] owner = AddressRows.owner(context);
            ContentValues values = new ContentValues();
            values.put("new_name", address.getNew_name());
            values.put("is_sticky", address.getIsStick());
            values.put("sticky_time", address.getStickTime());
            // Every update resets sync_service to 0, whichever fields actually changed.
            values.put("sync_service", 0);
            // A row id of 0 or less counts as unknown and uses the place match instead. When a
            // positive id matches no row, the result is 0 with no fallback.
            if (address.get_id() > 0) {
                return db.update(TABLE, values, owner[0] + " = ? AND _id = ?", new String[]{owner[1], Integer.toString(address.get_id())});
            }
            List<String> args = new ArrayList<>();
            String where = AddressRows.match(owner, address, args);
            return db.update(TABLE, values, where, args.toArray(new String[0]));
        } catch (Exception e) {
            L.e(tag, e);
        }
        return 0;
    }

    /**
     * Removes by row id when known, else the matching place; returns the number of rows removed.
     */
    public synchronized int remove(Context context, SearchAddress address) {
        if (address == null) {
            return 0;
        }
        try {
            SQLiteDatabase db = YoungSQLiteOpenHelper.getInstance(context).getWritableDatabase();
            String[] owner = AddressRows.owner(context);
            if (address.get_id() > 0) {
                int rows = db.delete(TABLE, owner[0] + " = ? AND _id = ?", new String[]{owner[1], Integer.toString(address.get_id())});
                // An id delete that removes nothing falls through to the place match, so an
                // address whose id no longer exists can still be removed.
                if (rows > 0) {
                    return rows;
                }
            }
            List<String> args = new ArrayList<>();
            String where = AddressRows.match(owner, address, args);
            return db.delete(TABLE, where, args.toArray(new String[0]));
        } catch (Exception e) {
            L.e(tag, e);
        }
        return 0;
    }
}
