package com.belrera.android;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The table operations of the *Data classes, which their content providers hand on.
 */
public interface ProviderData {
	long insertOrReplace(ContentValues values);

	int update(ContentValues values, String where, String[] whereArgs);

	int delete(String where, String[] whereArgs);

	Cursor query(String[] projection, String where, String[] whereArgs, String sortOrder);
}
