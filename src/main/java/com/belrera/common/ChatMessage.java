/*
 * Serializable chat message that holds the sender's id and name, the text, the game id and a
 * timestamp. Its natural ordering is by timestamp, so sorted collections of messages come out
 * oldest first.
 */
package com.belrera.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Chat messages to and from players
 *
 */
public class ChatMessage implements Comparable<ChatMessage>, Serializable
{
	private int fromId;
	private Date chatDate;
	private String fromName;
	private String chatText;
	private int gameId;
	
	/**
	 * Instantiation with all parameters
	 */
	public ChatMessage(int fid, Date cDate, String fName, String cText, int gid)
	{
		this.fromId=fid;
		this.chatDate=cDate;
		this.fromName=fName;
		this.gameId=gid;
		this.chatText=cText;
	}
	
	/**
	 * Compares millisecond timestamps with Long.compare, so an earlier chatDate sorts first; both
	 * dates must be non-null.
	 */
	@Override
	public int compareTo(ChatMessage another)
	{
		return Long.compare(this.chatDate.getTime(), another.chatDate.getTime());
	}

	public int getFromId()
	{
		return fromId;
	}

	public String getFromName()
	{
		return fromName;
	}

	public String getChatText()
	{
		return chatText;
	}

	public int getGameId()
	{
		return gameId;
	}

	public Date getChatDate()
	{
		return chatDate;
	}
	
}
