/*
 * Keeps the cards of a player's hand in a private SQLite table, one row per card with its game id,
 * position, value, suit and instance, all stored as integers. Its helper creates the table on
 * first open and drops and recreates it on any version change, which discards stored cards. Writes
 * swallow exceptions and signal failure by return value, and query returns an open Cursor that the
 * caller must close.
 */
package com.belrera.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class HandData implements ProviderData {
	private static final String TAG = "HandData";
	
	public static final String DATABASE = "hand.db";
	public static final int VERSION = 9;
	public static final String TABLE = "hand";

	public static final String C_ID = BaseColumns._ID;
	public static final String C_CARD_VALUE = "value";
	public static final String C_CARD_INSTANCE = "instance";
	public static final String C_CARD_SUIT = "suit";
	public static final String C_GAME_ID = "gameid";
	public static final String C_POSITION = "position";
		
	/**
	 * Orders cards by position, lowest first, for callers that pass it as the order argument of
	 * query.
	 */
	public static final String GET_ALL_ORDER_BY = C_POSITION + " ASC";
	
	
	//
	// Helper class
	//
	class DbHelper extends SQLiteOpenHelper {
		private static final String TAG = "DbHelper";
		/**
		 * Never assigned; the constructor passes its context only to SQLiteOpenHelper.
		 */
		Context context;
		public DbHelper(Context context) {
			super(context, DATABASE, null, VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "create table " + TABLE 
		               + "(" + C_ID + " int primary key, "
		               + C_GAME_ID 			+ " int,"
		               + C_POSITION 		+ " int,"
		               + C_CARD_VALUE 		+ " int, "
		               + C_CARD_SUIT 		+ " int, "
		               + C_CARD_INSTANCE 	+ " int)";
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
	
	public HandData(Context context) {
		dbHelper = new DbHelper(context);
	}
	
	/**
	 * A card row with an existing _id is overwritten. Returns the row id, or -1 when the insert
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
	 * Returns the number of rows changed, or 0 when the statement throws.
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

	public Cursor query(String[] columns, String where, String[] whereArgs, String order) { 
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(TABLE, columns, where, whereArgs, null, null, order);
	}

	
	public void close() {
		dbHelper.close();
	}

	/**
	 * Closes the database helper when the object is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.close();
	}
	
}
