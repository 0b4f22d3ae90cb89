package com.belrera.common;

import com.galdarex.pinochle.server.MeldCard;

import java.io.Serializable;

/**
 * Represents a card play by a player, with positions and other information
 *
 */
public class CardPlay implements Serializable
{
	private int cardPosition;
	private SequenceCard cardPlayed;
	private int gameID;
	private MeldCard [][] existingMelds;
	
	/**
	 * The melds array is stored as given, so the caller and this play share it.
	 */
	public CardPlay(int gameID, SequenceCard thisCard, int position, MeldCard[][] newMelds)
	{
		this.gameID=gameID;
		cardPlayed = thisCard;
		cardPosition=position;
		this.existingMelds=newMelds;
	}
	
	/**
	 * Get the position of the card played
	 */
	public final int getCardPosition()
	{
		return cardPosition;
	}
	public final SequenceCard getCardPlayed()
	{
		return cardPlayed;
	}
	
	public int getGameID()
	{
		return gameID;
	}	
	
	/**
	 * Returns the stored array, not a copy.
	 */
	public final MeldCard[][] getExistingMelds()
	{
		return existingMelds;
	}
}
