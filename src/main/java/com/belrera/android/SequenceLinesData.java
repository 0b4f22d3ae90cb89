/*
 * Keeps board line records in a local SQLite table behind the ProviderData methods; each record
 * holds a game id, a line id and start and end columns and rows. Each call opens the database
 * through the inner helper. Write errors are swallowed and reported as -1 or 0, while query errors
 * reach the caller.
 */
package com.belrera.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SequenceLinesData implements ProviderData {
	public static final String C_ID = "_id";
	public static final String C_GAME_ID = "gameid";
	public static final String C_LINE_ID = "lineid";
	public static final String C_START_COL = "start_col";
	public static final String C_START_ROW = "start_row";
	public static final String C_END_COL = "end_col";
	public static final String C_END_ROW = "end_row";

	private static final String TAG = "LinesData";
	private final DbHelper dbHelper;
	public static final String TABLE = "lines";
	public static final String DATABASE = "lines.db";
	/**
	 * Raising the version makes onUpgrade drop and recreate the table, which discards all stored
	 * lines.
	 */
	public static final int VERSION = 12;

	public SequenceLinesData(Context context) {
		dbHelper = new DbHelper(context);
	}

	/**
	 * A row whose key collides with an existing row replaces it. Returns the new row id, or -1 if
	 * the insert failed or threw.
	 */
	public long insertOrReplace(ContentValues values) {	
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long result_id = -1; // -1 will let us know if something went wrong.
		try {
			result_id = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
		} 

		return result_id;
	}

	/**
	 * Returns the number of rows changed, and also 0 when the call throws.
	 */
	public int update(ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count = 0;
		try {
			count = db.update(TABLE, values, where, whereArgs);
		} catch (Exception e) {
		}
		return count;
	}

	/**
	 * Follows the same rule as update: it returns 0 on an exception, so a failure looks like no
	 * match.
	 */
	public int delete(String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count = 0;
		try {
			count = db.delete(TABLE, where, whereArgs);
		} catch (Exception e) {
		}
		return count;
	}

	/**
	 * Opens a readable database and returns the cursor still open, so the caller must close it.
	 * Exceptions are not caught here.
	 */
	public Cursor query(String[] columns, String where, String[] whereArgs, String orderBy) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(TABLE, columns, where, whereArgs, null, null, orderBy);

	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Closes the helper when the object is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	class DbHelper extends SQLiteOpenHelper {

		private static final String TAG = "DbHelper";
		Context context;

		public DbHelper(Context context) {
			super(context, DATABASE, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "create table " + TABLE
					+ "(" + C_ID + " int primary key, "
					+ C_GAME_ID + " int, "
					+ C_LINE_ID + " int, "
					+ C_START_COL + " int, "
					+ C_START_ROW + " int, "
					+ C_END_COL + " int, "
					+ C_END_ROW + " int)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists " + TABLE);
			onCreate(db);
		}

	}

}
