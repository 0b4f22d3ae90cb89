package com.belrera.common;

import java.io.Serializable;

/**
 * Serializable, so Hand and SequenceCard must serialize too for a player to be sent whole.
 */
public class ActivePlayer implements Serializable
{
	private int playerID;
	private String userName;
	private String playerEmail;
	private int team;
	private Hand hand;
	private SequenceCard lastDiscard; 
	private int chipsPlaced=0;
	/**
	 * Dead card starts enabled and drawing starts disabled for each new player.
	 */
	private boolean deadCardEnabled=true;
	private boolean canDraw = false;
	
	/**
	 * The player always starts with a new empty Hand.
	 */
	public ActivePlayer(int id, String email, String name, int thisTeam)
	{
		playerID = id;
		playerEmail = email;
		userName = name;
		team = thisTeam;
		hand = new Hand();
	}
	
	public String getPlayerEmail()
	{
		return playerEmail;
	}
	
	public String getPlayerName()
	{
		return userName;
	}
	
	public void setPlayerName(String name)
	{
		userName = name;
	}
	
	public int getPlayerID()
	{
		return playerID;
	}
	
	public int getTeam()
	{
		return team;
	}

	public Hand getHand()
	{
		return hand;
	}

	public void setHand(Hand hand)
	{
		this.hand = hand;
	}

	public void addCard(SequenceCard card)
	{
		hand.addCard(card);
	}
	
	/**
	 * Removal is delegated to Hand by an int argument; the card itself is not passed.
	 */
	public void removeCard(int toRemove)
	{
		hand.removeCard(toRemove);
	}
	
	/**
	 * Discard a card following play
	 */
	public void discard(SequenceCard card)
	{
		lastDiscard = card;
	}
	
	/**
	 * Get the last discarded card
	 */
	public SequenceCard getLastDiscard()
	{
		return lastDiscard;
	}
	
	/**
	 * Increment chips placed
	 */
	public void placeChip()
	{
		chipsPlaced++;
	}
	
	/**
	 * Enable/disable dead card
	 */
	public void setDeadCardEnabled(boolean enable)
	{
		deadCardEnabled=enable;
	}
	
	/**
	 * Return whether dead card is enabled
	 */
	public boolean getDeadCardEnabled()
	{
		return deadCardEnabled;
	}
	
	/**
	 * Set can this player draw next turn
	 */
	public void setCanDraw(boolean draw)
	{
		canDraw = draw;
	}
	
	/**
	 * Get can this player draw next turn
	 */
	public boolean getCanDraw()
	{
		return canDraw;
	}
}
