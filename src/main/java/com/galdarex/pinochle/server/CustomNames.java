/*
 * Constants shared by the server classes: app name, client package, connection pool, JDBC resource
 * and database name.
 */
package com.galdarex.pinochle.server;

public class CustomNames {
	public static final String APP_NAME="Pinochle";
	public static final String CLIENT_FULL_PACKAGE = "com.galdarex.android.pinochle";
	public static final String USE_POOL = "DBCPoolPinochleTest";
	public static final String USE_RESOURCE = "jdbc/PinochleDB";
	public static final String USE_DB = "dbowner_pinochle";

}
