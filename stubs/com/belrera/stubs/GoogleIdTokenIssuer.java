package com.belrera.stubs;

import com.belrera.server.servlets.OAuthStrings;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Collections;

/**
 * STAND-IN for Google's ID-token issuer (accounts.google.com), which cannot be reached here. It
 * signs ID tokens the way Google does, and serves its certificate the way Google's
 * https://www.googleapis.com/oauth2/v1/certs does, so JWTChecker verifies them with its real
 * checks. Used by the server tests and by the Android sign-in stand-in.
 *
 * API:
 * - issue(email): a signed ID token for email (iss https://accounts.google.com, aud the first of
 *   OAuthStrings' audience ids, azp the first of its client ids, email, picture, iat, exp in 1 h).
 * - issue(email, audience, clientId): the same with the given aud and azp.
 *
 * The key is entry "google" of the PKCS12 keystore named by system property
 * google.issuer.keystore (default target/google-issuer.p12; password changeit), made by the build
 * in its build folder, so every JVM of a build signs with the same key. The first JVM that issues
 * a token serves the certificate at http://localhost:${google.certs.port}/certs (default 8099);
 * the container's JWTChecker reads it there (system property google.certs.url).
 */
public final class GoogleIdTokenIssuer {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static HttpServer server;

	private GoogleIdTokenIssuer() {
	}

	public static String issue(String email) {
		return issue(email, OAuthStrings.getAudienceIds()[0], OAuthStrings.getClientIds()[0]);
	}

	public static synchronized String issue(String email, String audience, String clientId) {
		try (InputStream in = new FileInputStream(System.getProperty("google.issuer.keystore", "target/google-issuer.p12"))) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, PASSWORD);
			serve(keyStore);
			long now = System.currentTimeMillis() / 1000;
			GoogleIdToken.Payload payload = new GoogleIdToken.Payload().setEmail(email).setEmailVerified(true);
			payload.setIssuer("https://accounts.google.com").setAudience(audience).setAuthorizedParty(clientId)
					.setSubject(email).setIssuedAtTimeSeconds(now).setExpirationTimeSeconds(now + 3600);
			payload.set("picture", "https://localhost/photos/" + email.replace('@', '_') + ".png");
			JsonWebSignature.Header header = new JsonWebSignature.Header().setAlgorithm("RS256").setType("JWT").setKeyId("stand-in");
			return JsonWebSignature.signUsingRsaSha256((PrivateKey) keyStore.getKey("google", PASSWORD),
					GsonFactory.getDefaultInstance(), header, payload);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot issue an ID token", e);
		}
	}

	private static void serve(KeyStore keyStore) throws Exception {
		if (server != null) {
			return;
		}
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(keyStore.getCertificate("google").getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		byte[] body = GsonFactory.getDefaultInstance().toByteArray(Collections.singletonMap("stand-in", pem));
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("google.certs.port", 8099)), 0);
		} catch (BindException e) {
			return; // another JVM of this build serves the same certificate
		}
		server.createContext("/certs", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
