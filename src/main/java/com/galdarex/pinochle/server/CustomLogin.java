/*
 * Gives the base login servlet the pinochle app name and client package, and builds the same
 * database helper and mail handler the hubs use.
 */
package com.galdarex.pinochle.server;

import com.belrera.server.servlets.Login;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class CustomLogin extends Login {

	@Override
	protected void setNames() {
		appName = CustomNames.APP_NAME;
		packageName = CustomNames.CLIENT_FULL_PACKAGE;
	}

	
	@Override
	public void getHelpers(ServletContext context) throws ServletException {
		dbHelper = new CustomServerDBHelper(context);
		mailHandler = new MailHandler(context);
		
	}


}
