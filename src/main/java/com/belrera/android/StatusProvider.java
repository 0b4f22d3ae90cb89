package com.belrera.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The game list (StatusData). Update and delete also take CONTENT_URI/<id> for one game.
 * Every change notifies CONTENT_URI, so loaders on it reload.
 */
public class StatusProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.belrera.android.statusprovider");

	private StatusData data;

	@Override
	public boolean onCreate() {
		data = new StatusData(getContext());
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
		if (!uri.getPathSegments().isEmpty()) {
			selectionArgs = withId(uri, selectionArgs);
			selection = StatusData.C_ID + "=?" + (selection == null ? "" : " AND (" + selection + ")");
		}
		int count = data.update(values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!uri.getPathSegments().isEmpty()) {
			selectionArgs = withId(uri, selectionArgs);
			selection = StatusData.C_ID + "=?" + (selection == null ? "" : " AND (" + selection + ")");
		}
		int count = data.delete(selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	/**
	 * CONTENT_URI/<id> narrows the selection to that game's row: the id goes first in the
	 * arguments.
	 */
	private static String[] withId(Uri uri, String[] selectionArgs) {
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = uri.getLastPathSegment();
		for (int i = 0; i < count; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
