package com.belrera.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * Wraps the single gamesummary table in status.db. Each call opens the database through the
 * helper.
 */
public class StatusData implements ProviderData 
{
	private static final String TAG = "StatusData";
	public static final String DATABASE = "status.db";
	/**
	 * Raising VERSION makes onUpgrade drop and recreate the table, losing every local row, and
	 * then schedule a reload from the server.
	 */
	public static final int VERSION = 31;
	public static final String TABLE = "gamesummary";

	public static final String C_ID = android.provider.BaseColumns._ID;
	public static final String GET_ALL_ORDER_BY = C_ID + " DESC";
	public static final String GET_ALL_GAMEID_ASC = C_ID + " ASC";
	
	public static final String C_GAME_STATUS = "game_status";
	public static final String C_GAME_DATE = "game_date";   
	public static final String C_MYTEAM = "myteam";
	public static final String C_TIME_STAMP = "timestamp";		// time of the last local write
	public static final String C_OWNER_ID = "owner_id";
	public static final String C_OWNER_EMAIL = "owner_email";
	public static final String C_WITH_EMAIL = "with_email";
	public static final String C_WITH_ID = "with_id";
	public static final String C_WITH = "with_name";
	public static final String C_PLAYERS = "players";
	public static final String C_NEXT_TO_PLAY = "next_to_play";
	public static final String C_LASTMOVE_X = "lastmovex";
	public static final String C_LASTMOVE_Y = "lastmovey";
	public static final String C_SEQ_NEEDED_BLUE = "neededblue";
	public static final String C_SEQ_NEEDED_GREEN = "neededgreen";
	public static final String C_SEQ_NEEDED_RED = "neededred";
	public static final String C_DRAW_MANUAL = "drawmanual";
	public static final String C_DEAD_CARD = "deadcard";
	public static final String C_CHAT_ENABLED = "chat";
	public static final String C_CHAT_FROM_LATEST = "chat_from_latest";
	public static final String C_CHAT_LATEST = "chat_latest";
	public static final String C_PHOTO_URL = "photo_url";

	// Helper used to open the database
	private final DbHelper dbHelper;

	public StatusData(Context context)
	{
		this.dbHelper = new DbHelper(context);
	}

	/**
	 * Adds C_TIME_STAMP to the caller's values object. A row with the same _id is replaced whole,
	 * so columns missing from values are not kept. Returns -1 if the insert throws.
	 */
	public long insertOrReplace(ContentValues values) {
		// Open a connection to the database
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		long rowid = -1;
		try {
			// Get the current time as a timestamp value
			values.put(C_TIME_STAMP, new Date().getTime());
			rowid = db.insertWithOnConflict(TABLE, null, values,SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {

		}
		return rowid;
	}
	/**
	 * Also writes C_TIME_STAMP into the caller's values. A null where updates every row. Returns 0
	 * on failure or when nothing matches.
	 */
	public int update(ContentValues values, String where, String[] whereArgs) {

		// Open a connection to the database
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int count = 0;
		try {
			// Get the current time as a timestamp value
			values.put(C_TIME_STAMP, new Date().getTime());

			// Update status in the database
			count = db.update(TABLE, values, where, whereArgs);
		} catch (Exception e) {

		}
		return count;

	}
		// Allows to delete status from the table
	public int delete(String where, String[] whereArgs) {

		// Open a connection to the database
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null where deletes every row. Returns 0 if the delete throws.
		int count = 0;
		try {
			// Delete status from the database
			count = db.delete(TABLE, where, whereArgs);
		} catch (Exception e) {

		}
		return count;
	}

	/**
	 * Newest first by _id. The caller owns the returned cursor and must close it.
	 */
	public Cursor getStatusUpdates() {

		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		return db.query(TABLE, null, null, null, null, null,
		GET_ALL_ORDER_BY);
	}

	public Cursor query(String[] projection,
	String where, String[] whereArgs, String sortOrder) 
	{
		// Open a connection to the database
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		// Perform a database query
		return db.query(TABLE, projection, where, whereArgs, null, null, sortOrder);
	}

	// Close the database
	public void close()
	{
		this.dbHelper.close();
	}

	/**
	 * Runs only when the object is collected, so the database may stay open until then unless
	 * close() is called.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		close();
	}

	class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context)
		{
			super(context, DATABASE, null, VERSION);
			this.context = context;
		}

		Context context;
		private static final String TAG = "DbHelper";

		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// _id is declared "int primary key" rather than "integer primary key", so SQLite does
			// not alias it to the rowid. Ids come only from the inserted values, and
			// CONFLICT_REPLACE matches on them.
			String sql = "create table "+TABLE+"("+
			C_ID+ " int primary key, "+
			C_WITH_ID+" int, "+
			C_GAME_DATE + " text, "+
			C_OWNER_ID+" int, "+
			C_OWNER_EMAIL+" text, "+
			C_GAME_STATUS+" text, "+
			C_PLAYERS+" int, "+
			C_WITH+" text, "+
			C_WITH_EMAIL+" text, "+
			C_NEXT_TO_PLAY+" int, "+
			C_MYTEAM+" int, "+
			C_LASTMOVE_X+" int, "+
			C_LASTMOVE_Y+" int, "+
			C_SEQ_NEEDED_BLUE+" int, "+
			C_SEQ_NEEDED_GREEN+" int, "+
			C_SEQ_NEEDED_RED+" int, "+
			C_DRAW_MANUAL+" int, "+
			C_DEAD_CARD+" int, "+
			C_CHAT_ENABLED+" int, "+
			C_CHAT_FROM_LATEST+" int, "+
			C_CHAT_LATEST+" text, "+
			C_TIME_STAMP+" integer, "+
			C_PHOTO_URL+" text"+
			")";
			db.execSQL(sql);
		}

		// Called when there is a database version mismatch meaning that
		// the version of the database on disk needs to be upgraded to
		// the current version.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Drop the old table and create a new one.

			db.execSQL("drop table if exists " + TABLE);

			// Create a new one.

			onCreate(db);

			// service tables contain completely new data.
			// start service to load proper data.
			{
	    		Intent i;
	    		i = new Intent(context, SequenceApplication.postServiceClass);
	    				
				// The action name travels as a one-element Object array under "proposed_messages".
				// This intent is only used on the pre-O path.
				Object[] objArray = new Object[1];
				objArray[0] = "CommunityUpdateWithProfile";

				i.putExtra("proposed_messages", objArray);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					// Job id 10 is one of the two ids cleared by SyncJobSchedule.cancelJobs. It
					// runs once, not periodically.
					SyncJobSchedule.scheduleJob(context, SequenceApplication.COMMUNITY_JOB_ID, "CommunityUpdateWithProfile", SequenceApplication.syncClass,false, true, 0L);
				} else {
					// start the service directly on older versions.
					try {
						// A failure to start the service is ignored. The upgrade still finishes
						// with an empty table.
						context.startService(i);
					} catch (Exception ex) {
					}
				}
			}		
		}
	}
}
