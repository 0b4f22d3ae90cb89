/*
 * Binds the chat table's ProviderData to its own content URI, so the shared DataProvider code
 * serves and notifies it.
 */
package com.belrera.android;

import android.net.Uri;

/**
 * The chat messages (ChatData).
 */
public class ChatProvider extends DataProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.belrera.android.chatprovider");

	public ChatProvider() {
		super(CONTENT_URI);
	}

	@Override
	protected ProviderData createData() {
		return new ChatData(getContext());
	}
}
