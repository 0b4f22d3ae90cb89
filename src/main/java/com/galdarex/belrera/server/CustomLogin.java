/*
 * Gives the login servlet this app's name and client package from CustomNames, and builds its
 * database helper and mail handler from the servlet context.
 */
package com.galdarex.belrera.server;

import com.belrera.server.servlets.Login;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class CustomLogin extends Login {

	protected void setNames() {
		appName = CustomNames.APP_NAME;
		packageName = CustomNames.CLIENT_FULL_PACKAGE;
	}
	
	protected void getHelpers(ServletContext servletContext) throws ServletException {
		dbHelper = new CustomServerDBHelper(servletContext);
		mailHandler = new MailHandler(servletContext);
	}

}
