/*
 * Posts form fields to the login and register servlets of the running web apps and reads their
 * JSON replies, with a mail server started once so that mailed activation links and reset tokens
 * can be read back. Replies carry success 1 or an error number. The numbers checked are 1 for an
 * unknown user or wrong password, 2 for a bad token or old password, 9 for a Google account with
 * no user, and 11 for a refused Google token.
 */
package com.belrera.server.servlets;

import static com.belrera.server.servlets.ServerTestUtil.get;
import static com.belrera.server.servlets.ServerTestUtil.link;
import static com.belrera.server.servlets.ServerTestUtil.mailTo;
import static com.belrera.server.servlets.ServerTestUtil.newUser;
import static com.belrera.server.servlets.ServerTestUtil.post;
import static com.belrera.server.servlets.ServerTestUtil.unique;
import static com.belrera.server.servlets.ServerTestUtil.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrera.stubs.GoogleIdTokenIssuer;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The account servlet's jobs, as the app posts them to the running web apps.
 */
public class LoginTest {
	private static final String LOGIN = url("belrera", "/login");
	private static final String REGISTER = url("belrera", "/register");

	@BeforeClass
	public static void mail() {
		// Started before any test so mailTo finds the messages the servlets send.
		ServerTestUtil.startMail();
	}

	private static JsonObject login(String email, String password) throws Exception {
		// post takes field names and values in pairs.
		return post(LOGIN, "tag", "login", "email", email, "password", password);
	}

	@Test
	public void registerMailActivateLogin() throws Exception {
		String name = unique("reg"), email = name + "@example.com";
		assertEquals(1, post(REGISTER, "tag", "register", "name", name, "email", email, "password", "pw1").get("success").getAsInt());
		// Until the mailed link is followed, the account cannot log in.
		assertEquals(0, login(email, "pw1").get("success").getAsInt());
		String link = link(mailTo(email));
		// The activation link points back at the register servlet, with the key as query parameter
		// k.
		assertTrue(link.startsWith(REGISTER + "?k="));
		assertTrue(get(link).contains("successfully activated"));
		JsonObject user = login(email, "pw1");
		assertEquals(1, user.get("success").getAsInt());
		assertEquals(name, user.getAsJsonObject("user").get("name").getAsString());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String name = unique("wrong"), email = name + "@example.com";
		newUser("belrera", name, email, "right");
		JsonObject reply = login(email, "wrong");
		assertEquals(0, reply.get("success").getAsInt());
		assertEquals(1, reply.get("error").getAsInt());
	}

	@Test
	public void forgotResetLogin() throws Exception {
		String name = unique("forgot"), email = name + "@example.com";
		newUser("belrera", name, email, "old");
		assertEquals(1, post(REGISTER, "tag", "forgotpassword", "email", email).get("success").getAsInt());
		// The reset mail carries the token between "[ " and " ]"; group 1 captures it, stopping at
		// whitespace.
		Matcher token = Pattern.compile("\\[ (\\S+) \\]").matcher(mailTo(email));
		assertTrue(token.find());
		// A wrong token is refused with error 2.
		assertEquals(2, post(REGISTER, "tag", "resetpassword", "email", email, "password", "new", "token", "BAD").get("error").getAsInt());
		assertEquals(1, post(REGISTER, "tag", "resetpassword", "email", email, "password", "new", "token", token.group(1)).get("success").getAsInt());
		assertEquals(1, login(email, "new").get("success").getAsInt());
		// The reset replaces the old password rather than adding a second one.
		assertEquals(0, login(email, "old").get("success").getAsInt());
	}

	@Test
	public void pendingUserKeepsItsUidOnRegistering() throws Exception {
		String name = unique("pend"), email = name + "@example.com";
		String uid = post(REGISTER, "tag", "pending", "email", email).get("uid").getAsString();
		// Asking again for the same email returns the same pending uid, and full registration then
		// reuses it.
		assertEquals(uid, post(REGISTER, "tag", "pending", "email", email).get("uid").getAsString());
		assertEquals(uid, newUser("belrera", name, email, "pw").get("uid").getAsString());
	}

	@Test
	public void updateAccountChangesPassword() throws Exception {
		String name = unique("upd"), email = name + "@example.com";
		newUser("belrera", name, email, "old");
		// A wrong old password is error 2, here and for deleteaccount alike.
		assertEquals(2, post(REGISTER, "tag", "updateaccount", "email", email, "oldPassword", "bad", "newPassword", "new").get("error").getAsInt());
		assertEquals(1, post(REGISTER, "tag", "updateaccount", "email", email, "oldPassword", "old", "newPassword", "new").get("success").getAsInt());
		assertEquals(1, login(email, "new").get("success").getAsInt());
	}

	@Test
	public void deleteAccountRemovesUser() throws Exception {
		String name = unique("del"), email = name + "@example.com";
		newUser("belrera", name, email, "pw");
		assertEquals(2, post(REGISTER, "tag", "deleteaccount", "email", email, "oldPassword", "bad").get("error").getAsInt());
		assertEquals(1, post(REGISTER, "tag", "deleteaccount", "email", email, "oldPassword", "pw").get("success").getAsInt());
		// After deletion the login gets error 1, the same as for a wrong password.
		assertEquals(1, login(email, "pw").get("error").getAsInt());
	}

	@Test
	public void googleSignInNeedsNicknameThenRegistersLogsInAndDeletes() throws Exception {
		String name = unique("goo"), email = name + "@gmail.example";
		String token = GoogleIdTokenIssuer.issue(email);
		// A valid token for an email with no user yet is error 9.
		assertEquals(9, post(LOGIN, "tag", "logingoogle", "email", email, "token", token).get("error").getAsInt());
		JsonObject registered = post(LOGIN, "tag", "registergoogle", "name", name, "email", email, "token", token);
		assertEquals(1, registered.get("success").getAsInt());
		JsonObject loggedIn = post(LOGIN, "tag", "logingoogle", "email", email, "token", token);
		assertEquals(1, loggedIn.get("success").getAsInt());
		// Registering and logging in with Google give the same uid.
		assertEquals(registered.get("uid").getAsString(), loggedIn.get("uid").getAsString());
		assertEquals(1, post(REGISTER, "tag", "deletegoogleaccount", "email", email, "token", token).get("success").getAsInt());
		// Deleting the Google account returns login to error 9.
		assertEquals(9, post(LOGIN, "tag", "logingoogle", "email", email, "token", token).get("error").getAsInt());
	}

	@Test
	public void googleTokenForAnotherAudienceOrEmailIsRefused() throws Exception {
		String email = unique("aud") + "@gmail.example";
		// Issued for another audience; the third argument is the first of the server's client ids.
		String token = GoogleIdTokenIssuer.issue(email, "someone-else.apps.googleusercontent.com", OAuthStrings.getClientIds()[0]);
		assertEquals(11, post(LOGIN, "tag", "logingoogle", "email", email, "token", token).get("error").getAsInt());
		// A token for a different email than the one posted is also error 11.
		String other = GoogleIdTokenIssuer.issue("x" + email);
		assertEquals(11, post(LOGIN, "tag", "logingoogle", "email", email, "token", other).get("error").getAsInt());
	}

	@Test
	public void eachAppAnswersFromItsOwnDatabase() throws Exception {
		String name = unique("pin"), email = name + "@example.com";
		assertEquals(1, newUser("pinochle", name, email, "pw").get("success").getAsInt());
		// The activation mail comes from the other app, and its text starts with that app's own
		// name.
		assertTrue(mailTo(email).startsWith("Pinochle"));
		// That user exists only in the other app's database, so this app's login answers error 1.
		assertEquals(1, login(email, "pw").get("error").getAsInt());
	}
}
