package com.galdarex.pinochle.server;

import com.belrera.common.ActivePlayer;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.SequenceCard;

import java.util.ArrayList;
import java.util.Date;

/**
 * PinochleGameSummary is a subclass of GameSummary that defines the content of the game
 * summary messages exchanged between the client and the server specifically for
 * a Pinochle game.
 */
public class PinochleGameSummary extends GameSummary {
// Class members:
	SequenceCard trumpCard;
	int[] pointsWon;
	int currentPhase;
	int currentSubPhase;
	protected SequenceCard[] lastTrick;
	protected int lastTrickWinningTeam;
	protected int tricksPlayed;
	protected MeldCard[][][] melds;
	protected SequenceCard lastCardPlayed;

	public final SequenceCard getLastCardPlayed() {
		return lastCardPlayed;
	}

	public final int getTricksPlayed() {
		return tricksPlayed;
	}

	public final MeldCard[][][] getMelds() {
		return melds;
	}

	public final int getLastTrickWinningTeam() {
		return lastTrickWinningTeam;
	}

	public final SequenceCard[] getLastTrick() {
		return lastTrick;
	}

	public final int getCurrentSubPhase() {
		return currentSubPhase;
	}

	public final int getCurrentPhase() {
		return currentPhase;
	}

	public final int[] getPointsWon() {
		return pointsWon;
	}

	public final SequenceCard getTrumpCard() {
		return trumpCard;
	}

	/**
	 * The constructor takes all of the values required to encapsulate a game
	 * summary. These data members will be initialized by the constructor and
	 * made available to all of the PinochleGameSummary methods.
	 * 
	 * @param gameID
	 * @param creationDate
	 * @param ownerEmail
	 * @param ownerName
	 * @param ownerID
	 * @param gameDescription
	 * @param gameStatus
	 * @param players
	 * @param autoPlayers
	 * @param availableTeams
	 * @param nextToPlay
	 * @param trumpCard
	 * @param pointsWon
	 * @param currentPhase
	 * @param currentSubPhase
	 * @param lastTrick
	 * @param lastTrickWinningTeam
	 * @param tricksPlayed
	 * @param melds
	 * @param lastCardPlayed
	 */
	public PinochleGameSummary(int gameID, Date creationDate, String ownerEmail,
			String ownerName, int ownerID, String gameDescription,
			GameStatus gameStatus, ArrayList<ActivePlayer> players,
			boolean autoPlayers, int[] availableTeams, int nextToPlay,
			SequenceCard trumpCard, int[] pointsWon, int currentPhase,
			int currentSubPhase, SequenceCard[] lastTrick,
			int lastTrickWinningTeam, int tricksPlayed, MeldCard[][][] melds,
			SequenceCard lastCardPlayed) {
		super(gameID, creationDate, ownerEmail, ownerName, ownerID,
				gameDescription, gameStatus, players, null, autoPlayers,
				availableTeams, null, false, null, null, null, null, null,
				nextToPlay);
		this.trumpCard = trumpCard;
		this.pointsWon = pointsWon;
		this.currentPhase = currentPhase;
		this.currentSubPhase = currentSubPhase;
		this.lastTrick = lastTrick;
		this.lastTrickWinningTeam = lastTrickWinningTeam;
		this.tricksPlayed = tricksPlayed;
		this.melds = melds;
		this.lastCardPlayed = lastCardPlayed;

	}

}
