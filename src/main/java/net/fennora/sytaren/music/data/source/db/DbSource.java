/*
 * Keeps one row per track in a local SQLite table, keyed by track id, holding play progress, start
 * and end times and an uploaded flag. One instance, built on the application context, serves every
 * caller. Its data methods are synchronized on that instance, so reads and writes never
 * interleave. Rows are written by addOrUpdate and read back newest-ended first by getRecords,
 * optionally only those still at uploaded 0. markUploaded flags them once they have reached the
 * account, and getPlayedSeconds gives the stored position of one track.
 */
package net.fennora.sytaren.music.data.source.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.data.model.HistoryPlayRecord;
import net.fennora.sytaren.utils.L;

/**
 * Ximalaya play history kept on the phone (SQLite "music_history.db", table play_record): how far
 * each track was played, and whether the record was uploaded to the account yet.
 */
public class DbSource extends SQLiteOpenHelper {
    private static final String TAG = "DbSource";
    private static final String TABLE = "play_record";
    private static DbSource sInstance;

    /**
     * Creates the instance lazily on the first call; synchronized, so two threads racing here
     * still build only one helper.
     */
    public static synchronized DbSource get() {
        if (sInstance == null) {
            sInstance = new DbSource(MainApplication.getInstance());
        }
        return sInstance;
    }

    private DbSource(Context context) {
        // Version 1: SQLiteOpenHelper calls onCreate when the file is first created, and calls
        // onUpgrade only when this number is higher than the stored one.
        super(context, "music_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // track_id is the primary key, so a track has at most one row; uploaded holds the 0 or 1
        // written by addOrUpdate and markUploaded.
        db.execSQL("CREATE TABLE " + TABLE + " (track_id INTEGER PRIMARY KEY, album_id INTEGER, content_type INTEGER,"
                + " played_secs INTEGER, started_at INTEGER, ended_at INTEGER, uploaded INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts or replaces the record of its track; uploaded is 1 once the account has it.
     */
    public synchronized boolean addOrUpdate(HistoryPlayRecord record, int uploaded) {
        ContentValues values = new ContentValues();
        values.put("track_id", record.getTrack_id());
        values.put("album_id", record.getAlbum_id());
        values.put("content_type", record.getContent_type());
        values.put("played_secs", record.getPlayed_secs());
        values.put("started_at", record.getStarted_at());
        values.put("ended_at", record.getEnded_at());
        values.put("uploaded", uploaded);
        try {
            // CONFLICT_REPLACE drops the existing row with the same track_id and inserts the new
            // values. A replay of a track therefore overwrites its progress and also resets
            // uploaded to whatever is passed here. The call returns -1 on failure; thrown errors
            // are logged and also reported as false.
            return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            L.e(TAG, e);
            return false;
        }
    }

    /**
     * Seconds played of the track, 0 when unknown.
     */
    public synchronized int getPlayedSeconds(String trackId) {
        if (trackId == null) {
            return 0;
        }
        // The id is bound as text; the column's INTEGER affinity converts it to a number before
        // the comparison.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"played_secs"}, "track_id = ?",
                new String[]{trackId}, null, null, null)) {
            // A missing row gives 0, the same answer as a null id or a failed query.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            L.e(TAG, e);
            return 0;
        }
    }

    /**
     * Rows come back ordered by ended_at, latest first. When notUploadedOnly is set, only rows
     * with uploaded 0 are read. On an error the rows read so far are returned after logging, so
     * the list can be empty but is never null. The uploaded column itself is not copied into the
     * records.
     */
    public synchronized List<HistoryPlayRecord> getRecords(boolean notUploadedOnly) {
        List<HistoryPlayRecord> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, notUploadedOnly ? "uploaded = ?" : null,
                notUploadedOnly ? new String[]{"0"} : null, null, null, "ended_at DESC")) {
            while (cursor.moveToNext()) {
                HistoryPlayRecord record = new HistoryPlayRecord();
                record.setTrack_id(cursor.getInt(cursor.getColumnIndexOrThrow("track_id")));
                record.setAlbum_id(cursor.getInt(cursor.getColumnIndexOrThrow("album_id")));
                record.setContent_type(cursor.getInt(cursor.getColumnIndexOrThrow("content_type")));
                record.setPlayed_secs(cursor.getInt(cursor.getColumnIndexOrThrow("played_secs")));
                record.setStarted_at(cursor.getLong(cursor.getColumnIndexOrThrow("started_at")));
                record.setEnded_at(cursor.getLong(cursor.getColumnIndexOrThrow("ended_at")));
                list.add(record);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return list;
    }

    /**
     * Issues one UPDATE per record, setting uploaded to 1 for its track_id; a record whose track
     * has no row changes nothing. A later addOrUpdate with uploaded 0 clears the flag again.
     */
    public synchronized void markUploaded(List<HistoryPlayRecord> records) {
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        for (HistoryPlayRecord record : records) {
            getWritableDatabase().update(TABLE, values, "track_id = ?", new String[]{String.valueOf(record.getTrack_id())});
        }
    }
}
