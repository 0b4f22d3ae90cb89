package com.google.android.gms.auth.api.signin;

/**
 * STAND-IN for Google Play services' GoogleSignInResult: the account signed in, or none.
 */
public final class GoogleSignInResult {
	private final GoogleSignInAccount account;

	GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}
