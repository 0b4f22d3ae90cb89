/*
 * Handles messages on the admin endpoint. It first identifies the caller through
 * dbHelper.getAdminUserNames, using the message's player ID and key. It then serves either an
 * "Authenticate" probe or a "Clean" request that runs one of three database cleanups. Google
 * accounts (type "1") must also present a key that mJwtChecker accepts as an ID token for the
 * stored email. Every reply goes back through sendToOne, in the same encoding the request arrived
 * in.
 */
package com.belrera.server.servlets;

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken.Payload;
import com.belrera.common.GameMessage;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public abstract class AdminHub extends GameHub {

	@Override
	protected abstract void loadDBHelper(ServletContext servletContext) throws ServletException;

	@Override
	protected void messageReceived(HttpServletResponse response, GameMessage inMessage,
			boolean useXstream) {
		int playerID  = inMessage.getPlayerID();
		String userKey = inMessage.getUserKey();
		String userName = null;
		String userEmail = null;
		String accountType = null;
		String[] nameArray = new String[2];
		nameArray[0] = null;
		nameArray[1] = null;
		// The returned array must hold at least three entries: name, email and account type.
		// Google accounts need a fourth, the name used once the token checks out.
		nameArray = dbHelper.getAdminUserNames(playerID, userKey);
		userName = nameArray[0];
		userEmail = nameArray[1];
		accountType = nameArray[2];
		//check the auth key.
		if ("1".equals(accountType)) {
			// For Google accounts the user key is the ID token itself. A null payload means the
			// token failed verification or named a different email.
			Payload payload = this.mJwtChecker.getPayload(userEmail, userKey);
			if (payload == null) {
				sendToOne(response, new Object[]{"IllegalGoogleAdminUser"},useXstream);
				return;
			} else {
				userName = nameArray[3];
			}
			
		} else {
			// Non-Google admins are accepted solely on a non-null name coming back from the
			// lookup.
			if (userName == null) {
				sendToOne(response, new Object[]{"IllegalAdminUser"},useXstream);
				return;
			}
			
		}

		Object message = inMessage.getMessageData();
		
		if (!(message instanceof Object[])) {
			sendToOne(response, new Object[]{"UnknownMessage"},useXstream);
		} else {
			if (((Object[])message)[0].equals("Authenticate")) {
				//client just wants to know whether they are validated, so report good news
				Object[] loginMessage = new Object[2];
				loginMessage[0] = "LoginOK";
				loginMessage[1] = userName;
				// Replies are wrapped in an outer array, so the client receives {{"LoginOK",
				// name}}.
				sendToOne(response, new Object[] {loginMessage},useXstream);
			} else if (((Object[])message)[0].equals("Clean")) {			
				int level = (Integer)((Object[])message)[1];
				this.printMessageLog(playerID, userName, "Cleaning database level " + level);
				// Stays -1 when level is not 1, 2 or 3, or when the cleanup throws. For example,
				// level 4 reports "Clean4 FAILED with error -1".
				int result = -1;
				try {
					switch (level) {
						case 1 :
							result = dbHelper.clean1();
							break;
						case 2 :
							result = dbHelper.clean2();
							break;
						case 3 :
							result = dbHelper.clean3();
							break;
					}
					
					// A non-negative result is a record count. For example, level 2 removing 5
					// rows reports "Clean2 completed OK. 5 records removed."
					if (result >= 0) {
						StringBuilder sb = new StringBuilder();
						sb.append("Clean");
						sb.append(level);
						sb.append(" completed OK. ");
						sb.append(result);
						sb.append(" records removed.");
						Object[] responseMessage = new Object[2];
						responseMessage[0] = "Admin";
						responseMessage[1] = sb.toString();
						sendToOne(response, new Object[] {responseMessage},useXstream);
					} else {
						StringBuilder sb = new StringBuilder();
						sb.append("Clean");
						sb.append(level);
						sb.append(" FAILED with error ");
						sb.append(result);
						sendToOne(response, new Object[] {new Object[] {"Admin", sb.toString()}},useXstream);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					StringBuilder sb = new StringBuilder();
					sb.append("Clean");
					sb.append(level);
					sb.append(" FAILED with error ");
					sb.append(result);
					sendToOne(response, new Object[] {new Object[] {"Admin", sb.toString()}},useXstream);
				}
			} else {
				// Arrays whose first entry is neither command get the same reply as data that is
				// not an array.
				sendToOne(response, new Object[]{"UnknownMessage"},useXstream);
			}

		}
		
	}

}
