/*
 * Sends one GameMessage per call to a fixed HTTPS servlet as a serialized Java object, and reads
 * an array of objects back from the same response. Non-null entries are queued and then passed one
 * by one to the subclass's messageReceived. doSend turns each failure into one of the numeric
 * SEND_ or RECEIVE_ codes. It returns SEND_SUCCESS when the queue drains without an exception
 * escaping messageReceived.
 */
package com.belrera.android;

import com.belrera.common.GameMessage;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

public abstract class Client
{
	public static final int	SEND_SUCCESS = 0;
	public static final int	SEND_ERROR_SOCKET_TIMEOUT = 1;
	public static final int	SEND_ERROR_NO_SERVLET = 2;
	public static final int	SEND_ERROR_UNKNOWN = 3;
	public static final int	SEND_ERROR_CONNECT = 4;

	public static final int RECEIVE_ERROR_EMPTY_RESPONSE = 5;
	public static final int	RECEIVE_ERROR_XSTREAM_UNREADABLE = 6;
	public static final int	RECEIVE_ERROR_XSTREAM_OTHER = 7;
	public static final int	RECEIVE_ERROR_READING_MESSAGE = 8;
	public static final int	RECEIVE_ERROR_ILLEGAL_USER = 9;
	public static final int	RECEIVE_ERROR_SAME_USER = 10;
	public static final int	RECEIVE_ERROR_UNKNOWN_MESSAGE = 11;
	public static final int	RECEIVE_INFO_LATEST_VERSION = 12;
	public static final int	RECEIVE_INFO_NOT_LATEST_VERSION = 13;
	public static final int	RECEIVE_ERROR_GAME_NOT_FOUND = 14;
	public static final int	RECEIVE_ERROR_ILLEGAL_GOOGLE_USER = 15;

	/**
	 * Connect timeout in milliseconds, so 5000 is five seconds; no read timeout is set.
	 */
	public final static int SOCKET_TIMEOUT = 5000;

	private static final String	TAG	= "Client";

	private Object[] messages;
	private URL sequenceHubServlet;
	private HttpsURLConnection servletConnection;
	private InputStream inStream;
	private OutputStream outStream;
	private ObjectInputStream in;
	private ObjectOutputStream out;
	private boolean xmlOn = false;
	private String hubURL;

	private final LinkedBlockingQueue<Object> incomingMessages;

	public Client(String protocol, String address, int port, String servletPath, boolean useXml)
	{
		super();	
		xmlOn = useXml;
		incomingMessages = new LinkedBlockingQueue<Object>();
		sequenceHubServlet  = null;
		hubURL = "";
		try
		{
			hubURL = protocol + address + ":" + port + servletPath;
			sequenceHubServlet  = new URL(hubURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}
	
	protected LinkedBlockingQueue<Object> getIncomingMessages()
	{
		return this.incomingMessages;
	}
	
	protected abstract void messageReceived(Object message);
	
	public int doSend(GameMessage message)
	{
		try
		{
				// A new connection is opened for every send; a URL that is not https fails the
				// cast, and that is reported as SEND_ERROR_UNKNOWN.
				servletConnection = (HttpsURLConnection) sequenceHubServlet.openConnection();
				servletConnection.setConnectTimeout(SOCKET_TIMEOUT);
				servletConnection.setDoInput(true);
				servletConnection.setDoOutput(true);
				servletConnection.setUseCaches(false);
				servletConnection.setDefaultUseCaches(false);
				if (!xmlOn)
				{
					servletConnection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
					outStream = servletConnection.getOutputStream();
					out = new ObjectOutputStream(outStream);
				}
				out.writeObject(message);
				out.flush();
				out.close();

				// Getting the input stream sends the request and waits for the response; a 404
				// surfaces as FileNotFoundException and maps to SEND_ERROR_NO_SERVLET.
				inStream = servletConnection.getInputStream();
					
		} catch (SocketTimeoutException ex)
		{
			return SEND_ERROR_SOCKET_TIMEOUT;
		} catch (FileNotFoundException ex) {
			return SEND_ERROR_NO_SERVLET;
		} catch (ConnectException ex) {
			return SEND_ERROR_CONNECT;
		} catch (Exception ex) {
			ex.printStackTrace();
			return SEND_ERROR_UNKNOWN;
		}
         
		try
		{

			in = null;
			
			if (!xmlOn)
			{
				in = new ObjectInputStream(inStream);
			}
			// The response body must be one serialized Object array; null entries are skipped, so
			// {a, null, b} queues a, then b.
			messages = (Object[]) in.readObject();
			for (int i = 0; i < messages.length; i++)
			{
				if (messages[i] == null)
				{
					continue;
				}
				this.getIncomingMessages().add(messages[i]);

			}
			in.close();
			// Read-side stream errors reuse the send codes; any other failure, such as an
			// unexpected type or an unknown class, becomes RECEIVE_ERROR_XSTREAM_OTHER.
			return this.processIncomingMessageQueue() ? SEND_SUCCESS : RECEIVE_ERROR_READING_MESSAGE;
		} catch (SocketTimeoutException ex)
		{
			return (SEND_ERROR_SOCKET_TIMEOUT);
		} catch (FileNotFoundException ex) {
			return(SEND_ERROR_NO_SERVLET);
		} catch (ConnectException ex) {
			return(SEND_ERROR_CONNECT);
		} catch (ArrayIndexOutOfBoundsException ex) {
			return(RECEIVE_ERROR_EMPTY_RESPONSE);
		} catch (Exception ex) {
			return(RECEIVE_ERROR_XSTREAM_OTHER);
		}
	}

	public boolean processIncomingMessageQueue()
	{
		try
		{
			
			// Messages are handled in arrival order on the calling thread. An interrupted take is
			// logged and the loop checks the queue again. An exception from messageReceived stops
			// the draining and returns false, leaving the remaining messages queued.
			while (!this.getIncomingMessages().isEmpty())
			{
					try
					{
						messageReceived(this.getIncomingMessages().take());
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	

}
