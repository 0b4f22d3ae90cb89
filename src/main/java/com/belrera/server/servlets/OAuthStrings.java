/*
 * Holds two fixed lists of OAuth identifiers, fourteen client IDs and six audience IDs, and hands
 * each out through its own static getter.
 */
package com.belrera.server.servlets;

public class OAuthStrings {
	
	//the following static strings are identifiers used by the Google OAUTH service to verify legitimate users
	private static final String[] CLIENT_IDS = {
			"YOUR_CLIENT_ID_1.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_2.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_3.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_4.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_5.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_6.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_7.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_8.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_9.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_10.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_11.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_12.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_13.apps.googleusercontent.com",
			"YOUR_CLIENT_ID_14.apps.googleusercontent.com"
	};

	/**
	 * Each getter returns only its own list; the two lists are never merged here.
	 */
	private static final String[] AUDIENCE_IDS = {
			"YOUR_AUDIENCE_ID_1.apps.googleusercontent.com",
			"YOUR_AUDIENCE_ID_2.apps.googleusercontent.com",
			"YOUR_AUDIENCE_ID_3.apps.googleusercontent.com",
			"YOUR_AUDIENCE_ID_4.apps.googleusercontent.com",
			"YOUR_AUDIENCE_ID_5.apps.googleusercontent.com",
			"YOUR_AUDIENCE_ID_6.apps.googleusercontent.com"
	};

	/**
	 * Returns the private array itself rather than a copy, so an element a caller overwrites
	 * changes the list every later caller sees; the same holds for getAudienceIds.
	 */
	public static final String[] getClientIds() {
		return CLIENT_IDS;
	}

	public static final String[] getAudienceIds() {
		return AUDIENCE_IDS;
	}
	
	
}
