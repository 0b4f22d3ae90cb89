package com.belrera.common;

import java.io.Serializable;

/**
 * This class represents a sequence game card.
 * Extends Card class
 */
public class SequenceCard extends Card implements Serializable
{
	/**
	 * Final, fixed at construction; separates copies sharing value and suit.
	 */
	private final int instance; //Distinguishes instances of the same card
	
	public SequenceCard(int theValue, int theSuit, int theInstance)
	{
		super(theValue, theSuit);
		instance=theInstance;
	}
	
	public int getInstance()
	{
		return instance;
	}
}
