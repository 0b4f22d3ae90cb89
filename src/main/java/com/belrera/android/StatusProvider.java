/*
 * Serves the game-list table like the other providers, but update and delete also accept a URI
 * with a trailing segment, which becomes a StatusData.C_ID condition placed ahead of any selection
 * the caller passes.
 */
package com.belrera.android;

import android.content.ContentValues;
import android.net.Uri;

/**
 * The game list (StatusData). Update and delete also take CONTENT_URI/<id> for one game.
 */
public class StatusProvider extends DataProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.belrera.android.statusprovider");

	public StatusProvider() {
		super(CONTENT_URI);
	}

	@Override
	protected ProviderData createData() {
		return new StatusData(getContext());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Any path segment triggers this; the last segment is taken as the id.
		if (!uri.getPathSegments().isEmpty()) {
			selectionArgs = withId(uri, selectionArgs);
			// On CONTENT_URI/7 with selection "x=?" and args {"5"}, the result is C_ID=? AND (x=?)
			// with args {"7", "5"}; the parentheses keep an OR in the caller's selection inside
			// its own condition.
			selection = StatusData.C_ID + "=?" + (selection == null ? "" : " AND (" + selection + ")");
		}
		return super.update(uri, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!uri.getPathSegments().isEmpty()) {
			selectionArgs = withId(uri, selectionArgs);
			selection = StatusData.C_ID + "=?" + (selection == null ? "" : " AND (" + selection + ")");
		}
		return super.delete(uri, selection, selectionArgs);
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
}
