package com.google.android.gms.auth.api.signin;

/**
 * STAND-IN for Google Play services' GoogleSignInOptions: what a sign-in asks for (the server
 * client id an ID token is for, and an account to use).
 */
public final class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, null);

	final String serverClientId;
	final String accountName;

	private GoogleSignInOptions(String serverClientId, String accountName) {
		this.serverClientId = serverClientId;
		this.accountName = accountName;
	}

	public static final class Builder {
		private String serverClientId;
		private String accountName;

		public Builder(GoogleSignInOptions options) {
			serverClientId = options.serverClientId;
			accountName = options.accountName;
		}

		/** The e-mail comes with every stand-in account. */
		public Builder requestEmail() {
			return this;
		}

		public Builder requestIdToken(String serverClientId) {
			this.serverClientId = serverClientId;
			return this;
		}

		public Builder setAccountName(String accountName) {
			this.accountName = accountName;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(serverClientId, accountName);
		}
	}
}
