/*
 * Keeps the computer game as serialized blob rows in a local SQLite table and gives insert,
 * update, delete and query access to it. saveLocalGame serializes a game and inserts it through
 * the content resolver under the fixed id 1. The write methods return -1 or 0 instead of throwing
 * when SQLite fails. Changing VERSION drops and recreates the table.
 */
package com.belrera.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrera.common.BlobHelper;

public class ComputerGameData implements ProviderData
{
  private static final String TAG = "ComputerGameData";
  
  public static final String TABLE = "game";
  public static final String C_ID = "_id";
  public static final String C_GAME_BLOB = "game_blob";
  public static final int VERSION = 37;
  public static final String DATABASE = "computer_game.db";
  public static final String GET_ALL_ORDER_BY = "_id DESC";
  public static final String GET_ALL_GAMEID_ASC = "_id ASC";
  
  private final DbHelper dbHelper;
  
  public ComputerGameData(Context context)
  {
    dbHelper = new DbHelper(context);
  }
  
  public long insertOrReplace(ContentValues values)
  {
    long id = -1;
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // CONFLICT_REPLACE overwrites an existing row with the same _id instead of failing; -1 means
    // the insert failed or threw.
    try {id = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);} catch (Exception e) {}
    return id;
  }
  
  public int update(ContentValues values, String where, String[] whereArgs)
  {
    int count = 0;
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Exceptions are swallowed, so 0 means either no row matched or the call failed.
    try {count = db.update(TABLE, values, where, whereArgs);} catch (Exception e) {}
    return count;
  }
  
  public int delete(String where, String[] whereArgs)
  {
    int count = 0;
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // As with update, 0 covers both no match and failure.
    try {count = db.delete(TABLE, where, whereArgs);} catch (Exception e) {}
    return count;
  }
  
  public Cursor getComputerGames()
  {
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	// Highest _id first.
	return db.query(TABLE, null, null, null, null, null, GET_ALL_ORDER_BY);
  }

  public Cursor query(String[] projection, String where, String[] whereArgs, String sortOrder)
  {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    return db.query(TABLE, projection, where, whereArgs, null, null, sortOrder);
  }
  
  public static void saveLocalGame(Context context, Object game)
  {
    byte[] dbObject = BlobHelper.createBlob(game);
	ContentValues values = new ContentValues();
	// The fixed id of 1 makes every save target the same row.
	values.put(ComputerGameData.C_ID, 1);
	values.put(ComputerGameData.C_GAME_BLOB, dbObject);
	context.getContentResolver().insert(ComputerGameProvider.CONTENT_URI, values);
  }
  
  public void close()
  {
    this.dbHelper.close();
  }

  @Override 
  protected void finalize() throws Throwable
  {
	// Also closes the helper when the object is finalized.
	super.finalize();
    this.close();
  }
  
  class DbHelper extends SQLiteOpenHelper
  {
	private static final String TAG = "DbHelper";
	Context context;

	public DbHelper(Context context)
    {
      super(context, DATABASE, null, VERSION);
	  this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
      // _id is declared as int primary key rather than INTEGER PRIMARY KEY, so SQLite does not
      // make it a rowid alias, though the key stays unique.
      String sqlCreate = "create table " + TABLE + "(" + C_ID + " int primary key, " + C_GAME_BLOB + " BLOB)";
      db.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	  // Any version change drops the table and discards the saved game.
	  db.execSQL("drop table if exists " + TABLE);
	  onCreate(db);
	}
	
  }
}
