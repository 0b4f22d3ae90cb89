/*
 * Publishes a JNDI DataSource to the web application at startup. setNames runs first so the
 * subclass fills resourceName and poolName. The resource is then looked up relative to
 * java:comp/env and stored as a servlet-context attribute named poolName. Naming failures are only
 * printed, which leaves that attribute unset.
 */
package com.belrera.server.servlets;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

public abstract class DBCPoolingListener implements ServletContextListener {
	
	protected String poolName;
	protected String resourceName;
	
	public void contextInitialized(ServletContextEvent sce) {
		 setNames();
		 // Get datasource
		 try {
			 Context ctx = new InitialContext();
			 Context envCtx = (Context) ctx.lookup("java:comp/env");
			 setDataSource(envCtx, sce);	 
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}
	
	public void setDataSource(Context envCtx, ServletContextEvent sce) {
		try {
			DataSource ds = (DataSource)envCtx.lookup(resourceName);
			sce.getServletContext().setAttribute(poolName, ds);
		  } catch (NamingException e) {
			 e.printStackTrace();
		  }
	}
	
	protected abstract void setNames();

	public void contextDestroyed(ServletContextEvent sce) {

	}

}
