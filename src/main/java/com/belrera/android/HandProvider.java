/*
 * Attaches the hand table to its content URI through DataProvider, which does all the querying and
 * notifying.
 */
package com.belrera.android;

import android.net.Uri;

/**
 * The hand cards of each game (HandData).
 */
public class HandProvider extends DataProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.belrera.android.handprovider");

	public HandProvider() {
		super(CONTENT_URI);
	}

	@Override
	protected ProviderData createData() {
		return new HandData(getContext());
	}
}
