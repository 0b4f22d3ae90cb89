/*
 * Verifies Google ID tokens against a claimed email address. getPayload first tries a verifier
 * expecting the https issuer, then one expecting the bare host issuer. Both check signatures
 * against certificates fetched from CERTS_URL and the audience against the configured audience
 * IDs. It then requires the token's email to equal the given one, its audience to be listed and
 * its authorized party to be a known client ID, returning the payload only when all pass and null
 * otherwise, with the reason logged.
 */
package com.belrera.server.servlets;

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken.Payload;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

public class JWTChecker {

	/**
	 * Both ID lists come from OAuthStrings when the class loads; mClientIDs and mServerIDs wrap
	 * them as lists.
	 */
	private final static String[] CLIENT_IDS = OAuthStrings.getClientIds();
	private final static String[] AUDIENCE_IDS = OAuthStrings.getAudienceIds();
	// Where Google's public certificates are fetched; a setting so a local issuer can stand in.
	private final static String CERTS_URL = System.getProperty("google.certs.url", "https://www.googleapis.com/oauth2/v1/certs");

	/**
	 * Set by each constructor call, so getInstance returns null until a JWTChecker exists, and
	 * afterwards returns the most recently built one.
	 */
	private static JWTChecker singleton;

	private final List<String> mClientIDs = Arrays.asList(CLIENT_IDS);
	private final List<String> mServerIDs = Arrays.asList(AUDIENCE_IDS);

	NetHttpTransport transport = new NetHttpTransport();
	private final JsonFactory mJFactory = new GsonFactory();
	GoogleIdTokenVerifier oldVerifier = new GoogleIdTokenVerifier.Builder(transport, mJFactory)
			.setAudience(mServerIDs).setPublicCertsEncodedUrl(CERTS_URL)
			.setIssuer("accounts.google.com")
			.build();
	GoogleIdTokenVerifier verifier = new GoogleIdTokenVerifier.Builder(transport, mJFactory)
			.setAudience(mServerIDs).setPublicCertsEncodedUrl(CERTS_URL)
			.setIssuer("https://accounts.google.com")
			.build();

	public JWTChecker() {
		singleton = this;
	}

	public static JWTChecker getInstance() {
		return singleton;
	}

	public Payload getPayload(String email, String token) {
		Payload payload = null;
		try {
			// verify returns null for a token that fails its checks rather than throwing, so the
			// second verifier gets a try in that case.
			GoogleIdToken idToken = verifier.verify(token);
			if (idToken == null) {
				idToken = oldVerifier.verify(token);
			}
			if (idToken != null) {
				Payload tempPayload = idToken.getPayload();
				// email is the receiver here, so a null email throws, lands in the generic catch
				// and yields null.
				boolean validEmailMatch = email.equals(tempPayload.getEmail());
				if (validEmailMatch) {
					//confirm the audience is correct
					if (!mServerIDs.contains(tempPayload.getAudience())) {
						System.out.println("Audience mismatch");
					} else if (!mClientIDs.contains(tempPayload.getAuthorizedParty())) {
						System.out.println("Client ID mismatch");
					} else {
						// Reached only when email, audience and authorized party all match. Every
						// other path leaves payload null.
						payload = tempPayload;
					}
				} else {
					System.out.println("email not same as email in token");
				}

			}
		} catch (GeneralSecurityException e) {
			// Signature errors and network errors while fetching certificates are logged and give
			// null, just like a rejected token.
			System.out.println("Security issue: " + e.getLocalizedMessage());
		} catch (IOException e) {
			System.out.println("Network problem: " + e.getLocalizedMessage());
		} catch (Exception e) {
			System.out.println("Problem: " + e.getLocalizedMessage());
		}
		return payload;
	}

}
