package com.belrera.server.servlets;

import com.belrera.common.GameMessage;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the superclass for all other Hubs, containing just enough code for generating and sending replies to clients.
 * Developers can create their irregular hubs by overriding just the doPost() method.
 *
 */
@SuppressWarnings("serial")
public class Hub extends HttpServlet {
	private XStream xstream;
		
	/**
	 * This contains just enough initialization code for the Hub not to be an "irregular" Hub.
	 */
	public void init() throws ServletException {
		super.init();
	}
	
	/**
	 * This sets up the response from any servlet accessed from this Hub
	 * @param request the request from the client
	 * @param response The response that will be generated. 
	 */	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try {
			boolean useXstream = true;
			ObjectInputStream in;
			
			if (request.getContentType().equals("application/xml")) {
				
				xstream = new XStream();
				XStream.setupDefaultSecurity(xstream);
				xstream.allowTypesByWildcard(new String[] {"com.belrera.**", "com.galdarex.**"});
				in = xstream.createObjectInputStream(request.getInputStream());
			}
			else {
				in = new ObjectInputStream(request.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isAllowedClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in message");
						}
						return super.resolveClass(desc);
					}
				};
				useXstream = false;
			}		
				GameMessage inMessage = (GameMessage)in.readObject();
			in.close();
			messageReceived(response, inMessage, useXstream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method will be overridden with the majority of the code in any non-generic Hub, so this superclass's version is empty.
	 * @param response the response to reply in
	 * @param inMessage the message read from the client
	 * @param useXstream true if the message arrived as XStream XML
	 */
	protected void messageReceived(HttpServletResponse response, GameMessage inMessage, boolean useXstream) {
		
	}

	private static boolean isAllowedClass(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() == 1) {
			return true;
		}
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("com.belrera.") || n.startsWith("com.galdarex.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}

	/**
	 * This sends a message back to the client.  The objects sent are encoded within an Object array.
	 * @param response the HttpServletResponse to send this message in
	 * @param messages the Object array to be sent
	 * @param useXstream true to use xstream (e.g. it was the method used to send it to this hub), or false to use Java Serialization.
	 * @return true if the messages were written, false on an IOException
	 */
	public synchronized boolean sendToOne( HttpServletResponse response, Object[] messages, boolean useXstream) 
    { 
    	try 
    	{ 
    		ObjectOutputStream out;
    		if (useXstream) {
    			if (xstream == null) {
    				xstream = new XStream();
    			}
    			out = xstream.createObjectOutputStream(response.getOutputStream());
    		}
    		else {
    			response.setContentType("application/x-java-serialized-object");
    			
    			out = new ObjectOutputStream(response.getOutputStream());
    		}
    		out.writeObject(messages);
    		out.flush();		
    		out.close();
    		return true;
    	} catch (IOException e) {
    		System.out.println("IOException during Hub.sendToOne().  Messages to be sent listed below:");
    		for (int m = 0; m < messages.length; m++){
    			if (messages[m] == null) {
    				System.out.println("messages[" + m + "] = null");
    			} else {
    				System.out.println("messages[" + m + "] = " + messages[m].toString());
    			}
    		}
    		return false;
    	} 
    	
    }

}
