/*
 * Fixed names shared by the custom classes: app name, client package, connection pool, pooled
 * resource and database name.
 */
package com.galdarex.belrera.server;

public class CustomNames {
	public final static String APP_NAME = "BelreRa";
	public final static String CLIENT_FULL_PACKAGE = "com.belrera.android";
	public final static String USE_POOL = "DBCPool";
	public final static String USE_RESOURCE = "jdbc/SequenceDB";
	public final static String USE_DB = "appuser_sequence";

}
