/*
 * Connects the sequence-lines table to DataProvider under its own URI, so observers of that URI
 * see every change.
 */
package com.belrera.android;

import android.net.Uri;

/**
 * The completed sequence lines of each game (SequenceLinesData).
 */
public class SequenceLinesProvider extends DataProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.belrera.android.sequencelinesprovider");

	public SequenceLinesProvider() {
		super(CONTENT_URI);
	}

	@Override
	protected ProviderData createData() {
		return new SequenceLinesData(getContext());
	}
}
