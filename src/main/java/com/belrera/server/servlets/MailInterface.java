package com.belrera.server.servlets;

import javax.servlet.ServletContext;

/**
 * Contract for loading SMTP settings from the servlet context and sending one plain-text message
 * to a single recipient.
 */
public interface MailInterface {
	/**
	 * Load mail parameters.
	 * 
	 * @param servletContext the servlet context
	 */
	void loadMailParameters(ServletContext servletContext);

	/**
	 * Send email.
	 * 
	 * @param to the to
	 * @param subject the subject
	 * @param msgBody the msg body
	 */
	void sendEmail(String to, String subject, String msgBody);
}
