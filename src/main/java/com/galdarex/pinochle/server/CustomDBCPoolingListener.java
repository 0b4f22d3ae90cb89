/*
 * Points the base pooling listener at the pinochle connection pool and database resource named in
 * CustomNames.
 */
package com.galdarex.pinochle.server;

import com.belrera.server.servlets.DBCPoolingListener;

public class CustomDBCPoolingListener extends DBCPoolingListener {

	@Override
	protected void setNames() {
		poolName = CustomNames.USE_POOL;
		resourceName = CustomNames.USE_RESOURCE;
	}
}
