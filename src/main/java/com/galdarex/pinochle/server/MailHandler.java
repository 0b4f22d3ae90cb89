/*
 * Sets the sender and reply-to addresses for mail sent by the servlets that create this handler.
 */
package com.galdarex.pinochle.server;

import com.belrera.server.servlets.MailHandlerBase;

import javax.servlet.ServletContext;

public class MailHandler extends MailHandlerBase {
	public static final String MAIL_FROM="pinochle_admin@mailhost.example";
	
	public static final String MAIL_REPLY_TO="noreply@mailhost.example";

	
	
	

	public MailHandler(ServletContext context) {
		super(context);
	}

	@Override
	protected void setFrom() {
		// The base setup runs first, so the two constants here replace whatever sender and
		// reply-to it sets.
		super.setFrom();
		from = MAIL_FROM;
		replyTo = MAIL_REPLY_TO;
	}
}
