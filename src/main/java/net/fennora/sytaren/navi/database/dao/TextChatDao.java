/*
 * Stores talkie room messages in their own SQLite database. Each row is keyed by owner and message
 * uuid, and also carries the room, sender JSON, type, data, path, progress, time and a read flag.
 * insert replaces any copy with the same uuid. query pages backwards in time. countUnread and
 * markRead work on the is_read flag per room. All public methods are synchronized on the singleton
 * and catch their exceptions, logging them and returning 0, an empty list or nothing.
 */
package net.fennora.sytaren.navi.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.utils.L;

/**
 * Text chat messages of the talkie rooms, kept per signed-in user (owner) and room, so the chat
 * shows its history and the map shows the unread count. Values always go in as parameters.
 */
public class TextChatDao extends SQLiteOpenHelper {
    private static final String TAG = "TextChatDao";
    private static final String DB_NAME = "text_chat.db";
    private static final String TABLE = "text_chat";
    /** Messages per page of history. */
    public static final int PAGE_SIZE = 20;

    /**
     * Volatile, so the double-checked locking in get() sees a fully built instance.
     */
    private static volatile TextChatDao instance;

    public static TextChatDao get(Context context) {
        if (instance == null) {
            synchronized (TextChatDao.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an activity.
                    instance = new TextChatDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private TextChatDao(Context context) {
        // Schema version 1, so onUpgrade is not called until the version is raised.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // is_read defaults to 1. Only rows written with read false count as unread.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uuid TEXT, owner_id TEXT, room_id TEXT, user TEXT, type INTEGER, data TEXT, url_path TEXT, "
                + "progress INTEGER, time INTEGER, is_read INTEGER DEFAULT 1)");
        // The index follows the owner, room and time filters and the time ordering used by query.
        db.execSQL("CREATE INDEX IF NOT EXISTS text_chat_room ON " + TABLE + "(owner_id, room_id, time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a message (replacing an older copy with the same uuid). */
    public synchronized void insert(String ownerId, ITalkieMessage message, boolean read) {
        // Messages without a room are ignored, since room_id is needed to find them again.
        if (message == null || message.getRoom() == null) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // A null uuid throws here; the exception is caught below and nothing is stored.
            String uuid = message.getUuid().toString();
            // Deleting the old copy first keeps one row per owner and uuid. The table itself has
            // no unique constraint.
            db.delete(TABLE, "owner_id = ? AND uuid = ?", new String[]{str(ownerId), uuid});
            ContentValues values = new ContentValues();
            values.put("uuid", uuid);
            values.put("owner_id", str(ownerId));
            values.put("room_id", message.getRoom().getId());
            values.put("user", userJson(message.getUser()));
            values.put("type", message.getType());
            values.put("data", message.getData());
            values.put("url_path", message.getUrlPath());
            values.put("progress", message.getProgress());
            values.put("time", message.getTimestamp());
            // The read flag controls whether the message counts toward countUnread.
            values.put("is_read", read ? 1 : 0);
            db.insert(TABLE, null, values);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /** Writes the message's data, progress and time over its stored copy. */
    public synchronized int update(String ownerId, ITalkieMessage message) {
        // Returns how many rows changed. 0 means the message was not stored, was null, or the
        // update failed.
        if (message == null) return 0;
        try {
            ContentValues values = new ContentValues();
            values.put("data", message.getData());
            // A null path is not written, so a stored path is not erased by an update that lacks
            // one.
            if (message.getUrlPath() != null) {
                values.put("url_path", message.getUrlPath());
            }
            values.put("progress", message.getProgress());
            values.put("time", message.getTimestamp());
            return getWritableDatabase().update(TABLE, values, "owner_id = ? AND uuid = ?",
                    new String[]{str(ownerId), message.getUuid().toString()});
        } catch (Exception e) {
            L.e(TAG, e);
            return 0;
        }
    }

    public synchronized int delete(String ownerId, String uuid) {
        try {
            // Null owner or uuid are bound as "", which matches only rows stored with "".
            return getWritableDatabase().delete(TABLE, "owner_id = ? AND uuid = ?", new String[]{str(ownerId), str(uuid)});
        } catch (Exception e) {
            L.e(TAG, e);
            return 0;
        }
    }

    public synchronized int deleteRoom(String ownerId, String roomId) {
        try {
            // Removes the whole room history for this owner, read and unread.
            return getWritableDatabase().delete(TABLE, "owner_id = ? AND room_id = ?", new String[]{str(ownerId), str(roomId)});
        } catch (Exception e) {
            L.e(TAG, e);
            return 0;
        }
    }

    /**
     * Up to PAGE_SIZE messages of the room older than beforeTime, oldest first. Picture and text
     * messages still "sending" when the app went away are returned as failed (progress 0).
     */
    public synchronized List<ITalkieMessage> query(String ownerId, IRoom room, long beforeTime) {
        List<ITalkieMessage> list = new ArrayList<>();
        // Without a room there is nothing to match, so the list is empty.
        if (room == null) return list;
        Cursor cursor = null;
        try {
            // time < beforeTime is strict, so a message exactly at beforeTime belongs to the
            // previous page. Passing a time after every message returns the newest page.
            cursor = getReadableDatabase().query(TABLE, null, "owner_id = ? AND room_id = ? AND time < ?",
                    new String[]{str(ownerId), str(room.getId()), String.valueOf(beforeTime)},
                    null, null, "time DESC", String.valueOf(PAGE_SIZE));
            while (cursor.moveToNext()) {
                ITalkieMessage message = read(cursor, room, ownerId);
                // Rows that ITalkieMessage.fromJson cannot turn into a message are skipped, so a
                // page can hold fewer than PAGE_SIZE.
                if (message != null) {
                    list.add(message);
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        } finally {
            if (cursor != null) cursor.close();
        }
        // Runs even after an exception, so any rows read before the failure are still returned
        // oldest first.
        Collections.reverse(list);
        return list;
    }

    public synchronized int countUnread(String ownerId, String roomId) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE
                    + " WHERE owner_id = ? AND room_id = ? AND is_read = 0", new String[]{str(ownerId), str(roomId)});
            // COUNT(*) returns one row. 0 is returned only if there is no row or on error.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            L.e(TAG, e);
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public synchronized void markRead(String ownerId, String roomId) {
        try {
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            // Only unread rows of the room are touched; the return count is not used.
            getWritableDatabase().update(TABLE, values, "owner_id = ? AND room_id = ? AND is_read = 0",
                    new String[]{str(ownerId), str(roomId)});
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Rebuilds the JSON shape that ITalkieMessage.fromJson reads. url_path and progress are not
     * part of it, so they are set afterwards.
     */
    private static ITalkieMessage read(Cursor cursor, IRoom room, String ownerId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
        json.put("type", cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        json.put("data", cursor.getString(cursor.getColumnIndexOrThrow("data")));
        json.put("time", cursor.getLong(cursor.getColumnIndexOrThrow("time")));
        String user = cursor.getString(cursor.getColumnIndexOrThrow("user"));
        if (user != null) {
            // The sender is stored as JSON text from userJson and parsed back. A NULL column
            // leaves the user out.
            json.put("user", new JSONObject(user));
        }
        ITalkieMessage message = ITalkieMessage.fromJson(json, room, ownerId);
        if (message == null) return null;
        message.setUrlPath(cursor.getString(cursor.getColumnIndexOrThrow("url_path")));
        int progress = cursor.getInt(cursor.getColumnIndexOrThrow("progress"));
        // Only the value 1 is mapped to 0. Every other progress value is kept as stored.
        message.setProgress(progress == 1 ? 0 : progress);
        return message;
    }

    private static String userJson(IUser user) {
        // No sender means a NULL column.
        if (user == null) return null;
        try {
            JSONObject json = new JSONObject();
            json.put("id", user.getId());
            json.put("name", user.getName());
            json.put("aliasName", user.getAliasName());
            json.put("avatar", user.getAvatar());
            return json.toString();
        } catch (JSONException e) {
            // If the sender cannot be written as JSON, the message is stored without one.
            return null;
        }
    }

    /**
     * Android rejects null bind arguments, so null ids become "" in every where clause and in
     * owner_id.
     */
    private static String str(String s) {
        return s == null ? "" : s;
    }
}
