/*
 * Builds the subject line and plain-text body for four account emails: activation, welcome,
 * password reset and password changed. Each body names the app and the account, then closes with
 * the same "Thank you, <app> Support" signature, an underscore rule and a do-not-reply note,
 * joined by newline characters. Every builder is static and package-private, so only classes in
 * this package can call them.
 */
package com.belrera.server.servlets;

/**
 * Contains static methods which generate the email text bodies for various app-
 * related scenarios
 */

public class MailText {
	/**
	 * Seeding the builder with String.valueOf(appName) makes a null app name print as "null"
	 * instead of throwing, since new StringBuilder((String) null) would fail. The link stands
	 * alone between blank lines.
	 */
	static String makeActivationText(final String appName, final String username, final String activationLink) {
		StringBuilder msgActivationText = new StringBuilder(String.valueOf(appName));
		msgActivationText.append(" received a request to activate your account ").append(username).append(".\n\n");
		msgActivationText.append("Click the link to activate your account:\n\n");
		msgActivationText.append(activationLink).append("\n\n");
		msgActivationText.append("Thank you, ").append(appName).append(" Support\n");
		msgActivationText.append("______________________________________________________\n");
		msgActivationText.append("Please do not reply to this message; it was sent from an unmonitored email address.");
		return msgActivationText.toString();
	}

	/**
	 * For example, makeActivationTitle("BelreRa") returns "Activate your BelreRa account".
	 */
	static String makeActivationTitle(final String appName) {
		return "Activate your " + appName + " account"; 
	}

	/**
	 * Same opening as the activation text, except that the account name is followed directly by a
	 * blank line with no period, and no link is added.
	 */
	static String makeWelcomeText(final String appName, final String username) {
		StringBuilder msgBuilder = new StringBuilder(String.valueOf(appName));
		msgBuilder.append(" received a request to activate your account ").append(username).append("\n\n");
		msgBuilder.append("Thank you, ").append(appName).append(" Support\n");
		msgBuilder.append("______________________________________________________\n");
		msgBuilder.append("Please do not reply to this message; it was sent from an unmonitored email address.");
		return msgBuilder.toString();
	}

	static String makeWelcomeTitle(final String appName) {
		return "Welcome to " + appName; 
	}

	/**
	 * Starts from an empty builder because the body leads with a question line before the app
	 * name. The token sits between "[ " and " ]", so a token ab12 appears as "[ ab12 ]".
	 */
	static String makeResetText(final String appName, final String username, final String token) {
		StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append("Forgot your password? \n\n");
		msgBuilder.append(appName).append(" received a request to reset the password for your account ").append(username).append(".\n\n");
		msgBuilder.append("Your RESET TOKEN is: [ ").append(token).append(" ]\n\n");
		msgBuilder.append("Return to the app and follow the instructions to change your password at the earliest opportunity.\n\n");
		msgBuilder.append("Thank you, ").append(appName).append(" Support\n");
		msgBuilder.append("______________________________________________________\n");
		msgBuilder.append("Please do not reply to this message; it was sent from an unmonitored email address.");
		return msgBuilder.toString();
	}

	static String makeResetTitle(final String appName) {
		return "Reset your " + appName + " password"; 
	}

	static String makeChangedText(final String appName, final String username) {
		StringBuilder msgBuilder = new StringBuilder(String.valueOf(appName));
		msgBuilder.append(" received a request to change the password for your account ").append(username).append(".\n\n");
		msgBuilder.append("The password was successfully changed.  ");
		msgBuilder.append("If you did not request this change, please confirm that your account details are secure.\n\n");
		msgBuilder.append("Thank you, ").append(appName).append(" Support\n");
		msgBuilder.append("______________________________________________________\n");
		msgBuilder.append("Please do not reply to this message; it was sent from an unmonitored email address.");
		return msgBuilder.toString();
	}

	static String makeChangedTitle(final String appName) {
		return "Your " + appName + " password was updated"; 
	}

}
