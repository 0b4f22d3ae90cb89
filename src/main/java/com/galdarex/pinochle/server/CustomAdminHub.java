/*
 * Makes the admin servlet use the pinochle database helper and mail handler, the same pair the
 * game hub and login use.
 */
package com.galdarex.pinochle.server;

import com.belrera.server.servlets.AdminHub;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class CustomAdminHub extends AdminHub {

	@Override
	protected void loadDBHelper(ServletContext context) throws ServletException {
		dbHelper = new CustomServerDBHelper(context);
		mailHandler = new MailHandler(context);
		
	}

	

}
