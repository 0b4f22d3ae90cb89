/*
 * Points the connection-pool listener at this app's pool and resource names from CustomNames.
 */
package com.galdarex.belrera.server;

import com.belrera.server.servlets.DBCPoolingListener;

public class CustomDBCPoolingListener extends DBCPoolingListener {

	@Override
	protected void setNames() {
		poolName = CustomNames.USE_POOL;
		resourceName = CustomNames.USE_RESOURCE;
	}

}
