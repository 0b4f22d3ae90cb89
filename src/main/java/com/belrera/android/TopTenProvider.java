package com.belrera.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The top ten players (TopTenData).
 * Every change notifies CONTENT_URI, so loaders on it reload.
 */
public class TopTenProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.belrera.android.toptenprovider");

	private TopTenData data;

	@Override
	public boolean onCreate() {
		data = new TopTenData(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = data.query(projection, selection, selectionArgs, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = data.insertOrReplace(values);
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = data.update(values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = data.delete(selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
