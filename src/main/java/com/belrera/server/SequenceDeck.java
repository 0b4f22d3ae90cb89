package com.belrera.server;

import com.belrera.common.SequenceCard;

import java.io.Serializable;
import java.util.Random;

/**
 * Two packs of 52 cards: values 1 to 13 (11 the jack) in suits 0 to 3, instance 0 and 1.
 * Cards are dealt from the top; shuffle() gathers every card back.
 */
public class SequenceDeck implements Serializable {

	private static final long serialVersionUID = 1L;

	protected SequenceCard[] deck;
	protected int cardsUsed;
	private final Random random = new Random();

	public SequenceDeck() {
		deck = new SequenceCard[104];
		int cardCt = 0;
		for (int instance = 0; instance <= 1; instance++) {
			for (int suit = 0; suit <= 3; suit++) {
				for (int value = 1; value <= 13; value++) {
					deck[cardCt++] = new SequenceCard(value, suit, instance);
				}
			}
		}
		cardsUsed = 0;
	}

	public void shuffle() {
		for (int i = deck.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			SequenceCard temp = deck[i];
			deck[i] = deck[j];
			deck[j] = temp;
		}
		cardsUsed = 0;
	}

	/**
	 * Deals the top card. The card just played (null while dealing) is not dealt straight back
	 * while another card is left.
	 */
	public SequenceCard dealCard(SequenceCard discarded) {
		if (discarded != null && isSameCard(deck[cardsUsed], discarded) && cardsLeft() > 1) {
			int j = cardsUsed + 1 + random.nextInt(cardsLeft() - 1);
			SequenceCard temp = deck[cardsUsed];
			deck[cardsUsed] = deck[j];
			deck[j] = temp;
		}
		return deck[cardsUsed++];
	}

	public int cardsLeft() {
		return deck.length - cardsUsed;
	}

	private static boolean isSameCard(SequenceCard a, SequenceCard b) {
		return a.equals(b) && a.getInstance() == b.getInstance();
	}
}
