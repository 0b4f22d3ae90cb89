/*
 * MailHandlerBase.sendEmail calls setFrom before building each message; this override runs the
 * empty base hook, then fills the inherited from and replyTo fields with this class's constants.
 */
package com.galdarex.belrera.server;

import com.belrera.server.servlets.MailHandlerBase;

import javax.servlet.ServletContext;

/**
 * Mail handler that sets this app's sender and reply-to addresses.
 * 
 */
public class MailHandler extends MailHandlerBase {

	public MailHandler(ServletContext servletContext) {
		super(servletContext);
	}

	public final static String MAIL_FROM = "admin@mailer.example";
	public final static String MAIL_REPLY_TO = "noreply@mailer.example";

	protected void setFrom(){
		super.setFrom();
		from = MAIL_FROM;
		replyTo = MAIL_REPLY_TO;
	}
	
}
