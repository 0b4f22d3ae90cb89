package com.belrera.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store for chat messages of all games, kept in one SQLite table.
 */
public class ChatData implements ProviderData {
	private static final String TAG = "ChatData";
	public static final String DATABASE = "chat.db";
	/**
	 * Any change to VERSION makes onUpgrade drop the table, which loses all stored chats.
	 */
	public static final int VERSION = 29;
	public static final String TABLE = "chats";
	public static final String C_FROM = "from_name";
	public static final String C_ID = android.provider.BaseColumns._ID;
	public static final String C_GAME_ID = "game_id";
	public static final String C_CHAT_DATE = "chat_date";
	public static final String C_MESSAGE = "message";
	public static final String C_FROM_ID = "from_id";
	/**
	 * Higher _id first, which is newest first when ids grow over time.
	 */
	public static final String GET_ALL_ORDER_BY = C_ID + " DESC";
	public static final String GET_ALL_CHATID_ASC = C_ID + " ASC";
	private final DbHelper dbHelper;
	public ChatData(Context context) {
		dbHelper = new DbHelper(context);
	}
	/**
	 * A row whose _id already exists is replaced, not duplicated. Returns -1 when the insert fails
	 * or throws.
	 */
	public long insertOrReplace(ContentValues values) {
		// open database in read/write mode
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long chat_id = -1;
		
		try {
		chat_id = db.insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		} catch(Exception e) {
			// -1 will flag bad
		}
		
		return chat_id;
	}	
	public int update(ContentValues values,  String selection,  String[] selectionArgs) {		
		// open database in read/write mode
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A failure returns 0, the same as when no row matched.
		int updated = 0;
		
		try {
			updated = db.update(TABLE, values, selection, selectionArgs);
		} catch(Exception e) {
			// 0 rows updated on failure
		}
		
		return updated;		
	}
	public int delete(String selection, String[] selectionArgs) {
		// open database in read/write mode
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleted = 0;
		
		// delete the chats that match the selection
		try {
			// A null selection deletes every row.
			deleted = db.delete(TABLE, selection, selectionArgs);
		} catch(Exception e) {
		}
		
		return deleted;
	}
	public Cursor getChatUpdates() {
		
		// open database in read-only mode
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
	    // Returns every game's chats, not one game's.
	    return db.query(TABLE, null, null, null, null, null, GET_ALL_ORDER_BY);
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String ordering) {		
		// open database in read-only mode
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// ask the database object to create the cursor
		return db.query(TABLE, projection, selection, selectionArgs,
				null, null, ordering);
	}
	public void close() {
		dbHelper.close();
	}
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }
    class DbHelper extends SQLiteOpenHelper {
		Context context;
		public DbHelper(Context context) {
			/*
			 * CursorFactory: lets you create your own cursor
			 * version: helps manage creates and upgrades to db
			 */
			super(context, DATABASE, null, VERSION);
			this.context = context;
		}
		public void onCreate(SQLiteDatabase db) {
			// _id is declared "int primary key", not "integer primary key", so SQLite does not
			// make it a rowid alias or assign it. Callers must supply _id themselves.
			String sql = "create table " + TABLE + "(" + C_ID
					+ " int primary key, " + C_GAME_ID + " int, "
					+ C_FROM_ID + " int, "
					+ C_FROM + " text, "
					+ C_CHAT_DATE + " text, "+ C_MESSAGE + " text)";
			db.execSQL(sql);
		}
		// When your data changes shape and you want your database to reflect
		// the new shape, you update the "version" number.
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// destroy everything
			db.execSQL("drop table if exists " + TABLE);
			// re-create the database
			onCreate(db);
		}
	}
}
