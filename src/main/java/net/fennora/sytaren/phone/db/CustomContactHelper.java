/*
 * Stores custom phone contacts in a single SQLite table keyed by phone number, with a vip column
 * that takes the values 0, 1 or 2. The save, remove and updateVIP methods move a number between
 * these values. getAll and getVIP read the rows back, matching vip 0 or 2 and vip 1 or 2
 * respectively, so a row at 2 appears in both. Every data method works through the static instance
 * field rather than this, so getHelper must have been called before any of them.
 */
package net.fennora.sytaren.phone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.utils.L;

public class CustomContactHelper extends SQLiteOpenHelper {

    /**
     * Single shared helper, created lazily by getHelper; all queries and writes below dereference
     * it.
     */
    private static CustomContactHelper instance;
    static String logTag = "CustomContactHelper";
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        String tableName = "custom_contact";
        // number is the primary key, so there is at most one row per number. The uDID, user_id,
        // sync_service and edit_status columns are neither read nor written by the methods here.
        builder.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" ( ")
                .append("number").append(" text primary key , ")
                .append("name").append(" text, ")
                .append("position").append(" integer, ")
                .append("uDID").append(" text, ")
                .append("user_id").append(" text, ")
                .append("sync_service").append(" integer, ")
                .append("vip").append(" integer, ")
                .append("edit_status").append(" integer")
                .append("  ) ");
        db.execSQL(builder.toString());
    }

    /**
     * Left empty, and the constructor passes schema version 1 to the superclass.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    private CustomContactHelper(Context context) {
        super(context, "custom_contact.db", null, 1);
    }

    public static synchronized CustomContactHelper getHelper(Context context) {
        if (instance == null) {
            // Holds the application context rather than the caller's context, since the instance
            // lives as long as the process.
            instance = new CustomContactHelper(context.getApplicationContext());
        }
        return instance;
    }

    public List<CustomContact> getAll() {
        // Stays null when no row matches or the query throws, so callers get null rather than an
        // empty list.
        List<CustomContact> list = null;
        try {
            SQLiteDatabase database = instance.getReadableDatabase();
            try(Cursor cursor = database.query("custom_contact", null, "vip = 0 or vip = 2", null, null, null, null)) {
                if (cursor != null && cursor.getCount() > 0) {
                    list = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        CustomContact customContact = new CustomContact();
                        customContact.setName(cursor.getString(cursor.getColumnIndex("name")));
                        customContact.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                        customContact.setVip(cursor.getInt(cursor.getColumnIndex("vip")));
                        customContact.setPostion(cursor.getInt(cursor.getColumnIndex("position")));
                        list.add(customContact);
                    }
                }
            }
        } catch (Exception e) {
            L.e(logTag, e);
        }
        return list;

    }

    public CustomContact getVIP() {
        CustomContact contact = null;
        try {
            SQLiteDatabase database = instance.getReadableDatabase();
            try(Cursor cursor = database.query("custom_contact", null, "vip= 1 or vip= 2 ", null, null, null, null)) {
                if (cursor != null && cursor.getCount() > 0) {
                    contact = new CustomContact();
                    // The same object is overwritten on every row, so if several rows match, the
                    // fields of the last row read are returned.
                    while (cursor.moveToNext()) {
                        contact.setName(cursor.getString(cursor.getColumnIndex("name")));
                        contact.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                        contact.setVip(cursor.getInt(cursor.getColumnIndex("vip")));
                        contact.setPostion(cursor.getInt(cursor.getColumnIndex("position")));
                    }
                }
            }
        } catch (Exception e) {
            L.e(logTag, e);
        }
        return contact;
    }

    public boolean isExist(String number) {
        boolean flag = false;
        try {
            SQLiteDatabase database = instance.getReadableDatabase();
            try(Cursor cursor = database.query("custom_contact", null, "number= ? ", new String[]{ number }, null, null, null)) {
                if (cursor != null) {
                    // Only the row count matters; no column is read.
                    if(cursor.getCount() > 0) flag = true;
                }
            }
        } catch (Exception e) {
            L.e(logTag, e);
        }
        return flag;
    }

    public int isVIP(String number) {
        // Stays 0 when the number has no row or the query fails, so a missing number is
        // indistinguishable from one stored with vip 0.
        int vip = 0;
        try {
            SQLiteDatabase database = instance.getReadableDatabase();
            try(Cursor cursor = database.query("custom_contact", null, "number= ? ", new String[]{number}, null, null, null)) {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToNext()) {
                            vip = cursor.getInt(cursor.getColumnIndex("vip"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            L.e(logTag, e);
        }
        return vip;
    }

    public void remove(String number, boolean keepContact) {
        // A row at 2 is in both lists, so only one side is dropped. For example, remove(n, true)
        // on a row at 2 leaves it at 0, and remove(n, false) leaves it at 1. Any other value,
        // including a missing row that reads as 0, goes to the delete branch.
        if (isVIP(number) == 2) {
            if (keepContact) {
                updateVIP(number, 0);
            } else {
                updateVIP(number, 1);
            }
        } else {
            try {
                SQLiteDatabase database = instance.getWritableDatabase();
                database.delete("custom_contact", "number = ?", new String[]{number});
            } catch (Exception e) {
                L.e(logTag, e);
            }
        }
    }

    public void save(CustomContact customContact, boolean isVip) {
        try {
            SQLiteDatabase database = instance.getWritableDatabase();
            // An existing number is always set to 2, whatever isVip is and whatever its current
            // value. For example, a row at 0 saved with isVip false still becomes 2, and its name
            // and position are not updated.
            boolean exist = isExist(customContact.getNumber());
            if (!exist) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", customContact.getName());
                contentValues.put("number", customContact.getNumber());
                contentValues.put("position", customContact.getPostion());
                contentValues.put("vip", isVip ? 1 : 0);
                database.insert("custom_contact", null, contentValues);
            } else {
                updateVIP(customContact.getNumber(), 2);
            }

        } catch (Exception e) {
            L.e(logTag, e);
        }
    }

    public void updateVIP(String number, int status) {
        try {
            SQLiteDatabase database = instance.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("vip", status);
            // Changes only an existing row; if the number has no row, nothing is inserted and no
            // error is raised.
            database.update("custom_contact", contentValues, "number = ?", new String[]{number});
        } catch (Exception e) {
            L.e(logTag, e);
        }
    }
}
