/*
 * Base for table-specific DAOs: subclasses supply the table name and the writable and readable
 * databases, and the shared methods build deletes and existence queries on those three hooks.
 * Create, update, query and login-sync hooks have do-nothing defaults that return 0 or null, so a
 * subclass overrides only what its table needs. Each delete and lookup method is synchronized on
 * the DAO instance and catches and logs every exception with TAG instead of throwing. A failure
 * therefore leaves the caller with no result rather than a crash.
 */
package net.fennora.sytaren.common.database.dao.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.utils.L;

/**
 * 描述 DAO对象基类
 * @param <D> dao对象
 * @param <S> 当前项目需要同步服务端的实体类
 */
public abstract class BaseDao<D, S> {

    /**
     * Log tag for caught exceptions; it is static and not final, so assigning it from any subclass
     * changes it for every DAO.
     */
    public static String TAG = "";

    /**
     * 获取表名
     *
     * @return 返回表名
     */
    protected abstract String getTableName();

    /**
     * 得到当前环境可写的SQLiteDatabase
     *
     * @param context 上下文
     * @return sqLiteDatabase
     */
    protected abstract SQLiteDatabase getWritableDatabase(Context context);

    /**
     * 得到当前环境只读的SQLiteDatabase
     *
     * @param context 上下文
     * @return sqLiteDatabase
     */
    protected abstract SQLiteDatabase getReadableDatabase(Context context);

    /**
     * 添加数据
     * @param context 上下文
     * @param dao 实体数据
     */
    protected int add(Context context, D dao) {
        // The base version writes nothing and returns 0; a subclass that needs inserts, removals
        // or updates must override the matching method.
        return 0;
    }

    /**
     * 移除数据
     * @param context 上下文
     * @param dao 实体数据
     */
    protected int remove(Context context, D dao) {
        return 0;
    }

    /**
     * 更新数据
     * @param context 上下文
     * @param dao 实体数据
     */
    protected int update(Context context, D dao) {
        return 0;
    }
    /**
     * 获取全部数据信息
     * @param context 上下文
     * @return 数据信息
     */
    protected List<D> queryAll(Context context) {
        // The base version returns null rather than an empty list, so callers of a DAO that does
        // not override it must handle null.
        return null;
    }

    /**
     * 登录成功保存数据
     */
    public void saveLoginSuccessData(Context context, List<S> preLoginNoSyncData) {
    }

    /**
     * 退出登录，并且清除数据
     */
    public synchronized void loginOut(Context context) {
        // Signing out only empties the table through clear; the instance lock is reentrant, so
        // calling the synchronized clear from here does not block.
        clear(context);
    }

    /**
     * 清除数据
     */
    public synchronized void clear(Context context) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase(context);
            // A closed database is skipped silently, leaving the rows in place.
            if (!sqLiteDatabase.isOpen()) {
                return;
            }
            if (getTableName() != "common_destination") {
                // With a null where clause SQLiteDatabase.delete removes every row of the table.
                sqLiteDatabase.delete(getTableName(), null, null);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * 登录过程中，同步服务端的状态
     */
    public void changeSyncServiceStatus(Context context, List<S> item) {
    }

    /**
     * 获取没有登录，没有同步服务端的数据
     */
    public List<S> queryNoLoginWaitSyncData(Context context) {
        return null;
    }

    /**
     * 登录成功后，执行操作该表数据
     */
    public List<S> queryLoginNoSyncData(Context context) {
        return null;
    }

    /**
     * 根据列名和内容删除数据
     */
    public synchronized void deleteByColumName(Context context, String column, String value) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase(context);
            if (sqLiteDatabase.isOpen()) {
                // The value is bound as an argument, but the column name is concatenated into the
                // clause, so column must be a real column name; for column id and value 7 this
                // deletes the rows where id equals 7.
                String whereClause = column + "= ?";
                String[] whereArgs = new String[]{value};
                sqLiteDatabase.delete(getTableName(), whereClause, whereArgs);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * 删除列值不在给定值中的数据
     * @param context
     * @param column 列名
     * @param value 需要保留的列值
     */
    public synchronized void deleteExceptByColumName(Context context, String column, String[] value) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase(context);
            if (sqLiteDatabase.isOpen()) {
                String tableName = getTableName();
                // For kept values a and b that both exist, the loop below turns this into " where
                // col !=? and col !=?", giving "delete from table where col !=? and col !=?" with
                // a and b bound in that order.
                String result = " where " + column + " !=";

                List<String> syncValues = new ArrayList<>();
                // Only values that match at least one row are kept; a null array throws here and
                // is caught and logged below.
                for (String s : value) {
                    if (isColumnExists(context, column, s)) {
                        syncValues.add(s.trim());
                    }
                }

                // If no given value matches any row, nothing is deleted, so the table is not
                // emptied when none of the values to keep is present.
                if (syncValues.isEmpty()) {
                    return;
                }

                // 值通过绑定参数传入
                for(int index = 0; index < syncValues.size(); index ++) {
                    // Every placeholder except the last is followed by another "and column !="
                    // term, so n kept values give n placeholders joined by and.
                    if(index < syncValues.size() - 1) {
                        result += "? and " + column + " !=";
                    } else {
                        result += "?";
                    }
                }

                String sql = "delete from " + tableName + result;
                L.e("sql", "sql:" + sql);
                // execSQL binds the trimmed kept values to the placeholders in list order.
                sqLiteDatabase.execSQL(sql, syncValues.toArray());
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
    /**
     * Returns true when at least one row holds the given value in column; a closed database or any
     * exception gives false, and the cursor is closed in finally on every path.
     * deleteExceptByColumName calls this while already holding the reentrant instance lock.
     */
    protected synchronized boolean isColumnExists(Context context, String column, String value) {
        Cursor cursor = null;
        boolean result = false;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase(context);
            if (sqLiteDatabase.isOpen()) {
                String selection = column + "=?";
                String[] selectionArgs = new String[]{value};
                cursor = sqLiteDatabase.query(getTableName(), null, selection, selectionArgs, null, null, null);
                if (cursor != null) {
                    // moveToFirst is true only when the query returned at least one row.
                    result = cursor.moveToFirst();
                }

                L.e("sql", "value:" + value + ",result:" + result);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }

        return result;
    }
}
