package com.belrera.common;

import java.io.Serializable;

/**
 * A playing card: value 1 to 13 (11 the jack) and suit 0 to 3.
 * Cards of the same value and suit are equal.
 */
public class Card implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int value;
	private final int suit;

	public Card(int theValue, int theSuit)
	{
		value = theValue;
		suit = theSuit;
	}

	public int getValue()
	{
		return value;
	}

	public int getSuit()
	{
		return suit;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof Card)) {
			return false;
		}
		Card card = (Card) other;
		return value == card.value && suit == card.suit;
	}

	@Override
	public int hashCode()
	{
		return value * 4 + suit;
	}

	@Override
	public String toString()
	{
		return value + "/" + suit;
	}
}
