/*
 * Owns one SQLite table, chip, in chip.db, and offers insert-or-replace, update, delete and query
 * on it. Each row holds an _id key, a game id, a row number and twenty integer columns, c0 to c9
 * and s0 to s9. The nested helper creates the table and, on an upgrade, drops it and creates it
 * again. The write methods catch database exceptions and return -1 or 0 instead, while query lets
 * exceptions pass to the caller.
 */
package com.belrera.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChipData implements ProviderData
{
    
    private static final String TAG = "MeldData";

    // database constants
    public static final String DATABASE = "chip.db";
    public static final String TABLE = "chip";
    /**
     * Raising this number makes onUpgrade drop the table, so every stored row is lost.
     */
    public static final int	VERSION	= 11;

    // table fields
    public static final String C_ID = "_id";
    public static final String C_GAME_ID = "gameid";
    public static final String C_ROW = "row";
    public static final String C_0 = "c0";
    public static final String C_1 = "c1";
    public static final String C_2 = "c2";
    public static final String C_3 = "c3";
    public static final String C_4 = "c4";
    public static final String C_5 = "c5";
    public static final String C_6 = "c6";
    public static final String C_7 = "c7";
    public static final String C_8 = "c8";
    public static final String C_9 = "c9";
    public static final String C_S0 = "s0";
    public static final String C_S1 = "s1";
    public static final String C_S2 = "s2";
    public static final String C_S3 = "s3";
    public static final String C_S4 = "s4";
    public static final String C_S5 = "s5";
    public static final String C_S6 = "s6";
    public static final String C_S7 = "s7";
    public static final String C_S8 = "s8";
    public static final String C_S9 = "s9";

    /**
     * Default sort for reads: row number, ascending.
     */
    public static final String GET_ALL_ORDER_BY = C_ROW + " ASC";

    // databasehelper
    private final DbHelper	dbHelper;

    public ChipData(Context context)
    {
        dbHelper = new DbHelper(context);
    }


    /**
     * The helper opens the database on first use through getWritableDatabase or
     * getReadableDatabase; those calls run onCreate for a new file and onUpgrade when VERSION is
     * above the stored version.
     */
    class DbHelper extends SQLiteOpenHelper		{

        private static final String	TAG	= "DbHelper";

        Context	context;

        public DbHelper(Context context) {
            super(context, DATABASE, null, VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // sql for creating tables and etc.

            String	sql	= "create table "
                    + TABLE + "("
                    + C_ID + " int primary key, "
                    + C_GAME_ID + " int, "
                    + C_ROW + " int, "
                    + C_0 + " int, "
                    + C_1 + " int, "
                    + C_2 + " int, "
                    + C_3 + " int, "
                    + C_4 + " int, "
                    + C_5 + " int, "
                    + C_6 + " int, "
                    + C_7 + " int, "
                    + C_8 + " int, "
                    + C_9 + " int, "
                    + C_S0 + " int, "
                    + C_S1 + " int, "
                    + C_S2 + " int, "
                    + C_S3 + " int, "
                    + C_S4 + " int, "
                    + C_S5 + " int, "
                    + C_S6 + " int, "
                    + C_S7 + " int, "
                    + C_S8 + " int, "
                    + C_S9 + " int)";


            db.execSQL(sql);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no migration: the old table and its data are discarded, then onCreate
            // builds the current schema.
            db.execSQL("drop table if exists " + TABLE);
            onCreate(db);
        }

    }

    public long insertOrReplace(ContentValues values)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long result = -1;
        try
        {
            // With CONFLICT_REPLACE, a row that clashes on _id is deleted before the insert, so
            // inserting the same _id twice leaves one row holding the later values.
            result = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch (Exception e)
        {
        }

        // -1 means the insert failed, either as reported by SQLite or because an exception was
        // caught.
        return result;
    }

    public int update(ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = 0;

        try
        {
            result = db.update(TABLE, values, where, whereArgs);
        }
        catch (Exception e)
        {
        }

        // Number of rows changed; 0 is also returned when an exception was caught.
        return result;
    }

    public int delete(String where, String[] whereArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = 0;
        try
        {
            result = db.delete(TABLE, where, whereArgs);
        }
        catch (Exception e)
        {
        }
        // Number of rows deleted, or 0 after a caught exception; a null where clause deletes every
        // row.
        return result;
    }

    public Cursor query(String[] projection, String where, String whereArgs[], String sortOrder)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No grouping or having clause is applied; the caller owns the returned cursor and must
        // close it.
        return db.query(TABLE, projection, where, whereArgs, null, null , sortOrder);
    }

    public void close()
    {
        dbHelper.close();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Closes the helper when the object is collected, as a fallback when close was not called.
        close();
    }


}
