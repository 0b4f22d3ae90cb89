package com.belrera.server.servlets;

import com.belrera.common.GameMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;

/**
 * The web apps that `mvn test` started (HTTPS on localhost, port https.port): form posts,
 * GameMessages to a hub, and the mails sent to GreenMail on port 3025, as web.xml says.
 */
public class ServerTestUtil {
	private static GreenMail greenMail;

	/** https://localhost:PORT/APP/PATH, e.g. url("belrera", "/login"). */
	public static String url(String app, String path) {
		return "https://localhost:" + System.getProperty("https.port", "8443") + "/" + app + path;
	}

	/** A name no earlier run has used, e.g. for user names and e-mails. */
	public static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/** Posts the form fields (name, value, name, value...) and returns the JSON reply. */
	public static JsonObject post(String url, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = send(url, "application/x-www-form-urlencoded",
				form.toString().getBytes(StandardCharsets.UTF_8));
		return JsonParser.parseString(read(connection.getInputStream())).getAsJsonObject();
	}

	/** GETs the page as text. */
	public static String get(String url) throws Exception {
		return read(new URL(url).openConnection().getInputStream());
	}

	/** Posts the message, Java-serialized as the app does, to a hub and returns the Object[] reply. */
	public static Object[] postMessage(String url, GameMessage message) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(message);
		}
		HttpURLConnection connection = send(url, "application/x-java-serialized-object", bytes.toByteArray());
		try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
			return (Object[]) in.readObject();
		}
	}

	/**
	 * Registers a user in the app, activates it by the link of its mail and logs it in: the login
	 * reply, with "uid" and user.cookie_key (the key a hub takes in a GameMessage).
	 */
	public static JsonObject newUser(String app, String name, String email, String password) throws Exception {
		startMail();
		post(url(app, "/register"), "tag", "register", "name", name, "email", email, "password", password);
		get(link(mailTo(email)));
		return post(url(app, "/login"), "tag", "login", "email", email, "password", password);
	}

	/** The text of the newest mail to this address, waiting a few seconds for it. */
	public static String mailTo(String email) throws Exception {
		startMail();
		for (int tries = 0; tries < 50; tries++) {
			Message[] messages = greenMail.getReceivedMessagesForDomain(email);
			if (messages.length > 0) {
				return messages[messages.length - 1].getContent().toString();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No mail to " + email);
	}

	/** The first https link of a mail's text. */
	public static String link(String mail) {
		Matcher m = Pattern.compile("https://\\S+").matcher(mail);
		if (!m.find()) {
			throw new AssertionError("No link in " + mail);
		}
		return m.group();
	}

	/** Starts the SMTP server the apps send to, once per JVM; call it before a job that mails. */
	public static synchronized void startMail() {
		if (greenMail == null) {
			greenMail = new GreenMail(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP));
			greenMail.start();
		}
	}

	private static HttpURLConnection send(String url, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		return connection;
	}

	private static String read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}
}
