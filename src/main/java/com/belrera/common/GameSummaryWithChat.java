/*
 * GameSummary that also carries an integer chat flag; it is built by copying every constructor
 * field of an existing summary.
 */
package com.belrera.common;

/**
 * This class extends GameSummary by adding chat flag
 *
 */
public class GameSummaryWithChat extends GameSummary
{
	private int chatEnabled;
	
	public GameSummaryWithChat(GameSummary gs, int chatFlag)
	{
		// Copies the fields by reference from gs, so both objects share the same arrays; gs's hand
		// is not passed on, so this object starts with a null hand.
		super(gs.gameID, gs.gameDate, gs.ownerEmail, gs.ownerName, gs.ownerID, gs.gameDescription, gs.gameStatus, gs.players, gs.chips, gs.autoPlayers, gs.availableTeams, gs.lastTeamDiscard, gs.drawManual, gs.sequencesWon, gs.sequencesNeeded, gs.sequences, gs.sequenceLines, gs.lastMove, gs.nextToPlay);
		this.chatEnabled=chatFlag;
	}
	
	public int getChatEnabled()
	{
		return this.chatEnabled;
	}
}
