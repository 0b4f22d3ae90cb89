/*
 * Carries one serializable move for a game: the game ID, whether a chip was placed or removed, the
 * two-index board square, and the hand position of the card played.
 */
package com.belrera.common;

import java.io.Serializable;

public class SequenceMove implements Serializable {
	private int gameID;
	private boolean chipPlaced;
	private int[] lastChipAt;
	private int cardPosition;
	
	public SequenceMove(int id, boolean placed, int[] chipAt, int position){
		gameID = id;
		chipPlaced = placed;
		lastChipAt = chipAt;
		cardPosition = position;
	}
	
	public int getGameID(){
		return gameID;
	}
	
	public boolean getChipPlaced(){
		return chipPlaced;
	}
	
	public int[] getLastChipAt(){
		return lastChipAt;
	}
	
	public int getCardPosition(){
		return cardPosition;
	}
}
