/*
 * Hooks the chip table into DataProvider's shared query, insert, update and delete handling under
 * this URI.
 */
package com.belrera.android;

import android.net.Uri;

/**
 * The chips on each game's board (ChipData).
 */
public class ChipProvider extends DataProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.belrera.android.chipprovider");

	public ChipProvider() {
		super(CONTENT_URI);
	}

	@Override
	protected ProviderData createData() {
		return new ChipData(getContext());
	}
}
