/*
 * Posts admin-hub messages as a newly registered user and edits the database over JDBC between
 * posts, so that one test sees a refusal, an admin login and a cleanup removing a row the test
 * inserted.
 */
package com.belrera.server.servlets;

import static com.belrera.server.servlets.ServerTestUtil.newUser;
import static com.belrera.server.servlets.ServerTestUtil.postMessage;
import static com.belrera.server.servlets.ServerTestUtil.unique;
import static com.belrera.server.servlets.ServerTestUtil.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.belrera.common.GameMessage;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

/**
 * The belrera app's admin hub: only admins are let in, and they clean the database.
 */
public class AdminHubTest {

	/**
	 * Authenticates each message with the uid and cookie_key returned at registration.
	 */
	private static Object[] send(JsonObject user, Object... message) throws Exception {
		return postMessage(url("belrera", "/adminhub"), new GameMessage(user.get("uid").getAsInt(),
				user.getAsJsonObject("user").get("cookie_key").getAsString(), message));
	}

	private static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection(
				"jdbc:mariadb://localhost:3306/appuser_sequence?user=belrera&password=belrera-db")) {
			// Writes to the app's MariaDB database directly, outside the servlets.
			c.createStatement().executeUpdate(statement);
		}
	}

	@Test
	public void authenticateAdminsOnlyThenCleanOldRegistrations() throws Exception {
		String name = unique("admin");
		JsonObject admin = newUser("belrera", name, name + "@example.com", "pw");
		assertArrayEquals(new Object[] {"IllegalAdminUser"}, send(admin, "Authenticate"));
		sql("UPDATE users SET admin = 1 WHERE uid = " + admin.get("uid").getAsInt());
		assertArrayEquals(new Object[] {new Object[] {"LoginOK", name}}, send(admin, "Authenticate"));

		// An activation row created three days ago gives Clean 1 at least one record to remove.
		sql("INSERT INTO activations (name, email, encrypted_password, salt, activation_key, created_at) VALUES ('"
				+ name + "', 'old@example.com', '', '', '" + name + "', NOW() - INTERVAL 3 DAY)");
		String report = (String) ((Object[]) send(admin, "Clean", 1)[0])[1];
		// The pattern requires a count of one or more, as in "Clean1 completed OK. 1 records
		// removed."
		assertTrue(report, report.matches("Clean1 completed OK\\. [1-9]\\d* records removed\\."));
	}
}
