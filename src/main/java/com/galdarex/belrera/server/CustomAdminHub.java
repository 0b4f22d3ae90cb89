/*
 * Makes the admin hub use this app's database helper and its mail handler with fixed sender
 * addresses, both built from the servlet context.
 */
package com.galdarex.belrera.server;

import com.belrera.server.servlets.AdminHub;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class CustomAdminHub extends AdminHub{

	protected void loadDBHelper(ServletContext servletContext)throws ServletException {
		dbHelper = new CustomServerDBHelper(servletContext);
		mailHandler = new MailHandler(servletContext);
	}

}
