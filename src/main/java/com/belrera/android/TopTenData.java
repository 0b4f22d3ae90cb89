package com.belrera.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps toptentable in topten.db. Unlike StatusData, it writes no timestamp.
 */
public class TopTenData implements ProviderData 
{
	private static final String TAG = "TopTenData";
	public static final String DATABASE = "topten.db";
	/**
	 * Raising VERSION drops and recreates the table, then schedules a reload from the server.
	 */
	public static final int VERSION = 37;
	public static final String TABLE = "toptentable";

	public static final String C_ID = android.provider.BaseColumns._ID;
	public static final String C_PLAYER = "player_name";
	public static final String C_JOINED_DATE = "joined_date";   
	public static final String C_GAMES_PLAYED = "games_played";        
	public static final String C_RATING = "rating";
	public static final String C_PHOTO_URL = "photo_url";
	/**
	 * Highest rating first, ties broken by more games played, then by the earliest join date.
	 */
	public static final String GET_ALL_ORDER_BY = C_RATING + " DESC," + C_GAMES_PLAYED + " DESC," + C_JOINED_DATE + " ASC";
	

	// Helper used to open the database
	private final DbHelper dbHelper;

	public TopTenData(Context context)
	{
		this.dbHelper = new DbHelper(context);
	}

	/**
	 * A row with the same _id is replaced whole. Returns -1 if the insert throws.
	 */
	public long insertOrReplace(ContentValues values) {
		// Open a connection to the database
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		long rowid = -1;
		try {
			rowid = db.insertWithOnConflict(TABLE, null, values,SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {

		}
		return rowid;
	}
	
	/**
	 * A null where updates every row. Returns 0 on failure or no match.
	 */
	public int update(ContentValues values, String where, String[] whereArgs) {

		// Open a connection to the database
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int count = 0;
		try {
			// Update rows in the database
			count = db.update(TABLE, values, where, whereArgs);
		} catch (Exception e) {

		}
		return count;

	}
	
		// Allows to delete rows from the table
	public int delete(String where, String[] whereArgs) {

		// Open a connection to the database
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null where deletes every row. Returns 0 if the delete throws.
		int count = 0;
		try {
			// Delete rows from the database
			count = db.delete(TABLE, where, whereArgs);
		} catch (Exception e) {

		}
		return count;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getTopTenUpdates() {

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

		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// The "int primary key" _id is not a rowid alias.
			String sql = "create table "+TABLE+"("+
			C_ID + " int primary key, "+
			C_PLAYER + " text, " +
			C_JOINED_DATE + " text, "+
			C_GAMES_PLAYED+" int, "+
			C_RATING+" int, "+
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
	    		
	    		Object[] objArray = new Object[1];
	    		// Sent as a one-element Object array under "proposed_messages", and only on the
	    		// pre-O path.
	    		objArray[0] = "TopTenUpdateWithPhoto";

	    		i.putExtra("proposed_messages", objArray);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	    			// Job id 20 is cleared together with 10 by SyncJobSchedule.cancelJobs. It runs
	    			// once.
	    			SyncJobSchedule.scheduleJob(context, SequenceApplication.TOPTEN_JOB_ID, "TopTenUpdateWithPhoto", SequenceApplication.syncClass,false, true, 0L);
				} else {
					// start the service directly on older versions.
					try {
	    				// A failure to start the service is ignored. The table is left empty.
	    				context.startService(i);
					} catch (Exception ex) {
					}
				}
			}
		}
	}
}
