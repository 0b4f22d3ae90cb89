/*
 * Serializable player record holding the id, name, games played, rating and joined date. Its
 * natural ordering is by joined date, not by rating.
 */
package com.belrera.common;

import java.io.Serializable;
import java.util.Date;

public class PlayerRating implements Comparable<PlayerRating>, Serializable {
	
	private String playerName;
	private int playerId;
	private int gamesPlayed;
	private int rating;
	private Date joinedDate;
	
	public PlayerRating (int id, String name, int played, int rating, Date joined)
	{
		this.playerId=id;
		this.playerName=name;
		this.gamesPlayed=played;
		this.rating=rating;
		this.joinedDate=joined;
	}

	/**
	 * Earlier joined dates sort first; for example, sorting a list puts the longest-standing
	 * player at index 0, and both dates must be non-null.
	 */
	@Override
	public int compareTo(PlayerRating another) {
		return Long.compare(this.getJoinedDate().getTime(), another.getJoinedDate().getTime());
	}

	public int getPlayerId() {
		return playerId;
	}

	public String getPlayerName() {
		return playerName;
	}

	public int getGamesPlayed() {
		return gamesPlayed;
	}

	public int getRating() {
		return rating;
	}

	public Date getJoinedDate() {
		return joinedDate;
	}

}
