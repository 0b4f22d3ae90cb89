package com.belrera.common;

import java.io.Serializable;

public class SequenceMove implements Serializable {
	private int gameID;
	private boolean chipPlaced;
	private int[] lastChipAt;
	private int cardPosition;
	
	public SequenceMove(int i, boolean cp, int[] lca, int cp2){
		gameID = i;
		chipPlaced = cp;
		lastChipAt = lca;
		cardPosition = cp2;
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
