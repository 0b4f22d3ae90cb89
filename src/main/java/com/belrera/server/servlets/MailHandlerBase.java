package com.belrera.server.servlets;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;

/**
 * Sends emails through SMTP using the mail settings from the servlet context.
 * 
 */
public class MailHandlerBase implements MailInterface {
	/**
	 * Sender and reply-to for every message; both stay null unless a subclass's setFrom assigns
	 * them.
	 */
	protected String from;
	protected String replyTo;
	public static final String MAIL_FROM = "";
	public static final String MAIL_REPLY_TO = "";

	private String mailPort;
	private String mailHost;
	private String mailAuth;
	private String mailProtocol;
	private String mailUserName;
	private String mailPassword;

	/**
	 * Hands the configured user name and password to the mail session. It reads the fields on each
	 * call, so values reloaded by loadMailParameters take effect.
	 */
	private class SMTPAuthenticator extends javax.mail.Authenticator {
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(mailUserName, mailPassword);
		}
	}

	public MailHandlerBase(ServletContext servletContext) {
		loadMailParameters(servletContext);
	}

	/**
	 * A parameter absent from the context leaves its field null.
	 */
	public void loadMailParameters(ServletContext servletContext) {
		mailProtocol = servletContext.getInitParameter("javamail.protocol");
		mailHost = servletContext.getInitParameter("javamail.server");
		mailPort = servletContext.getInitParameter("javamail.port");
		mailAuth = servletContext.getInitParameter("javamail.auth");
		mailUserName = servletContext.getInitParameter("javamail.user");
		mailPassword = servletContext.getInitParameter("javamail.pwd");
	}

	/**
	 * Send email.
	 * 
	 * @param to the to
	 * @param subject the subject
	 * @param msgBody the msg body
	 */
	public void sendEmail(String to, String subject, String msgBody) {
		// Runs first so a subclass can fill from and replyTo before the addresses below are built
		// from them.
		setFrom();
		Properties props = new Properties();

		// Properties rejects null values, so all four of these parameters must be configured. A
		// missing one throws NullPointerException here, outside the try below.
		props.put("mail.transport.protocol", mailProtocol);
		props.put("mail.smtp.host", mailHost);
		props.put("mail.smtp.port", mailPort);
		props.put("mail.smtp.auth", mailAuth);
		Authenticator auth = new SMTPAuthenticator();
		// Define Session.
		Session mailSession = Session.getInstance(props, auth);
		// Enable debugging information.
		mailSession.setDebug(true);

		// Every failure, including a malformed address or a refused send, is printed and
		// swallowed, so callers cannot tell whether the mail went out.
		try {
			// Create a default MimeMessage object.
			Message msg = new MimeMessage(mailSession);
			// Set From: header field of the header
			msg.setFrom(new InternetAddress(from));

			// Set Reply-To: header field of the header
			msg.setReplyTo(new InternetAddress[]{new InternetAddress(replyTo)});
			
			// Set To: header field of the header.
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(
					to));
			// Set Subject: header field
			msg.setSubject(subject);
			// Now set the actual message
			msg.setText(msgBody);

			// Send message
			Transport.send(msg);
		} catch (AddressException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//used to override default setting of MAIL_FROM and MAIL_REPLY_TO
	protected void setFrom(){
		
	}
}
