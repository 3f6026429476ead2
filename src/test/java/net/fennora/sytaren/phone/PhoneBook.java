/*
 * Fakes the phone's contacts and call-log provider. Every query gets a cursor of exactly one row
 * read from one static map, whatever its URI, selection, arguments or sort order, so the same
 * values answer both phone and call-log lookups. Inserts, updates and deletes change nothing and
 * report nothing done.
 */
package net.fennora.sytaren.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's address book and call log for the phone tests: one contact, 张三, called a minute
 * ago. Answers the columns asked for (all of a phone row when none are named).
 */
public class PhoneBook extends ContentProvider {
    /**
     * Keyed by column name. A requested column with no entry, such as Phone.PHOTO_URI in the
     * default projection, comes back as a null cell.
     */
    private static final Map<String, Object> ROW = new HashMap<>();

    static {
        ROW.put(Phone.DISPLAY_NAME, "张三");
        ROW.put(Phone.NUMBER, "138 0013 8000");
        ROW.put(Phone.STARRED, "0");
        ROW.put(Phone.TYPE, Phone.TYPE_MOBILE);
        ROW.put(CallLog.Calls.NUMBER, "13800138000");
        ROW.put(CallLog.Calls.CACHED_NAME, "张三");
        ROW.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection != null ? projection
                : new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.STARRED, Phone.PHOTO_URI, Phone.TYPE};
        // Rewritten on every query, so the call is always 60000 ms before the moment of asking.
        // This changes the shared static map.
        ROW.put(CallLog.Calls.DATE, System.currentTimeMillis() - 60000);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = ROW.get(columns[i]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
