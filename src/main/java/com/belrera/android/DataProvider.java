/*
 * Routes every ContentProvider call to the ProviderData the subclass builds in onCreate, ignoring
 * the request URI, and tags each query cursor with the fixed content URI so that the notifyChange
 * from a later insert, update or delete reaches the observers of those cursors.
 */
package com.belrera.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A content provider over one of the app's tables (a ProviderData).
 * Every change notifies its content URI, so loaders on it reload.
 */
public abstract class DataProvider extends ContentProvider {

	private final Uri contentUri;

	/**
	 * Null until onCreate runs; every operation below dereferences it.
	 */
	private ProviderData data;

	protected DataProvider(Uri contentUri) {
		this.contentUri = contentUri;
	}

	protected abstract ProviderData createData();

	@Override
	public boolean onCreate() {
		data = createData();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = data.query(projection, selection, selectionArgs, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = data.insertOrReplace(values);
		// A result of -1 means no row was written, so observers are not notified and the caller
		// gets a null URI.
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(contentUri, null);
		return Uri.withAppendedPath(contentUri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = data.update(values, selection, selectionArgs);
		// Observers are notified even when no row matched and count is 0.
		getContext().getContentResolver().notifyChange(contentUri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = data.delete(selection, selectionArgs);
		getContext().getContentResolver().notifyChange(contentUri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for any URI.
		return null;
	}
}
