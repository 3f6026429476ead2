/*
 * Creates and migrates a local SQLite database, young.db at schema version 12, holding history,
 * favorites, common destinations, navigation footprints and motorcycle ride paths. One instance is
 * shared through getInstance. The version fixed there is what SQLiteOpenHelper compares with the
 * stored version to choose between onCreate and onUpgrade. Every create uses IF NOT EXISTS and
 * every drop uses IF EXISTS, so migration steps can drop or rebuild tables whether or not they are
 * present. onUpgrade runs a series of independent version checks in order, so several of them can
 * apply to one upgrade.
 */
package net.fennora.sytaren.amap3d.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;

public class YoungSQLiteOpenHelper extends SQLiteOpenHelper {

	private static YoungSQLiteOpenHelper instance;
	private static final String tag = YoungSQLiteOpenHelper.class.getSimpleName();


	/**
	 * The factory argument is not passed on; the default cursor factory is used.
	 */
	private YoungSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createHistoryTable(db);
		createFavoriteTable(db);
		createCommonDestinationTable(db);
		createFootMarkTable(db);
		createMotoPathTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		L.e(tag, "onUpgrade oldVersion " + oldVersion + " newVersion " + newVersion);
		// These exact-step checks fire only when newVersion equals the step's target, so an
		// upgrade from 3 straight to 12 skips them and the range checks below handle it.
		if(oldVersion == 3 && newVersion ==4){
			dropFootMarkTable(db);
			createFootMarkTable(db);
		}
		if(oldVersion == 4 && newVersion ==5){
			dropHistoryTable(db);
			createHistoryTable(db);
			db.execSQL("ALTER TABLE foot_mark ADD COLUMN strategy integer DEFAULT -1");
		}

		if(oldVersion == 5 && newVersion ==6){
			dropHistoryTable(db);
			dropCommonDestinationTable(db);
			dropFootMarkTable(db);
			createHistoryTable(db);
			createCommonDestinationTable(db);
			createFootMarkTable(db);
			createFavoriteTable(db);
		}
		// From here on each range check applies to any jump across its boundary; for example, 6→12
		// rebuilds favorites and destinations here and then again in the next block.
		if (oldVersion < 7 && newVersion >= 7) {
			dropCommonDestinationTable(db);
			dropFavoriteTable(db);
			createCommonDestinationTable(db);
			createFavoriteTable(db);
		}

		// Below version 8 every table is dropped and onCreate rebuilds all five with the current
		// columns, which is why the column-adding blocks below require oldVersion >= 8.
		if (oldVersion < 8 && newVersion >= 8) {
			dropHistoryTable(db);
			dropCommonDestinationTable(db);
			dropFavoriteTable(db);
			dropFootMarkTable(db);
			onCreate(db);
		}
		if(oldVersion < 9 && newVersion >=9){
			dropHistoryTable(db);
			createHistoryTable(db);
		}

		// For example, 8→12 runs this block, the service_id block and the version 12 block, adding
		// the favorite columns that createFavoriteTable already includes for new databases.
		if (oldVersion >= 8 && oldVersion < 10 && newVersion >= 10) {
			String sql = "ALTER  TABLE favorite ADD new_name text";
            db.execSQL(sql);
			sql = "ALTER  TABLE favorite ADD is_sticky integer DEFAULT 0";
            db.execSQL(sql);
			sql = "ALTER  TABLE favorite ADD sticky_time long";
			db.execSQL(sql);
		}

		if (oldVersion >= 8 && oldVersion < 11 && newVersion >= 11) {
			String sql = "ALTER  TABLE common_destination ADD service_id text";
			db.execSQL(sql);
		}

		// For 7→12 the rebuild at version 8 has already created service_id, and for 8→12 the block
		// above has added it. In both cases this ALTER fails on the duplicate column, and the
		// SQLException is caught and logged; moto_path is then created if it is absent.
		if (oldVersion < 12 && newVersion >= 12) {
			try {
				if (Config.isMotoOrEasyRide()) {
					String sql = "ALTER  TABLE common_destination  ADD service_id text";
					db.execSQL(sql);
				}
			} catch (SQLException e) {
				L.e(tag, "e = " + e);
			}
			createMotoPathTable(db);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance; it keeps the
	 * application context, and context arguments on later calls are ignored.
	 */
	public synchronized static YoungSQLiteOpenHelper getInstance(Context context) {
		if (instance == null) {
			// Raising this value triggers onUpgrade on existing installs, with newVersion set to
			// it.
			int current_version = 12;
            instance = new YoungSQLiteOpenHelper(context.getApplicationContext(), "young.db", null, current_version);
		}
		return instance;
	}

	private void createHistoryTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS history(_id integer primary key autoincrement, uuid text, user_id text, time long, type integer, sync_service integer DEFAULT 0, ad_code text, district text, poi_id text, point_latitude text, point_longitude text, name text)";
		L.d(tag, "sql - " + sql);
		db.execSQL(sql);
	}

	private void dropHistoryTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS history";
		L.e(tag, "sql - " + sql);
		db.execSQL(sql);
	}

	private void createCommonDestinationTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS common_destination(_id integer primary key autoincrement, uuid text, user_id text, time long, order_id integer, dest_name text, dest_address text, sync_service integer DEFAULT 0, service_id text, key_points text, strategy integer DEFAULT -1, latitude text, longitude text)";
		L.d(tag, "sql - " + sql);
		db.execSQL(sql);
	}

	private void dropFavoriteTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS favorite";
		L.e(tag, "sql - " + sql);
		db.execSQL(sql);
	}

	private void dropCommonDestinationTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS common_destination";
		L.e(tag, "sql - " + sql);
		db.execSQL(sql);
	}

	private void createFavoriteTable(SQLiteDatabase db) {
		// Includes new_name, is_sticky and sticky_time directly, matching the columns the version
		// 10 step adds to older tables.
		String sql = "CREATE TABLE IF NOT EXISTS favorite(" +
                 "_id integer primary key autoincrement, " +
                 "id integer, " +
                 "uuid text, " +
                 "user_id text, " +
                 "time long, " +
                 "type integer, " +
                 "sync_service integer DEFAULT 0, " +
                 "ad_code text, " +
                 "edit_status integer, " +//收藏项操作行为
                 "district text, " +
                 "poi_id text, " +
                 "point_latitude text, " +
                 "point_longitude text, " +
                 "new_name text, " +
                 "is_sticky integer DEFAULT 0, " +
                 "sticky_time long, " +
                 "name text" +
				")";
		L.d(tag, "sql - " + sql);
		db.execSQL(sql);
	}

	private void createFootMarkTable(SQLiteDatabase db) {
		// Includes strategy with default -1, the same column that the 4→5 step adds with ALTER.
		String sql = "CREATE TABLE IF NOT EXISTS foot_mark(" +
                        "_id integer primary key autoincrement, " +
                        "est_distance float, " +
                        "est_toll_cost integer, " +
                        "est_time float, " +
                        "route_type text, " +
                        "route_start_location text, " +
                        "route_end_location text, " +
                        "re_plan_count integer DEFAULT 0, " +
                        "sync_service integer DEFAULT 0, " +
                        "recording integer DEFAULT 0, " +
                        "strategy integer DEFAULT -1, " +
                        "uuid text, " +
                        "user_id text, " +
                        "order_id integer, " +
						"complete_type text, " +
						"navigation_code text, " +
						"origin_name text, " +
						"destination_name text, " +
						"distance float, " +
						"max_speed float, " +
						"navigation_start_time long, " +
						"navigation_end_time long" +
				")";
		L.d(tag, "sql - " + sql);
		db.execSQL(sql);
	}

	private void createMotoPathTable(SQLiteDatabase db) {
		// Used both on a fresh install and by the version 12 step, so one definition serves both
		// paths.
		String sql = "CREATE TABLE IF NOT EXISTS moto_path(" +
				"_id integer primary key autoincrement, " +
				"path_file_name text, " +
				"average_speed float, " +//平均速度
				"range float, " +//距离
				"use_time float, " +//用时
				"max_speed float, " +//最大速度
				"start_time long, " +//开始时间
				"end_time long" +//结束时间
				")";
		L.d(tag, "sql - " + sql);
		db.execSQL(sql);
	}

	private void dropFootMarkTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS foot_mark";
		L.e(tag, "sql - " + sql);
		db.execSQL(sql);
	}

}
