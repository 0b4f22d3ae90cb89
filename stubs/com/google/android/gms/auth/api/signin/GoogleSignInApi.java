package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belrera.server.servlets.OAuthStrings;
import com.belrera.stubs.GoogleIdTokenIssuer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * STAND-IN for Google Play services' sign-in (Auth.GoogleSignInApi). The device has one Google
 * account, a setting: system properties google.account.email and google.account.name (no
 * e-mail: no account). Signing in signs in that account (the one named in the options, if any),
 * with an ID token from the stand-in issuer GoogleIdTokenIssuer for the server client id the
 * options request; this app's signed-in account is remembered (shared preferences
 * "google_sign_in"), so a later silent sign-in succeeds until sign-out or revoke.
 */
public class GoogleSignInApi {
	static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	private static final String SIGNED_IN = "signed_in_email";
	/** The application that asked for the chooser, where its result's sign-in is remembered. */
	private Context context;

	/**
	 * The account chooser's intent: its result intent (the same, when the user picks the account;
	 * none when cancelled) goes to getSignInResultFromIntent.
	 */
	public Intent getSignInIntent(GoogleApiClient client) {
		GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions();
		context = client.getContext().getApplicationContext();
		return new Intent(ACTION_SIGN_IN)
				.putExtra("serverClientId", options.serverClientId)
				.putExtra("accountName", options.accountName);
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null || !ACTION_SIGN_IN.equals(data.getAction())) {
			return new GoogleSignInResult(null);
		}
		GoogleSignInResult result = signIn(data.getStringExtra("serverClientId"), data.getStringExtra("accountName"));
		if (result.isSuccess()) {
			prefs(context).edit().putString(SIGNED_IN, result.getSignInAccount().getEmail()).commit();
		}
		return result;
	}

	public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
		GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions();
		String signedIn = prefs(client.getContext()).getString(SIGNED_IN, null);
		GoogleSignInResult result = new GoogleSignInResult(null);
		if (signedIn != null && (options.accountName == null || signedIn.equals(options.accountName))) {
			result = signIn(options.serverClientId, signedIn);
		}
		return new OptionalPendingResult<GoogleSignInResult>(result);
	}

	public PendingResult<Status> signOut(GoogleApiClient client) {
		prefs(client.getContext()).edit().remove(SIGNED_IN).commit();
		return new PendingResult<Status>(new Status());
	}

	/**
	 * The stand-in issuer keeps no grants, so revoking is forgetting the sign-in.
	 */
	public PendingResult<Status> revokeAccess(GoogleApiClient client) {
		return signOut(client);
	}

	/**
	 * Signs in the device account if it is the wanted one (any, when wanted is null).
	 */
	private GoogleSignInResult signIn(String serverClientId, String wanted) {
		String email = System.getProperty("google.account.email");
		if (email == null || email.isEmpty() || (wanted != null && !wanted.equals(email))) {
			return new GoogleSignInResult(null);
		}
		try {
			String token = GoogleIdTokenIssuer.issue(email, serverClientId, OAuthStrings.getClientIds()[0]);
			return new GoogleSignInResult(new GoogleSignInAccount(email, System.getProperty("google.account.name", email), token));
		} catch (Exception e) {
			e.printStackTrace();
			return new GoogleSignInResult(null);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
	}
}
