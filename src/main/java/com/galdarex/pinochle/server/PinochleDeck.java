/*
 * Builds the pinochle deck: two copies of each of four suits with six values each.
 */
package com.galdarex.pinochle.server;

import com.belrera.common.SequenceCard;
import com.belrera.server.SequenceDeck;

public class PinochleDeck extends SequenceDeck {
	
	int trumpPosition = 0;
	
	/**
	 * The loops give 2 × 4 × 6 = 48 cards; within each suit the order is 9 to 13, then 1, and
	 * every suit of copy 0 comes before copy 1.
	 */
	public PinochleDeck() {
		this.deck=new SequenceCard[48];
		int cardCt=0;
		for(int instance=0; instance<=1; instance++) {
			for(int suit=0; suit<=3; suit++) {
				for(int value=9; value<=13; value++) {
					deck[cardCt] = new SequenceCard(value, suit, instance);
					cardCt++;
				}
				deck[cardCt] = new SequenceCard(1, suit, instance);
				cardCt++;
			}
		}
		// Starts the count of used cards at zero for the new deck.
		cardsUsed = 0;
		
	}
}
