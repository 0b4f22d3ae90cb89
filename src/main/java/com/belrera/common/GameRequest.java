package com.belrera.common;

import java.io.Serializable;

/**
 * Game request object holding the game parameters
 */
public class GameRequest implements Serializable
{
	/**
	 * Stored and returned by reference; the meaning of each element is set by the caller.
	 */
	private Object[] gameParameters;
	public GameRequest(Object[] gameargs)
	{
		gameParameters = gameargs;
	}
	public Object[] getGameParameters()
	{
		return gameParameters;
	}
}
