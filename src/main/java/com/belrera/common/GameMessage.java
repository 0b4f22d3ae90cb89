package com.belrera.common;

import java.io.Serializable;

/**
 * Message object carrying a player ID, a user key and data
 *
 */
public class GameMessage implements Serializable
{
	/**
	 * Boxed, but the constructor takes an int, so it is never null here.
	 */
	private Integer playerID;
	private String userKey;
	private Object messageData;
	
	/**
	 * @param thisPlayerID
	 * @param key
	 * @param data
	 */
	public GameMessage(int thisPlayerID, String key, Object data)
	{
		playerID=thisPlayerID;
		userKey=key;
		messageData=data;
	}

	public int getPlayerID()
	{
		return playerID;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public Object getMessageData()
	{
		return messageData;
	}
}
