package com.belrera.android;

import com.belrera.common.BoardArray;
import com.belrera.common.Card;
import com.belrera.common.SequenceCard;

public class MoveMaker {
	
	private static final Card[][] boardCards = BoardArray.getBoard();

	/**
	 * chips and sequences are indexed [col][row]. A chip value of 0 means the space is empty,
	 * otherwise it holds the team. A non-zero sequences entry means that chip belongs to a
	 * sequence.
	 */
	public static int checkMatch(	int myTeam,
			SequenceCard card, 
			int col, 
			int row, 
			int[][] chips, 
			int[][] sequences) {
		// returns 1 for regular or wild card match on an empty space (place chip)
		//         0 for an occupied space with a non-removing card, 
		//        -1 for no card or no match (ignore move), 
		//         2 for remover Jack on opponent chip NOT in a sequence
		//         3 for remover Jack on own chip
		//         4 for remover Jack on an empty space
		//         5 for remover Jack on opponent chip IN a sequence
		if (card == null)  
			return(-1);
		// A card of value 11 in suit 0 or 1 is a remover Jack; value 11 in suit 2 or 3 is the wild
		// Jack checked below.
		boolean oneEyeJack = ((card.getValue() == 11) && (card.getSuit() == 1 || card.getSuit() == 0));
		boolean twoEyeJack = false;
		if (oneEyeJack) {
			if (chips[col][row] == 0) 
				return(4);
			else if (chips[col][row] != myTeam)  
				if (sequences[col][row] == 0) 
					return(2);
				else return(5);	
			else 
				return(3);
		} 
		else {
			if ((card.getValue() == 11) && (card.getSuit() == 3 || card.getSuit() == 2)) twoEyeJack  = true; 
			if (chips[col][row] == 0) 
				if (card.equals(boardCards[col][row]) || twoEyeJack ) 
					return(1);
				else 
					return(-1);
			else 
				return(0);
		}
	}
	
}
