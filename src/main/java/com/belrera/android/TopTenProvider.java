package com.belrera.android;

import android.net.Uri;

/**
 * The top ten players (TopTenData).
 */
public class TopTenProvider extends DataProvider {

	/**
	 * Gives the top-ten table its content URI; DataProvider does the rest of the work.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.belrera.android.toptenprovider");

	public TopTenProvider() {
		super(CONTENT_URI);
	}

	@Override
	protected ProviderData createData() {
		return new TopTenData(getContext());
	}
}
