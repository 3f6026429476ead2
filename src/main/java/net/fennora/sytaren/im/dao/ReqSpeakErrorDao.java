/*
 * Stores failed error reports in a local SQLite table so they can be sent again later. A private
 * SQLiteOpenHelper creates the error_stats table on first open. The insert, query and list delete
 * methods each get that helper through getHelper, open the database, and log any exception instead
 * of throwing it. Each row gets an autoincrement _id, which query copies into each bean and delete
 * uses as its only key, so a bean must come from query before it can be deleted.
 */
package net.fennora.sytaren.im.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.utils.L;

/**
 * 抢麦错误信息, 数据库存储.
 * table: error_stats
 * id, name, detail, time, level
 */
public class ReqSpeakErrorDao {
    String logTag = "ReqSpeakErrorDao";
    /**
     * Created lazily by getHelper with the first non-null context passed in; later calls reuse it
     * whatever context they pass.
     */
    private ReqSpeakErrorHelper dbHelper;

    private class ReqSpeakErrorHelper extends SQLiteOpenHelper {

        ReqSpeakErrorHelper(Context context) {
            // Raising the version number from 1 would send existing databases through onUpgrade
            // instead of onCreate.
            super(context, "req_speak.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS error_stats(" +
                    "_id integer primary key autoincrement, " +
                    "name text, detail text, time long, level integer)";
            // IF NOT EXISTS keeps the statement harmless if it runs again; time holds whatever
            // millisecond value the caller passes to insert.
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Package-private, so only code in this package can create the DAO.
     */
    ReqSpeakErrorDao() {

    }

    /**
     * 插入一条错误记录
     * @param context 上下文
     * @param name 名字
     * @param detail 详情
     * @param time 时间
     * @param level 等级
     */
    public void insert(Context context, String name, String detail, long time, int level) {
        // Without a context no helper can be built, so the record is dropped silently.
        if (context == null) {
            return;
        }

        try {
            ReqSpeakErrorHelper helper = getHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("detail", detail);
                values.put("time", time);
                values.put("level", level);
                // The returned row id, or -1 when the insert fails, is not used.
                db.insert("error_stats", null, values);
            }
        } catch (Exception e) {
            L.e(logTag, e);
        }
    }

    /**
     * 查询所有数据
     * @param context 上下文
     * @return 所有记录, context 为空时返回 null
     */
    public List<ReqSpeakErrorBean> query(Context context) {
        if (context == null) {
            // A missing context gives null rather than an empty list, so callers must check for
            // both.
            return null;
        }

        List<ReqSpeakErrorBean> dataList = new ArrayList<>();
        try {
            ReqSpeakErrorHelper helper = getHelper(context);
            SQLiteDatabase db = helper.getReadableDatabase();
            if (db.isOpen()) {
                // Selecting "*" with no selection and no order returns every row in whatever order
                // SQLite yields; try-with-resources closes the cursor even if a getter throws.
                try (Cursor cursor = db.query("error_stats", new String[]{"*"}, null, null, null, null, null)) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String detail = cursor.getString(cursor.getColumnIndex("detail"));
                        long time = cursor.getLong(cursor.getColumnIndex("time"));
                        int level = cursor.getInt(cursor.getColumnIndex("level"));

                        ReqSpeakErrorBean bean = new ReqSpeakErrorBean();
                        bean.setId(id);
                        bean.setName(name);
                        bean.setDetail(detail);
                        bean.setTime(time);
                        bean.setLevel(level);

                        dataList.add(bean);
                    }
                }
            }
        } catch (Exception e) {
            // After an exception the list still holds the rows read so far, so the result may be
            // partial.
            L.e(logTag, e);
        }

        return dataList;
    }

    /**
     * 删除一条数据
     * @param context 上下文
     * @param model 数据模型
     */
    public void delete(Context context, ReqSpeakErrorBean model) {
        // Wraps the single bean so both overloads share one delete path.
        List<ReqSpeakErrorBean> list = new ArrayList<>();
        list.add(model);
        delete(context, list);
    }

    /**
     * 删除多条数据
     * @param context 上下文
     * @param list 数据模型
     */
    public void delete(Context context, List<ReqSpeakErrorBean> list) {
        if (context == null) {
            return;
        }

        try {
            ReqSpeakErrorHelper helper = getHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                // Each bean costs one DELETE by _id; a null list or a null bean throws inside the
                // try and is only logged, and rows deleted before it stay deleted.
                for (ReqSpeakErrorBean model : list) {
                    String sql = String.format("%s = ?", "_id");
                    String[] args = new String[] {Long.toString(model.getId())};
                    db.delete("error_stats", sql, args);
                }
            }
        } catch (Exception e) {
            L.e(logTag, e);
        }
    }

    /**
     * Creates the helper at most once; it stays bound to the context given on the first call.
     */
    private synchronized ReqSpeakErrorHelper getHelper(Context context) {
        if (dbHelper == null) {
            synchronized (ReqSpeakErrorDao.class) {
                if (dbHelper == null) {
                    dbHelper = new ReqSpeakErrorHelper(context);
                }
            }
        }

        return dbHelper;
    }
}
