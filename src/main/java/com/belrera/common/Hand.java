package com.belrera.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A player's cards, kept in order at positions 0 to count - 1.
 */
public class Hand implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final ArrayList<SequenceCard> cards = new ArrayList<SequenceCard>();

	public void addCard(SequenceCard card)
	{
		cards.add(card);
	}

	/**
	 * Removes the card at a position; the cards after it move up one.
	 */
	public void removeCard(int position)
	{
		cards.remove(position);
	}

	public SequenceCard getCard(int position)
	{
		return cards.get(position);
	}

	public int getCardCount()
	{
		return cards.size();
	}
}
