/*
 * GameSummary that adds an integer chat flag and a photo string, built by copying the constructor
 * fields of an existing summary.
 */
package com.belrera.common;

/**
 * This class extends GameSummary by adding chat flag and a photo String
 *
 */

public class GameSummaryWithPhoto extends GameSummary
{
	private int chatEnabled;
	private String photo;
	public GameSummaryWithPhoto(GameSummary gs, int chatFlag, String photo)
	{
		// The fields are shared by reference with gs, and handInThisGame is not copied, so getHand
		// returns null until setHand is called.
		super(gs.gameID, gs.gameDate, gs.ownerEmail, gs.ownerName, gs.ownerID, gs.gameDescription, gs.gameStatus, gs.players, gs.chips, gs.autoPlayers, gs.availableTeams, gs.lastTeamDiscard, gs.drawManual, gs.sequencesWon, gs.sequencesNeeded, gs.sequences, gs.sequenceLines, gs.lastMove, gs.nextToPlay);
		this.chatEnabled=chatFlag;
		this.photo=photo;
	}
	public int getChatEnabled()
	{
		return this.chatEnabled;
	}
	public String getPhoto()
	{
		return photo;
	}

}
