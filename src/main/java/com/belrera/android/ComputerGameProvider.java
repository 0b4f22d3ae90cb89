package com.belrera.android;

import android.net.Uri;

/**
 * The saved computer game (ComputerGameData). Its one row has _id 1, so an insert replaces it.
 */
public class ComputerGameProvider extends DataProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.belrera.android.computergameprovider");

	public ComputerGameProvider() {
		super(CONTENT_URI);
	}

	@Override
	protected ProviderData createData() {
		return new ComputerGameData(getContext());
	}
}
