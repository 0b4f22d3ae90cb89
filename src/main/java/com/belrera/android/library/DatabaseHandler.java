/*
 * Keeps the signed-in account in one SQLite table in user.db: addUser writes a row, getUserDetails
 * reads the row with the lowest id, getRowCount counts the rows and resetTables empties the table.
 * Each of these four methods opens the database and closes it before returning, so no connection
 * is held between calls.
 */
package com.belrera.android.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The local user table: the signed-in account the server returned (name, email, uid, creation
 * date, cookie key) and how it signed in, under "account_type" ("1" Google, "0" password).
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this makes onUpgrade drop and recreate the table, discarding the stored account.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "user.db";
	private static final String TABLE_LOGIN = "login";

	/**
	 * SQLite fills this integer primary key itself, since addUser never sets it.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_UID = "uid";
	private static final String KEY_CREATED_AT = "created_at";
	private static final String KEY_CKEY = "cookie_key";
	private static final String KEY_TYPE = "account_type";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_LOGIN + "("
				+ KEY_ID + " integer primary key, "
				+ KEY_NAME + " text, "
				+ KEY_EMAIL + " text, "
				+ KEY_UID + " text, "
				+ KEY_CREATED_AT + " text, "
				+ KEY_CKEY + " text, "
				+ KEY_TYPE + " text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No data is migrated: any upgrade starts from an empty table.
		db.execSQL("drop table if exists " + TABLE_LOGIN);
		onCreate(db);
	}

	public void addUser(String name, String email, String uid, String created_at, String cookie_key, String type) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_EMAIL, email);
		values.put(KEY_UID, uid);
		values.put(KEY_CREATED_AT, created_at);
		values.put(KEY_CKEY, cookie_key);
		values.put(KEY_TYPE, type);
		// Adds a row beside any existing one; getUserDetails still reads only the lowest id.
		db.insert(TABLE_LOGIN, null, values);
		db.close();
	}

	/**
	 * The first stored user, keyed by column name; empty when nobody is signed in.
	 */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		SQLiteDatabase db = getReadableDatabase();
		// Sorting by id makes moveToFirst land on the lowest id.
		Cursor cursor = db.query(TABLE_LOGIN, null, null, null, null, null, KEY_ID);
		if (cursor.moveToFirst()) {
			for (String column : new String[] {KEY_NAME, KEY_EMAIL, KEY_UID, KEY_CREATED_AT, KEY_CKEY, KEY_TYPE}) {
				// A column holding SQL NULL comes back as null, so each of the six keys is present
				// whenever a row exists.
				user.put(column, cursor.getString(cursor.getColumnIndex(column)));
			}
		}
		cursor.close();
		db.close();
		return user;
	}

	public int getRowCount() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_LOGIN, null, null, null, null, null, null);
		int rowCount = cursor.getCount();
		cursor.close();
		db.close();
		return rowCount;
	}

	public void resetTables() {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause deletes every row but keeps the table.
		db.delete(TABLE_LOGIN, null, null);
		db.close();
	}
}
