/*
 * Stores favourite players (a name and a photo URL keyed by _id) in a private SQLite database and
 * wraps insert, update, delete and query on that one table. The inner helper creates the table on
 * first open. On any version change it drops and recreates the table, so raising VERSION discards
 * every stored row. Write methods swallow exceptions and report failure through their return
 * value, and the query methods return open Cursors that the caller must close.
 */
package com.belrera.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class FavPlayerData {
	private static final String TAG = "FavPlayerData";
	
	public static final String DATABASE = "favplayer.db";
	public static final int VERSION = 29;
	public static final String TABLE = "favplayer";

	public static final String C_ID = BaseColumns._ID;
	public static final String C_FAV_PLAYER_NAME = "fav_player_name";
	public static final String C_PHOTO_URL = "photo_url";
	
	/**
	 * Default order for getFavPlayerUpdates sorts names Z to A; the ascending constant sorts A to
	 * Z for callers who pass it to query.
	 */
	public static final String GET_ALL_ORDER_BY = C_FAV_PLAYER_NAME + " DESC";
	public static final String GET_ALL_FAVPLAYERID_ASC = C_FAV_PLAYER_NAME + " ASC";
	
	
	//
	// Helper class
	//
	class DbHelper extends SQLiteOpenHelper {
		private static final String TAG = "DbHelper";
		Context context;
		public DbHelper(Context context) {
			super(context, DATABASE, null, VERSION);
			this.context = context;
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "create table " + TABLE 
		               + "(" + C_ID + " int primary key, "
		               + C_FAV_PLAYER_NAME + " text, "
		               + C_PHOTO_URL + " text)";
			db.execSQL(sql);
		}
		@Override 
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String sql = "drop table if exists " + TABLE;
			db.execSQL(sql);
			onCreate(db);
		}
	}
	private final DbHelper dbHelper;
	public FavPlayerData(Context context) {
		dbHelper = new DbHelper(context);
	}
	/**
	 * A row whose _id already exists is replaced. Returns the new row id, or -1 when the insert
	 * fails or throws.
	 */
	public long insertOrReplace(ContentValues values){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = -1;
		try {
			id = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
		}
		return id;
	}
	/**
	 * Returns the number of rows changed, or 0 when the statement throws, so a failure looks the
	 * same as no matching rows.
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
	 * Returns the number of rows removed, or 0 when the statement throws.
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
	 * Returns every favourite with all columns; the caller owns the Cursor.
	 */
	public Cursor getFavPlayerUpdates() {
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		return db.query(TABLE, null, null, null, null, null, GET_ALL_ORDER_BY);
	}
	public Cursor query(String[] columns, String where, String[] whereArgs, String order) { 
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(TABLE, columns, where, whereArgs, null, null, order);
	}
	public void close() {
		dbHelper.close();
	}
	/**
	 * Closes the helper when the object is garbage collected; close can also be called directly.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.close();
	}
}
