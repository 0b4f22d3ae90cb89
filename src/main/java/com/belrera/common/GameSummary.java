/*
 * Serializable snapshot of one game's state: owner, status, players, the chip and sequence boards,
 * discards, turn order and the last move. The constructor stores every array and list reference it
 * is given directly, so the snapshot shares them with the caller. Subclasses copy these protected
 * fields into a new instance and add their own extras. The player's hand is not part of the
 * constructor; it is attached later with setHand.
 */
package com.belrera.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * This provides game summary information, holding the game information
 * that exposes the state of the game.
 *
 */
public class GameSummary implements java.lang.Comparable<GameSummary>, Serializable
{
	protected int gameID;
	protected Date gameDate;
	protected String ownerEmail;
	protected String ownerName;
	protected int ownerID;
	protected GameStatus gameStatus;
	protected String gameDescription;
	protected ArrayList<ActivePlayer> players;
	/**
	 * Two-dimensional grid whose layout is set by whoever builds the summary; it is returned by
	 * reference from getChips.
	 */
	protected int[][] chips;
	protected int[] sequencesWon;
	protected int[] sequencesNeeded;
	protected boolean drawManual;
	/**
	 * Receives the constructor argument named active.
	 */
	protected boolean autoPlayers; //Used to designate robot players
	protected int[] availableTeams; //Used to track team availability
	protected SequenceCard[] lastTeamDiscard;
	/**
	 * Index into the players list of the player whose turn is next.
	 */
	protected int nextToPlay; //Used to designate next player index to go
	protected int lastMove[]; //Used to designate the previous move
	protected int[][] sequences; //Internal representation of the game board
	protected ArrayList<int[]> sequenceLines; //Internal representation of the game sequence lines
	protected Hand handInThisGame;
	
	
	/**
	 * Constructor for public game object
	 */
	public GameSummary(int gid, Date gdate, String owner, String ownerName, int ownerID, String description, GameStatus status, ArrayList<ActivePlayer> players, int[][] chips, boolean active, int[] available, SequenceCard[] discard, boolean drawManual, int[] wonSeq, int[] needSeq, int[][] currentBoard, ArrayList<int[]> sequenceLines, int[] lastMove, int next)
	{
		// Arrays and lists are assigned by reference, so later changes to the caller's arrays show
		// through this summary's getters.
		gameID=gid;
		ownerEmail=owner;
		this.ownerName=ownerName;
		this.ownerID=ownerID;
		gameDescription=description;
		gameStatus=status;
		this.players=players;
		this.chips=chips;
		autoPlayers=active;
		availableTeams=available;
		lastTeamDiscard=discard;
		this.drawManual=drawManual;
		sequencesWon=wonSeq;
		sequencesNeeded=needSeq;
		this.sequences=currentBoard;
		this.sequenceLines=sequenceLines;
		this.lastMove=lastMove;
		nextToPlay=next;
		gameDate=gdate;
	}
	
	/**
	 * Allow sorting by gameID
	 */
	public int compareTo(GameSummary another)
	{
		// Ascending by gameID; for example, ids 7 and 3 give 4, so game 7 sorts after game 3, and
		// equal ids give 0.
		return gameID-another.gameID;
	}
	
	/**
	 * getters
	 */
	public int getGameID()
	{
		return gameID;
	}
	public int getOwnerID()
	{
		return ownerID;
	}
	/**
	 * Returns the same field as getOwnerEmail.
	 */
	public String getOwner()
	{
		return ownerEmail;
	}
	public String getOwnerName()
	{
		return ownerName;
	}
	public ArrayList<ActivePlayer> getPlayers()
	{
		return players;
	}
	public int[][] getChips()
	{
		return chips;
	}
	public int[][] getSequences()
	{
		return sequences;
	}
	public ArrayList<int[]> getSequenceLines()
	{
		return sequenceLines;
	}
	public boolean getAutoPlayers()
	{
		return autoPlayers;
	}
	public int[] getAvailableTeams()
	{
		return availableTeams;
	}
	public SequenceCard[] getLastTeamDiscard()
	{
		return lastTeamDiscard;
	}
	public GameStatus getGameStatus()
	{
		return gameStatus;
	}
	public String getGameDescription()
	{
		return gameDescription;
	}
	public boolean getDrawManual()
	{
		return drawManual;
	}
	public int[] getSequencesWon()
	{
		return sequencesWon;
	}
	public int[] getSequencesNeeded()
	{
		return sequencesNeeded;
	}
	public int[] getLastMove()
	{
		return lastMove;
	}
	public int getNextToPlay()
	{
		return nextToPlay;
	}
	public Date getGameDate()
	{
		return gameDate;
	}
	/**
	 * handInThisGame is null until this is called, because the constructor never sets it.
	 */
	public void setHand(Hand hand)
	{
		handInThisGame=hand;
	}
	/**
	 * Same field as getHandInThisGame.
	 */
	public Hand getHand()
	{
		return handInThisGame;
	}
	public final String getOwnerEmail()
	{
		return ownerEmail;
	}
	public final Hand getHandInThisGame()
	{
		return handInThisGame;
	}
}
