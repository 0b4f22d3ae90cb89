/*
 * Reduces a GameSummary to the flat, per-user values a stored game row needs, as seen by the user
 * whose id is passed in. Build it with a user id and a summary, then call prepareData once before
 * reading the getters; until then they return field defaults. Only the GameSummaryWithPhoto
 * constructor fills the photo and the chat flag. Booleans become 0/1 ints, and missing values
 * become -1 or "unknown".
 */
package com.belrera.android;

import com.belrera.common.ActivePlayer;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.GameSummaryWithPhoto;

import java.util.Date;

public class DatabaseGameData {
	protected static final String TAG = "DatabaseGameData";
	
	protected GameSummary game;
	protected int gameId;
	protected int ownerId;
	protected String ownerEmail;
	protected String newStatus;
	protected int myTeam;
	protected int drawManual;
	protected int deadCardEnabledInt;
	protected int playerCount;
	protected String withPlayer;
	protected String withPlayerEmail;
	protected int withPlayerId;
	protected int nextPlayer;
	protected int chatEnabled;
	protected String notificationPlayerInActiveMyMoveGame;
	protected int[] lastMove;
	protected int[] sequencesNeeded;
	protected double timeSinceLastMove;
	protected String photo;
	protected int userId;
	
	/**
	 * Leaves game null, so prepareData cannot run on an instance made this way.
	 */
	public DatabaseGameData() {};
	
	public DatabaseGameData(int userId, GameSummaryWithPhoto gameWithPhoto) {
		this.chatEnabled = gameWithPhoto.getChatEnabled();
		this.photo = gameWithPhoto.getPhoto();
		this.game = gameWithPhoto;
		this.userId = userId;
	}
	
	public DatabaseGameData(int userId, GameSummary game) {
		this.game = game;
		this.userId = userId;
	}
	
	public void prepareData() {
		// subset of data that does not contain a photo
		this.withPlayer = "unknown";
		this.withPlayerEmail = "unknown";
		this.notificationPlayerInActiveMyMoveGame = null;
			
		gameId = game.getGameID();
		ownerId = game.getOwnerID(); 
		ownerEmail = game.getOwnerEmail();
		newStatus = game.getGameStatus().toString();
		
		myTeam = -1;
		boolean canDraw = false;
		boolean deadCardEnabled = false;
		// If no player has the user's id, myTeam stays -1 and both flags stay false; if several
		// match, the last one wins.
		for (ActivePlayer player : game.getPlayers()) {
			if (player.getPlayerID() == this.userId) {
				myTeam = player.getTeam();
				canDraw = player.getCanDraw();
				deadCardEnabled = player.getDeadCardEnabled();
			}
		}
		
		// This is 1 only when the game allows manual drawing and the user's own player can draw.
		drawManual = 0;
		if (game.getDrawManual())
			if (canDraw)
				drawManual = 1;
		deadCardEnabledInt = 0;
		if (deadCardEnabled)
			deadCardEnabledInt = 1;

		playerCount = game.getPlayers().size();
		withPlayer = "unknown";
		withPlayerEmail = "unknown";
		withPlayerId = -1;
		nextPlayer = -1;
		// The opponent is list index 1 when the user owns the game and index 0 otherwise. Any
		// exception here, such as a next-to-play index outside the list, is caught and leaves
		// whatever was already assigned.
		if (playerCount > 1) {
			try {
				if (game.getOwnerID() == this.userId) {
					withPlayer = game.getPlayers().get(1).getPlayerName();
					withPlayerEmail = game.getPlayers().get(1).getPlayerEmail();
					withPlayerId = game.getPlayers().get(1).getPlayerID();
				} else {
					withPlayer = game.getPlayers().get(0).getPlayerName();
					withPlayerEmail = game.getPlayers().get(0).getPlayerEmail();
					withPlayerId = game.getPlayers().get(0).getPlayerID();
				}
				nextPlayer = game.getPlayers().get(game.getNextToPlay()).getPlayerID();
				// The notification gets the opponent's name only when it is the user's turn in an
				// ACTIVE or PENDING game; otherwise it stays null.
				if (nextPlayer == this.userId && (newStatus.equals(GameStatus.ACTIVE.toString()) || newStatus.equals(GameStatus.PENDING.toString()))) {
					notificationPlayerInActiveMyMoveGame = withPlayer;
				}
			} catch (Exception e) {
				// empty list?
			}
		}
		lastMove = game.getLastMove();
		sequencesNeeded = game.getSequencesNeeded();
		Date date = new Date();
		// Milliseconds from the game date to now, floored at 1000: a game dated 400 ms ago, or
		// dated in the future, stores 1000.
		timeSinceLastMove = date.getTime() - game.getGameDate().getTime();
		if (timeSinceLastMove < 1000) {
			timeSinceLastMove = 1000;
		}
	}
	
	public int getGameId() {
		return gameId;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public String getOwnerEmail() {
		return ownerEmail;
	}

	public String getNewStatus() {
		return newStatus;
	}

	public int getMyTeam() {
		return myTeam;
	}

	public int getDrawManual() {
		return drawManual;
	}

	public int getDeadCardEnabledInt() {
		return deadCardEnabledInt;
	}

	public int getPlayerCount() {
		return playerCount;
	}

	public String getWithPlayer() {
		return withPlayer;
	}

	public String getWithPlayerEmail() {
		return withPlayerEmail;
	}

	public int getWithPlayerId() {
		return withPlayerId;
	}

	public int getNextPlayer() {
		return nextPlayer;
	}

	public int getChatEnabled() {
		return chatEnabled;
	}

	public String getNotificationPlayerInActiveMyMoveGame() {
		return notificationPlayerInActiveMyMoveGame;
	}

	public int[] getLastMove() {
		return lastMove;
	}

	public int[] getSequencesNeeded() {
		return sequencesNeeded;
	}

	public double getTimeSinceLastMove() {
		return timeSinceLastMove;
	}

	public String getPhoto() {
		return photo;
	}
	
}
