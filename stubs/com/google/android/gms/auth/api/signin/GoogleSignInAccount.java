package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

/**
 * STAND-IN for Google Play services' GoogleSignInAccount: a signed-in account, its ID token, and
 * the id (subject) and photo the token names.
 */
public final class GoogleSignInAccount {
	private final String email;
	private final String displayName;
	private final String idToken;
	private final JSONObject claims;

	GoogleSignInAccount(String email, String displayName, String idToken) throws Exception {
		this.email = email;
		this.displayName = displayName;
		this.idToken = idToken;
		// The token is header.payload.signature; the payload is base64url JSON.
		claims = new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getId() {
		return claims.optString("sub", null);
	}

	public Uri getPhotoUrl() {
		String picture = claims.optString("picture", null);
		return picture == null ? null : Uri.parse(picture);
	}
}
